package com.zalvalix;

import com.norrivel.zalvalix.common.ReplayData;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A race that a player sent to a friend, waiting in the friend's inbox.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class DBv2FriendReplayData {
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;

	@Persistent
	private long opponentId;

	@Persistent
	private int opponentCarsOwned;

	/**
	 * ReplayData is stored as a single serialized value, as in DBv2ReplayData.
	 */
	@Persistent(serialized = "true")
	private ReplayData replayData;

	@Persistent
	private long timeRecorded;

	public DBv2FriendReplayData(long opponentId, int opponentCarsOwned, ReplayData replayData, long timeRecorded) {
		this.opponentId = opponentId;
		this.opponentCarsOwned = opponentCarsOwned;
		this.replayData = replayData;
		this.timeRecorded = timeRecorded;
	}

	public Long getId() {
		return id;
	}

	public long getOpponentId() {
		return opponentId;
	}

	public int getOpponentCarsOwned() {
		return opponentCarsOwned;
	}

	public ReplayData getReplayData() {
		return replayData;
	}
}
