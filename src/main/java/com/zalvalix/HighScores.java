/*
 * Collects everything the high score page shows: every score row, per-driver and per-country
 * tallies, and the name of the requesting player.
 */
package com.zalvalix;

import java.util.ArrayList;
import java.util.Collections;

public class HighScores {
	public ArrayList<HighScoreData> allHighScores;
	public ArrayList<TopDriver> topDrivers = new ArrayList<TopDriver>();
	public ArrayList<TopCountry> topCountries = new ArrayList<TopCountry>();
	public String bestDriverName = null;
	
	/**
	 * Orders both tally lists by their elements' own natural ordering. It is called once, after
	 * all counting is done.
	 */
	public void sort(){
		Collections.sort(topDrivers);
		Collections.sort(topCountries);
	}
}
