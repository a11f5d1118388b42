/*
 * Asks the player for a name and saves it through PreferencesDialog.setPlayerName when the screen
 * finishes. A replay placed in the static storedReplayData before launch gets the same name and is
 * passed to NorriVelGameLoop.sendReplayDataToServer. The slot is then cleared, so that replay is
 * handed over only once.
 */
package com.norrivel.zalvalix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.norrivel.zalvalix.common.ReplayData;

public class NameEntryActivity extends Activity {
	public static ReplayData storedReplayData = null;

	//////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.name_entry);

		Button okBtn = (Button) findViewById(R.id.buttonOK);
		okBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}   		
    	});
	}

	//////////////////////////////////////////////////////////////////////////
	@Override
	public void finish() {
		EditText nameWidget = (EditText) findViewById(R.id.editName);
		
		PreferencesDialog.setPlayerName(this, nameWidget.getText().toString());
		
		if (storedReplayData != null) {
			storedReplayData.setPlayerName(nameWidget.getText().toString());
       		NorriVelGameLoop.sendReplayDataToServer(storedReplayData, false, 0, 0, 0);
       		
			storedReplayData = null;
		}
		
		super.finish();
	}
}
