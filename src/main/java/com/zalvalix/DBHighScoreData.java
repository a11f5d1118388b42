package com.zalvalix;

import com.norrivel.zalvalix.common.TrackData;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The best time on one car and track, with the player who holds it.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class DBHighScoreData {
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;

	@Persistent
	private int carType;

	@Persistent
	private int trackNum;

	@Persistent
	private long playerId;

	@Persistent
	private String playerName;

	@Persistent
	private String playerCountry;

	@Persistent
	private int timeCompleted;

	public DBHighScoreData(int carType, int trackNum) {
		this.carType = carType;
		this.trackNum = trackNum;
	}

	public void update(long playerId, String playerName, String playerCountry, int timeCompleted) {
		this.playerId = playerId;
		this.playerName = playerName;
		this.playerCountry = playerCountry;
		this.timeCompleted = timeCompleted;
	}

	public int getCarType() {
		return carType;
	}

	public int getTrackNum() {
		return trackNum;
	}

	public long getPlayerId() {
		return playerId;
	}

	public String getPlayerName() {
		return playerName;
	}

	public String getPlayerCountry() {
		return playerCountry;
	}

	public int getTimeCompleted() {
		return timeCompleted;
	}

	/**
	 * The first field of the track's info section.
	 */
	public String getTrackName() {
		return TrackData.getTrackData(carType, trackNum).split(",", 2)[0];
	}

	/**
	 * The time (frames at 30 a second) as m:ss.hh, as the game's end dialog shows it.
	 */
	public String getTimeCompletedStr() {
		int secs = timeCompleted / 30;
		int hundredths = (int)(((timeCompleted % 30) / 30.0f) * 100.0f);
		return (secs / 60) + ":" + (secs % 60 < 10 ? "0" : "") + (secs % 60) + "." + (hundredths < 10 ? "0" : "") + hundredths;
	}
}
