/*
 * Holds one high score row as flat public fields for display. It copies the player name, track
 * name and time text from the stored row, and adds image paths, the track count and a highlight
 * flag.
 */
package com.zalvalix;

public class HighScoreData {
	public String playerName;
	public String trackName;
	public String timeCompletedStr;
	public String carImg;
	public String finishFlag;
	public String countryFlagImg;
	public int numTracks;
	public boolean highlight;

	/**
	 * The image path arguments may be null when the caller shows no image for that row.
	 */
	public HighScoreData(DBHighScoreData pData, String carImgPath, String countryPath, String finishFlagPath, int numTracks, boolean highlightIt) {
		playerName = pData.getPlayerName();
		trackName = pData.getTrackName();
		timeCompletedStr = pData.getTimeCompletedStr();
		carImg = carImgPath;
		finishFlag = finishFlagPath;
		countryFlagImg = countryPath;
		this.numTracks = numTracks;
		highlight = highlightIt;
	}
}
