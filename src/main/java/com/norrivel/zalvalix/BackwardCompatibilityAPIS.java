package com.norrivel.zalvalix;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class BackwardCompatibilityAPIS {
	/***
	 * Notify BackupManager that data has changed, if the OS provides it
	 * (looked up by reflection).
	 */
	public static void backupManagerDataChanged(Context context) {
		try { 
			// Looked up by reflection so this class still loads where BackupManager is absent; any
			// failure is only logged.
			Class<?> backupMgr = Class.forName("android.app.backup.BackupManager");
			Method dataChanged = backupMgr.getMethod("dataChanged", String.class);
			// The receiver is null because dataChanged(String) is static.
			dataChanged.invoke(null, context.getPackageName());
		} catch (Throwable t) {
			Log.e("ZalvaLix", "API: BackupManager.dataChanged(String) not found.");
		}
	}
}
