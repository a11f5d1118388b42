package com.norrivel.zalvalix;

//##############################################################################
// we need a public entity to return a long value
public class LongValue {
	public long value;
}
