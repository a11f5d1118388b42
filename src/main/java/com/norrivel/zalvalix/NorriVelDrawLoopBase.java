package com.norrivel.zalvalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.View;

import com.norrivel.zalvalix.common.ReplayData;
import com.norrivel.zalvalix.common.ReplayDataPoint;

/**
 * Shared race state and bitmap helpers for the draw loops. Subclasses supply repaint, stop and the
 * view.
 */
public abstract class NorriVelDrawLoopBase {
	
	public static final int WIDTH_SCREEN_CONTROLS = 200;
	public static final int HEIGHT_SCREEN_CONTROLS = 20;
	public static final int SCREEN_CONTROLS_MARGIN = 20;
	
	/********************************************/
	/** RACE VAR START **/
	/********************************************/
	
	
	/** Variables used to store what is going on within the race  **/
	public volatile TrackLine[] lines;
	public volatile TrackPiece[] trkPieces;
	public volatile int trackBackground;
	public volatile int maxTimeAllowed;
	public volatile int widthScreen;
	public volatile int heightScreen;
	public volatile int WIDTH_TRACK;
	public volatile int HEIGHT_TRACK;
	public volatile int carsCount;
	public volatile boolean carHasNitros;
	public volatile float carWheelFrontLeftX;
	public volatile float carWheelFrontLeftY;
	public volatile float carWheelFrontRightX;
	public volatile float carWheelFrontRightY;
	public volatile float carWheelRearLeftX;
	public volatile float carWheelRearLeftY;
	public volatile float carWheelRearRightX;
	public volatile float carWheelRearRightY;
	public volatile String trackName;
	public volatile int trackNum;
	public volatile float zoomLevel;
	public volatile int carType;
	public volatile SceneDataTransfer sceneDataTransfer;
	
	
	/** **************************** */
	/** TYPE VAR END */
	/** **************************** */
	public volatile int CAR_SCREEN_X = 0;
	public volatile int CAR_SCREEN_Y = 0;
	public volatile int VIEW_DISTANCE = 0;
	public volatile float[] CENTER_SCREEN_NON_TRANSFORMED = new float[2];

	/** If set the game is paused (eg we are exiting) */
	public volatile boolean pauseGame;
	
	protected static final int TRACK_BACKGROUND_GRASS = 0;
	protected static final int TRACK_BACKGROUND_DIRT = 1;
	protected static final int TRACK_BACKGROUND_SNOW = 2;
	
	/** Time required to display starting lights and finish ready*/
	public final static int START_LIGHTS_RED_ALL_FINISH_FRAME = 40;
	public final static int START_LIGHTS_RED1_FINISH_FRAME = 45;
	public final static int START_LIGHTS_RED2_FINISH_FRAME = 50;
	public final static int START_LIGHTS_ORANGE1_FINISH_FRAME = 55;
	public final static int START_LIGHTS_ORANGE2_FINISH_FRAME = 60;
	public final static int START_LIGHTS_ORANGE3_FINISH_FRAME = 65;
	public final static int START_LIGHTS_GREEN_FINISH_FRAME = 80;
	
	// These variables relate to where on screen the tail or nos smoke should appear
	protected float nosFlameLeftX;
	protected float nosFlameLeftY;
	protected float nosFlameRightX;
	protected float nosFlameRightY;
	protected float brakeLightLeftX;
	protected float brakeLightLeftY;
	protected float brakeLightRightX;
	protected float brakeLightRightY;
	
	/** The opponent's position at each time */
	public volatile ReplayDataPoint[] replayDataOpponent1;
	
	/** The players previous best attempt   */
	public volatile ReplayDataPoint[] personalBestReplayData;
	
	/** The players previous best attempt   */
	public volatile ReplayData personalBestGhost;
	
	/** The stored data for the opponent  */
	public volatile ReplayData replayDataOpponentStored;

	/********************************************/
	/** RACE VARs END **/
	/********************************************/
	

	/** **************************** */
	/** IMAGE RESOURCES START */
	/** **************************** */
	protected static final int HEIGHT_MAP = 120;
	protected static final int WIDTH_MAP = 120;
	protected float SCALE_MAP;

	protected static final int SCENERY_GRANDSTAND = 6;
	protected static final int SCENERY_START_GRID_LINES = 7;
	protected static final int SCENERY_DIRT_PILE = 8;
	protected static final int SCENERY_ARROW = 9;
	
	
	
	/** The parent activity */
	protected volatile NorriVelActivity parent;
	
	/** The class to control the vibrator class if enabled by user */
	protected Vibrator myVibratorService;
	
	/**
	 * Shared filter that turns anti-aliasing on for every canvas it is set on.
	 */
	private static final PaintFlagsDrawFilter antiAliasOn = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG);
	
	public abstract void repaint();
	public abstract void stop();
	public abstract View getView();
	

	public NorriVelDrawLoopBase(NorriVelActivity parent) {
		this.parent = parent;
		
		SharedPreferences settings = this.parent.getSharedPreferences("norriVelPrefs", Context.MODE_PRIVATE);
		if (PreferencesExtraDialog.getVibrate(settings)) {
			// Stays null unless vibration is enabled, so callers must check before use.
			myVibratorService = (Vibrator)this.parent.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}


	/**
	 * Returns true if the given circles overlap
	 * @param x1
	 * @param y1
	 * @param radius1
	 * @param x2
	 * @param y2
	 * @param radius2
	 * @return
	 */
	public static boolean circlesColliding(int x1, int y1, int radius1, int x2, int y2, int radius2) {
		// Compares squared distances, so no sqrt is needed. Touching circles do not count. For
		// example, (0,0,r3) and (5,0,r3) give 25 < 36, which is colliding. Coordinate gaps above
		// about 46340 overflow int when squared.
		int xDelta = x2 - x1;
		int yDelta = y2 - y1;
		int radiusSum = radius1 + radius2;
		return (xDelta * xDelta + yDelta * yDelta) < (radiusSum * radiusSum);
	}
	
	
	/**
	 * Strict, so a point exactly on the rim is outside.
	 */
	public static boolean circleContainsPoint(int x, int y, int radius, int pX, int pY) {
		int xDelta = x - pX;
		int yDelta = y - pY;
		return (xDelta * xDelta + yDelta * yDelta) < (radius * radius);
	}
	
	
	/**
	 * Create a bitmap to display the race progress/laps on screen
	 * @param progress
	 * @param progressTotal
	 * @return
	 */
	protected Bitmap createProgressBar(int progress, int progressTotal) {

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// The bitmap is 210x25. progressLen is 210-4-6=200, and each slot is 200/progressTotal
		// wide, so progressTotal must be above zero.
		int width = WIDTH_SCREEN_CONTROLS+2+8;
		int height = 25;
		int borderInner = 3;
		int borderOuter = 2;
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);


		RectF rect = new RectF();		
		// The length of the area to use for the lap bars
		int progressLen = width-borderOuter*2 - borderInner*2;
		int progressItemLen = progressLen/progressTotal;
		int itemTop = height-(borderOuter+borderInner);
		// itemTop is 20 and itemBottom is 5, so every bar spans rows 5 to 20.
		int itemBottom = itemTop-15;
		
		// First we draw the current lap in brighter blue
		paint.setColor(Color.rgb(0, 0, 255));
		// Slot origin is 5 + progress*200/progressTotal. With progress 1 of 4, the bar runs from
		// 56 to 104.
		int left = borderOuter+borderInner+(progress*WIDTH_SCREEN_CONTROLS/progressTotal);
		int right = left + progressItemLen;
		rect.set(left+1, itemBottom, right-1, itemTop);
		canvas.drawRoundRect(rect, 3, 3, paint);

		// Then the last and next laps in lighter color
		progress += progressTotal;
		paint.setColor(Color.argb(0x80, 0, 0, 0xFF));
		left = borderOuter+borderInner+(((progress-1)%progressTotal)*WIDTH_SCREEN_CONTROLS/progressTotal);
		right = left + progressItemLen;
		rect.set(left+1, itemBottom, right-1, itemTop);
		canvas.drawRoundRect(rect, 3, 3, paint);
		left = borderOuter+borderInner+(((progress+1)%progressTotal)*WIDTH_SCREEN_CONTROLS/progressTotal);
		right = left + progressItemLen;
		rect.set(left+1, itemBottom, right-1, itemTop);
		canvas.drawRoundRect(rect, 3, 3, paint);
		// Slots two away are drawn fainter.
		paint.setColor(Color.argb(0x20, 0, 0, 0xFF));
		left = borderOuter+borderInner+(((progress-2)%progressTotal)*WIDTH_SCREEN_CONTROLS/progressTotal);
		right = left + progressItemLen;
		rect.set(left+1, itemBottom, right-1, itemTop);
		canvas.drawRoundRect(rect, 3, 3, paint);
		left = borderOuter+borderInner+(((progress+2)%progressTotal)*WIDTH_SCREEN_CONTROLS/progressTotal);
		right = left + progressItemLen;
		rect.set(left+1, itemBottom, right-1, itemTop);
		canvas.drawRoundRect(rect, 3, 3, paint);
		
		return bm;
	}
	
	/**
	 * Create a rounded rectangle style image and place text on it
	 * @param tempPaint paint to use to create text
	 * @param text text to draw
	 * @return the resulting bitmap
	 */
	protected Bitmap createTextBitmap(Paint tempPaint, String text) {

		Rect rectangle = new Rect();
		int shadowOffset = 4;
		int borderInner = 7;
		int borderOuter = 2;
		
		tempPaint.setAntiAlias(true);
	    tempPaint.setDither(true);
		tempPaint.setLinearText(true);
		
		tempPaint.getTextBounds(text, 0, text.length(), rectangle);
		
		// Sizes are calculated with integers
		int width = Math.max(rectangle.right-rectangle.left, 1)+14 + shadowOffset;
		int height = Math.max(rectangle.bottom-rectangle.top, 1)+14 + shadowOffset;
		// The baseline sits above the inner and outer borders and the descent. For 38 px height
		// with no descenders, that is 38-0-7-2=29.
		int textPosY = height - (int)NorriVelDrawLoopOpenGL.getDescent(tempPaint, text) - borderInner - borderOuter;
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.setDrawFilter(antiAliasOn);
		// Clears to fully transparent so only the rounded shapes show.
		canvas.drawColor(Color.argb(0, 0, 0, 0));

		
		// Draw shadow
		RectF rect = new RectF();		
		tempPaint.setColor(Color.argb(100, 0xFF, 0xFF, 0xFF));
		rect.set(0, 0, width, height);
		canvas.drawRoundRect(rect, 8, 8, tempPaint);

		// Draw clean button		
		tempPaint.setColor(Color.argb(200, 0xFF, 0xFF, 0xFF));
		rect.set(borderOuter, borderOuter, bm.getWidth()-borderOuter, bm.getHeight()-borderOuter);
		canvas.drawRoundRect(rect, 7, 7, tempPaint);

		tempPaint.setColor(Color.BLACK);
		canvas.drawText(text, 9, textPosY, tempPaint);
		
		return bm;
	}

	/** Calculate how far a character goes below the baseline */
	public static float getDescent(Paint paint, String szText) {
		// Descent only counts when the text holds one of these letters. Otherwise the baseline
		// sits right on the bottom border.
		return szText.matches(".*[gjpqyQ].*") ? paint.descent() : 0;
	}

	
	/**
	 * Draw an arrow onto the given bitmap with the given settings
	 * @param canvas
	 * @param xCenter
	 * @param yCenter
	 * @param x
	 * @param y
	 * @param stroke
	 * @param paint
	 */
	public static void drawArrow(Canvas canvas, int xCenter, int yCenter, int x, int y, float stroke, Paint paint) {

		// Calculate direction we need to point in
		double aDir = Math.atan2(xCenter-x,yCenter-y);
		Path tmpPoly = new Path();

		// The wings sit 0.5 rad either side of that axis. Stroke 2 gives wings of 16 and a notch
		// of 8.
		int wingLength = (int)(2*stroke)+12;
		int notchLength = (int)stroke+6;
		
		// Arrow points are calculated, then rotated to draw in the correct direction
		tmpPoly.moveTo(x, y);
		tmpPoly.lineTo(xCor(wingLength,0.5+aDir)+x,yCor(wingLength,0.5+aDir)+y);
		tmpPoly.lineTo(xCor(notchLength,aDir)+x,yCor(notchLength,aDir)+y);
		tmpPoly.lineTo(xCor(wingLength,aDir-0.5)+x,yCor(wingLength,aDir-0.5)+y);
		tmpPoly.close();
		
		canvas.drawPath(tmpPoly, paint);
	}
	
	/** Y offset helper for drawArrow */
	private static int yCor(int len, double dir) {
		return (int)(len*Math.cos(dir));
	}
	
	/** X offset helper for drawArrow */
	private static int xCor(int len, double dir) {
		return (int)(len*Math.sin(dir));
	}
	

	/**
	 * Creates a blue, red or yellow dot to indicate which car on the map
	 * @param type
	 * @return
	 */
	protected Bitmap createMapDot(int type) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// 6x6 dot of radius 3. Type 0 is blue, 1 is red, and any other value is yellow.
		Bitmap bm = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.argb(0, 0, 0, 0));
		canvas.setDrawFilter(antiAliasOn);
		if (type == 0) {
			paint.setColor(Color.BLUE);
			canvas.drawCircle(bm.getWidth()/2, bm.getHeight()/2, bm.getWidth()/2, paint);
		} else if (type == 1) {
			paint.setColor(Color.RED);
			canvas.drawCircle(bm.getWidth()/2, bm.getHeight()/2, bm.getWidth()/2, paint);
		} else {
			paint.setColor(Color.YELLOW);
			canvas.drawCircle(bm.getWidth()/2, bm.getHeight()/2, bm.getWidth()/2, paint);
		}
		return bm;
	}
	
	
	
	
	/**
	 * Creates a bitmap representing the track for the map
	 */
	protected Bitmap createMapBitmap() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		final Bitmap bitmapMap = Bitmap.createBitmap(WIDTH_MAP, HEIGHT_MAP, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapMap);
		
		canvas.drawColor(Color.argb(0, 0, 0, 0));
		canvas.setDrawFilter(antiAliasOn);

		// Transform the canvas so that no matter what size the track, it shall 
		// be represented on the map
		

		Matrix mapTransform = new Matrix();
		// Calculate if scaling width or height is needed
		SCALE_MAP = Math.min((float)WIDTH_MAP/WIDTH_TRACK, (float)HEIGHT_MAP/HEIGHT_TRACK);
		// Taking the smaller ratio keeps the aspect, so the whole track fits. A 2400x1200 track
		// gives min(0.05, 0.1)=0.05.
		mapTransform.preScale(SCALE_MAP, SCALE_MAP);
		canvas.setMatrix(mapTransform);
	

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		// Divided by the scale so strokes come out 2 px on the map. At 0.05 that is 40 track
		// units.
		paint.setStrokeWidth(2/SCALE_MAP);
		
		// Draw the centre line of each track piece
		int l;
		// trkPieces, lines, WIDTH_TRACK and HEIGHT_TRACK must be set before this runs.
		for (l = 0; l < trkPieces.length; l++) { 
			Path centerLine = trkPieces[l].trackCenterLine;				
			canvas.drawPath(centerLine, paint);							
		}
		
		// Draw out black border
		for (l = 0; l < lines.length; l++) { 
			// Only type 0 lines are drawn. Other types are skipped.
			if (lines[l].type == TrackLine.LINE_TYPE_START_FINISH) {
				Path line = new Path();
				line.moveTo(lines[l].x1, lines[l].y1);
				line.lineTo(lines[l].x2, lines[l].y2);
				canvas.drawPath(line, paint);							
			}
		}

		return bitmapMap;
	}

}
