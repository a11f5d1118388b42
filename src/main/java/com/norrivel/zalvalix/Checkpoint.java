/*
 * Models a checkpoint as the line segment between two points: the constructor precomputes the
 * segment's deltas and squared length, getLine lazily builds and caches a Path for drawing, and
 * isOnCheckpoint projects a point onto the segment, keeps the clamped closest point in
 * closestX/closestY, and checks whether it lies within 20 units.
 */
package com.norrivel.zalvalix;

import android.graphics.Path;

public class Checkpoint {

	private final static int CHECKPOINT_DISTANCE_CHECK = 20;
	
	private float x1;
	private float y1;
	private float x2;
	private float y2;
	private Path line;
	private float xDelta;
	private float yDelta;
	private float deltaCalc;
	
	public Checkpoint(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		xDelta = x2 - x1;
        yDelta = y2 - y1;
        deltaCalc = xDelta * xDelta + yDelta * yDelta;
        // A zero-length segment is rejected because deltaCalc would be zero and divide u in
        // isOnCheckpoint.
        if (xDelta == 0 && yDelta == 0) {
            throw new IllegalArgumentException("p1 and p2 cannot be the same point");
        }
	}
	
	
	public Path getLine() {
		if (line == null) {
			line = new Path();
			line.moveTo(x1, y1);
			line.lineTo(x2, y2);
		}
		return line;
	}

	float closestX;
	float closestY;
	
	
	public boolean isOnCheckpoint(float pX, float pY) {


	  /* Calculate a closest point on the line.
	     *    u = (AC * AB) / |AB|^2
	     *    C = A + u * AB
	     *  if u < 0, C = A
	     *  if u > 1, C = B
	     */
	    float u = ((pX - x1) * xDelta + (pY - y1) * yDelta) / (deltaCalc);

	    // For segment (0,0)-(10,0) and point (15,3), u = 150/100 = 1.5, so the closest point
	    // clamps to (10,0).
	    if (u < 0) {
	    	closestX = x1;
	    	closestY = y1;
	    } else if (u > 1) {
	    	closestX = x2;
	    	closestY = y2;
	    } else {
	    	closestX = x1 + u * xDelta;
	    	closestY = y1 + u * yDelta;
	    }

	    
	    return NorriVelDrawLoopOpenGL.circleContainsPoint((int)pX, (int)pY, CHECKPOINT_DISTANCE_CHECK, (int)closestX, (int)closestY); 
	}
}
