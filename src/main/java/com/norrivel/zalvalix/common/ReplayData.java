/*
 * Carries one player's race entry between client and server: profile text, location, car and track
 * numbers, win and loss counts, per-piece times, and the recorded route kept as gzip bytes made by
 * ReplayDataPoints. The constructor compresses the given points at once, and getReplayDataPoints
 * decompresses them on each call, so the object holds only the byte form. writeExternal and
 * readExternal define a hand-written stream layout whose field order must match on both sides. A
 * read that fails part-way keeps what was already read and fills in placeholder text, an empty
 * route and the largest int finish time.
 */
package com.norrivel.zalvalix.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ReplayData implements Externalizable
{
	private static final long serialVersionUID = 1L;

	private int versionNumber;
	
	private int carsOwned;
	private int playerWins;
	private int playerLosses;
	
	private long playerId;
	private String playerName;
	private String playerComment;
	private double playerLatitude;
	private double playerLongitude;
	private String playerLocation;
	private String playerCountry;

	private int carType;
	private int trackNum;
	
	private int[] timeOnTrackPiece;
	private byte[] replayData;
	private int timeCompleted;

	/**
	 * Latitude and longitude arrive as float and are widened to double; if compression throws, the
	 * trace is printed and replayData is left null.
	 */
	public ReplayData(int versionNumber, long playerId, String playerName, String playerComment, String playerLocation, String playerCountry,
			float playerLatitude, float playerLongitude, int carType, int carsOwned, int wins, int losses, int trackNum, int timeCompleted, int[] timeOnTrackPiece, 
			ReplayDataPoints replayData)
	{
		this.versionNumber = versionNumber;
		this.playerId = playerId;
		this.playerName = playerName;
		this.playerComment = playerComment;
		this.playerLocation = playerLocation;
		this.playerCountry = playerCountry;
		this.playerLatitude = playerLatitude;
		this.playerLongitude = playerLongitude;
		this.carType = carType;
		this.carsOwned = carsOwned;
		this.playerWins = wins;
		this.playerLosses = losses;
		this.trackNum = trackNum;
		// The caller's array is stored as is, not copied, so later changes to it show through
		// here.
		this.timeOnTrackPiece = timeOnTrackPiece;
		this.timeCompleted = timeCompleted;
		try
		{
			this.replayData = replayData.compress();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Public no-arg constructor for Externalizable, which builds the object this way and then
	 * calls readExternal to fill it.
	 */
	public ReplayData(){}
	
	/**
	 * Decompresses the stored bytes on every call, so each call returns a new ReplayDataPoints; on
	 * an I/O or class error it prints the trace and returns null.
	 */
	public ReplayDataPoints getReplayDataPoints()
	{
		try
		{
			return ReplayDataPoints.decompress(replayData);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public byte[] getReplayData()
	{
		return replayData;
	}
	
	public int getVersionNumber()
	{
		return versionNumber;
	}

	public long getPlayerId()
	{
		return playerId;
	}

	public void setPlayerId(long id)
	{
		this.playerId = id;
		
	}

	public void clearPlayerId()
	{
		this.playerId = 0;
		
	}

	public String getPlayerName()
	{
		return playerName;
	}

	public void setPlayerName(String playerName)
	{
		this.playerName = playerName;
	}

	public String getPlayerComment()
	{
		return playerComment;
	}

	public void setPlayerComment(String playerComment)
	{
		this.playerComment = playerComment;
	}

	public String getPlayerLocation()
	{
		return this.playerLocation;
	}

	public String getPlayerCountry()
	{
		return this.playerCountry;
	}
	
	public int getTrackNum()
	{
		return trackNum;
	}

	public int getCarsOwned()
	{
		return carsOwned;
	}

	public void decreaseCarsOwned()
	{
		carsOwned--;
	}

	public void increaseCarsOwned()
	{
		carsOwned++;
		
	}
	
	public int getPlayerWins()
	{
		return playerWins;
	}
	
	public int getPlayerLosses()
	{
		return playerLosses;
	}

	public int getCarType()
	{
		return carType;
	}


	public double getPlayerLongitude()
	{
		return playerLongitude;
	}


	public double getPlayerLatitude()
	{
		return playerLatitude;
	}


	public int getTimeCompleted()
	{
		return timeCompleted;
	}


	public int[] getTimeOnTrackPiece()
	{
		return timeOnTrackPiece;
	}
	
	/**
	 * Reads fields in exactly the order writeExternal writes them; each string is an int char
	 * count followed by that many two-byte chars.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		try
		{
			versionNumber = in.readInt();

			playerId = in.readLong();

			char[] b = new char[in.readInt()];
			for(int i = 0; i < b.length; i++)
			{
				b[i] = in.readChar();
			}
			playerName = String.valueOf(b);
	
			b = new char[in.readInt()];
			for(int i = 0; i < b.length; i++)
			{
				b[i] = in.readChar();
			}
			playerComment = String.valueOf(b);
	
			b = new char[in.readInt()];
			for(int i = 0; i < b.length; i++)
			{
				b[i] = in.readChar();
			}
			this.playerLocation = String.valueOf(b);
			
			b = new char[in.readInt()];
			for(int i = 0; i < b.length; i++)
			{
				b[i] = in.readChar();
			}
			this.playerCountry = String.valueOf(b);
			
			playerLatitude = in.readDouble();
			playerLongitude = in.readDouble();
			
			carType = in.readInt();
			carsOwned = in.readInt();
			playerWins = in.readInt();
			playerLosses = in.readInt();
			trackNum= in.readInt();
	
			timeCompleted = in.readInt();
			timeOnTrackPiece = new int[in.readInt()];
			for(int i = 0; i < timeOnTrackPiece.length; i++)
			{
				timeOnTrackPiece[i] = in.readInt();
			}
			
			// The byte count comes first; read may return fewer bytes than asked, so the loop
			// keeps filling the rest of the array, e.g. for 1000 bytes a read of 600 then one of
			// 400 ends with amountRead at 1000.
			replayData = new byte[in.readInt()];
	        int readValue = 0;
	        int numToRead = 0;
	        int amountRead;
	        for (amountRead = 0; amountRead < replayData.length; amountRead += readValue)
	        {
	                numToRead = replayData.length - amountRead;
	                readValue = in.read(replayData, amountRead, numToRead);
	                // A negative result means end of stream; the loop stops and the shortfall
	                // check below turns it into an IOException.
	                if (readValue < 0) //no more data
	                        break;
	        }

	        if (amountRead < replayData.length)
	        {
	            throw new IOException("Did not receive all the replay data from the server");
	        }
        
        }
		catch(Throwable e)
		{
			// Any error lands here, including the shortfall above; fields read before the failure,
			// such as versionNumber and playerId, keep their values and the ones below are
			// replaced.
			e.printStackTrace();
			
			playerName = "No Opponent";
			playerComment = "Sorry, there has been an error in the servers database.";
			playerLocation = "Unknown Location";
			playerCountry = "-";
			timeOnTrackPiece = new int[0];
			// Compressing an empty point list lets getReplayDataPoints still return an empty
			// route; this compress call can itself throw IOException out of the method.
			replayData = (new ReplayDataPoints()).compress();
			// Integer.MAX_VALUE is the largest int, so this finish time is never smaller than a
			// real one.
			timeCompleted = Integer.MAX_VALUE;
		}
	}

	/**
	 * length() is called on each of the four strings, so all must be non-null; writeChars emits
	 * two bytes per char, which readChar reads back.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(versionNumber);
		
		out.writeLong(playerId);
		out.writeInt(playerName.length());
		out.writeChars(playerName);

		out.writeInt(playerComment.length());
		out.writeChars(playerComment);

		out.writeInt(playerLocation.length());
		out.writeChars(playerLocation);

		out.writeInt(playerCountry.length());
		out.writeChars(playerCountry);
		
		out.writeDouble(playerLatitude);
		out.writeDouble(playerLongitude);

		out.writeInt(carType);
		out.writeInt(carsOwned);
		out.writeInt(playerWins);
		out.writeInt(playerLosses);
		out.writeInt(trackNum);

		out.writeInt(timeCompleted);
		out.writeInt(timeOnTrackPiece.length);
		for(int i = 0; i < timeOnTrackPiece.length; i++)
		{
			out.writeInt(timeOnTrackPiece[i]);
		}
		
		// The length goes first so readExternal can size its array before its read loop;
		// replayData must be non-null here.
		out.writeInt(replayData.length);
		out.write(replayData, 0, replayData.length);
	}
}
