package com.norrivel.zalvalix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/******************************************************************************************************************************/
/*																															  */
/* 	One skid mark strip, stored as a vertex buffer. When it is full, SkidMarkCollection moves on to the next strip and       */
/*	 carries the last point across.                                                                                           */
/*																															  */
/******************************************************************************************************************************/
public class SkidMark {        
        
	public FloatBuffer skidMarkVerts;
	public int maxPoints = 30;				// maximum before recording to a new SkidMark object  
	public int numPoints=0;
	public float skidPointStartX;
	public float skidPointStartY;
	
	private boolean createNewPoint;
	private double angle;
	private float cosAngle;
	private float sinAngle;
	private int skidMaxJoinDistance = 5;
	private static final float SKID_MARK_THICKNESS = 1.5f;
	private int index;
 
	/**
	 * 30 points × 6 floats × 4 bytes = 720 bytes. Only x and y of each edge vertex are written
	 * (offsets 0, 1, 3 and 4), so the z slots keep the zero that allocateDirect fills in.
	 */
	public SkidMark() {
		// 6 floats per point
		skidMarkVerts = ByteBuffer.allocateDirect( maxPoints * 6 * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
	}
	
	/*************************************************************************************************************************/
	/*	Adds a new point, or moves the last one if it's too close to the previous start point                           */
	/*																														 */
	/*************************************************************************************************************************/ 
	public void addPoint( float nextSkidPointX, float nextSkidPointY) {		
			
		// Once two points exist, a point within 5 units of the last recorded point moves the last
		// point instead of adding one. The test uses integer-truncated coordinates.
		if( numPoints >= 2 && NorriVelDrawLoopBase.circleContainsPoint( (int)skidPointStartX, (int)skidPointStartY, skidMaxJoinDistance, (int)nextSkidPointX, (int)nextSkidPointY ) ) {
			createNewPoint = false;
		} else {
			// Callers must keep numPoints below maxPoints before calling. At 30 points the highest
			// index written is 29 × 6 + 4 = 178 of 180 floats.
			numPoints++;
			createNewPoint = true;
		}	
		
		// The first point only records a start position. Vertices appear from the second point on.
		if( numPoints > 1 ) {			
			// Adding about π/2 to the direction back toward the previous point gives the
			// perpendicular. For start (0,0) and next (10,0) this is 3π/2, so the edges land at
			// (10,-1.5) and (10,1.5).
			angle = Math.atan2( skidPointStartY - nextSkidPointY, skidPointStartX - nextSkidPointX ) + 1.570795f;
						
			cosAngle = (float)Math.cos( angle );
			sinAngle = (float)Math.sin( angle );
							
			// First segment: also set the edges of the starting point
			if( numPoints == 2 ) {
				skidMarkVerts.put( 0, skidPointStartX + (cosAngle * SKID_MARK_THICKNESS) );
				skidMarkVerts.put( 1, skidPointStartY + (sinAngle * SKID_MARK_THICKNESS) );				
				
				skidMarkVerts.put( 3, skidPointStartX - (cosAngle * SKID_MARK_THICKNESS) );
				skidMarkVerts.put( 4, skidPointStartY - (sinAngle * SKID_MARK_THICKNESS) );				
			}
			
			// Six floats per point, so the third point starts at index 12.
			index = (numPoints - 1) * 6;						
			skidMarkVerts.put( index, (cosAngle * SKID_MARK_THICKNESS) + nextSkidPointX);
			skidMarkVerts.put( index+1, (sinAngle * SKID_MARK_THICKNESS) + nextSkidPointY);
			
			skidMarkVerts.put( index+3, nextSkidPointX - (cosAngle * SKID_MARK_THICKNESS) );
			skidMarkVerts.put( index+4, nextSkidPointY - (sinAngle * SKID_MARK_THICKNESS) );			
		}		
		
		// When a point was only moved, the start stays put, so the next join test is still
		// measured from the previous point.
		if( createNewPoint ) {
			skidPointStartX = nextSkidPointX;
			skidPointStartY = nextSkidPointY;
		}
	}
	
}
