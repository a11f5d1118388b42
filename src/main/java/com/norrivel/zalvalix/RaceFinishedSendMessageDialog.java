/*
 * Asks whether to send the race result to the opponent. On Yes it builds a subject and body from
 * the Intent extras and hands them to a system share chooser; either button closes the screen.
 */
package com.norrivel.zalvalix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class RaceFinishedSendMessageDialog extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);                       
        setContentView(R.layout.race_finished_send_message);
        
        // Missing extras fall back to scores of 0 and weWon true. An empty or missing opponent
        // name becomes <no name>, so the prompt and the message still read properly.
        String opponentNameTmp = getIntent().getStringExtra("opponentName");        
        final int opponentScore = getIntent().getIntExtra("opponentScore", 0);
        final int ourScore = getIntent().getIntExtra("ourScore", 0);
        final boolean weWon = getIntent().getBooleanExtra("weWon", true);
        final String timeDiff = getIntent().getStringExtra("timeDifference");
        if( opponentNameTmp == null || opponentNameTmp.length() == 0 ) {
        	opponentNameTmp = "<no name>";
        }
        // A final copy so the click listener can capture it.
        final String opponentName = opponentNameTmp;
        
        TextView tv = (TextView)findViewById(R.id.textViewMessage);
        tv.setText("Would you like to send "+ opponentName +" the result?");
        
        Button yesBtn = (Button)findViewById(R.id.buttonYes);
        yesBtn.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				sendMessage( opponentName, opponentScore, ourScore, weWon, timeDiff );
				finish();
			}
		});
        
        Button noBtn = (Button)findViewById(R.id.buttonNoThanks);
        noBtn.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {				
				finish();
			}
		});
	}
	
	/**
	 * The winner's name always comes first in the score line. For example, a loss with scores 2
	 * and 5 gives "Score: <opponent> x5 Vs <our name> x2".
	 */
	private void sendMessage( String opponentName, int opponentScore, int ourScore, boolean weWon, String timeDiff ) {
		String subject;
		String text;
		
		String ourName = PreferencesDialog.getPlayerName(this);
		
		if( weWon ) {
			subject = "I won the race!";
			text = "I won the race by "+ timeDiff +" seconds.\n";
			text += "Score: "+ ourName +" x"+ ourScore +" Vs "+ opponentName +" x"+ opponentScore;
		} else {
			subject = "You won the race!";
			text = "I lost the race by "+ timeDiff +" seconds.\n";
			text += "Score: "+ opponentName +" x"+ opponentScore +" Vs "+ ourName +" x"+ ourScore;
		}				
		
		text += "\n\nYou can now race me again. In the \"Head To Head Racing\" game, click \"Race a Friend\", then click Continue.";
		
		// ACTION_SEND with text/plain through createChooser lets the user pick any app that shares
		// text, and nothing is sent until they choose one there.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Send Friend Message"));
	}
}
