/*
 * Turns a track piece given by its two edge outlines into drawable and hit-testable geometry: an
 * outline Path, a center-line Path, a buffer of quads, matching texture coordinates and a bounding
 * Rect. The curved constructor samples both edges as quadratic Bezier curves with calcCoeff and
 * splits them into quads counted from the curve length and its bend from angle. The straight
 * constructor builds one quad. Both use the same 12-float quad layout that contains walks with
 * isLeftOf.
 */
package com.norrivel.zalvalix;

import android.graphics.Path;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TrackPiece {
	public static final int TRACK_TPYE_ASPHALT_STRAIGHT = 1;
	public static final int TRACK_TPYE_ASPHALT_CORNER = 2;
	public static final int TRACK_TPYE_DIRT_STRAIGHT = 3;
	public static final int TRACK_TPYE_DIRT_CORNER = 4;
	public static final int TRACK_TPYE_SNOW_STRAIGHT = 5;
	public static final int TRACK_TPYE_SNOW_CORNER = 6;
	public static final int TRACK_TPYE_RACE_TRACK_STRAIGHT = 7;
	public static final int TRACK_TPYE_RACE_TRACK_CORNER = 8;
	public static final int TRACK_TPYE_RACE_TRACK_CORNER_INSIDE_RED_WHITE = 9;
	public static final int TRACK_TPYE_ASPHALT_CROSSOVER = 10;
	public static final int TRACK_TPYE_ASPHALT_INTERSECTION = 11;
	public static final int TEXTURE_ASPHALT_WITH_DASHED_CENTER_LINE_HEIGHT = 70;
	public static final int TEXTURE_ASPHALT_WITH_SOLID_CENTER_LINE_HEIGHT = 16;
	public static final int TEXTURE_DEFAULT_HEIGHT = 32;

	/**
	 * Axis-aligned box around all given points; contains uses it as a quick reject before the
	 * per-quad tests.
	 */
	Rect trackBound;
	Path trackPath;
	Path trackCenterLine;
	/**
	 * Twelve floats per quad: xyz of the edge-one start, edge-two start, edge-one end and edge-two
	 * end vertices, in that order.
	 */
	FloatBuffer trackVertsBuffer;
	FloatBuffer textureMapingVerts;

	/**
	 * Starts as getTexture(type), but the constructors may replace it with the double center line
	 * texture.
	 */
	int texture;
	int type;
	int typeSurface;

	/**
	 * Each ptN pair holds a point on edge one (x1, y1) and the matching point on edge two (x2,
	 * y2); pt1 and pt3 are the ends and pt2 holds the curve control points.
	 */
	public TrackPiece(int type, int pt1x1, int pt1y1, int pt1x2, int pt1y2,
			int pt2x1, int pt2y1, int pt2x2, int pt2y2, int pt3x1, int pt3y1,
			int pt3x2, int pt3y2) {
		this.type = type;
		typeSurface = getSurfaceType(type);
		texture = getTexture(type);

		trackPath = new Path();
		trackPath.moveTo(pt1x1, pt1y1);
		// The outline runs along edge one from pt1 to pt3, across, and back along edge two, so
		// close seals one filled shape.
		trackPath.quadTo(pt2x1, pt2y1, pt3x1, pt3y1);
		trackPath.lineTo(pt3x2, pt3y2);
		trackPath.quadTo(pt2x2, pt2y2, pt1x2, pt1y2);
		trackPath.close();

		// The int sum is divided before widening to float, so midpoints are truncated, e.g. 3 and
		// 4 give 3.0.
		float cx1 = (pt1x1 + pt1x2) / 2;
		float cy1 = (pt1y1 + pt1y2) / 2;
		float cx2 = (pt2x1 + pt2x2) / 2;
		float cy2 = (pt2y1 + pt2y2) / 2;
		float cx3 = (pt3x1 + pt3x2) / 2;
		float cy3 = (pt3y1 + pt3y2) / 2;

		trackCenterLine = new Path();
		trackCenterLine.moveTo(cx1, cy1);
		trackCenterLine.quadTo(cx2, cy2, cx3, cy3);

		// Approximate the length of the center curve in 10 steps
		float inc = 1.0f / 10;
		double distance = 0;
		for (float i = 0; i <= 1; i = (float) (i + 0.1)) {
			float tx1 = calcCoeff(i, cx1, cx2, cx3);
			float ty1 = calcCoeff(i, cy1, cy2, cy3);
			float tx2 = calcCoeff(i + inc, cx1, cx2, cx3);
			float ty2 = calcCoeff(i + inc, cy1, cy2, cy3);
			// Each step adds the straight chord between samples t and t + inc on the center curve.
			distance += Math.hypot(Math.abs(tx1 - tx2), Math.abs(ty1 - ty2));
		}

		int parts = 1;

		// Example, distance 700 and a 90-degree bend: the default branch gives max(700/32 = 21,
		// 90/8 = 11) = 21 parts; an asphalt corner gets 700/70 = 10, and since 11 > 10 switches to
		// 700/16 = 43 parts with the double center line texture.
		if (type == TRACK_TPYE_RACE_TRACK_CORNER_INSIDE_RED_WHITE) {
			parts = (int) distance / TEXTURE_ASPHALT_WITH_SOLID_CENTER_LINE_HEIGHT;
		} else if (type == TRACK_TPYE_ASPHALT_CORNER) {
			int parts1 = (int) distance / TEXTURE_ASPHALT_WITH_DASHED_CENTER_LINE_HEIGHT;
			int parts2 = (int) (angle(cx1, cy1, cx2, cy2, cx3, cy3) / 8.0);

			if (parts2 > parts1) {
				parts = (int) distance / TEXTURE_ASPHALT_WITH_SOLID_CENTER_LINE_HEIGHT;
				this.texture = NorriVelDrawLoopOpenGL.TEXTURE_ASPHALT_CENTER_LINE_DOUBLE;
			} else {
				parts = parts1;
			}
		} else {
			parts = (int) distance / TEXTURE_DEFAULT_HEIGHT;
			int parts2 = (int) angle(cx1, cy1, cx2, cy2, cx3, cy3) / 8;
			parts = Math.max(parts2, parts);
		}

		// When parts is 0, inc becomes infinite, both buffers have zero capacity and no quads are
		// written.
		inc = 1.0f / parts;

		// Track verts buffer
		trackVertsBuffer = ByteBuffer.allocateDirect(parts * 12 * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		textureMapingVerts = ByteBuffer.allocateDirect(parts * 12 * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();

		// Verts for each segment
		for (int i = 0; i < parts; i++) {
			// t + inc reaches 1 on the last segment, so the quads join end to end and cover the
			// whole curve.
			float t = (float) i / (float) parts;
			float ax1 = calcCoeff(t, pt1x1, pt2x1, pt3x1);
			float ay1 = calcCoeff(t, pt1y1, pt2y1, pt3y1);
			float ax2 = calcCoeff(t + inc, pt1x1, pt2x1, pt3x1);
			float ay2 = calcCoeff(t + inc, pt1y1, pt2y1, pt3y1);
			float bx1 = calcCoeff(t, pt1x2, pt2x2, pt3x2);
			float by1 = calcCoeff(t, pt1y2, pt2y2, pt3y2);
			float bx2 = calcCoeff(t + inc, pt1x2, pt2x2, pt3x2);
			float by2 = calcCoeff(t + inc, pt1y2, pt2y2, pt3y2);

			trackVertsBuffer.put(i * 12 + 0, ax1);
			trackVertsBuffer.put(i * 12 + 1, ay1);
			trackVertsBuffer.put(i * 12 + 2, 0);

			trackVertsBuffer.put(i * 12 + 3, bx1);
			trackVertsBuffer.put(i * 12 + 4, by1);
			trackVertsBuffer.put(i * 12 + 5, 0);

			trackVertsBuffer.put(i * 12 + 6, ax2);
			trackVertsBuffer.put(i * 12 + 7, ay2);
			trackVertsBuffer.put(i * 12 + 8, 0);

			trackVertsBuffer.put(i * 12 + 9, bx2);
			trackVertsBuffer.put(i * 12 + 10, by2);
			trackVertsBuffer.put(i * 12 + 11, 0);

			// Set the texture mapping verticals per Face
			textureMapingVerts.put(i * 12 + 0, 0);
			textureMapingVerts.put(i * 12 + 1, 0);
			textureMapingVerts.put(i * 12 + 2, 0);

			textureMapingVerts.put(i * 12 + 3, 1);
			textureMapingVerts.put(i * 12 + 4, 0);
			textureMapingVerts.put(i * 12 + 5, 0);

			textureMapingVerts.put(i * 12 + 6, 0);
			textureMapingVerts.put(i * 12 + 7, 1);
			textureMapingVerts.put(i * 12 + 8, 0);

			textureMapingVerts.put(i * 12 + 9, 1);
			textureMapingVerts.put(i * 12 + 10, 1);
			textureMapingVerts.put(i * 12 + 11, 0);
		}

		// A quadratic Bezier curve stays inside the convex hull of its three points, so a box
		// around all six points covers both curved edges.
		trackBound = new Rect();
		trackBound.left = Math.min(
				Math.min(Math.min(pt1x1, pt1x2), Math.min(pt2x1, pt2x2)),
				Math.min(pt3x1, pt3x2));
		trackBound.right = Math.max(
				Math.max(Math.max(pt1x1, pt1x2), Math.max(pt2x1, pt2x2)),
				Math.max(pt3x1, pt3x2));
		trackBound.top = Math.min(
				Math.min(Math.min(pt1y1, pt1y2), Math.min(pt2y1, pt2y2)),
				Math.min(pt3y1, pt3y2));
		trackBound.bottom = Math.max(
				Math.max(Math.max(pt1y1, pt1y2), Math.max(pt2y1, pt2y2)),
				Math.max(pt3y1, pt3y2));
	}

	/**
	 * Straight piece: the pt1 pair is one end and the pt2 pair the other, with x1/y1 on edge one
	 * and x2/y2 on edge two.
	 */
	public TrackPiece(int type, int pt1x1, int pt1y1, int pt1x2, int pt1y2,
			int pt2x1, int pt2y1, int pt2x2, int pt2y2) {
		this.type = type;
		typeSurface = getSurfaceType(type);
		texture = getTexture(type);

		// Length is measured along edge one only; below 140 an asphalt straight switches to the
		// double center line texture.
		if (type == TRACK_TPYE_ASPHALT_STRAIGHT
				&& Math.hypot(Math.abs(pt1x1 - pt2x1), Math.abs(pt1y1 - pt2y1)) < 140) {
			texture = NorriVelDrawLoopOpenGL.TEXTURE_ASPHALT_CENTER_LINE_DOUBLE;
		}

		int multiplyY = 1;

		int length = (int) Math.hypot(Math.abs(pt1x1 - pt2x1),
				Math.abs(pt1y1 - pt2y1));

		// multiplyY is the number of texture repeats along the piece, at least 1; e.g. length 350
		// gives 350/70 = 5 with a center-line texture and 350/32 = 10 by default.
		if (this.texture == NorriVelDrawLoopOpenGL.TEXTURE_ASPHALT_WITH_CENTER_LINE) {
			multiplyY = Math.max(1, length / TEXTURE_ASPHALT_WITH_DASHED_CENTER_LINE_HEIGHT);
		} else if (this.texture == NorriVelDrawLoopOpenGL.TEXTURE_ASPHALT_CENTER_LINE_DOUBLE) {
			multiplyY = Math.max(1, length / TEXTURE_ASPHALT_WITH_DASHED_CENTER_LINE_HEIGHT);
		} else if (this.texture == NorriVelDrawLoopOpenGL.TEXTURE_ASPHALT_CROSSOVER || this.texture == NorriVelDrawLoopOpenGL.TEXTURE_ASPHALT_INTERSECTION) {
			multiplyY = 1;
		} else {
			multiplyY = Math.max(1, length / TEXTURE_DEFAULT_HEIGHT);
		}

		// texture mapping coordinates
		float[] coordinates = new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0, };

		// Indices 7 and 10 are the V coordinates of the two far-end vertices, so V runs from 0 to
		// multiplyY along the piece.
		coordinates[7] = multiplyY;
		coordinates[10] = multiplyY;

		textureMapingVerts = makeFloatBuffer(coordinates);

		// Main track
		trackPath = new Path();
		trackPath.moveTo(pt1x1, pt1y1);
		trackPath.lineTo(pt2x1, pt2y1);
		trackPath.lineTo(pt2x2, pt2y2);
		trackPath.lineTo(pt1x2, pt1y2);
		trackPath.close();

		// Center line
		trackCenterLine = new Path();
		float cx1 = (pt1x1 + pt1x2) / 2;
		float cy1 = (pt1y1 + pt1y2) / 2;
		float cx2 = (pt2x1 + pt2x2) / 2;
		float cy2 = (pt2y1 + pt2y2) / 2;

		trackCenterLine.moveTo(cx1, cy1);
		trackCenterLine.lineTo(cx2, cy2);

		// Track verts buffer
		trackVertsBuffer = ByteBuffer.allocateDirect(48)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		trackVertsBuffer.put(0, pt1x1);
		trackVertsBuffer.put(1, pt1y1);
		trackVertsBuffer.put(2, 0);

		trackVertsBuffer.put(3, pt1x2);
		trackVertsBuffer.put(4, pt1y2);
		trackVertsBuffer.put(5, 0);

		trackVertsBuffer.put(6, pt2x1);
		trackVertsBuffer.put(7, pt2y1);
		trackVertsBuffer.put(8, 0);

		trackVertsBuffer.put(9, pt2x2);
		trackVertsBuffer.put(10, pt2y2);
		trackVertsBuffer.put(11, 0);

		// Bounds
		trackBound = new Rect();
		trackBound.left = Math.min(Math.min(pt1x1, pt1x2), Math.min(pt2x1, pt2x2));
		trackBound.right = Math.max(Math.max(pt1x1, pt1x2), Math.max(pt2x1, pt2x2));
		trackBound.top = Math.min(Math.min(pt1y1, pt1y2), Math.min(pt2y1, pt2y2));
		trackBound.bottom = Math.max(Math.max(pt1y1, pt1y2), Math.max(pt2y1, pt2y2));
	}

	/**
	 * Types not listed, such as crossover and intersection, fall through to the asphalt surface.
	 */
	private static int getSurfaceType(int type) {

		switch (type) {
		case TRACK_TPYE_RACE_TRACK_STRAIGHT:
		case TRACK_TPYE_RACE_TRACK_CORNER:
		case TRACK_TPYE_RACE_TRACK_CORNER_INSIDE_RED_WHITE:
		case TRACK_TPYE_ASPHALT_STRAIGHT:
		case TRACK_TPYE_ASPHALT_CORNER:

			return NorriVelGameLoop.TRACK_SURFACE_TPYE_ASPHALT;

		case TRACK_TPYE_DIRT_STRAIGHT:
		case TRACK_TPYE_DIRT_CORNER:
			return NorriVelGameLoop.TRACK_SURFACE_TPYE_DIRT;

		case TRACK_TPYE_SNOW_STRAIGHT:
		case TRACK_TPYE_SNOW_CORNER:
			return NorriVelGameLoop.TRACK_SURFACE_TPYE_SNOW;
		default:
			return NorriVelGameLoop.TRACK_SURFACE_TPYE_ASPHALT;
		}
	}

	private static int getTexture(int type) {

		switch (type) {
		case TRACK_TPYE_RACE_TRACK_STRAIGHT:
		case TRACK_TPYE_RACE_TRACK_CORNER:
			return NorriVelDrawLoopOpenGL.TEXTURE_RACETRACK;
		case TRACK_TPYE_RACE_TRACK_CORNER_INSIDE_RED_WHITE:
			return NorriVelDrawLoopOpenGL.TEXTURE_RACETRACK_RED_WHITE;
		case TRACK_TPYE_ASPHALT_CROSSOVER:
			return NorriVelDrawLoopOpenGL.TEXTURE_ASPHALT_CROSSOVER;
		case TRACK_TPYE_ASPHALT_INTERSECTION:
			return NorriVelDrawLoopOpenGL.TEXTURE_ASPHALT_INTERSECTION;
		case TRACK_TPYE_DIRT_STRAIGHT:
		case TRACK_TPYE_DIRT_CORNER:
			return NorriVelDrawLoopOpenGL.TEXTURE_DIRT_TRACK;
		case TRACK_TPYE_SNOW_STRAIGHT:
		case TRACK_TPYE_SNOW_CORNER:
			return NorriVelDrawLoopOpenGL.TEXTURE_SNOW_TRACK;
		default:
			return NorriVelDrawLoopOpenGL.TEXTURE_ASPHALT_WITH_CENTER_LINE;
		}
	}

	/**
	 * Uses atan2 of (dx, dy), so headings are measured from the y axis, and returns the absolute
	 * heading change between legs p1-p2 and p2-p3 in degrees; a difference above 180 has 180
	 * subtracted, e.g. 270 becomes 90.
	 */
	public static double angle(float px1, float py1, float px2, float py2,
			float px3, float py3) {
		double p12 = Math.atan2(px2 - px1, py2 - py1);
		double p23 = Math.atan2(px3 - px2, py3 - py2);
		double angle = Math.abs(p23 - p12);
		angle = Math.toDegrees(angle);
		if (angle > 180) {
			angle = angle - 180;
		}
		return angle;
	}

	/**
	 * Quadratic Bezier coordinate at t, with end values a (t = 0) and c (t = 1) and control value
	 * b; e.g. t = 0.5 gives 0.25a + 0.5b + 0.25c.
	 */
	public static float calcCoeff(float t, float a, float b, float c) {
		return (t * t * c) + (2 * t * (1 - t) * b) + ((1 - t) * (1 - t) * a);
	}

	/**
	 * Copies with absolute puts into a direct, native-order buffer, so the returned buffer's
	 * position stays at 0.
	 */
	public static FloatBuffer makeFloatBuffer(float[] arr) {
		FloatBuffer fb = ByteBuffer.allocateDirect(arr.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (int i = 0; i < arr.length; i++) {
			fb.put(i, arr[i]);
		}
		return fb;
	}

	/**
	 * Returns whether the cross product of the vectors from the point to start and to end is at
	 * most 0; points on the line count, and swapping start and end flips the side.
	 */
	public static boolean isLeftOf(float pX, float pY, float pStartPtX,
			float pStartPtY, float pEndPtX, float pEndPtY) {
		float dyEnd = 0 - pY + pEndPtY;
		float dyStart = 0 - pY + pStartPtY;
		return ((pX - pStartPtX) * dyEnd >= (pX - pEndPtX) * dyStart);
	}

	/**
	 * After the box check, tests each 12-float quad against its four edges, walked edge-two start,
	 * edge-one start, edge-one end, edge-two end and back, and returns true for the first quad
	 * that passes all four.
	 */
	public boolean contains(float px, float py) {
		if (trackBound.contains((int) px, (int) py)) {
			for (int i = 0; i < trackVertsBuffer.capacity(); i += 12) {
				if (isLeftOf(px, py, trackVertsBuffer.get(i + 3),
						trackVertsBuffer.get(i + 4),
						trackVertsBuffer.get(i + 0),
						trackVertsBuffer.get(i + 1))) { // 1 and 2
					if (isLeftOf(px, py, trackVertsBuffer.get(i + 0),
							trackVertsBuffer.get(i + 1),
							trackVertsBuffer.get(i + 6),
							trackVertsBuffer.get(i + 7))) { // 2 and 3
						if (isLeftOf(px, py, trackVertsBuffer.get(i + 6),
								trackVertsBuffer.get(i + 7),
								trackVertsBuffer.get(i + 9),
								trackVertsBuffer.get(i + 10))) { // 3 and 4
							if (isLeftOf(px, py, trackVertsBuffer.get(i + 9),
									trackVertsBuffer.get(i + 10),
									trackVertsBuffer.get(i + 3),
									trackVertsBuffer.get(i + 4))) { // 4 and 1
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
}
