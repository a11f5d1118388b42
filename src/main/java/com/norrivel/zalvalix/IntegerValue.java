package com.norrivel.zalvalix;

/**
 * A class for storing an integer value by reference
 */
public class IntegerValue {
	
	/** The value of something EG score, remainingFrames etc */
	public int value;

}
