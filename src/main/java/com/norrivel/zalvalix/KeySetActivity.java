/*
 * Captures one key press to bind it to a game button. The launching intent names a preference key
 * under KEY_BUTTON, and the next key other than Back is stored under that name in the private
 * norriVelPrefs preferences before the screen closes.
 */
package com.norrivel.zalvalix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

public class KeySetActivity extends Activity {

	public static final String KEY_BUTTON = "keyButton";
	
    private String keyButton;

	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.key_set_dialog);

		// This is the preference name that onKeyDown writes the pressed key code under.
		keyButton = getIntent().getStringExtra(KEY_BUTTON);
	}
	
	////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = true;

		// Back gets the default handling, so the user can leave without binding anything. Every
		// other key is consumed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnVal = super.onKeyDown(keyCode, event);
		}
		else {
	        // Store the pressed key for this button
	        SharedPreferences settings = getSharedPreferences("norriVelPrefs", MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putInt(keyButton, keyCode);
	        editor.commit();
	        finish();
		}

		return returnVal;
    }    
}
