/*
 * Shows the race-a-friend menu as an activity and reports the player's choice back through a
 * result code, with extras when a new race is set up. The create buttons open a race-setup dialog,
 * and its dismiss listener builds the result. The continue buttons finish at once. Deleting takes
 * two background steps: a lookup that stores the found race in static fields, then a confirmation
 * dialog whose Yes starts the send. The static instance and isLocalRace fields carry state from
 * onCreate and the button clicks into the worker threads and dialog callbacks.
 */
package com.norrivel.zalvalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norrivel.zalvalix.common.Constants;
import com.norrivel.zalvalix.common.ReplayData;

import java.util.Random;

public class RaceAFriendDialog extends Activity {

	/**
	 * Ids for the managed dialogs that onCreateDialog builds and showDialog displays.
	 */
	private static final int DIALOG_FRIEND_CREATE_RACE = 1;
	private static final int DIALOG_PROGRESS_FIND_DELETED_RACE = 2;
	private static final int DIALOG_DELETED_RACE_NOT_FOUND = 3;
	private static final int DIALOG_CONFIRM_DELETE_RACE = 4;
	private static final int DIALOG_PROGRESS_DELETE_RACE = 5;
	
	public static final String INTENT_FRIEND_ID = "friendId";
	public static final String INTENT_FRIEND_CAR_TYPE = "friendCarType";
	public static final String INTENT_FRIEND_TRACK_NUM = "friendTrackNum";
	public static final String INTENT_FRIEND_IS_LOCAL_RACE = "friendIsLocalRace";

	/**
	 * Set in onCreate so that callbacks from the worker threads can reach the current activity.
	 */
	private static RaceAFriendDialog instance;
	/**
	 * Set by the last button pressed and read when the setup dialog is dismissed.
	 */
	private static boolean isLocalRace;
    /**
     * The race found by deleteRaceWithConfirm and its server id; the confirm message and
     * deleteRace both need these to be set first.
     */
    private static ReplayData deleteRaceData;
    private static long deleteRaceId;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        instance = this;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);                       
        setContentView(R.layout.race_friend_dialog);      	
        
        // The inbox line reads FULL once the count reaches Constants.MAX_INBOX_SIZE, so a count
        // equal to the limit already shows FULL.
        TextView inboxTV = (TextView)findViewById(R.id.textViewInbox);
        int inboxCount = PreferencesDialog.getInboxCount(this);
        if( inboxCount >= Constants.MAX_INBOX_SIZE ) {
        	inboxTV.setText("Inbox: FULL");
        } else {
        	inboxTV.setText("Inbox: "+ inboxCount);
        }
        
        if( PhoneMemoryMgr.isReplayDataExisits(this) ) {
        	findViewById(R.id.buttonContinueRaceLocal).setEnabled( true );
        } else {
        	findViewById(R.id.buttonContinueRaceLocal).setEnabled( false );
        }

        // Network delete and continue stay disabled until the player has done a network friend
        // race.
        if( PreferencesDialog.getHasDoneNetworkFriendRace(this) ) {
        	findViewById(R.id.buttonDeleteRace).setEnabled( true );
        	findViewById(R.id.buttonContinueRace).setEnabled( true );
        } else {
        	findViewById(R.id.buttonDeleteRace).setEnabled( false );
        	findViewById(R.id.buttonContinueRace).setEnabled( false );
        }
        
        Button btnCreateRaceLocal = (Button)findViewById(R.id.buttonCreateRaceLocal);        
        btnCreateRaceLocal.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Both create buttons open the same setup dialog; this flag alone decides which
				// kind of race it returns.
				isLocalRace = true;
				showDialog(DIALOG_FRIEND_CREATE_RACE);
			}
		});
        
        Button btnContinueRaceLocal = (Button)findViewById(R.id.buttonContinueRaceLocal);        
        btnContinueRaceLocal.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				isLocalRace = true;
				// The continue buttons return no extras, so the caller acts on the result code
				// alone.
				setResult(StartScreenActivity.RETURN_CODE_CONTINUE_LOCAL_RACE);
				finish();
			}
		});
        
        Button btnCreateRaceEMailSMS = (Button)findViewById(R.id.buttonCreateRaceEmailSMS);        
        btnCreateRaceEMailSMS.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				isLocalRace = false;
				showDialog(DIALOG_FRIEND_CREATE_RACE);
			}
		});
        
        Button btnDeleteRace = (Button)findViewById(R.id.buttonDeleteRace);        
        btnDeleteRace.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				isLocalRace = false;
				deleteRaceWithConfirm();
			}
		});
        
        Button btnContinueRace = (Button)findViewById(R.id.buttonContinueRace);        
        btnContinueRace.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				isLocalRace = false;
				setResult(StartScreenActivity.RETURN_CODE_FRIEND_CONTINUE_RACE);
				finish();
			}
		});     
    }
	
	/**
	 * Shows a spinner and fetches the player's friend replay from the server on a new thread.
	 * Then, on the UI thread, it shows either the not-found notice or the confirm dialog. The
	 * spinner is dismissed in finally, so it goes away even if the load throws.
	 */
	public void deleteRaceWithConfirm() {
		
		showDialog(DIALOG_PROGRESS_FIND_DELETED_RACE);
		
		new Thread(new Runnable() {			
			public void run() {
				try {
					LongValue raceId = new LongValue();
					IntegerValue ourCarCount = new IntegerValue();
					deleteRaceData = NetworkMgr.loadFriendReplayDataFromServer( PreferencesDialog.getPlayerUID(RaceAFriendDialog.this), raceId, ourCarCount );
					deleteRaceId = raceId.value;			
					
					RaceAFriendDialog.this.runOnUiThread(new Runnable() {						
						public void run() {
							if( deleteRaceData == null ) {
								instance.showDialog( DIALOG_DELETED_RACE_NOT_FOUND );
							} else {
								// Built anew each time, so it names the race just found
								instance.removeDialog( DIALOG_CONFIRM_DELETE_RACE );
								instance.showDialog( DIALOG_CONFIRM_DELETE_RACE );
							}
						}
					});
				} finally {
					instance.dismissDialog(DIALOG_PROGRESS_FIND_DELETED_RACE);
				}
			}
		}).start();
	}

	/**
	 * Reached only from the confirm dialog's Yes, which is built only when deleteRaceData is
	 * non-null. On a worker thread it sends the found data to the server with the stored race id,
	 * then returns RETURN_CODE_FRIEND_DELETED_RACE and closes.
	 */
	public void deleteRace() {
		
		deleteRaceData.clearPlayerId();
		
		showDialog(DIALOG_PROGRESS_DELETE_RACE);
		
		new Thread(new Runnable() {			
			public void run() {
				try {
					NetworkMgr.sendReplayDataToServer( deleteRaceData, true, deleteRaceId, 0L, 0 );
					
					RaceAFriendDialog.this.runOnUiThread(new Runnable() {						
						public void run() {
							instance.setResult(StartScreenActivity.RETURN_CODE_FRIEND_DELETED_RACE);
							instance.finish();
						}
					});
				} finally {
					instance.dismissDialog(DIALOG_PROGRESS_DELETE_RACE);
				}
			}
		}).start();
	}

	/**
	 * Runs once per id until removeDialog is called; the Activity reuses the built dialog for
	 * later showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if( id == DIALOG_FRIEND_CREATE_RACE ) {
			final RaceAFriendCreateRaceDialog createRaceDialog = new RaceAFriendCreateRaceDialog(this);
			createRaceDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {				
				public void onDismiss(DialogInterface dialog) {
					// The dismiss listener also runs on cancel, so only a confirmed setup
					// (pressedOK) ends the activity with a result.
					if( createRaceDialog.pressedOK ) {
						long friendId;
						
						if( isLocalRace ) {
							// A local race uses the fixed id 1. A network race gets the current
							// time in ms plus nextInt() % 15, which lies in -14..14 because Java's
							// remainder keeps the sign; for a draw of -37 the offset is -7.
							friendId = 1;
						} else {
							friendId = System.currentTimeMillis() + (new Random()).nextInt() % 15;
						}
						
						Intent data = new Intent();
						data.putExtra(INTENT_FRIEND_ID, friendId);
						data.putExtra(INTENT_FRIEND_CAR_TYPE, RaceAFriendCreateRaceDialog.carType);
						data.putExtra(INTENT_FRIEND_TRACK_NUM, RaceAFriendCreateRaceDialog.trackNum);
						data.putExtra(INTENT_FRIEND_IS_LOCAL_RACE, isLocalRace);
						setResult(StartScreenActivity.RETURN_CODE_FRIEND_CREATE_RACE, data);
						finish();
					}
				}
			});			
			dialog = createRaceDialog;
		} else if( id == DIALOG_PROGRESS_FIND_DELETED_RACE ) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Looking for race ...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = progressDialog;
		} else if( id == DIALOG_DELETED_RACE_NOT_FOUND ) {
			// It has no button listener, so OK just closes the notice and the menu stays open.
			dialog = new AlertDialog.Builder(this)
				.setMessage("Sorry, I couldn't find any races to delete.")
				.setPositiveButton("OK", null)
				.create();
		} else if( id == DIALOG_CONFIRM_DELETE_RACE ) {
			// Removed before each showing, so the name in the message is that of the race found.
			dialog = new AlertDialog.Builder(this)
				.setTitle("Confirm Delete")
				.setMessage("Are you sure you want to delete the race from "+ deleteRaceData.getPlayerName() +"?")				
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {		            
		            public void onClick(DialogInterface dialog, int whichButton) {
		                deleteRace();
		            }
		        })
		        .setNegativeButton("No", null)
				.create();
		} else if( id == DIALOG_PROGRESS_DELETE_RACE ) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Deleting Race ...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = progressDialog;
		}
		return dialog;
	}
}
