/*
 * Holds one replay sample: car position, direction, and light, skid and nitro flags.
 */
package com.norrivel.zalvalix.common;

public class ReplayDataPoint
{
	public boolean nitros;
	public boolean skidFront;
	public boolean skidRear;
	public boolean brakeLight;
	public short carDir;
	public int x;
	public int y;
}
