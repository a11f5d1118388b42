/*
 * Keeps replays in the app's private files using Java serialization. One fixed file holds a single
 * local race: an int car count followed by a ReplayData. A separate ghost file per car type and
 * track holds a personal-best ReplayData on its own. The readers return null when nothing usable
 * is found and delete a file they fail to read, so a damaged file is not read twice. The ghost
 * reader leaves a missing file alone.
 */
package com.norrivel.zalvalix;

import android.content.Context;
import android.util.Log;

import com.norrivel.zalvalix.common.Constants;
import com.norrivel.zalvalix.common.ReplayData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

//##############################################################################
public class PhoneMemoryMgr {

	/**
	 * Only one local race is kept at a time, because each save replaces the previous file.
	 */
	private static final String LOCAL_RACE_DATA_FILE = "localRaceData";

	/**
	 * This is a prefix only; getGhostDataFileName appends the car type and the track.
	 */
	private static final String PERSONAL_BEST_GHOST_RACE_DATA_FILE = "personalBestGhostRaceData";
	
	//////////////////////////////////////////////////////////////////////////
	private PhoneMemoryMgr() {
	}
	
	//////////////////////////////////////////////////////////////////////////
	public static ReplayData loadReplayData(Context context, IntegerValue carCount) {
		ReplayData returnReplay = null;
		// getFileStreamPath resolves to the same private file that openFileOutput writes in
		// saveReplayData.
		File replayFile = context.getFileStreamPath(LOCAL_RACE_DATA_FILE);
	    try {
			FileInputStream fis = new FileInputStream(replayFile);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				// The car count is read before the replay, matching saveReplayData's write order.
				// It is set in the caller's holder even if the replay read then fails.
				carCount.value = ois.readInt();
		        Object replayObj = ois.readObject();
		        if (replayObj instanceof ReplayData) {
		        	returnReplay = (ReplayData)replayObj;	
		        }
		        
		        ois.close();
			}
			finally {
		        fis.close();
			}
	    } 
	    catch (Throwable t) {
	        t.printStackTrace();
	        // Every failure ends here, including a missing file. For a missing file the delete
	        // does nothing; for an unreadable one it removes the file.
	        deleteReplayData(context, LOCAL_RACE_DATA_FILE);
		}
	    
		return returnReplay;
	}
	
	//////////////////////////////////////////////////////////////////////////
	public static void saveReplayData(Context context, ReplayData replayData, int carCount) {
		Log.d("ZalvaLix", "+++ Saving Friend Local +++");
		try {
			FileOutputStream fos = context.openFileOutput(LOCAL_RACE_DATA_FILE, Context.MODE_PRIVATE);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				// The car count must be written first, because loadReplayData reads it first.
				oos.writeInt(carCount);
				oos.writeObject(replayData);
				oos.close();
			}
			finally {
				fos.close();
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	public static void deleteReplayData(Context context, String filename) {
		File replayFile = context.getFileStreamPath(filename);
	    // A name with no file behind it is skipped, so callers may call this whether or not the
	    // file exists.
	    if (replayFile.exists()) {
	    	replayFile.delete();
	    }
	}
	
	//////////////////////////////////////////////////////////////////////////
	public static boolean isReplayDataExisits(Context context) {
		File replayFile = context.getFileStreamPath(LOCAL_RACE_DATA_FILE);
	    return replayFile.exists();
	}

	//////////////////////////////////////////////////////////////////////////
	private static String getGhostDataFileName(int carType, int track) {
		int newCarType = carType;
		
		// car types 9 to 16 share the file names of types 1 to 8
		switch (carType) {
			case Constants.CAR_TYPE_SCOOTER_FINISHED:		newCarType = Constants.CAR_TYPE_SCOOTER;		break;
			case Constants.CAR_TYPE_SUV_FINISHED:	newCarType = Constants.CAR_TYPE_SUV;		break;
			case Constants.CAR_TYPE_STREET_RACER_FINISHED:	newCarType = Constants.CAR_TYPE_STREET_RACER;		break;
			case Constants.CAR_TYPE_CONVERTIBLE_FINISHED:	newCarType = Constants.CAR_TYPE_CONVERTIBLE;		break;
			case Constants.CAR_TYPE_MOTORCYCLE_FINISHED:	newCarType = Constants.CAR_TYPE_MOTORCYCLE;		break;
			case Constants.CAR_TYPE_EXOTIC_FINISHED:	newCarType = Constants.CAR_TYPE_EXOTIC;		break;
			case Constants.CAR_TYPE_RACE_CAR_STANDARD_FINISHED:	newCarType = Constants.CAR_TYPE_RACE_CAR_STANDARD;		break;
			case Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED:	newCarType = Constants.CAR_TYPE_RACE_CAR_KERS;		break;
		}
		
		// For example, car type 4 on track 2 gives personalBestGhostRaceData4-2. Because of the
		// mapping above, a finished type and its base type name the same file, so saving either
		// one replaces the other's ghost.
		return PERSONAL_BEST_GHOST_RACE_DATA_FILE + newCarType + "-" + track;
	}

	//////////////////////////////////////////////////////////////////////////
	public static void saveGhostReplayData(Context context, ReplayData replayData) {
		Log.d("ZalvaLix", "+++ Saving Personal Best Ghost +++");
		try {
			// The file name comes from the replay's own car type and track. loadGhostReplayData
			// finds it only when asked with those values, or with a type that maps to the same
			// name.
			FileOutputStream fos = context.openFileOutput(getGhostDataFileName(replayData.getCarType(), replayData.getTrackNum()), Context.MODE_PRIVATE);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(replayData);
				oos.close();
			}
			finally {
				fos.close();
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			// a partly written ghost is no ghost
			deleteReplayData(context, getGhostDataFileName(replayData.getCarType(), replayData.getTrackNum()));
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	public static ReplayData loadGhostReplayData(Context context, int carType, int track) {
		ReplayData returnReplay = null;
	    try {
			File replayFile = context.getFileStreamPath(getGhostDataFileName(carType, track));

			// if it doesn't exist then that's OK, we'll just return null
		    if (replayFile.exists()) {
		    	FileInputStream fis = new FileInputStream(replayFile);
		    	try {
			    	ObjectInputStream ois = new ObjectInputStream(fis);
			    	Object replayObj = ois.readObject();
			    	if (replayObj instanceof ReplayData) {
			    		returnReplay = (ReplayData)replayObj;	
			    	}
	
			    	ois.close();
		    	}
		    	finally {
		    		fis.close();
		    	}
		    }
	    } 
	    catch (Throwable t) {
	        t.printStackTrace();
			// The file is deleted only when a read fails, so the next load finds no file and
			// returns null instead of reading the damaged data again.
			deleteReplayData(context, getGhostDataFileName(carType, track));
	    }
	    
		return returnReplay;
	}
}
