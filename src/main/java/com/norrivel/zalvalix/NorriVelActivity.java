package com.norrivel.zalvalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.norrivel.zalvalix.common.Constants;

/**
 * Hosts the draw loop, game loop and optional tilt sensor, and holds the screen awake. finish()
 * decides whether quitting needs confirmation before tearing them down.
 */
public class NorriVelActivity extends Activity {

	/**
	 * Wake lock for the game to set so the screen does not turn off
	 */
	protected PowerManager.WakeLock mWakeLock;
	
	/** Server version number */
	public static final int VERSION_NUMBER_TO_SEND_TO_SERVER = 1;

	public static final String INTENT_CAR_TYPE = "carType";
	public static final String INTENT_TRACK_NUM = "trackNum";
	public static final String INTENT_IS_RACE_AGAINST_FRIEND = "raceAgainstFriend";
	public static final String INTENT_FRIEND_CREATE_RACE = "friendCreateRace";
	public static final String INTENT_FRIEND_ID = "friendId";
	public static final String INTENT_FRIEND_IS_LOCAL_RACE = "friendIsLocalRace";

	/** Loop to handle drawing */
	private volatile NorriVelDrawLoopOpenGL threadDraw;

	/** Loop to handle game math */
	private volatile NorriVelGameLoop threadGame;
	
	private volatile TiltSensor tiltSensor;
	
	public boolean pinkSlipConfirmQuit = false;
	
	/** If set we use the arrow keys to control the steering etc */
	private volatile boolean useKeys;
	
	/** If set the animation loops should keep running */
	public volatile boolean keepRunning;
	
	private volatile boolean isFinishing;

	
	/**
	 * On create Game Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.i("ZalvaLix", "*** Game Activity Starting ***");

		super.onCreate(savedInstanceState);

		
		SharedPreferences settings = getSharedPreferences("norriVelPrefs", MODE_PRIVATE);
		isFinishing = false;

		//  Get the keys preference
		useKeys = PreferencesExtraDialog.getUseKeys(settings);
		
		// set to full screen mode
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(
    			WindowManager.LayoutParams.FLAG_FULLSCREEN,      
				WindowManager.LayoutParams.FLAG_FULLSCREEN);    

			
		// Missing extras fall back to car type 1, track 0, not a friend race, and friend id 0.
		int carType = getIntent().getIntExtra(INTENT_CAR_TYPE, Constants.CAR_TYPE_SCOOTER);
		int trackNum = getIntent().getIntExtra(INTENT_TRACK_NUM, 0);
		boolean isRaceAgainstFriend = getIntent().getBooleanExtra(INTENT_IS_RACE_AGAINST_FRIEND,false);
		boolean isFriendCreateRace = getIntent().getBooleanExtra(INTENT_FRIEND_CREATE_RACE,false);
		boolean isFriendLocalRace = getIntent().getBooleanExtra(INTENT_FRIEND_IS_LOCAL_RACE,false);
		long friendId = getIntent().getLongExtra(INTENT_FRIEND_ID, 0);
		

		keepRunning = true;
		
		threadDraw = new NorriVelDrawLoopOpenGL(this, carType, trackNum, isRaceAgainstFriend, friendId);
		// The game loop is given the draw loop, so the draw loop must be built first.
		threadGame = new NorriVelGameLoop(this, threadDraw, isFriendCreateRace, isFriendLocalRace);

		// With key control there is no tilt sensor and tiltSensor stays null.
		if (!useKeys) {
			tiltSensor = new TiltSensor(this, threadGame);
		}
		
		// initialise the wake lock
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ZalvaLixTag");
		// Held until finish() releases it.
		mWakeLock.acquire();
		
		// Comes after requestWindowFeature, which must be called before content is set.
		setContentView(threadDraw.getView());

		pinkSlipConfirmQuit = false;
	}
	
	/**
	 * On key down
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret = true;

		// The menu key always opens the start screen, even without key control.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			threadGame.showStartScreen();
		} else if (!useKeys || threadGame == null || !threadGame.updateKey(keyCode, true)) {
			ret = super.onKeyDown(keyCode, event);
		}		
		return ret;
	}

	/**
	 * On key up
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		return useKeys && threadGame != null && threadGame.updateKey(keyCode, false) ? true : super.onKeyUp(keyCode, event);
	}

	/**
	 * Handle touch events
	 * @param event
	 */
	public void handleTouchEvent(MotionEvent event) {
		if (threadDraw == null) {
			return;
		}
			// When the draw loop takes the touch, the game loop gets ACTION_UP in place of the
			// real action.
			if (!threadDraw.handleTouchEvent(event)) {
				if (threadGame != null)
					threadGame.handleTouchEvent((int)event.getX(), (int)event.getY(), event.getAction());
			} else {
				threadGame.handleTouchEvent((int)event.getX(), (int)event.getY(), MotionEvent.ACTION_UP);
			}
	}

	/**
	 * Close the game without asking for confirmation
	 */
	public void forceClose() {
		// Skips the confirmation and connection dialogs in finish().
		pinkSlipConfirmQuit = true;
		finish();
	}

	/**
	 * Resume the game loop
	 */
	public void resume() {
		if (threadGame != null)	{
			threadGame.resume();
		}
	}
	
	/***
	 * Display a message to the user if there was an error
	 * @param error
	 */
	public void setError(String error) {
		
		// May be called from any thread. The dialog is built here and only shown on the UI thread.
		// Both OK and cancel close without confirmation.
		final AlertDialog.Builder alert1 = new AlertDialog.Builder(this); 
		alert1.setTitle("Error");
		alert1.setMessage("Sorry, an error has occurred: " + error);
		
		alert1.setPositiveButton("OK", 
				new DialogInterface.OnClickListener () {

					public void onClick(DialogInterface dialog,
							int whichButton) {
						// close view on cancel or ok
						pinkSlipConfirmQuit = true;
						finish();
					}});

		alert1.setOnCancelListener(
				new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						// close view on cancel or ok
						pinkSlipConfirmQuit = true;
						finish();
					}});

		// Do the UI stuff on the right thread ...
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alert1.show();
			}
		});
	}


	
	
	
	@Override
	public void finish() {
		// Guards against re-entry while tearing down. Each dialog path resets it so the dialog's
		// own finish() call can get through.
		if (isFinishing) {
			return;
		}
		isFinishing = true;
		// Asks only when not forced and the pink slip race is not finished.
		if (!pinkSlipConfirmQuit && !threadGame.isPinkSlipRaceFinished()) {
			pinkSlipConfirmQuit = false;
			
			threadGame.pause();
			
			
			if (threadGame.getPinkSlipOpponentScore() == 0) { 
				// No opponent score yet: tell the user the race could not be found or reached
				AlertDialog.Builder alert1 = new AlertDialog.Builder(this); 
				alert1.setTitle("Connection Problem");
				if (threadDraw.isRaceAgainstFriend) { 
					alert1.setMessage("Sorry, I can't find your race.");
				} else {
					alert1.setMessage("Sorry, I can't connect to the server.\n\nPlease try again later.");
				}
				
				alert1.setPositiveButton("OK", 
						new DialogInterface.OnClickListener () {
	
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// close view on cancel or ok
								pinkSlipConfirmQuit = true;
								if (threadDraw.isRaceAgainstFriend) {
									// Tell the caller that the friend race request was cancelled
									setResult(StartScreenActivity.RETURN_CODE_FRIEND_RACE_NOT_FOUND);
								}
								finish();
							}});
	
				alert1.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
	
							public void onCancel(DialogInterface dialog) {
								// close view on cancel or ok
								pinkSlipConfirmQuit = true;
								finish();
							}});
				alert1.show(); 
				// Reset so that finish() from the dialog is not swallowed by the guard.
				isFinishing = false;
				return;
			}
			
			// Only ask for confirmation when not racing a friend, a car can be lost
			// and more than 30 frames have passed
			if (!threadDraw.isRaceAgainstFriend && PreferencesDialog.getCarsCount(this, false) > 0 && threadGame.getFrames() > 30) {
				AlertDialog.Builder alert1 = new AlertDialog.Builder(this); 
				alert1.setTitle("Confirm Quit").setMessage("Are you sure you want to quit, you will lose a car?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// close view on cancel or ok
						pinkSlipConfirmQuit = true;
						finish();
						resume();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// resume view on cancel or ok
						pinkSlipConfirmQuit = false;
						resume();
					}
				});
				alert1.show();
				isFinishing = false;
				return;
			}
		}
		
		
		// Signals both loops to exit.
		keepRunning = false;
		
		int count = 0;
		
		// Polls every 150 ms. From the sixth to the tenth poll stop() is requested on each pass,
		// then it gives up waiting.
		while (threadGame != null && threadGame.isRunning()) {
			count++;
			if (count > 5 && count <= 10) {
				Log.v("ZalvaLix", "Forcing game loop to terminate ...");
				threadGame.stop();
			} else if (count > 10) {
				Log.w("ZalvaLix", "Giving up on waiting for game loop to stop");
				break;
			} else {
				Log.v("ZalvaLix", "Waiting for game loop to terminate ...");
			}
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				// Ignore
			}
		}
		count = 0;
		while (threadDraw != null && threadDraw.isRunning()) {
			count++;
			if (count > 5 && count <= 10) {
				Log.v("ZalvaLix", "Forcing draw loop to terminate ...");
				threadDraw.stop();
			} else if (count > 10) {
				Log.w("ZalvaLix", "Giving up on waiting for draw loop to stop");
				break;
			} else {
				Log.v("ZalvaLix", "Waiting for draw loop to terminate ...");
			}
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				// Ignore
			}
		}


		// Only present when steering by tilt.
		if (tiltSensor != null) {
			tiltSensor.stop(this);
			tiltSensor = null;	
		}
		
		// Wrapped so that a failure here cannot stop super.finish() from running.
		try {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		} catch (Throwable th) {
			th.printStackTrace();
		}
		
		// Runs only after the loops, sensor and wake lock are dealt with.
		super.finish();
	}
}
