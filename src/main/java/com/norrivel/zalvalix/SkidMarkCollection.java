/*
 * Keeps a ring of SkidMark strips for one wheel and writes points into the current strip. When
 * that strip fills it moves to the next, so the oldest strip is reused once the ring wraps.
 */
package com.norrivel.zalvalix;

public class SkidMarkCollection {
	
	public SkidMark[] collection;
	public int index;
	
	private float tmpX;
	private float tmpY;
	private int copyIndex;
	private int vertexLimit;
	private int vertexIndex;
	
	public SkidMarkCollection( int size ) {
		collection = new SkidMark[size];
		for( int i = 0; i < collection.length; i++ ) {
			collection[i] = new SkidMark();
		}
	}
	
	public void addPoint( float nextSkidPointX, float nextSkidPointY ) {
		
		// If reached max number of points in this object, move on to the next one
		if( collection[index].numPoints == collection[index].maxPoints ) {
			
			// Remember the last point so the next mark joins on to this one
			tmpX = collection[index].skidPointStartX;
			tmpY = collection[index].skidPointStartY;
			
			// With two strips the index goes 0, 1, 0, so the oldest strip is cleared and
			// rewritten.
			index = (index+1) % collection.length;			
			
			collection[index].numPoints = 0;
			
			// Seeding the new strip with the old strip's last point joins the two without a gap.
			collection[index].addPoint( tmpX, tmpY );
		}
		
		collection[index].addPoint( nextSkidPointX, nextSkidPointY );
	}
	/**
	 * Starts an empty strip without carrying a point over, which leaves a break in the mark.
	 */
	public void moveToNewSkidMark() {	
		index = (index+1) % collection.length;
		collection[index].numPoints = 0;
	}
	public void reset() {
		index = 0;
		for( int i = 0; i < collection.length; i++ ) {
			collection[i].numPoints = 0;
		}
	}
	
	/**
	 * Copies strip by strip at the same index, so this collection needs at least as many strips as
	 * fromSkids. A strip with fewer than two points, or whose last start point is farther than
	 * viewDistance from the screen centre, gets numPoints 0 here. Every other strip copies
	 * numPoints*6 floats.
	 */
	public void copy(SkidMarkCollection fromSkids, int screenCenterX, int screenCenterY, int viewDistance ) {
				
		for( copyIndex = 0; copyIndex < fromSkids.collection.length; copyIndex++ ) {
			if( fromSkids.collection[copyIndex].numPoints > 1 ) {
				if( NorriVelDrawLoopOpenGL.circleContainsPoint( (int)fromSkids.collection[copyIndex].skidPointStartX, (int)fromSkids.collection[copyIndex].skidPointStartY, viewDistance, screenCenterX, screenCenterY ) ) {
					collection[copyIndex].numPoints = fromSkids.collection[copyIndex].numPoints;
					collection[copyIndex].skidPointStartX = fromSkids.collection[copyIndex].skidPointStartX;
					collection[copyIndex].skidPointStartY = fromSkids.collection[copyIndex].skidPointStartY;
					vertexLimit = collection[copyIndex].numPoints * 6;
					for( vertexIndex = 0; vertexIndex < vertexLimit; vertexIndex++ ) {
						collection[copyIndex].skidMarkVerts.put( vertexIndex, fromSkids.collection[copyIndex].skidMarkVerts.get(vertexIndex) );
					}
				} else {
					collection[copyIndex].numPoints = 0;
				}
			} else {
				collection[copyIndex].numPoints = 0;
			}
		}
	}
}
