/*
 * Backs up and restores the app's shared preferences file "norriVelPrefs" through the Android
 * backup service. onCreate registers one SharedPreferencesBackupHelper under PREFS_BACKUP_KEY.
 * onBackup and onRestore only wrap the BackupAgentHelper work in debug log lines.
 */
package com.norrivel.zalvalix;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class PreferencesBackupAgent extends BackupAgentHelper {

	// A key to uniquely identify the set of backup data
	final static String PREFS_BACKUP_KEY = "ZalvaLixPrefs";
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Allocate a helper and add it to the backup agent
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
        		"norriVelPrefs");
        // Restored data is matched to helpers by this key, so changing PREFS_BACKUP_KEY would
        // leave earlier backups unrestored.
        addHelper(PREFS_BACKUP_KEY, helper);
    }

	
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		Log.d("ZalvaLix", "+++ BEGIN:  Progress Backup to the Cloud +++");
        // The base class runs each registered helper; the log lines only bracket that work.
        super.onBackup(oldState, data, newState);
		Log.d("ZalvaLix", "+++ FINISH: Progress Backup to the Cloud +++");
    }


    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		Log.d("ZalvaLix", "+++ BEGIN:  Progress Restore from the Cloud +++");
        super.onRestore(data, appVersionCode, newState);
		Log.d("ZalvaLix", "+++ FINISH: Progress Restore from the Cloud +++");
    }

}
