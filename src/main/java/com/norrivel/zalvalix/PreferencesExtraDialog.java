/*
 * Shows a settings screen for four on/off options and four control keys, all kept in the private
 * "norriVelPrefs" preferences file. onCreate fills the checkboxes from the static getters and
 * labels the key buttons through updateButtons. Each key button starts KeySetActivity, naming the
 * preference it belongs to. When that activity returns, onActivityResult re-reads every key from
 * preferences and relabels the buttons. Checkbox states are written back only in the overridden
 * finish(), so the OK button and any other route through finish() save them. The static getters
 * and getKeyString let other code read the same values with the same defaults.
 */
package com.norrivel.zalvalix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

public class PreferencesExtraDialog extends Activity {

	/**
	 * Id used by showDialog, onCreateDialog and dismissDialog alike, so all three must agree on
	 * it.
	 */
	private static final int DIALOG_CREDITS = 1;
	
    /**
     * Preference key names. The four KEY_ names are also sent to KeySetActivity as the "keyButton"
     * extra, so renaming one changes both the stored key and what that activity is told to set.
     */
    private static final String VIBRATE_ON = "vibrateOn";
    private static final String TEXTURES_ON = "texturesOn";
    private static final String LANDSCAPE_MODE = "landscapeMode";
    private static final String USE_KEYS = "useKeys";
    private static final String KEY_NITRO = "keyNitroKeyCode";
    private static final String KEY_BRAKE = "keyBrakeKeyCode";
    private static final String KEY_LEFT = "keyLeftKeyCode";
    private static final String KEY_RIGHT = "keyRightKeyCode";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this call has
        // to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.preferences_extra);
        
        // The same file name is repeated in updateButtons and finish; if any of the three differs,
        // settings would be read from one file and saved to another.
        SharedPreferences settings = getSharedPreferences("norriVelPrefs",
				MODE_PRIVATE);
        
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxVibrate);
        // Going through the static getters means an unset option shows the same default the rest
        // of the app sees.
        checkBox.setChecked(getVibrate(settings));
        
        checkBox = (CheckBox) findViewById(R.id.checkBoxTextures);
        checkBox.setChecked(getTextures(settings));
        
        checkBox = (CheckBox) findViewById(R.id.checkBoxLandscapeMode);
        checkBox.setChecked(getLandscapeMode(settings));
        
        checkBox = (CheckBox) findViewById(R.id.checkBoxUseKeys);
        checkBox.setChecked(getUseKeys(settings));
        
        // Labels the four key buttons from stored key codes, or from the getters' defaults when
        // nothing is stored.
        updateButtons();
        
        final Button keyNitroBtn = (Button) findViewById(R.id.buttonNitro);
        keyNitroBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // All four buttons use request code 0; onActivityResult ignores the code and the
                // result and simply refreshes all four labels.
                Intent myIntent = new Intent(PreferencesExtraDialog.this, KeySetActivity.class);
                myIntent.putExtra("keyButton", KEY_NITRO);
                startActivityForResult(myIntent, 0);
            }
        });
        
        final Button keyBrakeBtn = (Button) findViewById(R.id.buttonBrake);
        keyBrakeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(PreferencesExtraDialog.this, KeySetActivity.class);
                myIntent.putExtra("keyButton", KEY_BRAKE);
                startActivityForResult(myIntent, 0);
            }
        });
        
        final Button keyLeftBtn = (Button) findViewById(R.id.buttonLeft);
        keyLeftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(PreferencesExtraDialog.this, KeySetActivity.class);
                myIntent.putExtra("keyButton", KEY_LEFT);
                startActivityForResult(myIntent, 0);
            }
        });
        
        final Button keyRightBtn = (Button) findViewById(R.id.buttonRight);
        keyRightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(PreferencesExtraDialog.this, KeySetActivity.class);
                myIntent.putExtra("keyButton", KEY_RIGHT);
                startActivityForResult(myIntent, 0);
            }
        });
        
        final Button creditsBtn = (Button) findViewById(R.id.buttonCredits);
        creditsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// show the credits
            	showDialog(DIALOG_CREDITS);
            }
        });
        
        final Button okBtn = (Button) findViewById(R.id.buttonOK);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// done with this activity
            	finish();
            }
        });

	}
	
	// Create other dialog boxes
	@Override
	protected Dialog onCreateDialog(int id) {
	    // An unknown id falls through to null.
	    Dialog dialog = null;
	    switch(id) {
	    case DIALOG_CREDITS:
	        dialog = new Dialog(this);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(R.layout.credits_dialog);
	        final ImageButton btn1 = (ImageButton) dialog.findViewById(R.id.buttonOK);
	        btn1.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// dismissDialog hides the managed dialog but keeps it, so pressing Credits
	            	// again reuses the same instance without rebuilding it.
	            	dismissDialog(DIALOG_CREDITS);
	            }
	        });
	        break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
	
	/**
	 * 
	 * return key label (name) for the specified key code
	 * 
	 */
	public static String getKeyString(int keyCode) {
		// Maps an Android key code to a short button label, for example KEYCODE_A gives "A" and
		// KEYCODE_VOLUME_UP gives "VOL UP".
		switch (keyCode) {
		case KeyEvent.KEYCODE_0:
			return "0";
		case KeyEvent.KEYCODE_1:
			return "1";
		case KeyEvent.KEYCODE_2:
			return "2";
		case KeyEvent.KEYCODE_3:
			return "3";
		case KeyEvent.KEYCODE_4:
			return "4";
		case KeyEvent.KEYCODE_5:
			return "5";
		case KeyEvent.KEYCODE_6:
			return "6";
		case KeyEvent.KEYCODE_7:
			return "7";
		case KeyEvent.KEYCODE_8:
			return "8";
		case KeyEvent.KEYCODE_9:
			return "9";
		case KeyEvent.KEYCODE_STAR:
			return "*";
		case KeyEvent.KEYCODE_EXPLORER:
			return "EXPLORER";
		case KeyEvent.KEYCODE_CALL:
			return "CALL";
		case KeyEvent.KEYCODE_A:
			return "A";
		case KeyEvent.KEYCODE_APOSTROPHE:
			return "'";
		case KeyEvent.KEYCODE_B:
			return "B";
		case KeyEvent.KEYCODE_BACKSLASH:
			return "\\";
		case KeyEvent.KEYCODE_C:
			return "C";
		case KeyEvent.KEYCODE_CAMERA:
			return "CAMERA";
		case KeyEvent.KEYCODE_COMMA:
			return ",";
		case KeyEvent.KEYCODE_D:
			return "D";
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return "CENTER";
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return "DOWN";
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return "LEFT";
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return "RIGHT";
		case KeyEvent.KEYCODE_DPAD_UP:
			return "UP";
		case KeyEvent.KEYCODE_E:
			return "E";
		case KeyEvent.KEYCODE_ENTER:
			return "ENTER";
		case KeyEvent.KEYCODE_F:
			return "F";
		case KeyEvent.KEYCODE_FOCUS:
			return "FOCUS";
		case KeyEvent.KEYCODE_G:
			return "G";
		case KeyEvent.KEYCODE_H:
			return "H";
		case KeyEvent.KEYCODE_HOME:
			return "HOME";
		case KeyEvent.KEYCODE_I:
			return "I";
		case KeyEvent.KEYCODE_J:
			return "J";
		case KeyEvent.KEYCODE_K:
			return "K";
		case KeyEvent.KEYCODE_L:
			return "L";
		case KeyEvent.KEYCODE_LEFT_BRACKET:
			return "[";
		case KeyEvent.KEYCODE_M:
			return "M";
		case KeyEvent.KEYCODE_MENU:
			return "MENU";
		case KeyEvent.KEYCODE_MINUS:
			return "-";
		case KeyEvent.KEYCODE_N:
			return "N";
		case KeyEvent.KEYCODE_O:
			return "O";
		case KeyEvent.KEYCODE_P:
			return "P";
		case KeyEvent.KEYCODE_PERIOD:
			return ".";
		case KeyEvent.KEYCODE_PLUS:
			return "+";
		case KeyEvent.KEYCODE_POUND:
			return "#";
		case KeyEvent.KEYCODE_POWER:
			return "POWER";
		case KeyEvent.KEYCODE_Q:
			return "Q";
		case KeyEvent.KEYCODE_R:
			return "R";
		case KeyEvent.KEYCODE_RIGHT_BRACKET:
			return "]";
		case KeyEvent.KEYCODE_S:
			return "S";
		case KeyEvent.KEYCODE_SEARCH:
			return "SEARCH";
		case KeyEvent.KEYCODE_SEMICOLON:
			return ";";
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			return "L SHIFT";
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			return "R SHIFT";
		case KeyEvent.KEYCODE_SLASH:
			return "/";
		case KeyEvent.KEYCODE_SPACE:
			return "SPACE";
		case KeyEvent.KEYCODE_T:
			return "T";
		case KeyEvent.KEYCODE_TAB:
			return "TAB";
		case KeyEvent.KEYCODE_U:
			return "U";
		case KeyEvent.KEYCODE_V:
			return "V";
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return "VOL DOWN";
		case KeyEvent.KEYCODE_VOLUME_UP:
			return "VOL UP";
		case KeyEvent.KEYCODE_W:
			return "W";
		case KeyEvent.KEYCODE_X:
			return "X";
		case KeyEvent.KEYCODE_Y:
			return "Y";
		case KeyEvent.KEYCODE_Z:
			return "Z";
		default:
			// Codes not listed fall back to a numeric label, so a key code of 200 shows as "Key:
			// 200" rather than failing.
			return "Key: " + String.valueOf(keyCode);
		}
	}
	
	/**
	 * Reads preferences again on every call instead of caching, so labels pick up whatever
	 * KeySetActivity stored before returning.
	 */
	private void updateButtons() {

        final Button keyNitroBtn = (Button) findViewById(R.id.buttonNitro);
        final Button keyBrakeBtn = (Button) findViewById(R.id.buttonBrake);
        final Button keyLeftBtn = (Button) findViewById(R.id.buttonLeft);
        final Button keyRightBtn = (Button) findViewById(R.id.buttonRight);
        
        SharedPreferences settings = getSharedPreferences("norriVelPrefs",
				MODE_PRIVATE);
        
        int keyNitro = getNitroKey(settings);
        int keyBrake = getBrakeKey(settings);
        int keyLeft = getLeftKey(settings);
        int keyRight = getRightKey(settings);
        
        keyNitroBtn.setText(getKeyString(keyNitro));
        keyBrakeBtn.setText(getKeyString(keyBrake));
        keyLeftBtn.setText(getKeyString(keyLeft));
        keyRightBtn.setText(getKeyString(keyRight));
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Runs on every return from KeySetActivity, even when it was cancelled; relabelling then
		// just shows the unchanged keys.
		super.onActivityResult(requestCode, resultCode, data);

		// refresh keys shown on the screen
		updateButtons();
        
	}

	@Override
	public void finish() {

		SharedPreferences settings = getSharedPreferences("norriVelPrefs",
				MODE_PRIVATE);
		// Only the four checkboxes are saved here; key codes are never written by this class.
		SharedPreferences.Editor editor = settings.edit();

		CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxVibrate);
		editor.putBoolean(VIBRATE_ON, checkBox.isChecked());
        
		checkBox = (CheckBox) findViewById(R.id.checkBoxTextures);
		editor.putBoolean(TEXTURES_ON, checkBox.isChecked());
        
		checkBox = (CheckBox) findViewById(R.id.checkBoxLandscapeMode);
		editor.putBoolean(LANDSCAPE_MODE, checkBox.isChecked());
        
		checkBox = (CheckBox) findViewById(R.id.checkBoxUseKeys);
		editor.putBoolean(USE_KEYS, checkBox.isChecked());
		
		// commit writes synchronously before the activity closes, so code reading these
		// preferences right after sees the new values; its boolean success result is ignored.
		editor.commit();
		
		// super.finish() must come after the save, while the checkbox views are still there to
		// read.
		super.finish();

	}
	
	/**
	 * Vibrate, textures and landscape default to true and use-keys to false when the key has never
	 * been saved.
	 */
	public static boolean getVibrate(SharedPreferences settings) {
		return settings.getBoolean(VIBRATE_ON, true);
	}
	
	public static boolean getTextures(SharedPreferences settings) {
		return settings.getBoolean(TEXTURES_ON, true);
	}
	
	public static boolean getLandscapeMode(SharedPreferences settings) {
		return settings.getBoolean(LANDSCAPE_MODE, true);
	}
	
	public static boolean getUseKeys(SharedPreferences settings) {
		return settings.getBoolean(USE_KEYS, false);
	}
	
	/**
	 * Default keys are A, Z, N and M, so a fresh install labels the buttons "A", "Z", "N" and "M".
	 */
	public static int getNitroKey(SharedPreferences settings) {
		return settings.getInt(KEY_NITRO, KeyEvent.KEYCODE_A);
	}
	
	public static int getBrakeKey(SharedPreferences settings) {
		return settings.getInt(KEY_BRAKE, KeyEvent.KEYCODE_Z);
	}
	
	public static int getLeftKey(SharedPreferences settings) {
		return settings.getInt(KEY_LEFT, KeyEvent.KEYCODE_N);
	}
	
	public static int getRightKey(SharedPreferences settings) {
		return settings.getInt(KEY_RIGHT, KeyEvent.KEYCODE_M);
	}

}
