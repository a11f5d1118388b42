/*
 * Builds render data for one straight painted marking between two points: a Path, a bounding Rect,
 * and a single quad made by pushing each endpoint sideways by a per-type half width. The texture
 * coordinates are stretched so the texture repeats along the line. Both buffers are direct
 * FloatBuffers, each held in a one-element array.
 */
package com.norrivel.zalvalix;

import android.graphics.Path;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TrackLine {
	public static final int LINE_TYPE_START_FINISH = 0;
	public static final int LINE_TYPE_STRAIGHT_WHITE_THIN = 1;
	public static final int LINE_TYPE_STRAIGHT_RED_WHITE = 2;

	Path path;

	int x1;
	int y1;
	int x2;
	int y2;
	int x3;
	int y3;

	int type;

	FloatBuffer[] lineVerts;
	FloatBuffer[] textureVerts;

	Rect bounds;
	
	public TrackLine(int type, int x1, int y1, int x2, int y2) {
		this.type = type;
		
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		

		path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		
		bounds = new Rect();
		bounds.left = Math.min(x1, x2);
		bounds.right = Math.max(x1, x2);
		bounds.top = Math.min(y1, y2);
		bounds.bottom = Math.max(y1, y2);

		
		// tileSize is the quad's half width and startingTileHieght the length of one texture
		// repeat; type 0 gets 5 and 10, because the second if matches only types 1 and 2.
		float tileSize = 4;
		int startingTileHieght = 8;
		
		if (type == LINE_TYPE_START_FINISH){
			tileSize = 5;
			startingTileHieght = 10;
		}
		if (type == LINE_TYPE_STRAIGHT_WHITE_THIN){
			tileSize = 2;
			startingTileHieght = 2;

		}else if (type == LINE_TYPE_STRAIGHT_RED_WHITE){
			tileSize = 4;
			startingTileHieght = 8*2;
		}
		
		float[] coordinates = new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0, };
		// Example: a type 1 line from (0,0) to (0,100) gives 100/2 = 50 repeats; a line shorter
		// than one repeat gives 0.
		int multiplyY = (int) (Math.hypot(Math.abs(x1-x2), Math.abs(y1-y2))/startingTileHieght);
		coordinates[7] = multiplyY;
		coordinates[10] = multiplyY;

		textureVerts = new FloatBuffer[1];
		textureVerts[0] = TrackPiece.makeFloatBuffer(coordinates);
		
		
		// Adding a right angle to the line's direction gives the perpendicular, along which each
		// endpoint moves tileSize both ways.
		double angle = Math.atan2(y2-y1, x2-x1)+(Math.PI/2.0f);
		
		//Vertices of the line segment
		float x1_1 = x1 + (float)Math.cos(angle)*tileSize;
		float y1_1 = y1 + (float)Math.sin(angle)*tileSize;
		float x1_2 = x1 - (float)Math.cos(angle)*tileSize;
		float y1_2 = y1 - (float)Math.sin(angle)*tileSize;
		
		float x2_1 = x2 + (float)Math.cos(angle)*tileSize;
		float y2_1 = y2 + (float)Math.sin(angle)*tileSize;
		float x2_2 = x2 - (float)Math.cos(angle)*tileSize;
		float y2_2 = y2 - (float)Math.sin(angle)*tileSize;
				
		lineVerts = new FloatBuffer[1];
		// 48 bytes hold 12 floats: four xyz vertices ordered start side one, start side two, end
		// side one, end side two, matching the texture coordinate order.
		lineVerts[0] = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
		lineVerts[0].put(0, x1_1);
		lineVerts[0].put(1, y1_1);
		lineVerts[0].put(2, 0);

		lineVerts[0].put(3, x1_2);
		lineVerts[0].put(4, y1_2);
		lineVerts[0].put(5, 0);

		lineVerts[0].put(6, x2_1);
		lineVerts[0].put(7, y2_1);
		lineVerts[0].put(8, 0);
		
		lineVerts[0].put(9, x2_2);
		lineVerts[0].put(10, y2_2);
		lineVerts[0].put(11, 0);

		
		
	}
	
	
}
