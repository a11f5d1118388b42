/*
 * Builds the high score page model and forwards it to the JSP. A GET reads an optional numeric
 * player id. getHighScores then loads every stored high score ordered by car type descending and
 * track ascending. It turns each row into a HighScoreData and at the same time counts how many top
 * scores each player and each country holds. Rows, drivers and countries belonging to the
 * requesting player are flagged for highlighting. Empty-country tallies are dropped and both tally
 * lists are sorted before the result is attached to the request.
 */
package com.zalvalix;

import com.norrivel.zalvalix.common.Constants;
import com.norrivel.zalvalix.common.TrackData;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HighScoresServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final int VERSION_NUMBER_TO_SEND_TO_CLIENT = 0;

	/**
	 * Drag tracks 100 to 103 always get the street racer lite image whatever the car type.
	 * Otherwise the plain and finished variants of a car share one image. A car type not listed
	 * leaves the name empty, giving just the folder prefix.
	 */
	private String getCarImg(int carType, int trackNum){
		String carImg = "";
	
		//Drag tracks
		if((trackNum == 100)||
		(trackNum == 101)||
		(trackNum == 102)||
		(trackNum == 103))
		{
			carImg = "car_street_racer_lite.png";
		}
		else{
			switch(carType){
			case Constants.CAR_TYPE_SCOOTER:
			case Constants.CAR_TYPE_SCOOTER_FINISHED: carImg = "car_scooter.png"; break;
			case Constants.CAR_TYPE_SUV:
			case Constants.CAR_TYPE_SUV_FINISHED: carImg = "car_suv.png"; break;
			case Constants.CAR_TYPE_STREET_RACER:
			case Constants.CAR_TYPE_STREET_RACER_FINISHED: carImg = "car_street_racer.png"; break;
			case Constants.CAR_TYPE_CONVERTIBLE:
			case Constants.CAR_TYPE_CONVERTIBLE_FINISHED: carImg = "car_convertible.png"; break;
			case Constants.CAR_TYPE_MOTORCYCLE:
			case Constants.CAR_TYPE_MOTORCYCLE_FINISHED: carImg = "car_bike.png"; break;
			case Constants.CAR_TYPE_EXOTIC:
			case Constants.CAR_TYPE_EXOTIC_FINISHED: carImg = "car_exotic.png"; break;
			case Constants.CAR_TYPE_RACE_CAR_STANDARD:
			case Constants.CAR_TYPE_RACE_CAR_STANDARD_FINISHED: carImg = "car_f1.png"; break;
			case Constants.CAR_TYPE_RACE_CAR_KERS:
			case Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED: carImg = "car_f1_kers.png"; break;
			}
		}
		return "cars/"+carImg;
	}
	
	/**
	 * The persistence manager is opened here and closed in the finally block, so rows are read and
	 * copied before returning.
	 */
	private HighScores getHighScores(long playerId){
		PersistenceManager pm = PMF.get().getPersistenceManager();
		
		try{
			String query = "select from "+ DBHighScoreData.class.getName()+" order by carType desc, trackNum asc";
			List<DBHighScoreData> queryResults = (List<DBHighScoreData>) pm.newQuery(query).execute();
			
			HighScores results = new HighScores();
			results.allHighScores = new ArrayList<HighScoreData>(queryResults.size());
			
			Iterator<DBHighScoreData> iter = queryResults.iterator();
			while (iter.hasNext()) {
				DBHighScoreData thisResult = iter.next();
				String carImgThumb = null;
				String finishFlagImgThumb = null;
				String country = thisResult.getPlayerCountry();
				String countryFlagImgThumb = TopCountry.getCountryFlag(country);
				long thisPlayerId = thisResult.getPlayerId();
				// The track count comes from the car type and is overridden to 4 below for drag
				// tracks.
				int numTracks = TrackData.getNumTracks(thisResult.getCarType());
				int trackNum = thisResult.getTrackNum();
				// With no id given, the id stays 0, so only rows whose player id is 0 are
				// highlighted.
				boolean highlight = (thisPlayerId == playerId);
				
				//Get car image, if applicable
				if((trackNum == 0)||(trackNum == 100)){
					carImgThumb = getCarImg(thisResult.getCarType(), trackNum);
				}
				
				// Car type values at or above the finished scooter get the finish flag image; this
				// relies on the finished types being numbered after the plain ones.
				if((thisResult.getCarType() >= Constants.CAR_TYPE_SCOOTER_FINISHED)){
					finishFlagImgThumb = "cars/finish_flag.png";
				}
				
				//Drag tracks
				if((trackNum == 100)||
						(trackNum == 101)||
						(trackNum == 102)||
						(trackNum == 103)){
					numTracks = 4;
				}

				//Add the score to the correct ArrayLists
				results.allHighScores.add(new HighScoreData(thisResult, carImgThumb, countryFlagImgThumb, finishFlagImgThumb, numTracks, highlight));

				// Drivers are matched by a linear search on player id, so each player appears once
				// however many records they hold.
				boolean foundId = false;
				Iterator<TopDriver> driverIter = results.topDrivers.iterator();
				while(driverIter.hasNext()){
					TopDriver thisDriver = driverIter.next();
					if(thisDriver.id == thisPlayerId){
						thisDriver.numTopScores++;
						foundId = true;
						break;
					}
				}
				
				// bestDriverName is set when the requesting player's first record is seen, and
				// only if they hold at least one.
				if(foundId == false){
					if(highlight == true){
						results.bestDriverName = thisResult.getPlayerName();
					}
					results.topDrivers.add(new TopDriver(thisPlayerId, thisResult.getPlayerName(), countryFlagImgThumb, highlight));
				}
				
				// Countries are tallied by matching the row's country string against each tally's
				// iso field. A highlighted row marks its country even when the tally already
				// exists.
				boolean foundCountry = false;
				Iterator<TopCountry> countryIter = results.topCountries.iterator();
				while(countryIter.hasNext()){
					TopCountry thisTopCountry = countryIter.next();
					if(country.equals(thisTopCountry.iso)){
						if(highlight == true){
							thisTopCountry.setHighlight();
						}
						thisTopCountry.numTopScores++;
						foundCountry = true;
						break;
					}
				}
				
				if(foundCountry == false){
					results.topCountries.add(new TopCountry(country, highlight));
				}
			}
			
			//Remove entries with empty country string from top countries 
			Iterator<TopCountry> countryIter = results.topCountries.iterator();
			while(countryIter.hasNext()){
				TopCountry thisTopCountry = countryIter.next();
				if(thisTopCountry.country.length() == 0){
					countryIter.remove();
				}
			}
			
			results.sort();
			
			return results;
		}finally{
			pm.close();
		}
	}
	
	/**
	 * Only the parameter named exactly id is read. A missing or unparseable value is swallowed and
	 * leaves playerId at 0.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Enumeration e = request.getParameterNames();
		long playerId = 0;
		while (e.hasMoreElements()) {
			Object object = e.nextElement();
			if (object != null && object instanceof String) {
				String inputParameter = (String) object;
				if(inputParameter.equals("id")){
					try{
						playerId = Long.parseLong(request.getParameter(inputParameter));
					}catch(Throwable t){};
				}
			}
		}
		
		request.setAttribute("TAG_HIGH_SCORES", getHighScores(playerId));
		request.getRequestDispatcher("/highscores.jsp").forward(request, response);		
	}

	/**
	 * POST skips the page and returns a fixed greeting.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter pw = response.getWriter();
		
		pw.write("Hi!");
		
		pw.close();
	}

}
