/*
 * Shows the pre-race dialog for a pink-slip race, with the player's profile beside the opponent's,
 * which is read from a ReplayData. The constructor picks a local or online layout by isLocalRace,
 * and onCreate fills it. Local races show only Player 1/Player 2 names, car pictures and car
 * counts. Online races also show country flags, quoted comments, win and loss counts and
 * locations, with ours read through PreferencesDialog and the opponent's taken from the replay.
 * The Race button and the menu key both just dismiss the dialog.
 */
package com.norrivel.zalvalix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norrivel.zalvalix.common.ReplayData;

public class PinkSlipRaceStartDialog extends Dialog {

	private boolean isLocalRace;
	private ReplayData opponentData;
	private int carType; 
	private int ourCarCount;


	public PinkSlipRaceStartDialog(Context _context, boolean _isLocalRace,
			ReplayData _opponentData, int _carType, int _ourCarCount) {
		super(_context);
		
		opponentData = _opponentData;
		carType = _carType;
		ourCarCount = _ourCarCount;
		isLocalRace = _isLocalRace;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Hide the title
		getContext().setTheme(R.style.RaceStartDialog);
		if (isLocalRace)
			setContentView(R.layout.pink_slip_race_start_local_dialog);
		else
			setContentView(R.layout.pink_slip_race_start_dialog);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Set our name and text
		String ourName;
		// In a local race both names follow the replay's player id: id 1 makes us "Player 1" and
		// the opponent "Player 2", and any other id swaps them. The opponent branch below mirrors
		// this, so the two names never match.
		if (isLocalRace) {
		   // Player 1 and 2 names based on the replay data
		   if (opponentData.getPlayerId() == 1)
			   ourName = "Player 1";
		   else
			   ourName = "Player 2";
		} else {
			// Trimmed so that a name made only of spaces falls back to "You".
			ourName = PreferencesDialog.getPlayerName(getContext()).trim();
			if (ourName.length() == 0)
				ourName = "You";
		}
		TextView tv = (TextView)findViewById(R.id.textViewOurName);
		tv.setText(ourName);
		// Our car photo
		ImageView iv = (ImageView)findViewById(R.id.imageViewOurCar);
		iv.setImageResource(PreferencesDialog.getCarPicId(carType, true));
		String ourCars = "x " + ourCarCount;
		tv = ((TextView)findViewById(R.id.textViewOurCarsCount));
		tv.setText(ourCars);
		// Our location, country and comment
		if (!isLocalRace) {
			int resId = PreferencesDialog.getCountryFlagResId(getContext());
			ImageView imageViewFlag = (ImageView)findViewById(R.id.imageViewOurCountryFlag);
			imageViewFlag.setImageResource(resId);
			tv = (TextView)findViewById(R.id.textViewOurComment);
			String comment = PreferencesDialog.getPlayerComment(getContext()).trim();
			if (comment.length() > 0)
				tv.setText("\"" + comment + "\"");
			else {
				TableLayout tlComment = (TableLayout)findViewById(R.id.tableLayoutOurComment);
				// With no comment, column 0 of the comment table is collapsed instead of setting
				// text, which hides the comment area.
				tlComment.setColumnCollapsed(0, true);
			}
			tv = (TextView)findViewById(R.id.textViewOurWins);
			tv.setText(String.valueOf(PreferencesDialog.getPlayerWins(getContext())));
			tv = (TextView)findViewById(R.id.textViewOurLosses);
			tv.setText(String.valueOf(PreferencesDialog.getPlayerLosses(getContext())));
			String location = PreferencesDialog.getPlayerLocation(getContext());
			// Long locations keep their last 60 characters behind "...": a 75-character location
			// becomes "..." plus characters 15 to 74, 63 characters in all.
			if (location.length() > 60)
				location = "..." + location.substring(location.length()-60);
			tv = (TextView)findViewById(R.id.textViewOurLocation);
			tv.setText(location);
		}

		// Set our opponent's name and text
		String opponentName;
		if (isLocalRace) {
		   // Player 1 and 2 names based on the replay data
		   if (opponentData.getPlayerId() == 1)
			   opponentName = "Player 2";
		   else
			   opponentName = "Player 1";
		} else {
			opponentName = opponentData.getPlayerName().trim();
			// The opponent's name keeps its first 12 characters, unlike the location and comment,
			// which keep their end.
			if (opponentName.length() > 12)
				opponentName = opponentName.substring(0, 12);
		}
		tv = (TextView)findViewById(R.id.textViewOpponentName);
		tv.setText(opponentName);
		// Opponent's car photo
		iv = (ImageView)findViewById(R.id.imageViewOpponentCar);
		iv.setImageResource(PreferencesDialog.getCarPicId(carType, false));
		String opponentCars = "x " + opponentData.getCarsOwned();
		tv = (TextView)findViewById(R.id.textViewOpponentCarCount);
		tv.setText(opponentCars);
		// Opponent's location, country and comment
		if (!isLocalRace) {
			String opponentCountryStr = opponentData.getPlayerCountry();
			// The opponent's flag is looked up from the replay's country string, while ours comes
			// from the stored preferences via the context.
			int resId = PreferencesDialog.getCountryFlagResId(opponentCountryStr);
			ImageView imageViewFlag = (ImageView)findViewById(R.id.imageViewOpponentCountryFlag);
			imageViewFlag.setImageResource(resId);
			String opponentComment = opponentData.getPlayerComment().trim();
			tv = (TextView)findViewById(R.id.textViewOpponentComment);
			// Comments over 140 characters keep their last 140 behind "..."; this runs before the
			// empty check, which therefore still sees the trimmed comment.
			if (opponentComment.length() > 140)
				opponentComment =  "..." + opponentComment.substring(opponentComment.length() - 140);
			if (opponentComment.length() > 0)
				tv.setText("\"" + opponentComment + "\"");
			else {
				TableLayout tlComment = (TableLayout)findViewById(R.id.tableLayoutOpponentComment);
				tlComment.setColumnCollapsed(0, true);
			}
			tv = (TextView)findViewById(R.id.textViewWins);
			tv.setText(String.valueOf(opponentData.getPlayerWins()));
			tv = (TextView)findViewById(R.id.textViewLosses);
			tv.setText(String.valueOf(opponentData.getPlayerLosses()));
			String location = opponentData.getPlayerLocation();
			if (location.length() > 60)
				location = "..." + location.substring(location.length()-60);
			tv = (TextView)findViewById(R.id.textViewOpponentLocation);
			tv.setText(location);
		}
		
		ImageButton worldRaceBtn = (ImageButton)findViewById(R.id.buttonRace);
		worldRaceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PinkSlipRaceStartDialog.this.dismiss();
			}
		});
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key closes the dialog and is reported as handled; every other key, back
        // included, goes to Dialog's default handling.
        boolean handled = false;
        switch (keyCode) {
	        case KeyEvent.KEYCODE_MENU:
	        	dismiss();
                handled = true;
	            break;
        }
        if (!handled)
		   handled = super.onKeyDown(keyCode, event);
        return handled;
	}
	
}
