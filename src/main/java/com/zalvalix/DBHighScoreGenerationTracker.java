/*
 * Keeps one car type and track number pair in the datastore, with an id the datastore assigns on
 * first save; update() overwrites both values together, so one stored record can be moved from
 * pair to pair.
 */
package com.zalvalix;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The car and track whose high score HighScoreGeneratorServlet refreshed last.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class DBHighScoreGenerationTracker {
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;

	@Persistent
	private int carType;

	@Persistent
	private int trackNum;

	public void update(int carType, int trackNum) {
		this.carType = carType;
		this.trackNum = trackNum;
	}

	public int getCarType() {
		return carType;
	}

	public int getTrackNum() {
		return trackNum;
	}
}
