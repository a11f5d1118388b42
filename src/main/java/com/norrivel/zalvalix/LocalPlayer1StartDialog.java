/*
 * Shows an untitled start screen for the first local player before a race. Its race button only
 * dismisses the dialog, so anything that should follow has to hang off the dialog's dismissal.
 */
package com.norrivel.zalvalix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

public class LocalPlayer1StartDialog extends Dialog {
	////////////////////////////////////////////////////////////////////////////
	public LocalPlayer1StartDialog(Context context) {
		super(context);
        // The title feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.race_local_start_race_player1_dialog);
	}

	////////////////////////////////////////////////////////////////////////////
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageButton btnRace = (ImageButton) findViewById(R.id.buttonRace);
		btnRace.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			  }
		});
	}
}
