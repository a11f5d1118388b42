/*
 * Shows a licence dialog until the player accepts it. show() reads a boolean from the game's
 * private preferences (the file named by PreferencesDialog.PREFS_NAME) and returns at once if it
 * is set. Accepting stores the flag, so later calls skip the dialog. Refusing finishes the calling
 * activity and stores nothing, so the dialog comes back on the next call.
 */
package com.norrivel.zalvalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Shows the licence agreement on the first start. Accepting it is recorded in the game's
 * preferences so it is not shown again; refusing it closes the activity.
 */
public class Eula {
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	private static final String EULA_TEXT = "ZalvaLix is provided as is, without warranty of any kind. "
			+ "Your player name, comment, location and races are sent to the game's server, where other "
			+ "players can race them and see them on the high scores page. Please drive responsibly: "
			+ "do not play while driving a real vehicle.";

	public static void show(final Activity activity) {
		final SharedPreferences settings = activity.getSharedPreferences(PreferencesDialog.PREFS_NAME, Activity.MODE_PRIVATE);
		if (settings.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(EULA_TEXT);
		// Not cancelable, so the back key cannot close it without a choice; only the two buttons
		// end it.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Writes to the same preferences object read at the top of show(), so the next
				// call sees the flag and returns early.
				settings.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.show();
	}
}
