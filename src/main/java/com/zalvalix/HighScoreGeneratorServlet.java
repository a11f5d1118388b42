/*
 * Regenerates stored high scores on each GET, one car and track at a time. A single tracker row in
 * the datastore remembers the last car type and track handled. Each request advances that cursor,
 * then asks ScoresMgr to rebuild the high score for it. It also rebuilds one of the four drag
 * tracks, so repeated requests cycle through every car, track and drag track. The request and its
 * text reply only trigger the work and report what was rebuilt.
 */
package com.zalvalix;

import com.norrivel.zalvalix.common.Constants;
import com.norrivel.zalvalix.common.TrackData;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HighScoreGeneratorServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final int VERSION_NUMBER_TO_SEND_TO_CLIENT = 0;

	/**
	 * Returns the cursor for this request, moved one track past the stored position. Track numbers
	 * run from 0 up to the car type's track count minus one, then roll over to track 0 of the next
	 * car type value. After the last finished race car type they wrap back to the scooter.
	 * Example: if the stored track is the car type's last one, the next call yields track 0 of the
	 * next car type.
	 */
	private DBHighScoreGenerationTracker getCarAndTrackToGenerate(
			PersistenceManager pm) {
		String query = "select from "
				+ DBHighScoreGenerationTracker.class.getName();
		List<DBHighScoreGenerationTracker> queryResults = (List<DBHighScoreGenerationTracker>) pm.newQuery(query).execute();
		
		DBHighScoreGenerationTracker result;
		
		//Get the car and track to generate high scores for
		if((queryResults != null) && (queryResults.size()>0)){
			result = queryResults.get(0);
			int trackNum = result.getTrackNum()+1;
			int carType = result.getCarType();
			if(trackNum >= TrackData.getNumTracks(carType)){
				trackNum = 0;
				carType++;
				if(carType > Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED){
					carType = Constants.CAR_TYPE_SCOOTER;
				}
			}
			result.update(carType, trackNum);
			
			//Delete old versions of tracker, if they exist
			for(int i=1; i<queryResults.size(); i++){
				pm.deletePersistent(queryResults.get(i));
			}
		}
		else{
			result = new DBHighScoreGenerationTracker();
			result.update(Constants.CAR_TYPE_SCOOTER, 0);
			pm.makePersistent(result);
		}
		return result;
	}
	
	/**
	 * The written text only reports what was done; the return value of ScoresMgr.generateHighScore
	 * is ignored.
	 */
	private static void generateHighScore(PrintWriter pw, PersistenceManager pm, int car, int track){
		ScoresMgr.generateHighScore(pm, car, track);
		pw.write("Generated high scores for car " + car + " on track " + track + ".  ");
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceManager pm = PMF.get().getPersistenceManager();
		PrintWriter pw = response.getWriter();
		
		try{
			DBHighScoreGenerationTracker carAndTrack  = getCarAndTrackToGenerate(pm);
			
			int car = carAndTrack.getCarType();
			int track = carAndTrack.getTrackNum();
			generateHighScore(pw, pm, car, track);
			
			//Also generate high scores for one of the four drag tracks, chosen by the track number
			switch(track % 4){
			case 0: generateHighScore(pw, pm, Constants.CAR_TYPE_STREET_RACER, 100); break;
			case 1: generateHighScore(pw, pm, Constants.CAR_TYPE_STREET_RACER, 101); break;
			case 2: generateHighScore(pw, pm, Constants.CAR_TYPE_STREET_RACER, 102); break;
			case 3: generateHighScore(pw, pm, Constants.CAR_TYPE_STREET_RACER, 103); break;
			}
		}finally{
			pm.close();
		}
		
		pw.close();
	}

	/**
	 * POST does no generation and answers with a fixed greeting.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter pw = response.getWriter();
		
		pw.write("Hi!");
		
		pw.close();
	}

}
