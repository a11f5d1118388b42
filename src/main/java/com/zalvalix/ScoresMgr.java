/*
 * Stores races and keeps the single best high score per car type and track. Submitted races are
 * filtered for words, saved as replay rows, and may replace the high score row for their car and
 * track. The same store supplies opponents: getPinkSlipOpponent picks a stored race, prunes old
 * rows and returns a placeholder when none can be read. Friend races sit in a separate table keyed
 * by the opponent's id; they are counted, fetched newest first, and purged after a week. Each
 * public method opens its own persistence manager and closes it in a finally block, except
 * generateHighScore and getHighScores, which use the caller's.
 */
package com.zalvalix;

import com.norrivel.zalvalix.common.Constants;
import com.norrivel.zalvalix.common.ReplayData;
import com.norrivel.zalvalix.common.ReplayDataPoints;

import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.datanucleus.store.query.QueryTimeoutException;

public class ScoresMgr {
	/**
	 * At most this many replay rows per car and track are kept. Rows at index 11 and beyond in
	 * getPinkSlipOpponent's results are deleted.
	 */
	private final static int MAX_PLAYERS_PER_CAR_AND_TRACK = 11;
	/**
	 * 24*60*60*1000 = 86,400,000 ms; a week is 604,800,000 ms, and both fit in int arithmetic
	 * before widening to long.
	 */
	public static final long ONE_DAY_IN_MILLISECONDS = 24*60*60*1000;
	public static final long ONE_WEEK_IN_MILLISECONDS = 7*ONE_DAY_IN_MILLISECONDS;
	private static final Logger log =  Logger.getLogger(AndroidServlet.class.getName());

	/**
	 * Null becomes an empty string. Each pattern matches case-insensitively and keeps the captured
	 * first letter, and in most cases the last one, masking the rest with asterisks. Matches
	 * inside longer words are masked too.
	 */
	public static String cleanText(String pText){
		if(pText == null) pText = "";

		//Filter Words
		pText = pText.replaceAll("(?i)(c)lit", "$1***");
		pText = pText.replaceAll("(?i)(c)oc(k)", "$1**$2");
		pText = pText.replaceAll("(?i)(c)un(t)", "$1**$2");
		pText = pText.replaceAll("(?i)(d)ic(k)", "$1**$2");
		pText = pText.replaceAll("(?i)(f)uc(k)", "$1**$2");
		pText = pText.replaceAll("(?i)(p)ric(k)", "$1***$2");
		pText = pText.replaceAll("(?i)(s)hi(t)", "$1**$2");
		pText = pText.replaceAll("(?i)(s)lu(t)", "$1***");
		return pText;
	}

	/**
	 * Rewrites the sender's name and comment in the passed ReplayData itself, so the caller sees
	 * the filtered text.
	 */
	public static void savePinkSlipFriendData(ReplayData rd, long prevFriendRaceId, long opponentPlayerId, int opponentCarsOwned){
		PersistenceManager pm = PMF.get().getPersistenceManager();
		try
		{
			//Delete the previous friend race if one exists with the same id
			if(prevFriendRaceId > 0){
				try{
					DBv2FriendReplayData prevRace = pm.getObjectById(DBv2FriendReplayData.class, prevFriendRaceId);
					if(prevRace != null)
					{
						pm.deletePersistent(prevRace);
					}
				}catch(JDOObjectNotFoundException e){
					log.severe("Could not find previous friend race to delete with id: " + prevFriendRaceId);
				}
			}

			//Clean input parameters
			rd.setPlayerName(cleanText(rd.getPlayerName()));
			rd.setPlayerComment(cleanText(rd.getPlayerComment()));

			//Save replay data if opponent id is valid
			if(opponentPlayerId > 0)
			{
				DBv2FriendReplayData friendRace = new DBv2FriendReplayData(opponentPlayerId, opponentCarsOwned, rd, System.currentTimeMillis());
				pm.makePersistent(friendRace);
			}
		}finally{
			pm.close();
		}
	}

	/**
	 * Returns true only when updateHighScores wrote a high score row, meaning this race is the new
	 * best or the first for its car and track.
	 */
	public static boolean savePinkSlipData(String pIpAddress, ReplayData replayData){
		boolean result = false;
		PersistenceManager pm = PMF.get().getPersistenceManager();
		try
		{
			// Each player keeps at most one replay per car and track: their earlier ones are
			// deleted before the new one is stored.
			String query = "select from "+ DBv2ReplayData.class.getName()+" where playerId == " + replayData.getPlayerId() + " && carType == " + replayData.getCarType() + " && trackNum == " + replayData.getTrackNum();
			List<DBv2ReplayData> results = (List<DBv2ReplayData>)pm.newQuery(query).execute();
			if(results.size() > 0){
				pm.deletePersistentAll(results);
			}

			//Clean input parameters
			replayData.setPlayerName(cleanText(replayData.getPlayerName()));
			replayData.setPlayerComment(cleanText(replayData.getPlayerComment()));

			DBv2ReplayData newRd = new DBv2ReplayData(replayData, System.currentTimeMillis(), pIpAddress);
			pm.makePersistent(newRd);

			result = updateHighScores(pm, newRd, false);
		}finally{
			pm.close();
		}
		
		return result;
	}
	
	/**
	 * Returns every row for the pair; callers treat the first as the high score and remove any
	 * others.
	 */
	public static List<DBHighScoreData> getHighScores(PersistenceManager pm, int carType, int trackNum){
		String queryStr = "select from "+ DBHighScoreData.class.getName()+" where carType == " + carType + " && trackNum == " + trackNum;
		return (List<DBHighScoreData>)pm.newQuery(queryStr).execute();
	}
	
	/**
	 * Keeps exactly one high score row per car and track. The first row is overwritten when the
	 * new time is strictly lower or when forced, and extra rows are deleted. If none exist, one is
	 * created. Example: stored 5000 and new 4800 replaces it; a tie at 5000 does not.
	 */
	private static boolean updateHighScores(PersistenceManager pm, DBv2ReplayData newRd, boolean forceReUpdate){
		boolean result = false;
		List<DBHighScoreData> highScores = getHighScores(pm, newRd.getCarType(), newRd.getTrackNum());
		if((highScores != null) && (highScores.size() >0)){
			if(forceReUpdate || (highScores.get(0).getTimeCompleted() > newRd.getTimeCompleted())){
				highScores.get(0).update(newRd.getPlayerId(), newRd.getPlayerName(), newRd.getPlayerCountry(), newRd.getTimeCompleted());
				result = true;
			}
				
			//Delete any extra high score entries for this car and track
			for(int i=1; i<highScores.size(); i++){
				pm.deletePersistent(highScores.get(i));
			}
		}
		else
		{
			DBHighScoreData newHighScore = new DBHighScoreData(newRd.getCarType(), newRd.getTrackNum());
			newHighScore.update(newRd.getPlayerId(), newRd.getPlayerName(), newRd.getPlayerCountry(), newRd.getTimeCompleted());
			pm.makePersistent(newHighScore);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Player id 0 is excluded first, so a real player's fastest race is preferred. The update is
	 * forced so the high score takes the fastest stored race's data even when that race is slower,
	 * as it can be once faster rows are deleted.
	 */
	public static boolean generateHighScore(PersistenceManager pm, int car, int track){
		boolean result = false;
		Vector<Long> uidsToExclude = new Vector<Long>();
		uidsToExclude.add(0L);
		DBv2ReplayData newRd = getPinkSlipOpponent(car, track, true, uidsToExclude);
		
		// The placeholder for no opponent or a timed-out query is no stored race and replaces no high score
		if(newRd != null && newRd.getId() != null){
			result = updateHighScores(pm, newRd, true);
		}
		return result;
	}

	/**
	 * The count is capped at MAX_INBOX_SIZE by the query range. On a query timeout it reports 0.
	 */
	public static int getInboxCount(long playerId){
		int inboxCount = 0;
		PersistenceManager pm = PMF.get().getPersistenceManager();
		try
		{
			Query query = pm.newQuery("select from "+ DBv2FriendReplayData.class.getName()+" where opponentId == " + playerId);
			query.setRange(0,Constants.MAX_INBOX_SIZE);
			List<DBv2FriendReplayData> results = (List<DBv2FriendReplayData>)pm.newQuery(query).execute();
			inboxCount = results.size();
		}
		catch(QueryTimeoutException e){
			return inboxCount;
		}finally{
			pm.close();
		}
		return inboxCount;
	}

	/**
	 * Returns the newest friend race sent to this player, or null if none. A row with null replay
	 * data is still returned after being logged.
	 */
	public static DBv2FriendReplayData getFriendRacePinkSlipOpponent(long playerId){
		DBv2FriendReplayData rd = null;
		PersistenceManager pm = PMF.get().getPersistenceManager();
		try
		{
			Query query = pm.newQuery("select from "+ DBv2FriendReplayData.class.getName()+" where opponentId == " + playerId + " order by timeRecorded desc");
			query.setRange(0,1);
			List<DBv2FriendReplayData> results = (List<DBv2FriendReplayData>)pm.newQuery(query).execute();
			if(results.size() > 0){
				rd = results.get(0);
				if(rd != null){
					if(rd.getReplayData() == null){
						log.severe("Replay data was null for " +DBv2FriendReplayData.class.getName()+ ". Opponent Id=" + rd.getOpponentId() + ". Id=" + rd.getId());
					}
				}
			}
		}finally{
			pm.close();
		}

		return rd;
	}
	
	/**
	 * getTheBest orders by fastest completion time, otherwise by newest recorded. The list of
	 * excluded ids is changed in place. Entries are dropped from its front until some race's
	 * player is not excluded, and if it empties the first result is taken. Example: results for
	 * players 5 and 7 with exclusions [0,5,7]: dropping 0 leaves [5,7], dropping 5 leaves [7], and
	 * then player 5's race is picked.
	 */
	public static DBv2ReplayData getPinkSlipOpponent(int carType, int trackNum, boolean getTheBest, Vector<Long> uidsToExclude){
		DBv2ReplayData rd = null;
		PersistenceManager pm = PMF.get().getPersistenceManager();
		try
		{
			String query;
			
			if(getTheBest){
				query = "select from "+ DBv2ReplayData.class.getName()+" where carType == " + carType + " && trackNum == " + trackNum + " order by timeCompleted asc";
			}
			else{
				query = "select from "+ DBv2ReplayData.class.getName()+" where carType == " + carType + " && trackNum == " + trackNum + " order by timeRecorded desc";
			}
			
			List<DBv2ReplayData> results = (List<DBv2ReplayData>)pm.newQuery(query).execute();
			if((results != null) && (results.size() > 0)){
				//Pick the first result not excluded; drop exclusions from the front until one is found
				while(rd == null)
				{
					for(int i=0; i<results.size(); i++){
						if(!uidsToExclude.contains(results.get(i).getPlayerId())){
							rd = results.get(i);
							break;
						}
					}
					
					if(rd == null){
						uidsToExclude.remove(0);
						if(uidsToExclude.size() == 0){
							rd = results.get(0);
							break;
						}
					}
				}
				
				if(rd != null){
					if(rd.getReplayData() == null){
						log.severe("Replay data was null for " +DBv2ReplayData.class.getName()+ ". Player Id=" + rd.getPlayerId() + ". Player Name=" + rd.getPlayerName() + ". Car=" + rd.getCarType() + ". Track=" + rd.getTrackNum() + ". Id=" + rd.getId());
					}
				}
				
				//Delete old rows
				for(int i=MAX_PLAYERS_PER_CAR_AND_TRACK; i<results.size(); i++){
					try{
						if(results.get(i) != rd){
							pm.deletePersistent(results.get(i));
						}
					}catch(Throwable t){
						t.printStackTrace();
					}
				}
			}
		}
		catch(QueryTimeoutException e){
			rd = new DBv2ReplayData(new ReplayData(1, -1, "Error", "Sorry, the servers DB timed out.  Please try again later.", "Unknown Location", "-", 0f, 0f, carType, 0, 0, 0, trackNum, Integer.MAX_VALUE, new int[0], new ReplayDataPoints()), System.currentTimeMillis(), "10.1.1.1");
		}finally{
			pm.close();
		}

		// When no race matched, callers still get a non-null placeholder race built in memory
		// only.
		if(rd == null){
			rd = new DBv2ReplayData(new ReplayData(1, -1, "No Opponent", "Sorry, there has been an error in the servers database.", "Unknown Location", "-", 0f, 0f, carType, 0, 0, 0, trackNum, Integer.MAX_VALUE, new int[0], new ReplayDataPoints()), System.currentTimeMillis(), "10.1.1.1");
		}

		return rd;
	}

	/**
	 * Deletes friend races recorded more than a week before now. At most 100 are handled per call,
	 * so a full batch of 100 is logged as a sign that more old races remain for a later call.
	 */
	public static void deleteOldFriendRaces(){
		log.info("Deleting old friend races");
		
		PersistenceManager pm = PMF.get().getPersistenceManager();
		long cutoffDate = System.currentTimeMillis() - ONE_WEEK_IN_MILLISECONDS;
		try
		{
			Query query = pm.newQuery("select from "+ DBv2FriendReplayData.class.getName()+" where timeRecorded < "+cutoffDate);
			query.setRange(0,100);
			List<DBv2FriendReplayData> results = (List<DBv2FriendReplayData>)pm.newQuery(query).execute();
			if(results.size() >= 100){
				log.severe("More races exist then can be deleted!!!");
			}
			if(results.size() > 0){
				log.warning("Deleting " + results.size() + " old friend races.");
			}
			pm.deletePersistentAll(results);
		}finally{
			pm.close();
		}
	}
}
