/*
 * Shows a pink-slip race result dialog that compares the player's time with an opponent's, both
 * given as frame counts. The constructor stores the values, picks a left or right theme by who won
 * and inflates the layout. onCreate then fills the views: times formatted by getTime, the winner's
 * margin from getTimeDiff, and a drop shadow and WINNER label on the winning side only. A tie
 * counts as the player's win throughout, because both checks use ourTime <= opponentTime.
 */
package com.norrivel.zalvalix;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class PinkSlipRaceEndActivity extends Dialog {


	private int ourTime;
	private String opponentName;
	private int opponentTime;
	private int carType;
	/**
	 * Non-zero means a personal best; onCreate passes it to getTimeDiff as a frame margin, so a
	 * negative value shows with "-" and a positive one with "+".
	 */
	private int isPBTimeWin;

	
	public PinkSlipRaceEndActivity(Context _context, int _ourTime, String _opponentName,
			int _opponentTime, int _carType, int _isPBTimeWin) {
		super(_context);
		
		ourTime = _ourTime;
		// Trimmed here, so a null name throws at construction.
		opponentName = _opponentName.trim();
		opponentTime = _opponentTime;
		carType = _carType;
		isPBTimeWin = _isPBTimeWin;
		
		// Must run before setContentView, because the framework rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Hide the title
		// The theme is set before the layout is inflated so the chosen style applies; equal times
		// pick the same style as a player win.
		if (ourTime <= opponentTime)
		   getContext().setTheme(R.style.RaceEndDialogLeft);
		else
		   getContext().setTheme(R.style.RaceEndDialogRight);
		setContentView(R.layout.pink_slip_race_end_dialog);
	}

	
	// Formats a race time given in frames (30 per second) as m:ss.hh
	private static String getTime(int raceFrameTime) {
		// Example: 1895 frames is 63 whole seconds, giving mins 1 and secs 3, and the leftover 5
		// frames become (5/30)*100 = 16 hundredths, so "1:03.16".
		int mins = (int)((raceFrameTime / 30) / 60.0f);
		int secs = (int)((raceFrameTime / 30) % 60.0f);
		// Hundredths are truncated, not rounded.
		int ms = (int)(((raceFrameTime % 30) / 30.0f)*100.0f);
		
		String timeStr = mins + ":";
		if (secs < 10)
			timeStr += "0";
		timeStr += secs + ".";
		if (ms < 10)
			timeStr += "0";
		timeStr += ms;
		
		return timeStr;		
	}


	/**
	 * Formats the absolute gap between two frame times as s.hh with no minutes field, so a gap of
	 * 1800 frames shows as "60.00". With bIncludeSign, "-" means _ourTime is the larger time and
	 * "+" is used otherwise, equal times included. Example: 100 against 145 frames is a 45-frame
	 * gap, which is 1 second and 15 frames, and 15*100/30 = 50 gives "+1.50".
	 */
	public static String getTimeDiff(int _ourTime, int _opponentTime, boolean bIncludeSign) {
		int diffTotal = Math.abs(_ourTime - _opponentTime); 
		int diffSeconds = (int)(diffTotal / 30.0f);
		int diffMillisecons = (int) ((diffTotal-diffSeconds*30.0f)*100.0f/30.0f);
		
		String diffStr = "";
		if (bIncludeSign) {
			if (_ourTime > _opponentTime)
				diffStr += "-";
			else
				diffStr += "+";
		}
		
		diffStr += diffSeconds + ".";				
		if (diffMillisecons < 10)
			diffStr += "0";
		diffStr += diffMillisecons;
		
		return diffStr;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Half-transparent black for the drop shadow that marks the winning side; losing views get
		// radius 0, which removes the shadow.
		int shadowColour = Color.argb(128, 0, 0, 0);
		
		// Show the player's PB win?
		if (isPBTimeWin == 0)
		   ((TextView)findViewById(R.id.textViewRaceResultsTitle)).setText("RACE RESULTS");
		else
		   ((TextView)findViewById(R.id.textViewRaceResultsTitle)).setText("Personal Best!  (" + getTimeDiff(0, isPBTimeWin, true) + ")");
		
		// Set our car photo and the opponent's car photo.
		((ImageView)findViewById(R.id.imageViewOurCar)).setImageResource(PreferencesDialog.getCarPicId(carType, true));
		((ImageView)findViewById(R.id.imageViewOpponentCar)).setImageResource(PreferencesDialog.getCarPicId(carType, false));

		
		// Same tie rule as the constructor: on equal times the player is the winner and the margin
		// shows "+0.00".
		if (ourTime <= opponentTime) {
			TextView tv = (TextView)findViewById(R.id.textViewYou);
			tv.setShadowLayer(2, 4, 4, shadowColour);
			tv = (TextView)findViewById(R.id.textViewOurTime);
			tv.setText(getTime(ourTime));
			tv.setShadowLayer(2, 4, 4, shadowColour);
			tv = (TextView)findViewById(R.id.textViewOurTimeDifference);
			tv.setText(getTimeDiff(ourTime, opponentTime, true));
			tv.setShadowLayer(2, 4, 4, shadowColour);
			tv = (TextView)findViewById(R.id.textViewOurWinner);
			tv.setText("WINNER");
			tv.setShadowLayer(2, 4, 4, shadowColour);
			tv = (TextView)findViewById(R.id.textViewOpponentName);
			tv.setText(opponentName);
			tv.setShadowLayer(0, 0, 0, shadowColour);
			tv = (TextView)findViewById(R.id.textViewOpponentTime);
			tv.setText(getTime(opponentTime));
			tv.setShadowLayer(0, 0, 0, shadowColour);
			tv = (TextView)findViewById(R.id.textViewOpponentTimeDifference);
			tv.setText("");
			tv = (TextView)findViewById(R.id.textViewOpponentWinner);
			tv.setText("");
		} else {
			TextView tv = (TextView)findViewById(R.id.textViewYou);
			tv.setShadowLayer(0, 0, 0, shadowColour);
			tv = (TextView)findViewById(R.id.textViewOurTime);
			tv.setText(getTime(ourTime));
			tv.setShadowLayer(0, 0, 0, shadowColour);
			tv = (TextView)findViewById(R.id.textViewOurTimeDifference);
			tv.setText("");
			tv = (TextView)findViewById(R.id.textViewOurWinner);
			tv.setText("");
			tv = (TextView)findViewById(R.id.textViewOpponentName);
			tv.setText(opponentName);
			tv.setShadowLayer(2, 4, 4, shadowColour);
			tv = (TextView)findViewById(R.id.textViewOpponentTime);
			tv.setText(getTime(opponentTime));
			tv.setShadowLayer(2, 4, 4, shadowColour);
			tv = (TextView)findViewById(R.id.textViewOpponentTimeDifference);
			// Arguments are swapped so the margin is computed from the opponent's side; their time
			// is the smaller one here, which always yields a "+" sign.
			tv.setText(getTimeDiff(opponentTime, ourTime, true));
			tv.setShadowLayer(2, 4, 4, shadowColour);
			tv = (TextView)findViewById(R.id.textViewOpponentWinner);
			tv.setText("WINNER");
			tv.setShadowLayer(2, 4, 4, shadowColour);
		}

		ImageButton okBtn = (ImageButton)findViewById(R.id.buttonOK);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PinkSlipRaceEndActivity.this.dismiss();
			}
		});
	}
	

}
