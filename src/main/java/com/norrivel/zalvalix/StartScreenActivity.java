/*
 * Runs the game's start screen. It shows the player's progress through the car types: races
 * completed against a cap for each type, and cars won toward unlocking the next type. It starts
 * either a world race or a race against a friend, where the friend is named by a base-36 id inside
 * a shared link. Static fields hold the friend-race settings that the button handlers and
 * onActivityResult fill in and startGame turns into intent extras. Child activities report back
 * through result codes that onActivityResult dispatches, and every return ends in refreshScores.
 * Background threads fetch an ad message, the inbox count and the player location, and send their
 * UI work back to the main thread.
 */
package com.norrivel.zalvalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrivel.zalvalix.common.Constants;
import com.norrivel.zalvalix.common.TrackData;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * Every child activity is started with request code 0, so results are told apart only by the
 * result codes below.
 */
public class StartScreenActivity extends Activity 
{
	/**
	 * Ids passed to showDialog and matched in onCreateDialog, which builds each dialog the first
	 * time its id is shown.
	 */
	private static final int DIALOG_NO_LICENSE = 1;	
	private static final int DIALOG_SEND_MESSAGE_TYPE = 2;
	private static final int DIALOG_GAME_COMPLETED = 3;
	private static final int DIALOG_REQUEST_FEEDBACK = 4;
	private static final int DIALOG_BEST_DRIVERS = 5;
	private static final int DIALOG_NEW_HIGH_SCORE = 6;
	
	/**
	 * Extra keys for the results a child returns to onActivityResult and for what it forwards to
	 * RaceFinishedSendMessageDialog; they are public so other activities can use the same names.
	 */
	public static final String INTENT_OPPONENT_NAME = "opponentName";
	public static final String INTENT_OPPONENT_SCORE = "opponentScore";
	public static final String INTENT_OUR_SCORE = "ourScore";
	public static final String INTENT_WE_WON = "weWon";
	public static final String INTENT_OPPONENT_ID = "opponentId";
	public static final String INTENT_TIME_DIFFERENCE = "timeDifference";
	
	/**
	 * Result codes a child activity returns; onActivityResult branches on these, not on the
	 * request code.
	 */
	public static final int RETURN_CODE_REQUEST_PLAYER_NAME_AND_SAVE = 1;
	public static final int RETURN_CODE_REQUEST_EMAIL_SEND = 2;
	public static final int RETURN_CODE_FINISHED_FRIEND_RACE = 3;
	public static final int RETURN_CODE_CONTINUE_LOCAL_RACE = 4;
	public static final int RETURN_CODE_FRIEND_CREATE_RACE = 5;
	public static final int RETURN_CODE_FRIEND_CONTINUE_RACE = 6;
	public static final int RETURN_CODE_FRIEND_DELETED_RACE = 7;
	public static final int RETURN_CODE_FRIEND_RACE_NOT_FOUND = 8;

	/**
	 * Id taken from the RETURN_CODE_REQUEST_EMAIL_SEND result; getRaceLink writes it into every
	 * outgoing challenge link.
	 */
	private static long opponentIdForMessage;

	/**
	 * Friend-race settings read by startGame. They are static, so they outlive this activity
	 * instance. raceFriend, the world-race button and the result branches of onActivityResult each
	 * set them.
	 */
	private static boolean friendRace;
	private static boolean friendCreateRace;
	private static boolean friendIsLocalRace;
	private static long friendId;
	private static int friendCarType;
	private static int friendTrackNum;
	/**
	 * Static, so the inbox fetch, the location lookup and the ad check in onCreate run once per
	 * process; later onCreate calls only repaint the inbox label.
	 */
	private static boolean doneInitialChecks = false;
	/**
	 * Flags set outside this class and used once in onActivityResult, which clears each one before
	 * acting on it.
	 */
	public static boolean requestFeedback = false;
	public static boolean requestShowAd = false;
	
	/**
	 * Cache of faded car pictures, built once in onCreate. All eight are assigned together, so a
	 * null dimScooter alone marks the cache as not yet built.
	 */
	public static Bitmap dimScooter=null;
	public static Bitmap dimSUV=null;
	public static Bitmap dimStreetRacer=null;
	public static Bitmap dimConvertible=null;
	public static Bitmap dimMotorcycle=null;
	public static Bitmap dimExotic=null;
	public static Bitmap dimRaceCar=null;
	public static Bitmap dimRaceCarKERS=null;

	/**
	 * Set in onCreate before the ad thread starts; the thread sets it back to null when showAd
	 * returns.
	 */
	private volatile Thread showAdThread;
	/**
	 * True while updateInboxCount's thread waits on the network. A thread that finds it already
	 * true skips its own fetch, and updateInboxCountTextView shows "-" while it is set and the
	 * stored count is 0.
	 */
	private static boolean isGettingInboxCount = false;
	/**
	 * Set outside this class; refreshScores clears it and shows DIALOG_NEW_HIGH_SCORE once.
	 */
	public static boolean newHighScore = false;
	
	
	/**
	 * Decodes the car drawable and draws it onto a blank ARGB_4444 bitmap of the same size. The
	 * paint has alpha 80 of 255, so the copy is drawn at about 31% opacity, a faded picture of a
	 * car not yet earned or not selected.
	 */
	private Bitmap dimCar ( int carResource )
	{
		Bitmap car = BitmapFactory.decodeResource(getResources(), carResource);
		Bitmap carBitmap = Bitmap.createBitmap( car.getWidth(), car.getHeight(), Bitmap.Config.ARGB_4444 );
	    Canvas canvas = new Canvas (carBitmap);
	    Paint paint = new Paint ();
	    paint.setColor ( Color.argb(80, 0, 0, 0) );
	    canvas.drawBitmap(car, 0, 0, paint);
	    return carBitmap;
	}	
	
	/**
	 * Sets one slot in the row of won cars. Slots that belong to a type other than the selected
	 * one are hidden. For the selected type, slot carNum shows the full picture when carNum <=
	 * numCars and the faded one otherwise. Example: SUV selected with numCars 2 gives SUV slots 1
	 * and 2 in full, slots 3 and 4 faded, and every other type's slots gone.
	 */
	private void updateCarImage ( int imageViewId, int carType, int selectedCarType, int carNum, int numCars )
	{
		ImageView iv = (ImageView) findViewById ( imageViewId );		
		if ( carType != selectedCarType )
		{
			iv.setVisibility(View.GONE);
		}
		else
		{
			iv.setVisibility(View.VISIBLE);
			iv.setPadding(2, 2, 2, 2);
			
			// Slot not yet won. Both race-car types use dimRaceCar in this switch.
			if ( carNum > numCars )
			{
				switch ( carType )
				{
					case Constants.CAR_TYPE_SCOOTER: iv.setImageBitmap ( dimScooter ); break;
					case Constants.CAR_TYPE_SUV: iv.setImageBitmap ( dimSUV ); break;
					case Constants.CAR_TYPE_STREET_RACER: iv.setImageBitmap ( dimStreetRacer ); break;
					case Constants.CAR_TYPE_CONVERTIBLE: iv.setImageBitmap ( dimConvertible ); break;
					case Constants.CAR_TYPE_MOTORCYCLE: iv.setImageBitmap ( dimMotorcycle ); break;
					case Constants.CAR_TYPE_EXOTIC: iv.setImageBitmap ( dimExotic ); break;
					case Constants.CAR_TYPE_RACE_CAR_STANDARD: iv.setImageBitmap ( dimRaceCar ); break;
					case Constants.CAR_TYPE_RACE_CAR_KERS: iv.setImageBitmap ( dimRaceCar ); break;
				}				
			}
			else
			{
				// The motorcycle slot takes its drawable directly; every other type asks
				// PreferencesDialog.getCarPicId for the picture.
				if ( carType == Constants.CAR_TYPE_MOTORCYCLE )
				{
					iv.setImageResource ( R.drawable.car_bike_yellow_thin );
				}
				else
				{
					iv.setImageResource ( PreferencesDialog.getCarPicId(carType, true) );
				}								
			}
		}		
	}
	
	/**
	 * Calls updateCarImage for every slot of every type. The slot counts per type are 3, 4, 4, 5,
	 * 6, 7, 8 and 8. Each count is one more than the threshold refreshScores compares numCars
	 * against, so a full row is reached just as the next type unlocks.
	 */
	private void updateCarImages ( int carType, int numCars )
	{
		updateCarImage ( R.id.imageViewScooter1, Constants.CAR_TYPE_SCOOTER, carType, 1, numCars );
		updateCarImage ( R.id.imageViewScooter2, Constants.CAR_TYPE_SCOOTER, carType, 2, numCars );
		updateCarImage ( R.id.imageViewScooter3, Constants.CAR_TYPE_SCOOTER, carType, 3, numCars );
		
		updateCarImage ( R.id.imageViewSUV1, Constants.CAR_TYPE_SUV, carType, 1, numCars );
		updateCarImage ( R.id.imageViewSUV2, Constants.CAR_TYPE_SUV, carType, 2, numCars );
		updateCarImage ( R.id.imageViewSUV3, Constants.CAR_TYPE_SUV, carType, 3, numCars );
		updateCarImage ( R.id.imageViewSUV4, Constants.CAR_TYPE_SUV, carType, 4, numCars );
		
		updateCarImage ( R.id.imageViewStreetRacer1, Constants.CAR_TYPE_STREET_RACER, carType, 1, numCars );
		updateCarImage ( R.id.imageViewStreetRacer2, Constants.CAR_TYPE_STREET_RACER, carType, 2, numCars );
		updateCarImage ( R.id.imageViewStreetRacer3, Constants.CAR_TYPE_STREET_RACER, carType, 3, numCars );
		updateCarImage ( R.id.imageViewStreetRacer4, Constants.CAR_TYPE_STREET_RACER, carType, 4, numCars );

		updateCarImage ( R.id.imageViewConvertible1, Constants.CAR_TYPE_CONVERTIBLE, carType, 1, numCars );
		updateCarImage ( R.id.imageViewConvertible2, Constants.CAR_TYPE_CONVERTIBLE, carType, 2, numCars );
		updateCarImage ( R.id.imageViewConvertible3, Constants.CAR_TYPE_CONVERTIBLE, carType, 3, numCars );
		updateCarImage ( R.id.imageViewConvertible4, Constants.CAR_TYPE_CONVERTIBLE, carType, 4, numCars );
		updateCarImage ( R.id.imageViewConvertible5, Constants.CAR_TYPE_CONVERTIBLE, carType, 5, numCars );

		updateCarImage ( R.id.imageViewMotorcycle1, Constants.CAR_TYPE_MOTORCYCLE, carType, 1, numCars );
		updateCarImage ( R.id.imageViewMotorcycle2, Constants.CAR_TYPE_MOTORCYCLE, carType, 2, numCars );
		updateCarImage ( R.id.imageViewMotorcycle3, Constants.CAR_TYPE_MOTORCYCLE, carType, 3, numCars );
		updateCarImage ( R.id.imageViewMotorcycle4, Constants.CAR_TYPE_MOTORCYCLE, carType, 4, numCars );
		updateCarImage ( R.id.imageViewMotorcycle5, Constants.CAR_TYPE_MOTORCYCLE, carType, 5, numCars );
		updateCarImage ( R.id.imageViewMotorcycle6, Constants.CAR_TYPE_MOTORCYCLE, carType, 6, numCars );

		updateCarImage ( R.id.imageViewExotic1, Constants.CAR_TYPE_EXOTIC, carType, 1, numCars );
		updateCarImage ( R.id.imageViewExotic2, Constants.CAR_TYPE_EXOTIC, carType, 2, numCars );
		updateCarImage ( R.id.imageViewExotic3, Constants.CAR_TYPE_EXOTIC, carType, 3, numCars );
		updateCarImage ( R.id.imageViewExotic4, Constants.CAR_TYPE_EXOTIC, carType, 4, numCars );
		updateCarImage ( R.id.imageViewExotic5, Constants.CAR_TYPE_EXOTIC, carType, 5, numCars );
		updateCarImage ( R.id.imageViewExotic6, Constants.CAR_TYPE_EXOTIC, carType, 6, numCars );
		updateCarImage ( R.id.imageViewExotic7, Constants.CAR_TYPE_EXOTIC, carType, 7, numCars );

		updateCarImage ( R.id.imageViewRaceCarStandard1, Constants.CAR_TYPE_RACE_CAR_STANDARD, carType, 1, numCars );
		updateCarImage ( R.id.imageViewRaceCarStandard2, Constants.CAR_TYPE_RACE_CAR_STANDARD, carType, 2, numCars );
		updateCarImage ( R.id.imageViewRaceCarStandard3, Constants.CAR_TYPE_RACE_CAR_STANDARD, carType, 3, numCars );
		updateCarImage ( R.id.imageViewRaceCarStandard4, Constants.CAR_TYPE_RACE_CAR_STANDARD, carType, 4, numCars );
		updateCarImage ( R.id.imageViewRaceCarStandard5, Constants.CAR_TYPE_RACE_CAR_STANDARD, carType, 5, numCars );
		updateCarImage ( R.id.imageViewRaceCarStandard6, Constants.CAR_TYPE_RACE_CAR_STANDARD, carType, 6, numCars );
		updateCarImage ( R.id.imageViewRaceCarStandard7, Constants.CAR_TYPE_RACE_CAR_STANDARD, carType, 7, numCars );
		updateCarImage ( R.id.imageViewRaceCarStandard8, Constants.CAR_TYPE_RACE_CAR_STANDARD, carType, 8, numCars );

		updateCarImage ( R.id.imageViewRaceCarKERS1, Constants.CAR_TYPE_RACE_CAR_KERS, carType, 1, numCars );
		updateCarImage ( R.id.imageViewRaceCarKERS2, Constants.CAR_TYPE_RACE_CAR_KERS, carType, 2, numCars );
		updateCarImage ( R.id.imageViewRaceCarKERS3, Constants.CAR_TYPE_RACE_CAR_KERS, carType, 3, numCars );
		updateCarImage ( R.id.imageViewRaceCarKERS4, Constants.CAR_TYPE_RACE_CAR_KERS, carType, 4, numCars );
		updateCarImage ( R.id.imageViewRaceCarKERS5, Constants.CAR_TYPE_RACE_CAR_KERS, carType, 5, numCars );
		updateCarImage ( R.id.imageViewRaceCarKERS6, Constants.CAR_TYPE_RACE_CAR_KERS, carType, 6, numCars );
		updateCarImage ( R.id.imageViewRaceCarKERS7, Constants.CAR_TYPE_RACE_CAR_KERS, carType, 7, numCars );
		updateCarImage ( R.id.imageViewRaceCarKERS8, Constants.CAR_TYPE_RACE_CAR_KERS, carType, 8, numCars );
	}
	
	
	/**
	 * Stores the new type and calls the reset for the car count and for the track number, so the
	 * new type starts from its first car and track.
	 */
	private void moveToNextCarType ( int newCarType )
	{
		PreferencesDialog.setCarType( this, newCarType );
		PreferencesDialog.resetCarsCount( this );
		PreferencesDialog.resetTrackNum( this );
	}
	
	
	/**
	 * Race cap for each playable type. Any type without a case here, including values past the
	 * last type, gives -1, which refreshScores treats as no cap and leaves out of the race label.
	 */
	private int getMaxRaces ( int carType )
	{
		int result = -1;
		switch ( carType )
		{
			case Constants.CAR_TYPE_SCOOTER:	result = 10; break;
			case Constants.CAR_TYPE_SUV:	result = 30; break;
			case Constants.CAR_TYPE_STREET_RACER:	result = 100; break;
			case Constants.CAR_TYPE_CONVERTIBLE:	result = 200; break;
			case Constants.CAR_TYPE_MOTORCYCLE:	result = 350; break;
			case Constants.CAR_TYPE_EXOTIC:	result = 500; break;
			case Constants.CAR_TYPE_RACE_CAR_STANDARD:	result = 700; break;
			case Constants.CAR_TYPE_RACE_CAR_KERS:	result = 1000; break;
		}
		return result;
	}
	
	
	/**
	 * Checks progress first and repaints second. If the races completed have reached the cap for
	 * the current type, it moves to carType + 1 whatever the car count. Otherwise it unlocks
	 * carType + 1 once numCars passes that type's threshold. In both cases the local carType and
	 * numCars (1) are updated, so the repaint below already shows the new type. Example: scooter
	 * with numRaces 10 hits the cap of 10 and moves on even with one car; scooter with 3 cars and
	 * 4 races unlocks the SUV.
	 */
	public void refreshScores()
	{
		final SharedPreferences settings = getSharedPreferences("norriVelPrefs", MODE_PRIVATE);
		int carType = PreferencesDialog.getCarType( this );
		int numCars = PreferencesDialog.getCarsCount(settings, true);		
		int numRaces = PreferencesDialog.getPlayerRacesCompleted( this );
				
		int maxRaces = getMaxRaces(carType);
		
		// The flag is cleared before the dialog is shown, so the next refresh does not show it
		// again.
		if ( newHighScore )
		{
			newHighScore = false;
			showDialog(DIALOG_NEW_HIGH_SCORE);			
		}
		
		// A cap of -1 never triggers this branch, so types without a cap can only advance through
		// the thresholds below.
		if ( maxRaces != -1 && numRaces >= maxRaces )
		{
			carType++;
			numCars = 1;
			moveToNextCarType(carType);
			Toast.makeText(this, "Maximum races reached for this vehicle.", Toast.LENGTH_LONG).show();
		}						
		else
		{	
			switch ( carType )
			{
				case Constants.CAR_TYPE_SCOOTER: 
					if ( numCars > 2 )
					{
						carType++;
						numCars = 1;
						moveToNextCarType(carType);
						Toast.makeText(this, "Well done.  You unlocked the SUV!", Toast.LENGTH_LONG).show();
					}
					break;
				case Constants.CAR_TYPE_SUV: 
					if ( numCars > 3 )
					{
						carType++;
						numCars = 1;
						moveToNextCarType(carType);
						Toast.makeText(this, "Great driving!  You unlocked the street racer!", Toast.LENGTH_LONG).show();
					}
					break;
				case Constants.CAR_TYPE_STREET_RACER: 
					if ( numCars > 3 )
					{
						carType++;
						numCars = 1;
						moveToNextCarType(carType);
						Toast.makeText(this, "Excellent driving!  You unlocked the convertible!", Toast.LENGTH_LONG).show();
					}
					break;
				case Constants.CAR_TYPE_CONVERTIBLE: 
					if ( numCars > 4 )
					{
						carType++;
						numCars = 1;
						moveToNextCarType(carType);
						Toast.makeText(this, "Brilliant driving!  You unlocked the motor cycle!", Toast.LENGTH_LONG).show();
					}
					break;
				case Constants.CAR_TYPE_MOTORCYCLE: 
					if ( numCars > 5 )
					{
						carType++;
						numCars = 1;
						moveToNextCarType(carType);
						Toast.makeText(this, "Congratulations!  You unlocked the exotic car!", Toast.LENGTH_LONG).show();
					}
					break;
				case Constants.CAR_TYPE_EXOTIC: 
					if ( numCars > 6 )
					{
						carType++;
						numCars = 1;
						moveToNextCarType(carType);
						Toast.makeText(this, "Awesome!  You unlocked the race car!", Toast.LENGTH_LONG).show();
					}
					break;
				case Constants.CAR_TYPE_RACE_CAR_STANDARD: 
					if ( numCars > 7 )
					{
						carType++;
						numCars = 1;
						moveToNextCarType(carType);
						Toast.makeText(this, "You just unlocked the race car with boost!", Toast.LENGTH_LONG).show();
					}
					break;
				case Constants.CAR_TYPE_RACE_CAR_KERS: 
					// The last type moves past itself only while getShownWinMessage is false.
					// carType becomes the value after the KERS type, and DIALOG_GAME_COMPLETED is
					// shown instead of a toast.
					if ( numCars > 7 && ! PreferencesDialog.getShownWinMessage( this ) )
					{
						carType++;
						numCars = 1;
						moveToNextCarType(carType);
						showDialog(DIALOG_GAME_COMPLETED);
					}
					break;
			}
		}

		TextView racesVisibleTV = (TextView) findViewById(R.id.textViewRaceCount);
		String racesText = String.valueOf ( numRaces );
		// The cap is read again because carType may have just advanced. Example: 12 races on an
		// SUV shows "12 (30)"; a type with no cap shows just "12".
		maxRaces = getMaxRaces(carType);
		if ( maxRaces > 0 )
			racesText += " (" + maxRaces + ")";
		racesVisibleTV.setText( racesText );

		LinearLayout completedCarsLayout = (LinearLayout) findViewById(R.id.linearLayoutCarSelectionWithButtons);
		LinearLayout notCompletedCarsLayout = (LinearLayout) findViewById(R.id.linearLayoutCarSelectionNoButtons);
		// After the game is complete, eight selectable buttons replace the progress rows. All
		// eight start faded, and the switch lights only the button whose finished variant is the
		// current type.
		if ( PreferencesDialog.hasCompletedGame(this) )
		{
			completedCarsLayout.setVisibility(View.VISIBLE);
			notCompletedCarsLayout.setVisibility(View.GONE);
		
		    ImageButton carCompleted1 = (ImageButton) findViewById(R.id.buttonCar1);
		    ImageButton carCompleted2 = (ImageButton) findViewById(R.id.buttonCar2);		    
		    ImageButton carCompleted3 = (ImageButton) findViewById(R.id.buttonCar3);
		    ImageButton carCompleted4 = (ImageButton) findViewById(R.id.buttonCar4);
		    ImageButton carCompleted5 = (ImageButton) findViewById(R.id.buttonCar5);
		    ImageButton carCompleted6 = (ImageButton) findViewById(R.id.buttonCar6);
		    ImageButton carCompleted7 = (ImageButton) findViewById(R.id.buttonCar7);
		    ImageButton carCompleted8 = (ImageButton) findViewById(R.id.buttonCar8);
		    
			carCompleted1.setImageBitmap(dimScooter);
			carCompleted2.setImageBitmap(dimSUV);
			carCompleted3.setImageBitmap(dimStreetRacer);
			carCompleted4.setImageBitmap(dimConvertible);
			carCompleted5.setImageBitmap(dimMotorcycle);
			carCompleted6.setImageBitmap(dimExotic);
			carCompleted7.setImageBitmap(dimRaceCar);
			carCompleted8.setImageBitmap(dimRaceCarKERS);
			
			// Only the _FINISHED values match here. A plain playable type, such as the one just
			// set on completing the game, leaves all eight buttons faded.
			switch ( carType )
			{
				case Constants.CAR_TYPE_SCOOTER_FINISHED:  carCompleted1.setImageResource ( R.drawable.car_scooter_yellow_normal ); break;
				case Constants.CAR_TYPE_SUV_FINISHED: carCompleted2.setImageResource ( R.drawable.car_suv_yellow ); break;
				case Constants.CAR_TYPE_STREET_RACER_FINISHED: carCompleted3.setImageResource ( R.drawable.car_street_racer_yellow ); break;
				case Constants.CAR_TYPE_CONVERTIBLE_FINISHED: carCompleted4.setImageResource ( R.drawable.car_convertible_yellow ); break;
				case Constants.CAR_TYPE_MOTORCYCLE_FINISHED: carCompleted5.setImageResource ( R.drawable.car_bike_yellow_thin ); break;
				case Constants.CAR_TYPE_EXOTIC_FINISHED: carCompleted6.setImageResource ( R.drawable.car_exotic_yellow ); break;
				case Constants.CAR_TYPE_RACE_CAR_STANDARD_FINISHED: carCompleted7.setImageResource ( R.drawable.car_f1_yellow ); break;
				case Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED: carCompleted8.setImageResource ( R.drawable.car_f1_yellow_kers ); break;
			}

			TextView tvNumCars = (TextView) findViewById(R.id.textViewNumCompletedCars);
			// Shows the won-car count next to the buttons, for example " x 3".
			tvNumCars.setText( " x " + numCars );					
		}
		else
		{
			// Before the game is complete, only the current type's picture is shown in full. Both
			// race-car types share one view, so either of them lights the race car.
			completedCarsLayout.setVisibility(View.GONE);
			notCompletedCarsLayout.setVisibility(View.VISIBLE);
		    
			ImageView scooterIV = (ImageView) findViewById(R.id.imageViewScooter);
			ImageView suvIV = (ImageView) findViewById(R.id.imageViewSUV);
			ImageView sportCarIV = (ImageView) findViewById(R.id.imageViewStreetRacer);
			ImageView convertibleIV = (ImageView) findViewById(R.id.imageViewConvertible);
			ImageView motorcycleIV = (ImageView) findViewById(R.id.imageViewMotorcycle);
			ImageView exoticIV = (ImageView) findViewById(R.id.imageViewExotic);
			ImageView raceCarIV = (ImageView) findViewById(R.id.imageViewRaceCar);

			if ( carType == Constants.CAR_TYPE_SCOOTER ) scooterIV.setImageResource(R.drawable.car_scooter_yellow_normal); else scooterIV.setImageBitmap(dimScooter);
			if ( carType == Constants.CAR_TYPE_SUV ) suvIV.setImageResource(R.drawable.car_suv_yellow); else suvIV.setImageBitmap(dimSUV);				
			if ( carType == Constants.CAR_TYPE_STREET_RACER ) sportCarIV.setImageResource(R.drawable.car_street_racer_yellow); else sportCarIV.setImageBitmap(dimStreetRacer);				
			if ( carType == Constants.CAR_TYPE_CONVERTIBLE ) convertibleIV.setImageResource(R.drawable.car_convertible_yellow); else convertibleIV.setImageBitmap(dimConvertible);				
			if ( carType == Constants.CAR_TYPE_MOTORCYCLE ) motorcycleIV.setImageResource(R.drawable.car_bike_yellow_thin); else motorcycleIV.setImageBitmap(dimMotorcycle);				
			if ( carType == Constants.CAR_TYPE_EXOTIC ) exoticIV.setImageResource(R.drawable.car_exotic_yellow); else exoticIV.setImageBitmap(dimExotic);				
			if ( carType == Constants.CAR_TYPE_RACE_CAR_STANDARD || carType == Constants.CAR_TYPE_RACE_CAR_KERS ) raceCarIV.setImageResource(R.drawable.car_f1_yellow); else raceCarIV.setImageBitmap(dimRaceCar);		    	
							
			updateCarImages ( carType, numCars );
			
		}			

		// Keeps the stored track number below the current type's track count. Example: with 5
		// tracks, a stored 5 is reset and 4 is kept.
		if ( PreferencesDialog.getTrackNum(this) >= TrackData.getNumTracks ( carType ) )
		{
			PreferencesDialog.resetTrackNum(this);
		}
		// Only the stored type is clamped. The local carType, and what was drawn in this pass,
		// keep the value from before the clamp until the next refresh.
		if ( carType < Constants.CAR_TYPE_SCOOTER )
			PreferencesDialog.setCarType(this, Constants.CAR_TYPE_SCOOTER);
		if ( carType > Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED )
			PreferencesDialog.setCarType(this, Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED);
	}	


	private void showAd()
	{
		try
	    {
	    	String version = "unknown";
			try 
			{
				PackageInfo	pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pi.versionName;
			} 
			catch (PackageManager.NameNotFoundException e1)
			{
			}	        				
    		final String displayMessage = NetworkMgr.getAd( version );
    		if ( displayMessage != null && displayMessage.length() > 8 && displayMessage.indexOf ( "Apache" ) == -1 )
    		{
    			if ( displayMessage.startsWith("http://") )
    			{
    				Intent myIntent = new Intent(StartScreenActivity.this, WebPageActivity.class);
    				myIntent.putExtra ( "webSiteAddress", displayMessage );
    				startActivity(myIntent);
    			}
    			else
    			{
    				// A Handler bound to the main looper runs handleMessage on the UI thread,
    				// where the AlertDialog has to be built; sendEmptyMessage(0) sends the single
    				// message that triggers it.
    				new Handler ( getMainLooper() )
    				{
    					public void handleMessage ( Message msg )
    					{
    						try
    						{
	    						AlertDialog.Builder alert1 = new AlertDialog.Builder(StartScreenActivity.this);
								alert1.setMessage ( displayMessage );
								alert1.setPositiveButton ( "OK", null );
								alert1.show();	    					
    						}
    						catch ( Throwable t )
    						{
    							t.printStackTrace();
    						}
    					}    					
    					
    				}.sendEmptyMessage(0);
    			}	    			
    		}	    						
	    }
	    catch ( Throwable t )
	    {
	    	t.printStackTrace();
	    }		
	}
    
    
    /**
     * Picks the landscape or portrait game activity from the stored preference. A friend race
     * takes car, track and friend settings from the static fields; a world race takes the stored
     * car type and track. The screen is locked to portrait until onActivityResult sets the
     * orientation back to unspecified.
     */
    private void startGame()
    {
    	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    	final SharedPreferences settings = getSharedPreferences("norriVelPrefs", MODE_PRIVATE);
    	Intent myIntent;
    	if ( PreferencesExtraDialog.getLandscapeMode(settings) )
    		myIntent = new Intent(StartScreenActivity.this, NorriVelLandscapeActivity.class);
    	else
    		myIntent = new Intent(StartScreenActivity.this, NorriVelPortraitActivity.class);
		
    	if ( friendRace )
		{
			myIntent.putExtra ( "carType", friendCarType );
			myIntent.putExtra ( "trackNum", friendTrackNum );
			myIntent.putExtra ( "raceAgainstFriend", true );
			myIntent.putExtra ( "friendId", friendId );
			myIntent.putExtra ( "friendCreateRace", friendCreateRace );
			myIntent.putExtra ( "friendIsLocalRace", friendIsLocalRace );
		}
		else
		{
			myIntent.putExtra ( "carType", PreferencesDialog.getCarType(this) );
			myIntent.putExtra ( "trackNum", PreferencesDialog.getTrackNum(this) );
			myIntent.putExtra ( "raceAgainstFriend", false );
		}
		startActivityForResult(myIntent, 0);    	
    }
	
	
	/**
	 * Writes the id in base 36 after the link prefix. Example: 1295 gives "...?zz", and raceFriend
	 * reads that back as 1295.
	 */
	private String getRaceLink()
	{
		return "http://zalvalix.example/?" + Long.toString ( opponentIdForMessage, 36 );
	}

	
	/**
	 * The chooser lets the user pick any app that accepts plain text. If starting it throws, the
	 * exception message is shown in an alert.
	 */
	private void sendGeneric()
	{
		final String link = getRaceLink();
		Log.d("ZalvaLix", "Sending generic message with link: " + link );
		String emailSubject = "I challenge you to a race!";
		final String emailBody = "Instructions (for Android phones):\n" + "1. Visit the link " + link + 
				" (or copy it if you are using your phone)." +
				"\n2. Open \"Head To Head Racing\" (market link below)." +
				"\n3. Select \"Race a Friend\" and race!" +
				"\n\n---\nhttp://market.android.com/details?id=com.norrivel.zalvalix";
	    Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
	    sendIntent.setType("text/plain");
	    try
	    {
	    	startActivity ( Intent.createChooser(sendIntent, "Send Friend Message") );
	    }
	    catch ( Throwable t )	    
	    {
	    	new AlertDialog.Builder(StartScreenActivity.this)
	    	.setMessage(t.getMessage())
	    	.setPositiveButton ( "OK", null )
	    	.show();
	    }		
	}

	
	/**
	 * ACTION_VIEW with the mms-sms type and an "sms_body" extra opens a messaging app with the
	 * text filled in. The text tells the friend to copy the whole message, since the link is found
	 * anywhere in the clipboard text.
	 */
	private void sendSMS()
	{
		final String link = getRaceLink();
		Log.d("ZalvaLix", "Sending SMS with link: " + link );
		String smsBody = "I challenge you to a race!\n" +
				"Instructions (for Android phones):\n" +
				"1. Copy this message (long hold and select \"Copy message text\")" +
				"\n2. Open \"Head To Head Racing\" (available from the market)." +
				"\n3. Select \"Race a Friend\" and race!" +
				"\nRef: " + link;
	    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	    sendIntent.putExtra("sms_body", smsBody);
	    sendIntent.setType("vnd.android-dir/mms-sms");
	    try
	    {
	    	startActivity ( sendIntent );
	    }
	    catch ( Throwable t )	    
	    {
	    	new AlertDialog.Builder(StartScreenActivity.this)
	    	.setMessage(t.getMessage())
	    	.setPositiveButton ( "OK", null )
	    	.show();
	    }		
	}
	
	
	/**
	 * The message/rfc822 type narrows the targets to email apps, and no chooser is used. If no app
	 * accepts the intent, the thrown exception's message is shown in an alert.
	 */
	private void sendEmail()
	{	
		final String link = getRaceLink();
		Log.d("ZalvaLix", "Sending e-mail with link: " + link );
		String emailSubject = "I challenge you to a race!";
		final String emailBody = "Instructions (for Android phones):\n" + "1. Copy the link " + link + 
				" (long hold and select \"Copy link URL\")" + 
				"\n2. Open \"Head To Head Racing\" (market link below)." +
				"\n3. Select \"Race a Friend\" and race!" +
				"\n\n---\nhttp://market.android.com/details?id=com.norrivel.zalvalix";
	    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    sendIntent.setType("message/rfc822");
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);	    	    	
	    try
	    {
		 	startActivity ( sendIntent );
	    }
	    catch ( Throwable t )	    
	    {
	    	new AlertDialog.Builder(StartScreenActivity.this)
	    	.setMessage(t.getMessage())
	    	.setPositiveButton ( "OK", null )
	    	.show();
	    }		
	}

	
	/**
	 * Joins a friend's network race, so the race is neither created here nor local. friendCarType
	 * and friendTrackNum are not set here, so startGame sends whatever values those static fields
	 * hold now.
	 */
	private void raceFriend(String link)
	{			
		friendRace = true;
		friendCreateRace = false;
		friendIsLocalRace = false;
		try
		{
			// the friend id follows the link prefix, in base 36, up to the first character that is
			// not a base-36 digit (a space, a line break, punctuation) or the end of the text. For
			// example, a link ending in "?zz." gives friendId 1295 (35 * 36 + 35). If parsing
			// throws, friendId keeps its previous value and the race still starts.
			String linkprefix = "http://zalvalix.example/?";
			// The only caller here checks first that the text contains the prefix, so indexOf does
			// not return -1 in that path.
			int startIndex = link.indexOf( linkprefix ) + linkprefix.length();
			int endIndex = startIndex;
			while ( endIndex < link.length() && Character.digit ( link.charAt ( endIndex ), 36 ) != -1 )
			{
				endIndex++;
			}
			friendId = Long.parseLong ( link.substring ( startIndex, endIndex ), 36 );						
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
		}
		
		startGame();
	}
	
	
    /**
     * The dimmed-bitmap cache is filled before the last refreshScores call because refreshScores
     * draws those bitmaps. The button and checkbox listeners are attached before the first refresh
     * as well.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		Eula.show(this);    	
        // Android requires requestWindowFeature before setContentView; called afterwards it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.start_screen);

		// A banner-size ad view is added to the layout's ad container and asked to load.
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        LinearLayout layout = (LinearLayout)findViewById(R.id.admobLinearLayout);
        layout.addView(adView);       
        adView.loadAd(new AdRequest());
        
        // Runs only on the first onCreate of the process. Later instances just repaint the inbox
        // label from the stored count.
        if ( ! doneInitialChecks )
        {
        	doneInitialChecks = true;
        	updateInboxCount();
    		SharedPreferences settings = StartScreenActivity.this.getSharedPreferences("norriVelPrefs", MODE_PRIVATE);

    		// The location is looked up on a background thread, and only when no location is
    		// stored yet.
    		if( PreferencesDialog.getPlayerLocation ( settings ).length() == 0 )
    		{
    			new Thread ( new Runnable()
    			{
    				public void run()
    				{
    					PreferencesDialog.setLocation(StartScreenActivity.this, null, null);
    				}
    			}).start();
    		}
    		
        	// check to see if there's an ad        	        	        	
			showAdThread = new Thread(new Runnable()
			{
				public void run()
				{
					showAd();
					// The thread clears the shared field itself once showAd returns.
					showAdThread = null;
				}
			});
			showAdThread.start();			
        }
        else
        {
        	updateInboxCountTextView();
        }
        
        Handler h = new Handler()
	    {
			public void handleMessage ( android.os.Message msg )
			{
				refreshScores();
			};
	    };
        
	    // If the clipboard holds a race link, the race starts at once. Otherwise RaceAFriendDialog
	    // opens, and its choice comes back through onActivityResult as one of the friend result
	    // codes.
	    ImageButton raceFriendBtn = (ImageButton) findViewById(R.id.buttonRaceFriend);		
		raceFriendBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				boolean emailLinkRace = false;
				if ( hasRaceInClipboard() )
				{
				    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
				    // getText is not null here, because hasRaceInClipboard just returned true.
				    final String link = clipboard.getText().toString();
				    if ( link.indexOf( "http://zalvalix.example/?" ) != -1 )
				    {
			    		raceFriend(link);
						emailLinkRace = true;
				    }				    		
				}
				
				if ( ! emailLinkRace )
				{
					Intent myIntent = new Intent(StartScreenActivity.this, RaceAFriendDialog.class);
					startActivityForResult(myIntent, 0);		
				}				
			}
		});

		// Clears every friend flag so startGame uses the stored car type and track.
		ImageButton worldRaceBtn = (ImageButton) findViewById(R.id.buttonRaceNormal);		
		worldRaceBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				friendRace = false;
				friendCreateRace = false;
				friendIsLocalRace = false;
				startGame();
			}
		});

		
		// Builds the faded pictures once per process; later instances reuse the static bitmaps.
		if ( dimScooter == null )
		{
			dimScooter = dimCar ( R.drawable.car_scooter_yellow_normal ); 
			dimSUV = dimCar ( R.drawable.car_suv_yellow );
			dimStreetRacer = dimCar ( R.drawable.car_street_racer_yellow ); 
			dimConvertible = dimCar ( R.drawable.car_convertible_yellow ); 
			dimMotorcycle = dimCar ( R.drawable.car_bike_yellow_thin ); 
			dimExotic = dimCar ( R.drawable.car_exotic_yellow ); 
			dimRaceCar = dimCar ( R.drawable.car_f1_yellow ); 
			dimRaceCarKERS = dimCar ( R.drawable.car_f1_yellow_kers ); 
		}
		
	    // These buttons are visible only after the game is complete (see refreshScores). Each one
	    // stores the finished variant of its car type, and the refresh that follows lights it.
	    ImageButton carCompleted1 = (ImageButton) findViewById(R.id.buttonCar1);
	    ImageButton carCompleted2 = (ImageButton) findViewById(R.id.buttonCar2);		    
	    ImageButton carCompleted3 = (ImageButton) findViewById(R.id.buttonCar3);
	    ImageButton carCompleted4 = (ImageButton) findViewById(R.id.buttonCar4);
	    ImageButton carCompleted5 = (ImageButton) findViewById(R.id.buttonCar5);
	    ImageButton carCompleted6 = (ImageButton) findViewById(R.id.buttonCar6);
	    ImageButton carCompleted7 = (ImageButton) findViewById(R.id.buttonCar7);
	    ImageButton carCompleted8 = (ImageButton) findViewById(R.id.buttonCar8);
	    		    
	    carCompleted1.setOnClickListener( new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				PreferencesDialog.setCarType(StartScreenActivity.this, Constants.CAR_TYPE_SCOOTER_FINISHED);
				refreshScores();
			};
		});
	    carCompleted2.setOnClickListener ( new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				PreferencesDialog.setCarType(StartScreenActivity.this, Constants.CAR_TYPE_SUV_FINISHED);
				refreshScores();
			};
		});
	    carCompleted3.setOnClickListener ( new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				PreferencesDialog.setCarType(StartScreenActivity.this, Constants.CAR_TYPE_STREET_RACER_FINISHED);
				refreshScores();
			};
		});
	    carCompleted4.setOnClickListener ( new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				PreferencesDialog.setCarType(StartScreenActivity.this, Constants.CAR_TYPE_CONVERTIBLE_FINISHED);
				refreshScores();
			};
		});
	    carCompleted5.setOnClickListener ( new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				PreferencesDialog.setCarType(StartScreenActivity.this, Constants.CAR_TYPE_MOTORCYCLE_FINISHED);
				refreshScores();
			};
		});
	    carCompleted6.setOnClickListener ( new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				PreferencesDialog.setCarType(StartScreenActivity.this, Constants.CAR_TYPE_EXOTIC_FINISHED);
				refreshScores();
			};
		});
	    carCompleted7.setOnClickListener ( new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				PreferencesDialog.setCarType(StartScreenActivity.this, Constants.CAR_TYPE_RACE_CAR_STANDARD_FINISHED);
				refreshScores();
			};
		});
	    carCompleted8.setOnClickListener ( new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				PreferencesDialog.setCarType(StartScreenActivity.this, Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED);
				refreshScores();
			};
		});
	    
	    // The box is set from the stored value before the listener is attached, so restoring it
	    // does not show the dialog. After that, each change is stored, and checking it also shows
	    // DIALOG_BEST_DRIVERS.
	    CheckBox raceBestPlayersCheckBox = (CheckBox) findViewById(R.id.checkBoxRaceBest);
	    raceBestPlayersCheckBox.setChecked( PreferencesDialog.getRaceBestPlayers(this) );    
	    raceBestPlayersCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
	    {
			public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked )
			{
				if ( isChecked )
					showDialog(DIALOG_BEST_DRIVERS);
				PreferencesDialog.setRaceBestPlayers(StartScreenActivity.this, isChecked);
			}	    	
	    });
	    
	    refreshScores();
	    
		super.onCreate(savedInstanceState);
    }
    
    
    /**
     * Android calls this each time the options menu is about to open; here it opens
     * PreferencesDialog in place of a menu. A result returned from it goes through
     * onActivityResult like any other child.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		Intent myIntent = new Intent(StartScreenActivity.this, PreferencesDialog.class);
		startActivityForResult(myIntent, 0);
		return true;
    }
	
	
	/**
	 * True when the clipboard text contains the race link prefix anywhere; an empty (null)
	 * clipboard gives false.
	 */
	private boolean hasRaceInClipboard()
	{
	    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
	    CharSequence copiedText = clipboard.getText();
	    if ( copiedText != null )
	    {
		    final String link = copiedText.toString();
		    if ( link.indexOf( "http://zalvalix.example/?" ) != -1 )
		    {
		    	return true;
	    	}		    		
	    }
    	return false;		
	}
	

	/**
	 * Cases in order. While a fetch runs and the stored count is 0, the label shows "-". After a
	 * network friend race, it shows the stored count plus one for a link in the clipboard, or
	 * "FULL" at MAX_INBOX_SIZE or more. Without a network race, it shows 1 or 0 depending only on
	 * the clipboard. Example: stored 3 plus a copied link gives "Inbox: 4" in bold.
	 */
	private void updateInboxCountTextView()
	{
		TextView inboxTV = (TextView) findViewById(R.id.textViewInbox);
		int inboxCount = PreferencesDialog.getInboxCount(this);
		if ( isGettingInboxCount && inboxCount == 0 )
		{
			inboxTV.setText ( "Inbox: -" );
		}
		else
		{
			if ( PreferencesDialog.getHasDoneNetworkFriendRace(this) )
			{
				if ( hasRaceInClipboard() )
					inboxCount++;
				if ( inboxCount >= Constants.MAX_INBOX_SIZE )
					inboxTV.setText ( "Inbox: FULL" );
				else
					inboxTV.setText ( "Inbox: " + inboxCount );
				if ( inboxCount > 0 )
					inboxTV.setTypeface(Typeface.DEFAULT_BOLD);
				else
					inboxTV.setTypeface(Typeface.DEFAULT);
			}
			else if ( hasRaceInClipboard() )
			{
				inboxTV.setText ( "Inbox: 1" );
				inboxTV.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else
			{
				inboxTV.setText ( "Inbox: 0" );
				inboxTV.setTypeface(Typeface.DEFAULT);
			}			
		}		
	}
	
	
	/**
	 * Watches NetworkMgr.saveStatus on a background thread, checking once a second for up to 60
	 * seconds. It stops quietly on success or timeout. On SAVE_FAILED it sets the status back to
	 * SAVE_SUCCESS, so the failure screen opens once and the send buttons' SAVE_FAILED checks pass
	 * again, then starts SaveFailedActivity.
	 */
	private void checkSaveOK()
	{
		if ( NetworkMgr.saveStatus != NetworkMgr.SAVE_SUCCESS )
		{
			new Thread ( new Runnable()
			{
				public void run()
				{
					long maxWait = System.currentTimeMillis() + 60000;
					while ( NetworkMgr.saveStatus != NetworkMgr.SAVE_SUCCESS &&
							System.currentTimeMillis() < maxWait )
					{
						if ( NetworkMgr.saveStatus == NetworkMgr.SAVE_FAILED )
						{
							NetworkMgr.saveStatus = NetworkMgr.SAVE_SUCCESS;
							
							Intent myIntent = new Intent(StartScreenActivity.this, SaveFailedActivity.class);
    						startActivity(myIntent);
							
							return;
						}
						else
						{
							Log.i("ZalvaLix", "Checking save ok ..." );
							try
							{
								Thread.sleep(1000);
							}
							catch ( InterruptedException ie ) {}
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * The network is asked only once the player has done a network friend race; before that, the
	 * label is just repainted. The thread sets isGettingInboxCount and repaints, fetches and
	 * stores the count for this player's UID, then clears the flag and repaints. Both repaints go
	 * through runOnUiThread because views may only be changed on the UI thread.
	 */
	public void updateInboxCount()
	{
		if ( PreferencesDialog.getHasDoneNetworkFriendRace(this) )
		{		
			new Thread ( new Runnable()
			{
				public void run()
				{
					if ( ! isGettingInboxCount )
					{
						isGettingInboxCount = true;
						
						runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								updateInboxCountTextView();
							}
						});
						
						int inboxCount = NetworkMgr.getInboxCount( PreferencesDialog.getPlayerUID(StartScreenActivity.this) );
						PreferencesDialog.setInboxCount( StartScreenActivity.this, inboxCount );
												
						isGettingInboxCount = false;
						runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								updateInboxCountTextView();
							}
						});
					}
				}
			}).start();
		}
		else
		{
			updateInboxCountTextView();
		}
	}
	
	/**
	 * Repaints the inbox label when focus changes, so a link copied in another app is counted when
	 * the user comes back.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		updateInboxCountTextView();
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	/**
	 * Android calls this once per dialog id for this activity and reuses the dialog on later
	 * showDialog calls; an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    Dialog dialog = null;
	    if ( id == DIALOG_SEND_MESSAGE_TYPE )
	    {
	    	dialog = new Dialog(StartScreenActivity.this);
	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	dialog.setContentView(R.layout.message_type_dialog);
    	    Button btnEMail = (Button) dialog.findViewById(R.id.buttonEmail);
    	    btnEMail.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	            dismissDialog(DIALOG_SEND_MESSAGE_TYPE);
    	            // The three send buttons close the chooser and send only if the save has not
    	            // already failed.
    	            if ( NetworkMgr.saveStatus != NetworkMgr.SAVE_FAILED )
    	            	sendEmail();
    	        }
    	    });
    	    
    	    Button btnSMS = (Button) dialog.findViewById(R.id.buttonSMS);
    	    btnSMS.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	            dismissDialog(DIALOG_SEND_MESSAGE_TYPE);
    	            if ( NetworkMgr.saveStatus != NetworkMgr.SAVE_FAILED )
    	            	sendSMS();
    	        }
    	    });
    	    
    	    Button btnOther = (Button) dialog.findViewById(R.id.buttonOther);
    	    btnOther.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	            dismissDialog(DIALOG_SEND_MESSAGE_TYPE);
    	            if ( NetworkMgr.saveStatus != NetworkMgr.SAVE_FAILED )
    	            	sendGeneric();
    	        }
    	    });
	    }
	    else if ( id == DIALOG_GAME_COMPLETED )
	    {
	    	// Runs when the dialog is built, so it runs once per activity instance however often
	    	// the dialog is shown.
	    	PreferencesDialog.setCompletedGameCount ( this );
			AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
			alert1.setTitle ( "Congratulations" );
			alert1.setMessage ( "Congratulations!  You completed the game!  You can now select any car." );
			alert1.setPositiveButton ( "OK", null );
			dialog = alert1.create();
	    }
	    else if ( id == DIALOG_REQUEST_FEEDBACK )
	    {
	    	dialog = new Dialog(StartScreenActivity.this);
	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	dialog.setContentView(R.layout.give_feedback);
    	    Button btnOK = (Button) dialog.findViewById(R.id.buttonOK);
    	    btnOK.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	            
    	        	// Opens the market page for this app's own package name.
    	        	Intent marketIntent = new Intent(Intent.ACTION_VIEW,
    	        			Uri.parse("http://market.android.com/details?id=" + getPackageName()));
    	        			startActivity(marketIntent);
    	        			
    	            dismissDialog(DIALOG_REQUEST_FEEDBACK);
    	        }
    	    });

    	    Button btnCancel = (Button) dialog.findViewById(R.id.buttonCancel);
    	    btnCancel.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	            dismissDialog(DIALOG_REQUEST_FEEDBACK);
    	        }
    	    });
	    }
	    else if ( id == DIALOG_BEST_DRIVERS )
	    {
			AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
			alert1.setMessage ( "You will race against the best drivers.  Each race you win, you will get 10 cars!" );
			alert1.setPositiveButton ( "OK", null );
			dialog = alert1.create();
	    }
	    else if ( id == DIALOG_NEW_HIGH_SCORE )
	    {
	        dialog = new AlertDialog.Builder(StartScreenActivity.this)
            .setTitle(R.string.new_high_score_dialog_title)
            .setMessage(R.string.new_high_score_dialog_body)
            .setPositiveButton(R.string.view_high_score_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    
                	PreferencesDialog.showHighScores(StartScreenActivity.this);
                    
                	dismissDialog(DIALOG_NEW_HIGH_SCORE);
                }
            })
            .setNegativeButton(R.string.close_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	dismissDialog(DIALOG_NEW_HIGH_SCORE);
                }
            })
            .create();
	    }
	    else if ( id == DIALOG_NO_LICENSE )
	    {
	        // The dialog cannot be cancelled, so the user has to choose a button, and both buttons
	        // finish this activity.
	        dialog = new AlertDialog.Builder(StartScreenActivity.this)
            .setTitle(R.string.unlicensed_dialog_title)
            .setMessage(R.string.unlicensed_dialog_body)
            .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    
                	Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                	Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                	startActivity(marketIntent);                    
                    
                    StartScreenActivity.this.finish();
                }
            })
            .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    StartScreenActivity.this.finish();
                }
            })
            .setCancelable(false)
            .create();
	    }
	    
	    return dialog;  
	}
	
	
	/**
	 * Restores free rotation first, since startGame locked portrait. It then starts the ad screen
	 * if one was requested and handles the result code. Every path ends with refreshScores and, if
	 * requested, the feedback dialog.
	 */
	protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data)
    {
    	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
    	
    	if ( requestShowAd )
    	{
    		requestShowAd = false;
    		Intent myIntent = new Intent(StartScreenActivity.this, AdActivity.class);
    		startActivity(myIntent);
    	}
    	
    	// The child asked for a player name, so NameEntryActivity opens, and its result comes back
    	// here.
    	if ( resultCode == RETURN_CODE_REQUEST_PLAYER_NAME_AND_SAVE )
    	{
    		Intent myIntent = new Intent(StartScreenActivity.this, NameEntryActivity.class);
    		startActivityForResult(myIntent, 0);
    	}
    	else if ( resultCode == RETURN_CODE_REQUEST_EMAIL_SEND )
    	{
    		PreferencesDialog.setHasDoneNetworkFriendRace ( this );
    		updateInboxCount();    		
    		// This branch reads data without a null check, so a child returning this code must
    		// supply an Intent. The opponent id it carries goes into the link that the send
    		// options build.
    		opponentIdForMessage = data.getLongExtra( INTENT_OPPONENT_ID, 0 );
        	// The send-type dialog opens only if the save has not already failed; checkSaveOK then
        	// keeps watching for a failure that arrives later.
        	if ( NetworkMgr.saveStatus != NetworkMgr.SAVE_FAILED )
        		showDialog ( DIALOG_SEND_MESSAGE_TYPE );
        	checkSaveOK();
    	}
    	else if ( resultCode == RETURN_CODE_FINISHED_FRIEND_RACE )
    	{
    		PreferencesDialog.setHasDoneNetworkFriendRace ( this );
    		// Sets the stored inbox count to 0 before fetching again, so the label does not show
    		// the old count while the fetch runs.
    		PreferencesDialog.setInboxCount( this, 0 );
    		updateInboxCount();
    		
    	    // remove race code from clipboard if there is one
    	    if ( hasRaceInClipboard() )
    	    {
    		    // Clears the used link so it is not counted in the inbox again or picked up by the
    		    // race-friend button.
    		    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText("");
    	    }
    	    
    		String opponentName = data.getStringExtra(INTENT_OPPONENT_NAME);
    		int opponentScore = data.getIntExtra(INTENT_OPPONENT_SCORE, 0);
    		int ourScore = data.getIntExtra(INTENT_OUR_SCORE, 0);
    		// A missing extra defaults to a win; the results are then passed unchanged to
    		// RaceFinishedSendMessageDialog.
    		boolean weWon = data.getBooleanExtra(INTENT_WE_WON, true);
    		String timeDiff = data.getStringExtra( INTENT_TIME_DIFFERENCE );
    		Intent myIntent = new Intent(StartScreenActivity.this, RaceFinishedSendMessageDialog.class);
    		myIntent.putExtra ( INTENT_OPPONENT_NAME, opponentName );
    		myIntent.putExtra ( INTENT_OPPONENT_SCORE, opponentScore );
    		myIntent.putExtra ( INTENT_OUR_SCORE, ourScore );
    		myIntent.putExtra ( INTENT_WE_WON, weWon );
    		myIntent.putExtra ( INTENT_TIME_DIFFERENCE, timeDiff );
    		startActivity(myIntent);    		
    	}
    	else if ( resultCode == RETURN_CODE_CONTINUE_LOCAL_RACE )
    	{
        	// Keeps the friendId, car type and track already in the static fields and marks the
        	// race as local.
        	friendCreateRace = false;
        	friendRace = true;
        	friendIsLocalRace = true;
    		startGame();
    	}
    	else if ( resultCode == RETURN_CODE_FRIEND_CREATE_RACE )
    	{
    		// The new race's settings come from the child's extras, with 0 or false when one is
    		// missing.
    		friendId = data.getLongExtra("friendId",0);
    		friendCarType = data.getIntExtra("friendCarType",0);
    		friendTrackNum = data.getIntExtra("friendTrackNum",0);
    		friendIsLocalRace = data.getBooleanExtra("friendIsLocalRace",false);
        	friendRace = true;
        	friendCreateRace = true;
    		startGame();    		
    	}
    	else if ( resultCode == RETURN_CODE_FRIEND_CONTINUE_RACE )
    	{
        	friendRace = true;
	    	friendCreateRace = false;
	    	friendIsLocalRace = false;
    		// A continued network race uses the player's own UID as friendId.
    		friendId = PreferencesDialog.getPlayerUID(StartScreenActivity.this);
    		startGame();
    	}
    	else if ( resultCode == RETURN_CODE_FRIEND_DELETED_RACE || 
    			resultCode == RETURN_CODE_FRIEND_RACE_NOT_FOUND )
    	{
			// Sets the stored count to 0 and fetches again only if it was above 0.
			if ( PreferencesDialog.getInboxCount(this) > 0 )
			{
				PreferencesDialog.setInboxCount( this, 0 );
				updateInboxCount();
			}
    	}    		

    	// Runs after every return, so a finished race's progress, unlocks and caps appear at once.
    	refreshScores();
    	
    	// The flag is cleared before the dialog is shown, so the request is handled once.
    	if ( requestFeedback )
    	{
    		requestFeedback = false;
	    	showDialog( DIALOG_REQUEST_FEEDBACK );
    	}
    	
    	super.onActivityResult( requestCode, resultCode, data );
    }	
}
