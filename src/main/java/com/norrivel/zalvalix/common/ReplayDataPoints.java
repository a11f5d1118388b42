/*
 * Holds a recorded route as an array of ReplayDataPoint samples plus a compression level, and
 * turns it into and out of gzip-compressed bytes. compress writes this object through an
 * ObjectOutputStream over GZIP, which calls writeExternal; decompress reverses it, and
 * readExternal rebuilds each point field by field. Because points are written as raw values, not
 * objects, the stream holds only this one class, and decompress refuses any other.
 */
package com.norrivel.zalvalix.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ReplayDataPoints implements Externalizable
{
	private static final long serialVersionUID = 1L;

	private ReplayDataPoint[] replayData;
	private int replayDataCompressionLevel;

	public ReplayDataPoints(ReplayDataPoint[] replayData, int replayDataCompressionLevel)
	{
		this.replayData = replayData;
		this.replayDataCompressionLevel = replayDataCompressionLevel;
	}

	/**
	 * Starts with an empty array so an object read back with zero points, or ReplayData's
	 * fallback, still has a non-null array.
	 */
	public ReplayDataPoints()
	{
		replayData = new ReplayDataPoint[0];
	}
	
	public void setData(int compressionLevel, ReplayDataPoint[] data)
	{
		this.replayDataCompressionLevel = compressionLevel;
		this.replayData = data;
	}
	
	public byte[] compress() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream zipFile = new GZIPOutputStream(bos);
		ObjectOutputStream oos = new ObjectOutputStream(zipFile);
		oos.writeObject(this);
		// Closing the object stream also finishes the gzip stream and writes its trailer; reading
		// bos before this would give incomplete data.
		oos.close();
		return bos.toByteArray();
	}
	
	public static ReplayDataPoints decompress(byte [] byteData) throws IOException, ClassNotFoundException
	{
		ByteArrayInputStream fin = new ByteArrayInputStream(byteData);
		GZIPInputStream gzis = new GZIPInputStream(fin);
		// resolveClass accepts only the ReplayDataPoints class descriptor and throws for any
		// other, and proxy classes are always rejected.
		ObjectInputStream ois = new ObjectInputStream(gzis)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				if (!ReplayDataPoints.class.getName().equals(desc.getName()))
				{
					throw new InvalidClassException(desc.getName(), "Unexpected class in replay data");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
			{
				throw new InvalidClassException("Unexpected proxy class in replay data");
			}
		};
		try
		{
			return (ReplayDataPoints)ois.readObject();
		}
		finally
		{
			// Closes the stream chain whether or not readObject throws.
			ois.close();
		}
	}
	
	public ReplayDataPoint[] getReplayData()
	{
		return replayData;
	}

	public int getReplayDataCompressionLevel()
	{
		return replayDataCompressionLevel;
	}
	
	/**
	 * A count of zero or less leaves the array from the no-arg constructor, which is empty.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		replayDataCompressionLevel = in.readInt();
		int frrames = in.readInt();
		
		if(frrames > 0)
		{
			replayData = new ReplayDataPoint[frrames];
			// Each point takes 14 bytes, two ints, a short and four booleans, so 100 points give
			// 1400 bytes after the two leading ints.
			for(int i = 0; i < frrames; i++)
			{
				replayData[i] = new ReplayDataPoint();
				replayData[i].x = in.readInt();
				replayData[i].y = in.readInt();
				replayData[i].carDir = in.readShort();
				// The flag order, brake light, nitros, front skid, rear skid, differs from field
				// declaration order and must match writeExternal.
				replayData[i].brakeLight = in.readBoolean();
				replayData[i].nitros = in.readBoolean();
				replayData[i].skidFront = in.readBoolean();
				replayData[i].skidRear = in.readBoolean();
			}
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(replayDataCompressionLevel);
		out.writeInt(replayData.length);
		for(int i = 0; i < replayData.length; i++)
		{
			out.writeInt(replayData[i].x);
			out.writeInt(replayData[i].y);
			out.writeShort(replayData[i].carDir);
			out.writeBoolean(replayData[i].brakeLight);
			out.writeBoolean(replayData[i].nitros);
			out.writeBoolean(replayData[i].skidFront);
			out.writeBoolean(replayData[i].skidRear);
		}
	}
}
