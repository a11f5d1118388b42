/*
 * Talks to the racing server over HTTP through static methods only. It fetches an inbox count, a
 * friend's replay, a matched opponent replay and a plain-text message, and it posts finished
 * replays. Binary exchanges use Java object serialization, and every binary response is read
 * through openReplayStream, which limits which classes may be resolved. Most failures are
 * swallowed and turned into 0, null or a placeholder replay; getAd is the exception and throws to
 * its caller. sendReplayDataToServer reports its outcome through the shared static saveStatus and
 * can set StartScreenActivity.newHighScore.
 */
package com.norrivel.zalvalix;

import android.util.Log;

import com.norrivel.zalvalix.common.ReplayData;
import com.norrivel.zalvalix.common.ReplayDataPoints;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Vector;

//##############################################################################
public class NetworkMgr {

///////////////// URLs ///////////////// 

	private static final String WEB_SERVER_BASE = "http://racing-server.example/AndroidComms2012/"; 

	/**
	 * The query endpoints end in '?' so callers can append parameters directly. The two save
	 * endpoints take a POST body instead.
	 */
	private static final String WEB_REPLAY_INBOX_COUNT = WEB_SERVER_BASE + "InboxCount.html?";
	private static final String WEB_REPLAY_FRIEND      = WEB_SERVER_BASE + "ReplaysFriendServlet.html?";
	private static final String WEB_REPLAY             = WEB_SERVER_BASE + "ReplaysServlet.html?";
	public static final String WEB_SERVER_FRIEND_SAVE  = WEB_SERVER_BASE + "saveFriend.html";
	private static final String WEB_SERVER_SAVE        = WEB_SERVER_BASE + "save.html";
	private static final String WEB_VERSION_HTML_FULL  = WEB_SERVER_BASE + "CheckVersion.html";

	/**
	 * These are the values of saveStatus. sendReplayDataToServer resets it to SAVE_PENDING on
	 * entry and leaves it at SAVE_SUCCESS or SAVE_FAILED when it returns.
	 */
	public static final int SAVE_PENDING = 0;
	public static final int SAVE_SUCCESS = 1;
	public static final int SAVE_FAILED = 2;
	public static int saveStatus = SAVE_PENDING;

	//////////////////////////////////////////////////////////////////////////
	private NetworkMgr() {
	}

	//////////////////////////////////////////////////////////////////////////
	// object stream that only resolves the classes a replay is made of
	private static ObjectInputStream openReplayStream(InputStream is) throws IOException {
		// resolveClass runs for each class descriptor met while reading. A rejected name stops the
		// read with InvalidClassException before any instance of that class is built. Primitive
		// reads such as readInt never reach it.
		return new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isReplayClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected class in replay stream");
				}
				return super.resolveClass(desc);
			}
		};
	}

	//////////////////////////////////////////////////////////////////////////
	private static boolean isReplayClass(String name) {
		String n = name;
		if (n.startsWith("[")) {
			while (n.startsWith("[")) {
				n = n.substring(1);
			}
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		return n.startsWith("com.norrivel.zalvalix.");
	}
	
	//////////////////////////////////////////////////////////////////////////
	public static int getInboxCount(long userId) {
		Log.d("ZalvaLix", "+++ Getting Inbox Count +++");
		// This stays 0 on any failure, so a caller cannot tell an empty inbox from an unreachable
		// server.
		int returnVal = 0;
		
		try {
			// Build the URL
			String urlStr = WEB_REPLAY_INBOX_COUNT + userId;
			URL url = new URL(urlStr);
			URLConnection urlConnection = url.openConnection();
			if (!(urlConnection instanceof HttpURLConnection)) {
				throw new Exception("this connection is NOT an HttpUrlConnection connection");
			}
			HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
			httpConnection.setRequestMethod("GET");
			httpConnection.setConnectTimeout(40000);
			httpConnection.setUseCaches(false);
			httpConnection.setDefaultUseCaches(false);
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(false);
			httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
			httpConnection.connect();
			
			// Get the number of items in the inbox
			InputStream is = httpConnection.getInputStream();
	        ObjectInputStream ois = openReplayStream(is);
			try {
				// The response body is a single serialized int.
				returnVal = ois.readInt();	        
			} 
			finally {
				ois.close();
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}

		return returnVal;
	}
	
	//////////////////////////////////////////////////////////////////////////
	public static ReplayData loadFriendReplayDataFromServer(long userId, LongValue raceId, IntegerValue carCount) {
		Log.d("ZalvaLix", "+++ Loading Friend +++");
		ReplayData returnReplay = null;

		try {
			// Build the URL
			String urlStr = WEB_REPLAY_FRIEND + userId;
			URL url = new URL(urlStr);
			URLConnection urlConnection = url.openConnection();
			if (!(urlConnection instanceof HttpURLConnection)) {
				throw new Exception("this connection is NOT an HttpUrlConnection connection");
			}
			HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
			httpConnection.setRequestMethod("GET");
			httpConnection.setConnectTimeout(40000);
			httpConnection.setUseCaches(false);
			httpConnection.setDefaultUseCaches(false);
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(false);
			httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
			httpConnection.connect();
			
			// Receive the data
			InputStream is = httpConnection.getInputStream();
	        ObjectInputStream ois = openReplayStream(is);
			try {
		        // The stream carries a long race id, an int car count and then the replay object,
		        // in that order. The two numbers land in the caller's holders even if the later
		        // replay read fails, so they can be set while null is returned.
		        raceId.value = ois.readLong();
		        carCount.value = ois.readInt();
		        Object replayObj = ois.readObject();
		        // A readable object of any other class is ignored, and null is returned.
		        if (replayObj instanceof ReplayData) {
		        	returnReplay = (ReplayData)replayObj;	
		        }
			} 
			finally {
				ois.close();
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}

		return returnReplay;
	}
	
	//////////////////////////////////////////////////////////////////////////
	public static ReplayData loadReplayDataFromServer(int carType, int track, boolean raceBest, Vector<Long> excludeUIDs) {
		Log.d("ZalvaLix", "+++ Loading +++");
		// This stays 0 unless the server's leading long was read. It is then carried into the
		// placeholder replay below.
		long uniqueID = 0;
		ReplayData returnReplay = null;
		
		try {
			// Build the URL
			String urlStr = WEB_REPLAY + "CarType=" + carType + "&Track=" + track;
			if (raceBest) {
				urlStr += "&Best=1";
			}
			// A null excludeUIDs throws inside the try, so the call ends with the placeholder
			// replay.
			if (excludeUIDs.size() > 0) {
				urlStr += "&Exclude=";

				for (int i = 0; i < excludeUIDs.size(); ++i) {
					if (i != 0) {
						urlStr += ",";
					}
					urlStr += excludeUIDs.get(i);
				}
			}
			URL url = new URL(urlStr);
			URLConnection urlConnection = url.openConnection();
			if (!(urlConnection instanceof HttpURLConnection)) {
				throw new Exception("this connection is NOT an HttpUrlConnection connection");
			}
			HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
			httpConnection.setRequestMethod("GET");
			httpConnection.setConnectTimeout(40000);
			httpConnection.setUseCaches(false);
			httpConnection.setDefaultUseCaches(false);
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(false);
			httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
			httpConnection.connect();
		
			// Receive the data
			InputStream is = httpConnection.getInputStream();
	        ObjectInputStream ois = openReplayStream(is);
			try {
				uniqueID = ois.readLong();
				
		        Object replayObj = ois.readObject();
		        if (replayObj instanceof ReplayData) {
		        	returnReplay = (ReplayData)replayObj;	
		        }
			} 
			finally {
				ois.close();
			}
		}
		catch (SocketException e) {
			Log.e("ZalvaLix", "Unable to connect to the server (SocketException)");
			return null;
		}
		catch (SocketTimeoutException e) {
			Log.e("ZalvaLix", "Unable to connect to the server (SocketTimeoutException)");
			return null;
		}
		catch (UnknownHostException e) {
			Log.e("ZalvaLix", "Unable to connect to the server (UnknownHostException)");
			return null;
		}
		catch (FileNotFoundException e) {
			Log.e("ZalvaLix", "Server is down");
			return null;
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		// Any other failure, or a reply that is not a ReplayData, gets a placeholder. It is built
		// from the requested carType and track and the uniqueID read so far, with an empty int
		// array and a new ReplayDataPoints, so the caller never gets null on this path.
		if (returnReplay == null) {
			returnReplay = new ReplayData (1, uniqueID, "No Opponent", "Sorry, there has been an error in the servers database.", "Unknown Location", "-", 0, 0,
											carType, 0, 0, 0, track, Integer.MAX_VALUE, new int[0], new ReplayDataPoints());
		}
		
		return returnReplay;
	}
	
	//////////////////////////////////////////////////////////////////////////
	public static void sendReplayDataToServer(ReplayData replayData, boolean friend, long friendraceId, long friendId, int friendCarCount) {
		// The status is reset first so a result left by an earlier save is not read as this one's.
		saveStatus = SAVE_PENDING;
		
	   	if (friend) {
	   		Log.d("ZalvaLix", "+++ Saving Friend +++");
	   	}
	   	else {
	   		Log.d("ZalvaLix", "+++ Saving +++");	
	   	}

	   	// Try to save 5 times
		for (int i = 0; i < 5; i++) {
			try {
				// Set the URL to the save URL
				String urlString = friend ? WEB_SERVER_FRIEND_SAVE : WEB_SERVER_SAVE;

				// Build the URL
				URL url = new URL(urlString);
				URLConnection urlConnection = url.openConnection();
				if (!(urlConnection instanceof HttpURLConnection)) {
					throw new Exception("this connection is NOT an HttpUrlConnection connection");
				}
				HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
				httpConnection.setRequestMethod("POST");
				httpConnection.setConnectTimeout(20000);
				httpConnection.setUseCaches(false);
				httpConnection.setDefaultUseCaches(false);
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(true);		
				httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
				httpConnection.connect();

				// Write replay data
				OutputStream os = httpConnection.getOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(os);
				try {
			        // Friend saves put the friend race id, the friend id and the car count ahead
			        // of the replay. Plain saves send the replay alone.
			        if (friend) {
			        	oos.writeLong(friendraceId);
			        	oos.writeLong(friendId);
			        	oos.writeInt(friendCarCount);
			        }
					oos.writeObject(replayData);
					oos.flush();
				}
				finally {
					// Closing the streams completes the request body; the response is requested
					// only after that.
					oos.close();
					os.close();	
				}

				// Get the result of the saving
				InputStream is = httpConnection.getInputStream();
		        ObjectInputStream ois = openReplayStream(is);
		        char saveResult;
		        char saveHighScore;
				try {
			        saveResult = ois.readChar();
			        saveHighScore = ois.readChar();
					while(ois.read() != -1) {
					}
				}
				finally {
					ois.close();
				}
		    	
		    	// The high-score flag is honoured even when the save result is not 'Y'. This
		    	// method only ever sets it to true and never clears it.
		    	if (saveHighScore == 'Y') {
		    		Log.d("ZalvaLix", "New high score!");
		    		StartScreenActivity.newHighScore = true;
		    	}
		        
		        // Breaking here skips the pending check below, so SAVE_SUCCESS stays in place.
		        if (saveResult == 'Y') {
		        	// we saved ok so set saveStatus to success and exit
		        	Log.d("ZalvaLix", "Saving success.");
		        	saveStatus = SAVE_SUCCESS;
		        	break;
		        }
		        else {
		        	// failed for some reason, try again
		        	Log.d("ZalvaLix", "*** SAVING FAILED ATTEMPT: " + i + " ***");
		        }
			}
			catch (Throwable t) {
				// An exception ends only the current attempt; the loop goes on to the next one.
				t.printStackTrace();
			}
			
        	// make sure we aren't still on pending		        
	        if (saveStatus == SAVE_PENDING) {
    	        saveStatus = SAVE_FAILED;
	        }
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
    public static String getAd(String version) throws Throwable {
    	int i;
		// Unlike the other methods here, nothing is caught; every failure reaches the caller
		// through throws Throwable.
		String message = "";
		
		// Build the URL
		URL url = new URL(WEB_VERSION_HTML_FULL + "?" + version);
		URLConnection urlConnection = url.openConnection();
		if (!(urlConnection instanceof HttpURLConnection)) {
			throw new Exception("this connection is NOT an HttpUrlConnection connection");
		}
		HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
		httpConnection.setRequestMethod("GET");
		httpConnection.setConnectTimeout(40000);
		httpConnection.setUseCaches(false);
		httpConnection.setDefaultUseCaches(false);
		httpConnection.setDoInput(true);
		httpConnection.setDoOutput(false);
		httpConnection.connect();

		// Get the stream (this is a text file so don't use object stream)
        InputStream is = httpConnection.getInputStream();
        try {
        	// Each byte becomes one char, so the body is read as single-byte text.
        	i = is.read();
        	while (i != -1) {
        		message += String.valueOf((char)i);
        		i = is.read();
        	}
        }
        finally {
        	is.close();
        }
        
		return message;
	}
}
