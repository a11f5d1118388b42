/*
 * Shows and edits the player's profile and settings screen, and holds the static read and write
 * helpers the rest of the game uses for its single private SharedPreferences file. onCreate copies
 * stored values into the widgets, and the overridden finish() writes the edited name, comment,
 * speed unit and toggles back. The location button registers a listener that removes itself on the
 * first fix and hands that fix to a worker thread; the thread runs setLocation to store
 * coordinates and a geocoded address, then refreshes the flag on the UI thread. The garage count
 * and track number helpers pick their key from the stored car type, so setCarType changes which
 * stored values they read and write.
 */
package com.norrivel.zalvalix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norrivel.zalvalix.common.Constants;
import com.norrivel.zalvalix.common.TrackData;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class PreferencesDialog extends Activity
{
	/**
	 * All key strings below are persisted, so renaming any of them orphans values already stored
	 * on devices.
	 */
	public static final String PREFS_NAME = "norriVelPrefs";
	private static final String PLAYER_RACES = "playerRaces";
	private static final String PLAYER_LOSSES = "playerLosses";
	private static final String PLAYER_WINS = "playerWins";
	private static final String PLAYER_COUNTRY = "playerCountry";
	private static final String PLAYER_LOCATION = "playerLocation";
	private static final String PLAYER_LATITUDE = "playerLatitude";
	private static final String PLAYER_LONGITUDE = "playerLongitude";
	private static final String PLAYER_COMMENT = "playerComment";
	private static final String PLAYER_NAME = "playerName";
	private static final String ZOOM_LEVEL = "zoomLevel";
	private static final String SPEED_DISPLAY_MPH = "speedDisplayMPH";
	private static final String RACE_BEST_PLAYERS_ON = "raceBestPlayers";
	/**
	 * Assigned only in the location button handler, always before locationListener, so whenever
	 * the listener is non-null this manager is non-null too.
	 */
	private LocationManager locationManager;
	/**
	 * A non-null value marks that updates may still be registered; finish() and onDestroy() both
	 * call removeUpdates on it.
	 */
	private LocationListener locationListener;
	private static final String CARS_COUNT_SCOOTER_FINISHED = "carsCountScooterFinished";
	private static final String CARS_COUNT_SUV_FINISHED = "carsCountSUVFinished";
	private static final String CARS_COUNT_STREET_RACER_FINISHED = "carsCountStreetRacerFinished";
	private static final String CARS_COUNT_CONVERTIBLE_FINISHED = "carsCountConvertibleFinished";
	private static final String CARS_COUNT_MOTORCYCLE_FINISHED = "carsCountMotorcycleFinished";
	private static final String CARS_COUNT_EXOTIC_FINISHED = "carsCountExoticFinished";
	private static final String CARS_COUNT_RACE_CAR_STANDARD_FINISHED = "carsCountRaceCarStandardFinished";
	private static final String COMPLETED_GAME_IN_NUM_RACES_WON = "compeletedGameInNumRacesWon";
	private static final String COMPLETED_GAME_IN_NUM_RACES_LOST = "compeletedGameInNumRacesLost";
	private static final String CAR_TYPE_SELECTED = "carNumSelected";
	private static final String CARS_COUNT_GENERAL = "carsCount";
	private static final String TRACK_NUM_SCOOTER_FINISHED = "trackNumScooterFinished";
	private static final String TRACK_NUM_SUV_FINISHED = "trackNumSUVFinished";
	private static final String TRACK_NUM_STREET_RACER_FINISHED = "trackNumStreetRacerFinished";
	private static final String TRACK_NUM_CONVERTIBLE_FINISHED = "trackNumConvertibleFinished";
	private static final String TRACK_NUM_MOTORCYCLE_FINISHED = "trackNumMotorcycleFinished";
	private static final String TRACK_NUM_EXOTIC_FINISHED = "trackNumExoticFinished";
	private static final String TRACK_NUM_RACE_CAR_STANDARD_FINISHED = "trackNumRaceCarStandardFinished";
	private static final String TRACK_NUM_GENERAL = "currentTrack";
	private static final String SHOWN_WIN_MESSAGE = "shownWinMessage";
	private static final String SHOWN_INSTRUCTIONS = "shownControlInstructions";
	private static final String SHOWN_MANUAL_BRAKE_INSTRUCTIONS = "shownManualBrakeInstructions";
	private static final String HAS_DONE_NETWORK_FRIEND_RACE = "hasDoneNetworkFriendRace";
	private static final String INBOX_COUNT = "inboxCount";
	private static final String PREVIOUSLY_RACED_OPPONENT = "previousOpponent";
	private static final String PERSONAL_BEST_GHOST_CAR_ON = "personalBestGhostCar";
	private static final String AUTO_BRAKE_ON = "autoBrake";
	private static final String UNIQUE_ID = "uniqueId";
	
	/**
	 * Same id is passed to showDialog, matched in onCreateDialog and passed to dismissDialog, so
	 * all three must agree.
	 */
	private static final int DIALOG_HELP = 1;
	
	// ------------------ Start - Constants ------------------- //
	public static final float ZOOM_X1 = 0.75f;
	public static final float ZOOM_X15 = 1.0f;
	/**
	 * Default returned by getZoomLevel when no zoom level has been stored.
	 */
	public static final float ZOOM_X2 = 1.5f;
	// ------------------ End - Constants ------------------- //


	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because the platform refuses window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.preferences);
		
		// The SharedPreferences overloads reuse this one handle; the wins and losses getters take
		// the Context and open the same file by name.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		
		EditText nameWidget = (EditText)findViewById(R.id.editName);			
		nameWidget.setText(getPlayerName(settings));
		
		EditText commentWidget = (EditText)findViewById(R.id.editComment);			
		commentWidget.setText(getPlayerComment(settings));
		
		TextView location = (TextView)findViewById(R.id.textViewLocation);			
		location.setText(getPlayerLocation(settings));
		
		ImageView countryFlag = (ImageView)findViewById(R.id.imageViewCountryFlag);
		// Resolved from the stored country code, so before any location update it shows the
		// fallback flag resource.
		countryFlag.setImageResource(getCountryFlagResId(this));
		
		TextView winsTV = (TextView)findViewById(R.id.textViewWins);			
		winsTV.setText(String.valueOf(getPlayerWins(this)));
		
		TextView lossesTV = (TextView)findViewById(R.id.textViewLosses);			
		lossesTV.setText(String.valueOf(getPlayerLosses(this)));
		
		RadioGroup speedRG = (RadioGroup)findViewById(R.id.radioGroupSpeed);
		// getSpeedDisplayMPH defaults to true, so a first launch checks the MPH button.
		if (getSpeedDisplayMPH(settings)) {
			speedRG.check(R.id.radioSpeedMPH);			 
		} else {
			speedRG.check(R.id.radioSpeedKPH);
		}
				
		CheckBox personalBestGhostCarCB = (CheckBox)findViewById(R.id.checkBoxPersonalBestGhost);
		personalBestGhostCarCB.setChecked(getPersonalBestGhostCar(settings));	
		
		CheckBox autoBrakeCB = (CheckBox)findViewById(R.id.checkBoxAutoBrake);
		autoBrakeCB.setChecked(getAutoBrake(settings));	
				
		Button buttonHighScores = (Button)findViewById(R.id.buttonHighScores);
		buttonHighScores.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// --------- Start - High Scores ---------  //
            	PreferencesDialog.showHighScores(PreferencesDialog.this);
        		// --------- End - High Scores ---------  //
            }
        });	
		
		Button locationUpdateBtn = (Button)findViewById(R.id.buttonLocationUpdate);
		locationUpdateBtn.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Captured by both the listener and the worker thread so they can report progress
				// in the same view.
				final TextView locationTV = (TextView)findViewById(R.id.textViewLocation);				
				locationTV.setText("Updating ...");

				// Fetched on every tap; the field keeps the latest instance so onDestroy and
				// finish can unregister the listener.
				locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				// A listener from an earlier tap that is still waiting is replaced, so it stops first
				if (locationListener != null)
				{
					locationManager.removeUpdates(locationListener);
				}
				
				// Define a listener that responds to location updates
				locationListener = new LocationListener() {
				    // Removing the listener first makes this a one-shot request: only the first
				    // fix is geocoded and later updates are not delivered.
				    public void onLocationChanged(final Location location) {				    	
			    		if (locationListener != null)
			    		{
			    			locationManager.removeUpdates(locationListener);
			    		}
			    		
			    		// setLocation calls the Geocoder, which blocks on the network, so it runs
			    		// off the UI thread; its text updates are posted back through
			    		// runOnUiThread.
			    		Thread thread = new Thread(new Runnable()
			    		{
			    			public void run()
				    		{					    			
			    		    	// setLocation is given the Location passed to this callback.
			    		    	setLocation(PreferencesDialog.this, locationTV, location);

			    		    	// Runs after setLocation has committed the country code, so
			    		    	// getCountryFlagResId sees the new value; the view may only be
			    		    	// touched from the UI thread.
			    		    	PreferencesDialog.this.runOnUiThread(new Runnable()
			    		    	{			
						    		public void run()
						    		{
										ImageView countryFlag = (ImageView)findViewById(R.id.imageViewCountryFlag);			
										countryFlag.setImageResource(PreferencesDialog.getCountryFlagResId(PreferencesDialog.this));
						    		}
			    		    	});
				    		}
			    		});
			    		
			    		thread.start();
				    }

				    public void onStatusChanged(String provider, int status, Bundle extras) {}

					@Override
					public void onProviderDisabled(String provider) {}

					@Override
					public void onProviderEnabled(String provider) {}
				};
				
				try
				{
					Criteria criteria = new Criteria();
					// Coarse, free, low-power criteria; setLocation later uses NO_REQUIREMENT for
					// power, so the provider it picks can differ from this one.
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
					criteria.setAltitudeRequired(false);
					criteria.setBearingRequired(false);
					criteria.setCostAllowed(false);
					criteria.setPowerRequirement(Criteria.POWER_LOW);
					
					// Passing true limits the choice to enabled providers; the result is null when
					// none matches, handled below.
					String provider = locationManager.getBestProvider(criteria, true);					
					if (provider != null)
					{
						// Minimum interval 1000 ms and distance 10000 m; the listener unregisters
						// itself after the first fix anyway.
						locationManager.requestLocationUpdates(provider, 1000, 10000, locationListener);
					}
					else
					{
						locationTV.setText("Unknown");
					}
				}
				catch (Throwable t)
				{
					// Any failure while choosing a provider or registering, such as a
					// SecurityException from the location service, ends with the same text as
					// having no provider.
					locationTV.setText("Unknown");
				}    		
			}
		});
		
		Button helpBtn = (Button)findViewById(R.id.buttonHelp);
		helpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The Activity builds the dialog through onCreateDialog on first use and reuses it
            	// on later taps.
            	showDialog(DIALOG_HELP);
            }
        });		
		
		Button creditsBtn = (Button)findViewById(R.id.buttonMore);
		creditsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Opens another screen on top of this one; finish() is not called, so edits here
				// are saved only when this screen closes.
				Intent myIntent = new Intent(PreferencesDialog.this, PreferencesExtraDialog.class);
		    	startActivity(myIntent);
            }
        });	
		

		Button okBtn = (Button)findViewById(R.id.buttonOK);
		okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Goes through the overridden finish(), which saves the widget values before
            	// closing.
            	PreferencesDialog.this.finish();            	
            }
        });
	}
	

	/**
	 * Returns null for any id other than DIALOG_HELP.
	 */
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		Button btn;
		
		switch(id) 
		{
	        case DIALOG_HELP:
	        	dialog = new Dialog(PreferencesDialog.this);
	        	
	        	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	        	
	        	
	            dialog.setContentView(R.layout.help_dialog);
	            
	            btn = (Button)dialog.findViewById(R.id.buttonOK);
	    		btn.setOnClickListener(new View.OnClickListener() 
	    		{
	                public void onClick(View v)
	                {
	                	// dismissDialog hides the dialog but keeps it cached, so the next
	                	// showDialog reuses it without calling onCreateDialog again.
	                	dismissDialog(DIALOG_HELP);
	                }
	            });
	        	 
	        	break;	        
	    }
	    
		return dialog;
	}	
	
	
	/**
	 * The screen can be destroyed without finish(), as on rotation, so location updates stop here too.
	 */
	protected void onDestroy()
	{
		if (locationListener != null)
		{
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}
	
	
	/**
	 * Pressing the menu key closes the screen instead of showing a menu; the close goes through
	 * finish() and so saves the edits.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		finish();		
		return true;		
	}	
	
	
	/**
	 * Each way of leaving through finish() (OK button, menu key and the default back handling)
	 * saves the current widget values here.
	 */
	public void finish()
	{
		// Stops a pending location request so the listener does not outlive the screen.
		if (locationListener != null)
		{
			locationManager.removeUpdates(locationListener);
		}
				
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);        	
    	SharedPreferences.Editor editor = settings.edit();
		// Name and comment are stored trimmed, matching setPlayerName.
		editor.putString(PLAYER_NAME, ((EditText)findViewById(R.id.editName)).getText().toString().trim());
		editor.putString(PLAYER_COMMENT, ((EditText)findViewById(R.id.editComment)).getText().toString().trim());
		
		RadioGroup speedRG = (RadioGroup)findViewById(R.id.radioGroupSpeed);			
		if (speedRG.getCheckedRadioButtonId() == R.id.radioSpeedMPH) {
			editor.putBoolean(SPEED_DISPLAY_MPH, true);			
		} else {
			editor.putBoolean(SPEED_DISPLAY_MPH, false);
		}			
		
		CheckBox personalBestGhostCarCB = (CheckBox)findViewById(R.id.checkBoxPersonalBestGhost);
		editor.putBoolean(PERSONAL_BEST_GHOST_CAR_ON, personalBestGhostCarCB.isChecked());		
		
		CheckBox autoBrakeCB = (CheckBox)findViewById(R.id.checkBoxAutoBrake);
		editor.putBoolean(AUTO_BRAKE_ON, autoBrakeCB.isChecked());		
		
		// commit writes synchronously, so the values are stored before the screen closes and other
		// screens read them.
		editor.commit();
		
		super.finish(); 
	}
	
	
	/**
	 * Opens the high-scores web page in a viewer, passing the player's UID as the id query
	 * parameter; calling this can create and store the UID as a side effect.
	 */
	public static void showHighScores(Context context)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://scores.example/highscores.html?id=" + getPlayerUID(context)));    			
		context.startActivity(myIntent);
	}
	
	
	/**
	 * The UID is derived once and cached under UNIQUE_ID; a stored 0 means none has been derived
	 * yet.
	 */
	public static long getPlayerUID(Context context)
	{		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		long uid = settings.getLong(UNIQUE_ID, 0);
		
		if (uid == 0)
		{
			// ---------- Step 1 --> Get handset unique ID ----------- //
			try
			{
				String androidID = Settings.Secure.getString(context.getContentResolver(),
			            Settings.Secure.ANDROID_ID); 
				
				// The device ID is read as hex, for example "1f" gives 31; a value above
				// Long.MAX_VALUE, or a null ID, throws and is caught, leaving uid at 0.
				uid = Long.parseLong(androidID, 16);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}

			// ---------- Step 2 --> Failed so create one ----------- //
			if (uid == 0)
			{
				Log.e("ZalvaLix", "Unable to get UID from handset --> Creating one");
				
				// nextInt() % 15 lies in -14..14, so the UID is the current time in milliseconds
				// shifted by at most 14.
				uid = System.currentTimeMillis() + (new Random().nextInt() % 15); 			
			}
			
			// ---------- Step 3 --> Save off final value saved on handset ----------- //
			SharedPreferences.Editor editor = settings.edit();
			// Persisting the value makes every later call return it without deriving again.
			editor.putLong(UNIQUE_ID, uid);  		
    		editor.commit();
		}		
		
		return (uid);
	}
	

	/**
	 * Empty string when no name has been saved.
	 */
	public static String getPlayerName(SharedPreferences settings)
	{
		return (settings.getString(PLAYER_NAME, ""));
	}
	
	
	public static String getPlayerName(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		return (settings.getString(PLAYER_NAME, ""));
	}
	
	
	public static String getPlayerComment(SharedPreferences settings)
	{
		return (settings.getString(PLAYER_COMMENT, ""));
	}
	
	
	public static String getPlayerComment(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		return (settings.getString(PLAYER_COMMENT, ""));
	}
	
	
	/**
	 * playerName must be non-null because trim is called on it.
	 */
	public static void setPlayerName(Context context, String playerName)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
		editor.putString(PLAYER_NAME, playerName.trim());
		editor.commit();		
	}
	
	
	/**
	 * Filled only by setLocation after a successful geocode; empty until then.
	 */
	public static String getPlayerLocation(SharedPreferences settings)
	{
		return (settings.getString(PLAYER_LOCATION, ""));
	}
	
	
	/**
	 * Holds the geocoder's country code, which getCountryFlagResId turns into a flag resource.
	 */
	public static String getPlayerCountry(SharedPreferences settings)
	{
		return (settings.getString(PLAYER_COUNTRY, ""));
	}

	
	public static String getPlayerCountry(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		return (settings.getString(PLAYER_COUNTRY, ""));
	}
	
	
	public static int getCountryFlagResId(Context context)
	{
		return getCountryFlagResId(getPlayerCountry(context));
	}
	
	
	/**
	 * Scans the public fields of R.raw by reflection and returns the id of the first whose name
	 * ends with "flag_" plus the lowercased code, for example "US" matches a field named flag_us.
	 * Reading a field that throws is logged and skipped; with no match the flag_0 resource is
	 * returned. country must be non-null.
	 */
	public static int getCountryFlagResId(String country)
	{
		String fileName = "flag_" + country.toLowerCase();
		
		// First we get an array of raw resource files (as Field objects)
	    Field[] rawFields = R.raw.class.getFields();

	    for (Field f : rawFields)
	    {
	      try
	      {
	        if (f.getName().endsWith(fileName))
	        {
	        	return (f.getInt(null));
	        }	 
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	    }
	    
		return (R.raw.flag_0);
	}
	

	public static String getPlayerLocation(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		return (settings.getString(PLAYER_LOCATION, ""));
	}
	
	
	/**
	 * Latitude and longitude default to 0 when no location has been saved.
	 */
	public static float getPlayerLatitude(SharedPreferences settings)
	{
		return (settings.getFloat(PLAYER_LATITUDE, 0));
	}
	
	
	public static float getPlayerLongitude(SharedPreferences settings)
	{
		return (settings.getFloat(PLAYER_LONGITUDE, 0));
	}
	
	
	/**
	 * Defaults to ZOOM_X2 (1.5) when nothing has been stored.
	 */
	public static float getZoomLevel(SharedPreferences settings)
	{
		return (settings.getFloat(ZOOM_LEVEL, ZOOM_X2));
	}
	
	
	public static void setZoomLevel(Context context, float zoomLevel)
	{
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putFloat(ZOOM_LEVEL, zoomLevel);
    	editor.commit();
	}
	
	
	/**
	 * MPH is the default unit, matching the SharedPreferences overload below.
	 */
	public static boolean getSpeedDisplayMPH(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		return (settings.getBoolean(SPEED_DISPLAY_MPH, true));
	}
	
	
	public static boolean getSpeedDisplayMPH(SharedPreferences settings)
	{
		return (settings.getBoolean(SPEED_DISPLAY_MPH, true));
	}
	
	
	public static boolean getPersonalBestGhostCar(SharedPreferences settings)
	{
		return (settings.getBoolean(PERSONAL_BEST_GHOST_CAR_ON, false));
	}
	
	
	public static boolean getAutoBrake(SharedPreferences settings)
	{
		return (settings.getBoolean(AUTO_BRAKE_ON, false));
	}
	
	
	public static boolean getRaceBestPlayers(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		return (settings.getBoolean(RACE_BEST_PLAYERS_ON, false));
	}
	

	public static void setRaceBestPlayers(Context context, boolean value)
	{
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean(RACE_BEST_PLAYERS_ON, value);
    	editor.commit();
	}
	
	
	/**
	 * Records a snapshot of the wins and losses at the moment the game is finished;
	 * hasCompletedGame only tests that the wins snapshot exists.
	 */
	public static void setCompletedGameCount(Context context)
	{		
		int numRacesWon = getPlayerWins(context);
		int numRacesLost = getPlayerLosses(context);
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt(COMPLETED_GAME_IN_NUM_RACES_WON, numRacesWon);
    	editor.putInt(COMPLETED_GAME_IN_NUM_RACES_LOST, numRacesLost);
    	editor.commit();				
	}
	

	public static boolean hasCompletedGame(Context context)
	{		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		// -1 means the key was never written, since setCompletedGameCount stores a count read from
		// PLAYER_WINS, which defaults to 0.
		int numRacesWon = settings.getInt(COMPLETED_GAME_IN_NUM_RACES_WON, -1);			
		if (numRacesWon == -1)
		{
			return (false);
		}		
				
		return (true);
	}
	
	
	/**
	 * Only the seven FINISHED car types have their own key; every other car type, including the
	 * default scooter, shares CARS_COUNT_GENERAL.
	 */
	private static String getCarsCountKey(SharedPreferences settings)
	{
		String key = CARS_COUNT_GENERAL;
		
		int playerCarType = getCarType(settings);
		
		switch (playerCarType)
		{
			case Constants.CAR_TYPE_SCOOTER_FINISHED:
				key = CARS_COUNT_SCOOTER_FINISHED;
				break;
			case Constants.CAR_TYPE_SUV_FINISHED:
				key = CARS_COUNT_SUV_FINISHED;
				break;
			case Constants.CAR_TYPE_STREET_RACER_FINISHED:
				key = CARS_COUNT_STREET_RACER_FINISHED;
				break;
			case Constants.CAR_TYPE_CONVERTIBLE_FINISHED:
				key = CARS_COUNT_CONVERTIBLE_FINISHED;
				break;
			case Constants.CAR_TYPE_MOTORCYCLE_FINISHED:
				key = CARS_COUNT_MOTORCYCLE_FINISHED;
				break;
			case Constants.CAR_TYPE_EXOTIC_FINISHED:
				key = CARS_COUNT_EXOTIC_FINISHED;
				break;
			case Constants.CAR_TYPE_RACE_CAR_STANDARD_FINISHED:
				key = CARS_COUNT_RACE_CAR_STANDARD_FINISHED;
				break;
		}
			
		return (key);
	}
	
	
	public static int getCarsCount(Context context, boolean fixEmptyGarage)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);	
		return getCarsCount(settings, fixEmptyGarage);
	}

		
	public static int getCarsCount(SharedPreferences settings, boolean fixEmptyGarage)
	{
		String key = getCarsCountKey(settings);
		
		// A missing key counts as 1. For example, a stored 0 with fixEmptyGarage true is rewritten
		// to 1 and returns 1; with false it returns 0 and nothing is written.
		int result = settings.getInt(key, 1);		
		if (fixEmptyGarage && result < 1)
		{
			result = 1;
			SharedPreferences.Editor editor = settings.edit();
	    	editor.putInt(key, 1);
	    	editor.commit();			
		}
		
		return (result);
	}
	
	
	/**
	 * Adds changeAmount to the count under the current car type's key, treating a missing key as
	 * 1; for example 1 with -1 stores 0.
	 */
	public static void setCarsCount(Context context, int changeAmount)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		String key = getCarsCountKey(settings);
		
		int currentCount = settings.getInt(key, 1);
		
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt(key, currentCount + changeAmount);
    	editor.commit();
	}
	
	
	/**
	 * Writes only the general key, so counts stored under the FINISHED car type keys keep their
	 * values.
	 */
	public static void resetCarsCount(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt(CARS_COUNT_GENERAL, 1);
    	editor.commit();
	}
	
	
	public static int getPlayerWins(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		return (settings.getInt(PLAYER_WINS, 0));
	}
	
	
	/**
	 * Reads the current wins, defaulting to 0, and stores one more; the first win stores 1.
	 */
	public static void setPlayerWinsInc(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		int wins = settings.getInt(PLAYER_WINS, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PLAYER_WINS, wins + 1);
		editor.commit();
	}
	
	
	public static int getPlayerLosses(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		return (settings.getInt(PLAYER_LOSSES, 0));
	}
	
	
	public static void setPlayerRacesCompletedInc(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		int races = settings.getInt(PLAYER_RACES, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PLAYER_RACES, races + 1);
		editor.commit();		
	}
	
	
	public static int getPlayerRacesCompleted(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		return (settings.getInt(PLAYER_RACES, 0));
	}
	

	/**
	 * increase true adds one loss and false removes one, for example 3 becomes 2.
	 */
	public static void setPlayerLoss(Context context, boolean increase)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		int losses = settings.getInt(PLAYER_LOSSES, 0);		
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PLAYER_LOSSES, (increase ? losses + 1 : losses - 1));
		editor.commit();		
	}
	
	
	/**
	 * Overwrites the race count with num instead of adjusting it.
	 */
	public static void setPlayerRacesCompleted(Context context, int num)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PLAYER_RACES, num);
		editor.commit();		
	}
	

	public static int getCarType(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		return getCarType(settings);		
	}
	
	
	public static int getCarType(SharedPreferences settings)
	{
		// Defaults to the scooter type when no car has been selected.
		return (settings.getInt(CAR_TYPE_SELECTED, Constants.CAR_TYPE_SCOOTER));		
	}	
	
	
	/**
	 * Changing the stored car type changes which keys getCarsCountKey and getTrackNumKey return
	 * from then on.
	 */
	public static void setCarType(Context context, int carSelected)
	{		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(CAR_TYPE_SELECTED, carSelected);
		editor.commit();		
	}
	

	/**
	 * Same mapping as getCarsCountKey: FINISHED car types each keep their own track number, and
	 * all other types share TRACK_NUM_GENERAL.
	 */
	private static String getTrackNumKey(SharedPreferences settings)
	{
		String key = TRACK_NUM_GENERAL;
		
		int playerCarType = getCarType(settings);
		
		switch (playerCarType)
		{
			case Constants.CAR_TYPE_SCOOTER_FINISHED:
				key = TRACK_NUM_SCOOTER_FINISHED;
				break;
			case Constants.CAR_TYPE_SUV_FINISHED:
				key = TRACK_NUM_SUV_FINISHED;
				break;
			case Constants.CAR_TYPE_STREET_RACER_FINISHED:
				key = TRACK_NUM_STREET_RACER_FINISHED;
				break;
			case Constants.CAR_TYPE_CONVERTIBLE_FINISHED:
				key = TRACK_NUM_CONVERTIBLE_FINISHED;
				break;
			case Constants.CAR_TYPE_MOTORCYCLE_FINISHED:
				key = TRACK_NUM_MOTORCYCLE_FINISHED;
				break;
			case Constants.CAR_TYPE_EXOTIC_FINISHED:
				key = TRACK_NUM_EXOTIC_FINISHED;
				break;
			case Constants.CAR_TYPE_RACE_CAR_STANDARD_FINISHED:
				key = TRACK_NUM_RACE_CAR_STANDARD_FINISHED;
				break;
		}
			
		return (key);
	}
		
	
	public static int getTrackNum(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		String key = getTrackNumKey(settings);
		
		// Track 0 when nothing is stored for the current car type's key.
		return (settings.getInt(key, 0));
	}
	
	
	public static void setTrackNum(Context context, int trackNum)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		String key = getTrackNumKey(settings);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, trackNum);
    	editor.commit();
	}	
	
	
	/**
	 * Returns the previous flag and then sets it, so the first call returns false and every later
	 * call true; the caller can use the result to show the message once.
	 */
	public static boolean getShownWinMessage(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		boolean result = settings.getBoolean(SHOWN_WIN_MESSAGE, false);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SHOWN_WIN_MESSAGE, true);
		editor.commit();
		
		return (result);
	}
	
	
	/**
	 * Same read-then-set behaviour as getShownWinMessage, for the control instructions flag.
	 */
	public static boolean getShownInstructions(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		boolean result = settings.getBoolean(SHOWN_INSTRUCTIONS, false);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SHOWN_INSTRUCTIONS, true);
		editor.commit();
		
		return (result);
	}
	
	
	/**
	 * Unlike the two flags above, reading this one does not set it;
	 * setShownManualBrakeInstructions must be called separately.
	 */
	public static boolean getShownManualBrakeInstructions(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		return (settings.getBoolean(SHOWN_MANUAL_BRAKE_INSTRUCTIONS, false));
	}
	
	
	public static void setShownManualBrakeInstructions(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SHOWN_MANUAL_BRAKE_INSTRUCTIONS, true);
		editor.commit();				
	}	
	
	
	/**
	 * Resets only the track number under the current car type's key.
	 */
	public static void resetTrackNum(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		
		String key = getTrackNumKey(settings);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, 0);
    	editor.commit();				
	}
	

	/**
	 * The track count comes from the carType argument, while the key comes from the stored car
	 * type, so both should refer to the same car.
	 */
	public static void moveToNextTrackNum(Context context, int carType)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		String key = getTrackNumKey(settings);
		int currentTrack = settings.getInt(key, 0);
		// Pre-increment then modulo wraps around, for example with 3 tracks the stored 2 becomes
		// 0.
		currentTrack = (++currentTrack % TrackData.getNumTracks(carType));		
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, currentTrack);
		editor.commit();				
	}
	
	
	public static boolean getHasDoneNetworkFriendRace(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		return (settings.getBoolean(HAS_DONE_NETWORK_FRIEND_RACE, false));
	}
	
	
	public static void setHasDoneNetworkFriendRace(Context context)
	{		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(HAS_DONE_NETWORK_FRIEND_RACE, true);
		editor.commit();		
	}	
	
	
	public static int getInboxCount(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		return (settings.getInt(INBOX_COUNT, 0));
	}
	
	
	public static void setInboxCount(Context context, int count)
	{		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(INBOX_COUNT, count);
		editor.commit();
	}
	

	/**
	 * Keeps the list ordered oldest first with the newest at the end, each ID at most once, and no
	 * longer than MAX_PREVIOUSLY_RACED_OPPONENTS.
	 */
	public static void addRacedOpponent(Context context, long opponentId)
	{
		Vector<Long> opponents = getRacedOpponents(context);
		
		// ------------ Step 1 --> Loop looking for ID of last race ------------ //
		for (int i = opponents.size() - 1; i >= 0 ; i--)
		{
			// The Long from the Vector is unboxed, so this compares the numeric values.
			if (opponents.get(i) == opponentId)
			{
				opponents.remove(i);
			}
		}
		
		// ------------ Step 2 --> Add new one, Remove if more than 10 ------------ //
		while (opponents.size() >= Constants.MAX_PREVIOUSLY_RACED_OPPONENTS)
		{
			opponents.remove(0);			
		}
		
		opponents.add(opponentId);
		
		// ------------- Save Amended List ---------------- //
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		SharedPreferences.Editor editor = settings.edit();
		
		// Rewrites slots 0 to size-1 under keys made of the base key plus the index, the same
		// slots getRacedOpponents reads.
		for (int i = 0; i < opponents.size(); i++)
		{
			editor.putLong(PREVIOUSLY_RACED_OPPONENT + i, opponents.get(i));
		}		
		
		editor.commit();		
	}
	
	
	public static void clearRacedOpponents(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		SharedPreferences.Editor editor = settings.edit();
		
		// Walks slots upward from 0 and stops at the first slot that is missing or not positive,
		// removing each one passed.
		for (int i = 0; settings.getLong(PREVIOUSLY_RACED_OPPONENT + i, 0) > 0; i++)
		{
			editor.remove(PREVIOUSLY_RACED_OPPONENT + i);
		}		
		
		editor.commit();		
	}
	
	
	public static Vector<Long> getRacedOpponents(Context context)
	{
		Vector<Long> results = new Vector<Long>(Constants.MAX_PREVIOUSLY_RACED_OPPONENTS);
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		long opponent;
		
		// Reads every slot up to the limit and skips values that are 0 or below, so empty slots
		// leave no gaps in the result.
		for (int i = 0; i < Constants.MAX_PREVIOUSLY_RACED_OPPONENTS; i++)
		{
			opponent = settings.getLong(PREVIOUSLY_RACED_OPPONENT + i, 0);
			
			if (opponent > 0)
			{
				results.add(opponent);
			}
		}
		
		return (results);
	}
	

	/**
	 * Picks the yellow or red picture for a car type; FINISHED variants share the base picture,
	 * both race car variants share one, and unknown types get the scooter.
	 */
	public static int getCarPicId(int carType, boolean yellow)
	{
		int picId = R.drawable.car_scooter_yellow_normal;
		
		switch (carType)
		{
			case Constants.CAR_TYPE_SCOOTER:
			case Constants.CAR_TYPE_SCOOTER_FINISHED:
				picId = (yellow ? picId : R.drawable.car_scooter_red);
				break;
			case Constants.CAR_TYPE_SUV:
			case Constants.CAR_TYPE_SUV_FINISHED:
				picId = (yellow ? R.drawable.car_suv_yellow : R.drawable.car_suv_red);
				break;
			case Constants.CAR_TYPE_STREET_RACER:
			case Constants.CAR_TYPE_STREET_RACER_FINISHED:
				picId = (yellow ? R.drawable.car_street_racer_yellow : R.drawable.car_street_racer_red);
				break;
			case Constants.CAR_TYPE_CONVERTIBLE:
			case Constants.CAR_TYPE_CONVERTIBLE_FINISHED:
				picId = (yellow ? R.drawable.car_convertible_yellow : R.drawable.car_convertible_red);
				break;
			case Constants.CAR_TYPE_MOTORCYCLE:
			case Constants.CAR_TYPE_MOTORCYCLE_FINISHED:
				picId = (yellow ? R.drawable.car_bike_yellow_normal : R.drawable.car_bike_red);
				break;
			case Constants.CAR_TYPE_EXOTIC:
			case Constants.CAR_TYPE_EXOTIC_FINISHED:
				picId = (yellow ? R.drawable.car_exotic_yellow : R.drawable.car_exotic_red);
				break;
			case Constants.CAR_TYPE_RACE_CAR_STANDARD:
			case Constants.CAR_TYPE_RACE_CAR_KERS:
			case Constants.CAR_TYPE_RACE_CAR_STANDARD_FINISHED:
			case Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED:
				picId = (yellow ? R.drawable.car_f1_yellow : R.drawable.car_f1_red);
				break;
			default:
				picId = (yellow ? picId : R.drawable.car_scooter_red);				
				break;
		}

		return (picId);		
	}
	
	
	/**
	 * Posts the text change to the UI thread because setLocation runs on a worker thread; a null
	 * view skips the update, so setLocation works without a screen.
	 */
	private static void updateLocationTextView(final String msg, final Activity context, final TextView locationTV)
	{
		if (locationTV != null)
		{
			context.runOnUiThread(new Runnable()
	    	{			
	    		public void run()
	    		{	
	    			locationTV.setText(msg);
	    		}
	    	});			
		}
	}
	

	/**
	 * Saves the given fix, or with none the last known location of the best enabled provider.
	 */
	public static void setLocation(final Activity context, final TextView locationTV, final Location fix)
	{
		// Every outcome leaves a status message in locationTV, and stored values change only on
		// the paths that reach a location.
		Log.v("ZalvaLix", "*** Setting Location ***");
		try
		{
			LocationManager myLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			double myLatitude;
			double myLongitude;
			String provider = null;
			Location myLocation;
			
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(false);
			// No power requirement here, unlike the low-power criteria used when registering the
			// listener.
			criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
			
			updateLocationTextView("Obtaining location provider ...", context, locationTV);
			// A provider is needed even when fix is given; with none, nothing is stored and only
			// the message below is shown.
			provider = myLocationManager.getBestProvider(criteria, true);
			
			if (provider != null)
			{
				SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		    	SharedPreferences.Editor editor = settings.edit();
		    	
		    	updateLocationTextView("Obtaining geo location ...", context, locationTV);
		    	
		    	// The fix from the listener is used when present; with null the provider's last
		    	// known location is used, which may also be null.
		    	myLocation = fix != null ? fix : myLocationManager.getLastKnownLocation(provider);
		    			
				if (myLocation != null)
				{
					myLatitude = myLocation.getLatitude();
					myLongitude = myLocation.getLongitude();
					
					// Coordinates are committed before geocoding, so they stay stored even if the
					// address lookup fails.
					editor.putFloat(PLAYER_LATITUDE, (float)myLatitude);
					editor.putFloat(PLAYER_LONGITUDE, (float)myLongitude);
					editor.commit();
					
					updateLocationTextView("Obtaining address ...", context, locationTV);
					Geocoder gc = new Geocoder(context);
					// Asks for at most one address; this blocks on the network, and its exceptions
					// are handled by the catch below.
					List<Address> addresslist = gc.getFromLocation(myLatitude, myLongitude, 1); // get the found Address Objects
					if (addresslist.size() > 0)
					{
						Log.v("ZalvaLix", "Got address");						
						
						// Location text is built as locality, admin area and country name
						// separated by commas, and shown after saving.
						String loc = addresslist.get(0).getLocality() + ", " + addresslist.get(0).getAdminArea() + ", " + addresslist.get(0).getCountryName();
						
						editor.putString(PLAYER_LOCATION, loc);
						// The country code, not the name, is stored because getCountryFlagResId
						// builds the flag resource name from it.
						editor.putString(PLAYER_COUNTRY, addresslist.get(0).getCountryCode());
						
						editor.commit();

						updateLocationTextView(loc, context, locationTV);
					}
					else
					{
						updateLocationTextView("Unable to get address", context, locationTV);
					}
				}
				else
				{
					updateLocationTextView("Unable to get location", context, locationTV);
					Log.v("ZalvaLix", "FAILED TO GET LOCATION");
				}
			}
			else
			{
				updateLocationTextView("Unable to get location provider", context, locationTV);
				Log.v("ZalvaLix", "FAILED TO GET PROVIDER");
			}			
		}
		catch (Throwable t)
		{
			// Any failure, including a geocoder error after the coordinates were committed, ends
			// with this status message.
			updateLocationTextView("Unable to set location", context, locationTV);
			Log.v("ZalvaLix", "FAILED TO SET ADDRESS");
			t.printStackTrace();
		}
		
		Log.v("ZalvaLix", "Finished setting location.");
	}	
}
