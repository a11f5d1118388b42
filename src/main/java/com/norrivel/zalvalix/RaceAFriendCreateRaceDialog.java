/*
 * Lets the player choose a track and one of eight cars before starting a race against a friend.
 * Both choices live in static fields, so they survive this dialog instance, and the next dialog
 * opens with the same track and highlighted car. The OK button closes the dialog only after a car
 * has been picked, and it sets pressedOK so the caller can tell a confirmed choice from a cancel.
 * updateCarButtonImages redraws every car button: it dims them all with bitmaps held in
 * StartScreenActivity, then shows the chosen car in its highlighted image.
 */
package com.norrivel.zalvalix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.norrivel.zalvalix.common.Constants;

public class RaceAFriendCreateRaceDialog extends Dialog {

	/**
	 * 0 means no car has been chosen; the OK handler treats 0 that way and keeps the dialog open.
	 */
	public static int carType = 0; // 0 = not selected yet
	/**
	 * Index into the R.array.spinnerTrackFriendRace items; it starts at 0, the first track, and is
	 * restored into the spinner on creation.
	 */
	public static int trackNum;
    
    /**
     * Set to true only when OK is pressed with a car chosen, so cancelling or closing leaves it
     * false.
     */
    public boolean pressedOK = false; // indicates the user was done (did not cancel)
	
	public RaceAFriendCreateRaceDialog(Context context) {
		super(context);
		
		// Both calls are in the constructor because the window feature must be requested before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.race_friend_create_race_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Cleared here so an OK from an earlier showing does not count as a confirmation now.
		pressedOK = false;

		updateCarButtonImages();

		// track choice spinner
		final Spinner spinnerTrack = (Spinner) findViewById(R.id.spinnerTrack);
		ArrayAdapter<?> adapterTrack = ArrayAdapter.createFromResource(getContext(),
				R.array.spinnerTrackFriendRace, android.R.layout.simple_spinner_item);
		adapterTrack.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTrack.setAdapter(adapterTrack);
		// Restores the previous track. The listener is attached afterwards, and if the spinner
		// fires a first selection event it just stores the same index again.
		spinnerTrack.setSelection(trackNum);
		spinnerTrack.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Reads the spinner's selected position, which is the same index as pos.
				trackNum = spinnerTrack.getSelectedItemPosition();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ImageButton car1, car2, car3, car4, car5, car6, car7, car8;

		car1 = (ImageButton) findViewById(R.id.buttonCar1);
		car2 = (ImageButton) findViewById(R.id.buttonCar2);
		car3 = (ImageButton) findViewById(R.id.buttonCar3);
		car4 = (ImageButton) findViewById(R.id.buttonCar4);
		car5 = (ImageButton) findViewById(R.id.buttonCar5);
		car6 = (ImageButton) findViewById(R.id.buttonCar6);
		car7 = (ImageButton) findViewById(R.id.buttonCar7);
		car8 = (ImageButton) findViewById(R.id.buttonCar8);
		
		car1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each car button stores its type, then redraws all eight buttons so only this one
				// is highlighted.
				carType = Constants.CAR_TYPE_SCOOTER;
				updateCarButtonImages();
			}
		});

		car2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				carType = Constants.CAR_TYPE_SUV;
				updateCarButtonImages();
			}
		});

		car3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				carType = Constants.CAR_TYPE_STREET_RACER;
				updateCarButtonImages();
			}
		});

		car4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				carType = Constants.CAR_TYPE_CONVERTIBLE;
				updateCarButtonImages();
			}
		});

		car5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				carType = Constants.CAR_TYPE_MOTORCYCLE;
				updateCarButtonImages();
			}
		});

		car6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				carType = Constants.CAR_TYPE_EXOTIC;
				updateCarButtonImages();
			}
		});

		car7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				carType = Constants.CAR_TYPE_RACE_CAR_STANDARD;
				updateCarButtonImages();
			}
		});

		car8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				carType = Constants.CAR_TYPE_RACE_CAR_KERS;
				updateCarButtonImages();
			}
		});

		final Button btnOK = (Button) findViewById(R.id.buttonOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// make sure the user has selected car choice - else show alert
				
				if (carType == 0) {
					// With no car chosen, an alert is shown and the dialog stays open with
					// pressedOK still false.
					AlertDialog.Builder alert1 = new AlertDialog.Builder(
							getContext());
					alert1.setTitle("Select Car");
					alert1.setMessage("Please select a car by clicking on it.");
					alert1.setPositiveButton("OK", null);
					alert1.show();
				} else {
		        	// pressedOK is set before dismiss() so that anything reacting to the dismissal
		        	// already sees true.
		        	pressedOK = true;
		        	dismiss();
				}
				
			}
		});
	}
	
	// Updates images on player car selection buttons
	private void updateCarButtonImages() {
		// Dims all eight buttons first, then replaces at most one with its highlighted drawable.
		// For example, with carType set to CAR_TYPE_SUV, only car2 switches to car_suv_yellow.
		// When carType is 0 or any other unmatched value, the default branch leaves every button
		// dimmed.
		ImageButton car1, car2, car3, car4, car5, car6, car7, car8;

		// Scooter
		car1 = (ImageButton) findViewById(R.id.buttonCar1);
		car1.setImageBitmap(StartScreenActivity.dimScooter); // set to dimmed by default
		
		// SUV
		car2 = (ImageButton) findViewById(R.id.buttonCar2);
		car2.setImageBitmap(StartScreenActivity.dimSUV); // set to dimmed by default
		
		// Street Racer
		car3 = (ImageButton) findViewById(R.id.buttonCar3);
		car3.setImageBitmap(StartScreenActivity.dimStreetRacer); // set to dimmed by default
		
		// Convertible
		car4 = (ImageButton) findViewById(R.id.buttonCar4);
		car4.setImageBitmap(StartScreenActivity.dimConvertible); // set to dimmed by default
		
		// Motorcycle
		car5 = (ImageButton) findViewById(R.id.buttonCar5);
		car5.setImageBitmap(StartScreenActivity.dimMotorcycle); // set to dimmed by default
		
		// Exotic
		car6 = (ImageButton) findViewById(R.id.buttonCar6);
		car6.setImageBitmap(StartScreenActivity.dimExotic); // set to dimmed by default
		
		// Race Car (F1)
		car7 = (ImageButton) findViewById(R.id.buttonCar7);
		car7.setImageBitmap(StartScreenActivity.dimRaceCar); // set to dimmed by default
		
		// Race Car (F1) KERS
		car8 = (ImageButton) findViewById(R.id.buttonCar8);
		car8.setImageBitmap(StartScreenActivity.dimRaceCarKERS); // set to dimmed by default

		// Selected vehicle (if any)
		switch (carType) {
		case Constants.CAR_TYPE_SCOOTER:
			// Scooter
			car1.setImageResource(R.drawable.car_scooter_yellow_normal);
			break;
		case Constants.CAR_TYPE_SUV:
			// SUV
			car2.setImageResource(R.drawable.car_suv_yellow);
			break;
		case Constants.CAR_TYPE_STREET_RACER:
			// Street Racer
			car3.setImageResource(R.drawable.car_street_racer_yellow);
			break;
		case Constants.CAR_TYPE_CONVERTIBLE:
			// Convertible
			car4.setImageResource(R.drawable.car_convertible_yellow);
			break;
		case Constants.CAR_TYPE_MOTORCYCLE:
			// Motorcycle
			car5.setImageResource(R.drawable.car_bike_yellow_thin);
			break;
		case Constants.CAR_TYPE_EXOTIC:
			// Exotic
			car6.setImageResource(R.drawable.car_exotic_yellow);
			break;
		case Constants.CAR_TYPE_RACE_CAR_STANDARD:
			// Race Car (F1)
			car7.setImageResource(R.drawable.car_f1_yellow);
			break;
		case Constants.CAR_TYPE_RACE_CAR_KERS:
			// Race Car (F1) KERS
			car8.setImageResource(R.drawable.car_f1_yellow_kers);
			break;
		default:
			break;
		}

	}
	

}
