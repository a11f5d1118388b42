/*
 * Renders a top-down racing game with OpenGL ES 1.x on a dedicated thread, drawing each frame from
 * a scene snapshot that a separate game loop hands over through a shared SceneDataTransfer object.
 * The SurfaceHolder callbacks start that thread when the surface appears and pass size changes to
 * it through a flag. On destruction they block until the thread has released its EGL objects. The
 * thread sets up EGL and the title and loading textures, then shows an animated loading screen
 * until gameLoopReady is set. After that it loads every game texture and the per-car sprite
 * offsets, sets drawLoopReady, and enters the frame loop. Each frame swaps in the newest scene,
 * draws world layers in camera space and then HUD layers in screen pixels, and presents with
 * eglSwapBuffers; touches in the bottom-left corner cycle the zoom preset, which the loop eases
 * toward by 0.1 per frame.
 */
package com.norrivel.zalvalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.norrivel.zalvalix.common.Constants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Multi-threaded game draw loop for OpenGL rendering.
 */
public class NorriVelDrawLoopOpenGL extends NorriVelDrawLoopBase implements SurfaceHolder.Callback, Runnable {

	// Car sprites are scaled down by this factor to fit the scene
	private static final float CAR_SCALED_TO_SCENE = 3.0f;
	// Size of the background texture square.
	public static final int BACKGROUND_TEXTURE_SIZE = 32;

	// Car sprite offsets to fix alignment from source images
	private static final float CAR_CONVERTIBLE_NOS_FLAME_LEFT_X = -10.0f;
	/**
	 * Sprite-pixel offsets measured from the sprite centre, because every car quad is built
	 * centred on the origin; initialiseGame divides each by CAR_SCALED_TO_SCENE, so a Y of 49
	 * becomes about 16.33 scene units. X1 and X2 are the left and right wheel columns, Y1 is the
	 * front axle and Y2 the rear, and negative Y lies toward the top of the sprite because screen
	 * Y grows downward.
	 */
	private static final float CAR_CONVERTIBLE_NOS_FLAME_LEFT_Y = 49.0f;
	private static final float CAR_CONVERTIBLE_NOS_FLAME_RIGHT_X = 9.0f;
	private static final float CAR_CONVERTIBLE_NOS_FLAME_RIGHT_Y = 49.0f;
	private static final float CAR_CONVERTIBLE_BRAKE_LIGHT_LEFT_X = -10.0f;
	private static final float CAR_CONVERTIBLE_BRAKE_LIGHT_LEFT_Y = 37f;
	private static final float CAR_CONVERTIBLE_BRAKE_LIGHT_RIGHT_X = 8.0f;
	private static final float CAR_CONVERTIBLE_BRAKE_LIGHT_RIGHT_Y = 37.0f;
	private static final float CAR_CONVERTIBLE_WHEEL_X1 = -13.0f;
	private static final float CAR_CONVERTIBLE_WHEEL_Y1 = -24.0f;
	private static final float CAR_CONVERTIBLE_WHEEL_X2 = 12.0f;
	private static final float CAR_CONVERTIBLE_WHEEL_Y2 = 23.0f;
	private static final float CAR_CONVERTIBLE_HEIGHT_HALF = 35.0f;
	private static final float CAR_CONVERTIBLE_WIDTH_HALF = 18.0f;
	
	/**
	 * Race car offsets, shared by the standard and KERS race car types and their finished variants
	 * in initialiseGame; the brake light X values of -1 and 0 place both lights almost on the
	 * centre line.
	 */
	private static final float CAR_RACECAR_NOS_FLAME_LEFT_X = -8.0f;
	private static final float CAR_RACECAR_NOS_FLAME_LEFT_Y = 47.0f;
	private static final float CAR_RACECAR_NOS_FLAME_RIGHT_X = 7.0f;
	private static final float CAR_RACECAR_NOS_FLAME_RIGHT_Y = 47.0f;
	private static final float CAR_RACECAR_BRAKE_LIGHT_LEFT_X = -1.0f;
	private static final float CAR_RACECAR_BRAKE_LIGHT_LEFT_Y = 36.0f;
	private static final float CAR_RACECAR_BRAKE_LIGHT_RIGHT_X = 0.0f;
	private static final float CAR_RACECAR_BRAKE_LIGHT_RIGHT_Y = 36.0f;
	private static final float CAR_RACECAR_WHEEL_X1 = -14.0f;
	private static final float CAR_RACECAR_WHEEL_Y1 = -21.0f;
	private static final float CAR_RACECAR_WHEEL_X2 = 13.0f;
	private static final float CAR_RACECAR_WHEEL_Y2 = 25.0f;
	private static final float CAR_RACECAR_HEIGHT_HALF = 33f;
	private static final float CAR_RACECAR_WIDTH_HALF = 18.0f;

	/**
	 * Street racer offsets; the wheel rows are asymmetric (front -20, rear 18), so the front axle
	 * sits slightly farther from the sprite centre than the rear one.
	 */
	private static final float CAR_STREET_RACER_NOS_FLAME_LEFT_X = -7.0f;
	private static final float CAR_STREET_RACER_NOS_FLAME_LEFT_Y = 47.0f;
	private static final float CAR_STREET_RACER_NOS_FLAME_RIGHT_X = 9.0f;
	private static final float CAR_STREET_RACER_NOS_FLAME_RIGHT_Y = 47.0f;
	private static final float CAR_STREET_RACER_BRAKE_LIGHT_LEFT_X = -9.0f;
	private static final float CAR_STREET_RACER_BRAKE_LIGHT_LEFT_Y = 36.0f;
	private static final float CAR_STREET_RACER_BRAKE_LIGHT_RIGHT_X = 11.0f;
	private static final float CAR_STREET_RACER_BRAKE_LIGHT_RIGHT_Y = 36.0f;
	private static final float CAR_STREET_RACER_WHEEL_X1 = -13.0f;
	private static final float CAR_STREET_RACER_WHEEL_Y1 = -20.0f;
	private static final float CAR_STREET_RACER_WHEEL_X2 = 13.0f;
	private static final float CAR_STREET_RACER_WHEEL_Y2 = 18.0f;
	private static final float CAR_STREET_RACER_HEIGHT_HALF = 34f;
	private static final float CAR_STREET_RACER_WIDTH_HALF = 18.0f;

	/**
	 * Single-track vehicle: one wheel column at X = 0 serves as both front and rear wheel, and
	 * there are no right-wheel or NOS flame values, so initialiseGame sets only the left-wheel and
	 * brake light fields for it.
	 */
	private static final float CAR_MOTORCYCLE_BRAKE_LIGHT_LEFT_X = -2.0f;
	private static final float CAR_MOTORCYCLE_BRAKE_LIGHT_LEFT_Y = 33.0f;
	private static final float CAR_MOTORCYCLE_BRAKE_LIGHT_RIGHT_X = 2.0f;
	private static final float CAR_MOTORCYCLE_BRAKE_LIGHT_RIGHT_Y = 33.0f;
	private static final float CAR_MOTORCYCLE_WHEEL_X1 = 0.0f;
	private static final float CAR_MOTORCYCLE_WHEEL_Y1 = -19.0f;
	private static final float CAR_MOTORCYCLE_WHEEL_Y2 = 22.0f;
	private static final float CAR_MOTORCYCLE_HEIGHT_HALF = 31f;
	private static final float CAR_MOTORCYCLE_WIDTH_HALF = 31f;

	/**
	 * Exotic offsets define brake lights and four wheels but no NOS flame positions, so the flame
	 * offset fields are not assigned for this car type.
	 */
	private static final float CAR_EXOTIC_BRAKE_LIGHT_LEFT_X = -10.0f;
	private static final float CAR_EXOTIC_BRAKE_LIGHT_LEFT_Y = 38.5f;
	private static final float CAR_EXOTIC_BRAKE_LIGHT_RIGHT_X = 9.0f;
	private static final float CAR_EXOTIC_BRAKE_LIGHT_RIGHT_Y = 38.5f;
	private static final float CAR_EXOTIC_WHEEL_X1 = -14.0f;
	private static final float CAR_EXOTIC_WHEEL_Y1 = -25.5f;
	private static final float CAR_EXOTIC_WHEEL_X2 = 13.0f;
	private static final float CAR_EXOTIC_WHEEL_Y2 = 25.5f;
	private static final float CAR_EXOTIC_HEIGHT_HALF = 35.5f;
	private static final float CAR_EXOTIC_WIDTH_HALF = 18.0f;

	/**
	 * Scooter offsets: like the motorcycle it uses one wheel column (X1) for both front and rear,
	 * but unlike it, it also carries NOS flame positions.
	 */
	private static final float CAR_SCOOTER_NOS_FLAME_LEFT_X = -4.0f;
	private static final float CAR_SCOOTER_NOS_FLAME_LEFT_Y = 40.5f;
	private static final float CAR_SCOOTER_NOS_FLAME_RIGHT_X = 5.0f;
	private static final float CAR_SCOOTER_NOS_FLAME_RIGHT_Y = 40.5f;
	private static final float CAR_SCOOTER_BRAKE_LIGHT_LEFT_X = 0.0f;
	private static final float CAR_SCOOTER_BRAKE_LIGHT_LEFT_Y = 23.5f;
	private static final float CAR_SCOOTER_BRAKE_LIGHT_RIGHT_X = 2.0f;
	private static final float CAR_SCOOTER_BRAKE_LIGHT_RIGHT_Y = 23.5f;
	private static final float CAR_SCOOTER_WHEEL_X1 = 1.0f;
	private static final float CAR_SCOOTER_WHEEL_Y1 = -19.5f;
	private static final float CAR_SCOOTER_WHEEL_Y2 = 15.5f;
	private static final float CAR_SCOOTER_HEIGHT_HALF = 26.5f;
	private static final float CAR_SCOOTER_WIDTH_HALF = 20f;

	/**
	 * SUV offsets; the wheel rows at plus and minus 29.5 give the longest wheelbase of the car
	 * types, and no NOS flame positions are defined.
	 */
	private static final float CAR_SUV_BRAKE_LIGHT_LEFT_X = -11.0f;
	private static final float CAR_SUV_BRAKE_LIGHT_LEFT_Y = 43.5f;
	private static final float CAR_SUV_BRAKE_LIGHT_RIGHT_X = 10.0f;
	private static final float CAR_SUV_BRAKE_LIGHT_RIGHT_Y = 43.5f;
	private static final float CAR_SUV_WHEEL_X1 = -17.0f;
	private static final float CAR_SUV_WHEEL_Y1 = -29.5f;
	private static final float CAR_SUV_WHEEL_X2 = 16.0f;
	private static final float CAR_SUV_WHEEL_Y2 = 29.5f;
	private static final float CAR_SUV_HEIGHT_HALF = 40.5f;
	private static final float CAR_SUV_WIDTH_HALF = 22.0f;

	private static final float BRAKE_LIGHT_HEIGHT = 3.0f;
	
	
	/**
	 * Texture slot indices: each value indexes textureIds, textureVerts, textureWidthHalf and
	 * textureHeightHalf, so every slot must be unique and below TEXTURE_COUNT. Track pieces store
	 * one of the first eight values in their texture field, and the frame loop uses that field
	 * directly as a slot index.
	 */
	public static final int TEXTURE_ASPHALT_WITH_CENTER_LINE = 0;
	public static final int TEXTURE_ASPHALT_CENTER_LINE_DOUBLE = 1;
	public static final int TEXTURE_ASPHALT_CROSSOVER = 2;
	public static final int TEXTURE_ASPHALT_INTERSECTION = 3;
	public static final int TEXTURE_RACETRACK = 4;
	public static final int TEXTURE_RACETRACK_RED_WHITE = 5;
	public static final int TEXTURE_DIRT_TRACK = 6;
	public static final int TEXTURE_SNOW_TRACK = 7;
	private static final int TEXTURE_SNOW = 8;
	private static final int TEXTURE_GRASS = 9;
	private static final int TEXTURE_DIRT = 10;
	/**
	 * Player sprite slots: the straight sprite, then ten left-lean and ten right-lean frames.
	 * loadTextures fills LEFT_1 + 0 through LEFT_1 + 19, so LEFT_1..LEFT_10 followed by
	 * RIGHT_1..RIGHT_10 must stay contiguous and in this order.
	 */
	public static final int TEXTURE_CAR_YELLOW_STRAIGHT = 11;
	public static final int TEXTURE_CAR_YELLOW_LEFT_1 = 12;
	public static final int TEXTURE_CAR_YELLOW_LEFT_2 = 13;
	public static final int TEXTURE_CAR_YELLOW_LEFT_3 = 14;
	public static final int TEXTURE_CAR_YELLOW_LEFT_4 = 15;
	public static final int TEXTURE_CAR_YELLOW_LEFT_5 = 16;
	public static final int TEXTURE_CAR_YELLOW_LEFT_6 = 17;
	public static final int TEXTURE_CAR_YELLOW_LEFT_7 = 18;
	public static final int TEXTURE_CAR_YELLOW_LEFT_8 = 19;
	public static final int TEXTURE_CAR_YELLOW_LEFT_9 = 20;
	public static final int TEXTURE_CAR_YELLOW_LEFT_10 = 21;
	public static final int TEXTURE_CAR_YELLOW_RIGHT_1 = 22;
	public static final int TEXTURE_CAR_YELLOW_RIGHT_2 = 23;
	public static final int TEXTURE_CAR_YELLOW_RIGHT_3 = 24;
	public static final int TEXTURE_CAR_YELLOW_RIGHT_4 = 25;
	public static final int TEXTURE_CAR_YELLOW_RIGHT_5 = 26;
	public static final int TEXTURE_CAR_YELLOW_RIGHT_6 = 27;
	public static final int TEXTURE_CAR_YELLOW_RIGHT_7 = 28;
	public static final int TEXTURE_CAR_YELLOW_RIGHT_8 = 29;
	public static final int TEXTURE_CAR_YELLOW_RIGHT_9 = 30;
	public static final int TEXTURE_CAR_YELLOW_RIGHT_10 = 31;
	/**
	 * RED holds the opponent replay sprite and YELLOW_TRANSPARENT the personal-best ghost; both
	 * are loaded with 0x80 taken off each pixel's alpha so they appear see-through.
	 */
	private static final int TEXTURE_CAR_RED = 32;
	private static final int TEXTURE_CAR_YELLOW_TRANSPARENT = 33;
	private static final int TEXTURE_BRAKE_LIGHT = 34;
	private static final int TEXTURE_GRANDSTAND = 35;
	private static final int TEXTURE_START_GRID_LINES = 36;
	private static final int TEXTURE_MAP = 37;
	private static final int TEXTURE_MAP_YELLOW_DOT = 38;
	private static final int TEXTURE_MAP_RED_DOT = 39;
	private static final int TEXTURE_DIRT_PILE = 40;
	private static final int TEXTURE_STEERING_WHEEL = 41;
	private static final int TEXTURE_TRACK_NAME = 42;
	/**
	 * The screen message slot is reused: the loading progress bar is uploaded into it during
	 * start-up, and the in-race overlay text replaces it later.
	 */
	private static final int TEXTURE_SCREEN_MESSAGE = 43;
	private static final int TEXTURE_LINE_START_FINISH = 44;
	private static final int TEXTURE_LINE_RED_WHITE = 45;
	private static final int TEXTURE_LINE_WHITE = 46;
	private static final int TEXTURE_ARROW_0 = 47;
	private static final int TEXTURE_ARROW_1 = 48;
	private static final int TEXTURE_ARROW_2 = 49;
	private static final int TEXTURE_ARROW_3 = 50;
	
	/**
	 * Digit slots NUM_0..NUM_9 are consecutive and SceneData's speedDigit and timeDigit fields
	 * hold these slot values directly, which is why the lap time code can use 0 to mean no digit:
	 * slot 0 is a track texture, never a digit.
	 */
	public static final int TEXTURE_NUM_0 = 51;
	public static final int TEXTURE_NUM_1 = 52;
	public static final int TEXTURE_NUM_2 = 53;
	public static final int TEXTURE_NUM_3 = 54;
	public static final int TEXTURE_NUM_4 = 55;
	public static final int TEXTURE_NUM_5 = 56;
	public static final int TEXTURE_NUM_6 = 57;
	public static final int TEXTURE_NUM_7 = 58;
	public static final int TEXTURE_NUM_8 = 59;
	public static final int TEXTURE_NUM_9 = 60;
	public static final int TEXTURE_NUM_PLUS = 61;
	public static final int TEXTURE_NUM_MINUS = 62;
	public static final int TEXTURE_NUM_DOT = 63;
	public static final int TEXTURE_NUM_BACKGROUND_WHITE_SPEED = 64;
	public static final int TEXTURE_NUM_BACKGROUND_WHITE = 65;
	public static final int TEXTURE_NUM_BACKGROUND_GREEN = 66;
	public static final int TEXTURE_NUM_BACKGROUND_RED = 67;
	public static final int TEXTURE_MAGNIFYING_GLASS_SMALL = 68;
	public static final int TEXTURE_MAGNIFYING_GLASS_LARGE = 69;
	public static final int TEXTURE_NOS = 70;
	public static final int TEXTURE_NOS_GUAGE = 71;
	public static final int TEXTURE_NOS_FLAME = 72;
	/**
	 * Eight KERS gauge levels, chosen in the frame loop from bands of nitrosPercentRemaining; they
	 * are loaded only for the KERS race car, while other cars load NOS and NOS_GUAGE instead.
	 */
	public static final int TEXTURE_KERS_0 = 73;
	public static final int TEXTURE_KERS_1 = 74;
	public static final int TEXTURE_KERS_2 = 75;
	public static final int TEXTURE_KERS_3 = 76;
	public static final int TEXTURE_KERS_4 = 77;
	public static final int TEXTURE_KERS_5 = 78;
	public static final int TEXTURE_KERS_6 = 79;
	public static final int TEXTURE_KERS_7 = 80;

	public static final int TEXTURE_TRAFFIC_LIGHTS_BASE = 81;
	public static final int TEXTURE_TRAFFIC_LIGHTS_RED = 82;
	public static final int TEXTURE_TRAFFIC_LIGHTS_ORANGE = 83;
	public static final int TEXTURE_TRAFFIC_LIGHTS_GREEN = 84;
	public static final int TEXTURE_TITLE_SCREEN_LANDSCAPE = 85;
	public static final int TEXTURE_LOADING = 86;
	public static final int TEXTURE_BRAKE_PEDAL = 87;
	/**
	 * One past the highest slot (BRAKE_PEDAL is 87); it sizes every per-texture array and the
	 * single glGenTextures call.
	 */
	private static final int TEXTURE_COUNT = 88;
	// OpenGL texture names generated for each texture slot
	private int[] textureIds; 
	// Half width and half height of each texture as drawn
	public volatile float[] textureHeightHalf; 
	/**
	 * Both half-size arrays are filled by loadTexture as the drawn size divided by two and by the
	 * scale factor; HUD placement code reads them to keep sprites clear of the screen edges.
	 */
	public volatile float[] textureWidthHalf;
	// Zoom level selected by the user
	private volatile float requestedZoom = -1; 
	/**
	 * Four corner points of three floats per slot, in the order (-w,-h), (w,-h), (-w,h), (w,h) for
	 * triangle-strip drawing; the NOS gauge entry has its Y values rewritten every frame.
	 */
	private FloatBuffer[] textureVerts; // Vertices for each texture
	// Vertices for background drawing (ie tiling grass & asphalt)
	private volatile FloatBuffer backgroundVerts; 
	/**
	 * recalcBackgroundVerts replaces these buffers by reference and can run from handleTouchEvent
	 * as well as on the draw thread; volatile makes the new reference visible to the draw loop.
	 */
	private volatile FloatBuffer backgroundTextureVerts;
	/**
	 * Shared UV quad (0,0), (1,0), (0,1), (1,1), in the same corner order as every textureVerts
	 * quad, so a sprite's whole image maps exactly once onto its quad.
	 */
	private FloatBuffer textureMapingVerts;
	// The drawing thread
	private volatile Thread thread = null; 
	/**
	 * Set true in surfaceCreated before the thread starts, and set false only as the last step of
	 * run, after EGL teardown; surfaceDestroyed spins on it.
	 */
	private volatile boolean drawLoopRunning;
	// Used for loading display
	private int loadingMessageCounter = 1; 
	// Set's to true when the surfaceview is resized
	private volatile boolean resize; 
	// Set when the game loop and the draw loop have finished initialising
	public volatile boolean gameLoopReady;
	/**
	 * drawLoopReady stays false until initialiseGame and initialiseRace have both completed, and
	 * surfaceCreated resets it for each new surface.
	 */
	public volatile boolean drawLoopReady;
	
	// Set to true if user selects to play against a friend, and their id
	public volatile boolean isRaceAgainstFriend;
	public volatile long friendId;
	
	// Brake pedal position in pixels(from top left of screen)
	private volatile int brakePedalPosX = 0;
	/**
	 * Raw touch position in screen pixels; the draw loop clamps it so the pedal sprite stays fully
	 * on screen.
	 */
	private volatile int brakePedalPosY = 0;
	
	// Which texture to use for when pressing down on magnifying glass
	private int magnifyingGlassTexture = TEXTURE_MAGNIFYING_GLASS_SMALL;
	
	// Set to true if full textured drawn enabled
	private boolean drawTextures;
	// Set to true if auto brake is enabled
	private volatile boolean autoBrake;
	
	/**
	 * Checked at the top of both the loading loop and the frame loop so the draw thread stops
	 * without starting another frame once the surface is going away.
	 */
	private volatile boolean surfaceDestroyed;
	
	// OpenGL ES 
	private EGL10 egl;
	private EGLContext context;
	private EGLDisplay dpy;
	private EGLSurface surface;
	/**
	 * EGL handles created in initialiseGL and released at the end of run; the context is current
	 * only on the draw thread, so every gl call must be made from there.
	 */
	private GL10 gl;

	// The view this draw loop renders to
	private NorriVelDrawLoopOpenGLView view;
	
	/**
	 * Holder of the view's surface; EGL creates its window surface on it, and this class receives
	 * its lifecycle callbacks.
	 */
	private SurfaceHolder sHolder;
	
	/**
	 * Creates the scene hand-off object first, then the view, and registers for surface callbacks;
	 * the draw thread is not started here but in surfaceCreated once a surface exists.
	 */
	public NorriVelDrawLoopOpenGL(NorriVelActivity context, int carType, int trackNum, boolean isRaceAgainstFriend, long friendId) {
		super(context);
		
		sceneDataTransfer = new SceneDataTransfer();
				
		view = new NorriVelDrawLoopOpenGLView(context);
			
		gameLoopReady = false;
		drawLoopReady = false;
		
		this.carType = carType;
		this.trackNum = trackNum;
		this.isRaceAgainstFriend = isRaceAgainstFriend;
		this.friendId = friendId;
		
		sHolder = view.getHolder();
		sHolder.addCallback(this);
		sHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU );

	}
	
	/**
	 * Reports drawLoopRunning, which is true from surfaceCreated until the draw thread has
	 * finished its EGL teardown.
	 */
	public boolean isRunning() {
		return drawLoopRunning;
	}
	
	/**
	 * Interrupting the draw thread makes a pending sleep or wait throw InterruptedException, which
	 * run catches to leave its loops and fall through to teardown.
	 */
	@Override
	public void stop() {
		thread.interrupt();
	}

	/**
	 * Consumes touches inside a 50 by 50 pixel box at the bottom-left corner, where the magnifying
	 * glass is drawn, and returns true only for those.
	 */
	public boolean handleTouchEvent(MotionEvent event) {
		boolean result = false;
		
		// Reset on every event, so the large glass shows only while a non-UP event is inside the
		// box and reverts on release or on a touch elsewhere.
		magnifyingGlassTexture = TEXTURE_MAGNIFYING_GLASS_SMALL;
		
		// Box test in screen pixels: with an 800-pixel-high screen a touch counts when x is below
		// 50 and y is above 750.
		if(event.getX() < 50 && event.getY() > heightScreen - 50) {
			if(event.getAction() == MotionEvent.ACTION_UP) {					
				// Pick next preset zoom level
				if(requestedZoom == PreferencesDialog.ZOOM_X2) {
					requestedZoom = PreferencesDialog.ZOOM_X15;
				} else if(requestedZoom == PreferencesDialog.ZOOM_X15) {
					requestedZoom = PreferencesDialog.ZOOM_X1;
				} else {
					requestedZoom = PreferencesDialog.ZOOM_X2;
				}

				// View distance is the screen half-diagonal divided by zoom: a 480 by 800 screen
				// gives hypot(240, 400) of about 466.5, so zoom 2 yields 233 scene units.
				VIEW_DISTANCE = (int)(Math.hypot(widthScreen / 2, heightScreen / 2) / requestedZoom);
				// The tiled background quad is sized from the zoom, so it must be rebuilt to still
				// cover the screen at the new level.
				recalcBackgroundVerts();

				PreferencesDialog.setZoomLevel(parent, requestedZoom);
				
			}  else {
				// Any other action inside the box, such as a press or move, shows the larger glass
				// as pressed feedback until the finger lifts.
				magnifyingGlassTexture = TEXTURE_MAGNIFYING_GLASS_LARGE;
			}
			result = true;	
		} 
		return result;
	}
	
	public void setBrakePedalPos(int x, int y) {
		brakePedalPosX = x;				
		brakePedalPosY = y;				
	}

	/**
	 * Runs on the draw thread. If surfaceChanged has not yet reported a size, it waits up to about
	 * one second, in 100 ms steps, and continues either way.
	 */
	private void initialiseGL() {

		// Make sure screen size is initialized
		if(widthScreen == 0) {
			// Sleep for sec and check if screen size set yet
			for(int i = 0; i < 10; i++) {
				// The loop always runs ten passes but sleeps only while the width is still 0, so
				// it stops costing time once the size arrives.
				if(widthScreen == 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}
		}
		
		// Standard EGL start-up: get the default display, initialise it, pick a config, then
		// create a context and a window surface on the holder.
		egl = (EGL10) EGLContext.getEGL();

		dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int version[] = new int[2];
		egl.eglInitialize(dpy, version);

		// The attribute list holds only EGL_NONE, so no constraints are requested and the first
		// config returned is used.
		int configSpec[] = {EGL10.EGL_NONE};
		EGLConfig configs[] = new EGLConfig[1];
		int num_config[] = new int[1];
		egl.eglChooseConfig(dpy, configSpec, configs, 1, num_config);
		EGLConfig config = configs[0];

		context = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, null);

		surface = egl.eglCreateWindowSurface(dpy, config, sHolder, null);
		// Binding the context here makes it current for this thread only, which is why every later
		// gl call stays on the draw thread.
		egl.eglMakeCurrent(dpy, surface, surface, context);

		gl = (GL10) context.getGL();
		// With no depth test, draw order alone decides what covers what, so the frame loop must
		// draw background first and HUD last.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Texturing and both client arrays are enabled once and left on; the untextured track path
		// turns texturing off briefly and back on.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, 
		               GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, 
	               GL10.GL_LINEAR);
		// Blending adds the source colour unscaled and scales the destination by one minus source
		// alpha.
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);	
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// With GL_MODULATE the current colour multiplies every texel, so white shows textures in
		// their own colours; code that tints through glColor4f must restore white afterwards.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		// Set the texture material to match the texture verts exactly
		float[] uvs = new float[12];
		// Corner order (0,0), (1,0), (0,1), (1,1) matches the vertex order loadTexture writes, so
		// image corners land on quad corners.
		uvs[0] = 0.0f;
		uvs[1] = 0.0f;
		uvs[2] = 0.0f;
		uvs[3] = 1.0f;
		uvs[4] = 0.0f;
		uvs[5] = 0.0f;
		uvs[6] = 0.0f;
		uvs[7] = 1.0f;
		uvs[8] = 0.0f;
		uvs[9] = 1.0f;
		uvs[10] = 1.0f;
		uvs[11] = 0.0f;
		textureMapingVerts = TrackPiece.makeFloatBuffer(uvs);

		// Initialise buffers to store texture vertices
		textureVerts = new FloatBuffer[TEXTURE_COUNT];
		textureHeightHalf = new float[TEXTURE_COUNT];
		textureWidthHalf = new float[TEXTURE_COUNT];
		
		// Initialise Textures
		textureIds = new int[TEXTURE_COUNT];
		// One GL texture name is reserved per slot up front; loadTexture binds by slot and reuses
		// the same name when a slot is reloaded, as the message slot is.
		gl.glGenTextures(TEXTURE_COUNT, textureIds, 0);

		
		// Load the title screen
		SharedPreferences settings = parent.getSharedPreferences("norriVelPrefs", Context.MODE_PRIVATE);
		// Landscape and portrait title images share one slot and are loaded with fillScreen, so
		// the quad spans the screen size plus one pixel whatever the image size.
		if(PreferencesExtraDialog.getLandscapeMode(settings)) {
			loadTexture(R.drawable.title_screen_landscape, TEXTURE_TITLE_SCREEN_LANDSCAPE, true, false, true);	
		} else {
			loadTexture(R.drawable.title_screen_portrait, TEXTURE_TITLE_SCREEN_LANDSCAPE, true, false, true);
		}
		
		// Load the loading message texture
		loadTexture(R.drawable.loading_dialog, TEXTURE_LOADING, true, false, false);
	}
	
	/**
	 * Runs once, after the game loop reports ready: it converts the chosen car's sprite offsets to
	 * scene units, loads all race textures, and reads the user settings.
	 */
	private void initialiseGame() {

		// Calculate wheel, brake light and nitros offsets in scene units
		switch(carType) {
		case Constants.CAR_TYPE_SCOOTER:
		case Constants.CAR_TYPE_SCOOTER_FINISHED:
			// For example the scooter's front wheel row of -19.5 sprite pixels becomes -6.5 scene
			// units after division by 3.
			carWheelFrontLeftX = CAR_SCOOTER_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelFrontLeftY = CAR_SCOOTER_WHEEL_Y1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftX = CAR_SCOOTER_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftY = CAR_SCOOTER_WHEEL_Y2 / CAR_SCALED_TO_SCENE;
			brakeLightLeftX = CAR_SCOOTER_BRAKE_LIGHT_LEFT_X / CAR_SCALED_TO_SCENE;
			brakeLightLeftY = CAR_SCOOTER_BRAKE_LIGHT_LEFT_Y / CAR_SCALED_TO_SCENE;
			brakeLightRightX = CAR_SCOOTER_BRAKE_LIGHT_RIGHT_X / CAR_SCALED_TO_SCENE;
			brakeLightRightY = CAR_SCOOTER_BRAKE_LIGHT_RIGHT_Y / CAR_SCALED_TO_SCENE;
			nosFlameLeftX = CAR_SCOOTER_NOS_FLAME_LEFT_X / CAR_SCALED_TO_SCENE;
			nosFlameLeftY = CAR_SCOOTER_NOS_FLAME_LEFT_Y / CAR_SCALED_TO_SCENE;
			nosFlameRightX = CAR_SCOOTER_NOS_FLAME_RIGHT_X / CAR_SCALED_TO_SCENE;
			nosFlameRightY = CAR_SCOOTER_NOS_FLAME_RIGHT_Y / CAR_SCALED_TO_SCENE;
			break;
		case Constants.CAR_TYPE_SUV:
		case Constants.CAR_TYPE_SUV_FINISHED:
			carWheelFrontLeftX = CAR_SUV_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelFrontLeftY = CAR_SUV_WHEEL_Y1 / CAR_SCALED_TO_SCENE;
			carWheelFrontRightX = CAR_SUV_WHEEL_X2 / CAR_SCALED_TO_SCENE;
			carWheelFrontRightY = CAR_SUV_WHEEL_Y1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftX = CAR_SUV_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftY = CAR_SUV_WHEEL_Y2 / CAR_SCALED_TO_SCENE;
			carWheelRearRightX = CAR_SUV_WHEEL_X2 / CAR_SCALED_TO_SCENE;
			carWheelRearRightY = CAR_SUV_WHEEL_Y2 / CAR_SCALED_TO_SCENE;
			brakeLightLeftX = CAR_SUV_BRAKE_LIGHT_LEFT_X / CAR_SCALED_TO_SCENE;
			brakeLightLeftY = CAR_SUV_BRAKE_LIGHT_LEFT_Y / CAR_SCALED_TO_SCENE;
			brakeLightRightX = CAR_SUV_BRAKE_LIGHT_RIGHT_X / CAR_SCALED_TO_SCENE;
			brakeLightRightY = CAR_SUV_BRAKE_LIGHT_RIGHT_Y / CAR_SCALED_TO_SCENE;
			break;
		case Constants.CAR_TYPE_STREET_RACER:
		case Constants.CAR_TYPE_STREET_RACER_FINISHED:
			carWheelFrontLeftX = CAR_STREET_RACER_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelFrontLeftY = CAR_STREET_RACER_WHEEL_Y1 / CAR_SCALED_TO_SCENE;
			carWheelFrontRightX = CAR_STREET_RACER_WHEEL_X2 / CAR_SCALED_TO_SCENE;
			carWheelFrontRightY = CAR_STREET_RACER_WHEEL_Y1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftX = CAR_STREET_RACER_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftY = CAR_STREET_RACER_WHEEL_Y2 / CAR_SCALED_TO_SCENE;
			carWheelRearRightX = CAR_STREET_RACER_WHEEL_X2 / CAR_SCALED_TO_SCENE;
			carWheelRearRightY = CAR_STREET_RACER_WHEEL_Y2 / CAR_SCALED_TO_SCENE;
			brakeLightLeftX = CAR_STREET_RACER_BRAKE_LIGHT_LEFT_X / CAR_SCALED_TO_SCENE;
			brakeLightLeftY = CAR_STREET_RACER_BRAKE_LIGHT_LEFT_Y / CAR_SCALED_TO_SCENE;
			brakeLightRightX = CAR_STREET_RACER_BRAKE_LIGHT_RIGHT_X / CAR_SCALED_TO_SCENE;
			brakeLightRightY = CAR_STREET_RACER_BRAKE_LIGHT_RIGHT_Y / CAR_SCALED_TO_SCENE;
			nosFlameLeftX = CAR_STREET_RACER_NOS_FLAME_LEFT_X / CAR_SCALED_TO_SCENE;
			nosFlameLeftY = CAR_STREET_RACER_NOS_FLAME_LEFT_Y / CAR_SCALED_TO_SCENE;
			nosFlameRightX = CAR_STREET_RACER_NOS_FLAME_RIGHT_X / CAR_SCALED_TO_SCENE;
			nosFlameRightY = CAR_STREET_RACER_NOS_FLAME_RIGHT_Y / CAR_SCALED_TO_SCENE;
			break;
		case Constants.CAR_TYPE_CONVERTIBLE:
		case Constants.CAR_TYPE_CONVERTIBLE_FINISHED:
			carWheelFrontLeftX = CAR_CONVERTIBLE_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelFrontLeftY = CAR_CONVERTIBLE_WHEEL_Y1 / CAR_SCALED_TO_SCENE;
			carWheelFrontRightX = CAR_CONVERTIBLE_WHEEL_X2 / CAR_SCALED_TO_SCENE;
			carWheelFrontRightY = CAR_CONVERTIBLE_WHEEL_Y1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftX = CAR_CONVERTIBLE_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftY = CAR_CONVERTIBLE_WHEEL_Y2 / CAR_SCALED_TO_SCENE;
			carWheelRearRightX = CAR_CONVERTIBLE_WHEEL_X2 / CAR_SCALED_TO_SCENE;
			carWheelRearRightY = CAR_CONVERTIBLE_WHEEL_Y2 / CAR_SCALED_TO_SCENE;
			brakeLightLeftX = CAR_CONVERTIBLE_BRAKE_LIGHT_LEFT_X / CAR_SCALED_TO_SCENE;
			brakeLightLeftY = CAR_CONVERTIBLE_BRAKE_LIGHT_LEFT_Y / CAR_SCALED_TO_SCENE;
			brakeLightRightX = CAR_CONVERTIBLE_BRAKE_LIGHT_RIGHT_X / CAR_SCALED_TO_SCENE;
			brakeLightRightY = CAR_CONVERTIBLE_BRAKE_LIGHT_RIGHT_Y / CAR_SCALED_TO_SCENE;
			nosFlameLeftX = CAR_CONVERTIBLE_NOS_FLAME_LEFT_X / CAR_SCALED_TO_SCENE;
			nosFlameLeftY = CAR_CONVERTIBLE_NOS_FLAME_LEFT_Y / CAR_SCALED_TO_SCENE;
			nosFlameRightX = CAR_CONVERTIBLE_NOS_FLAME_RIGHT_X / CAR_SCALED_TO_SCENE;
			nosFlameRightY = CAR_CONVERTIBLE_NOS_FLAME_RIGHT_Y / CAR_SCALED_TO_SCENE;
			break;
		case Constants.CAR_TYPE_MOTORCYCLE:
		case Constants.CAR_TYPE_MOTORCYCLE_FINISHED:
			carWheelFrontLeftX = CAR_MOTORCYCLE_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelFrontLeftY = CAR_MOTORCYCLE_WHEEL_Y1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftX = CAR_MOTORCYCLE_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftY = CAR_MOTORCYCLE_WHEEL_Y2 / CAR_SCALED_TO_SCENE;
			brakeLightLeftX = CAR_MOTORCYCLE_BRAKE_LIGHT_LEFT_X / CAR_SCALED_TO_SCENE;
			brakeLightLeftY = CAR_MOTORCYCLE_BRAKE_LIGHT_LEFT_Y / CAR_SCALED_TO_SCENE;
			brakeLightRightX = CAR_MOTORCYCLE_BRAKE_LIGHT_RIGHT_X / CAR_SCALED_TO_SCENE;
			brakeLightRightY = CAR_MOTORCYCLE_BRAKE_LIGHT_RIGHT_Y / CAR_SCALED_TO_SCENE;
			break;
		case Constants.CAR_TYPE_EXOTIC:
		case Constants.CAR_TYPE_EXOTIC_FINISHED:
			carWheelFrontLeftX = CAR_EXOTIC_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelFrontLeftY = CAR_EXOTIC_WHEEL_Y1 / CAR_SCALED_TO_SCENE;
			carWheelFrontRightX = CAR_EXOTIC_WHEEL_X2 / CAR_SCALED_TO_SCENE;
			carWheelFrontRightY = CAR_EXOTIC_WHEEL_Y1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftX = CAR_EXOTIC_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftY = CAR_EXOTIC_WHEEL_Y2 / CAR_SCALED_TO_SCENE;
			carWheelRearRightX = CAR_EXOTIC_WHEEL_X2 / CAR_SCALED_TO_SCENE;
			carWheelRearRightY = CAR_EXOTIC_WHEEL_Y2 / CAR_SCALED_TO_SCENE;
			brakeLightLeftX = CAR_EXOTIC_BRAKE_LIGHT_LEFT_X / CAR_SCALED_TO_SCENE;
			brakeLightLeftY = CAR_EXOTIC_BRAKE_LIGHT_LEFT_Y / CAR_SCALED_TO_SCENE;
			brakeLightRightX = CAR_EXOTIC_BRAKE_LIGHT_RIGHT_X / CAR_SCALED_TO_SCENE;
			brakeLightRightY = CAR_EXOTIC_BRAKE_LIGHT_RIGHT_Y / CAR_SCALED_TO_SCENE;
			break;
		case Constants.CAR_TYPE_RACE_CAR_STANDARD:
		case Constants.CAR_TYPE_RACE_CAR_KERS:
		case Constants.CAR_TYPE_RACE_CAR_STANDARD_FINISHED:
		case Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED:
			carWheelFrontLeftX = CAR_RACECAR_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelFrontLeftY = CAR_RACECAR_WHEEL_Y1 / CAR_SCALED_TO_SCENE;
			carWheelFrontRightX = CAR_RACECAR_WHEEL_X2 / CAR_SCALED_TO_SCENE;
			carWheelFrontRightY = CAR_RACECAR_WHEEL_Y1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftX = CAR_RACECAR_WHEEL_X1 / CAR_SCALED_TO_SCENE;
			carWheelRearLeftY = CAR_RACECAR_WHEEL_Y2 / CAR_SCALED_TO_SCENE;
			carWheelRearRightX = CAR_RACECAR_WHEEL_X2 / CAR_SCALED_TO_SCENE;
			carWheelRearRightY = CAR_RACECAR_WHEEL_Y2 / CAR_SCALED_TO_SCENE;
			brakeLightLeftX = CAR_RACECAR_BRAKE_LIGHT_LEFT_X / CAR_SCALED_TO_SCENE;
			brakeLightLeftY = CAR_RACECAR_BRAKE_LIGHT_LEFT_Y / CAR_SCALED_TO_SCENE;
			brakeLightRightX = CAR_RACECAR_BRAKE_LIGHT_RIGHT_X / CAR_SCALED_TO_SCENE;
			brakeLightRightY = CAR_RACECAR_BRAKE_LIGHT_RIGHT_Y / CAR_SCALED_TO_SCENE;
			nosFlameLeftX = CAR_RACECAR_NOS_FLAME_LEFT_X / CAR_SCALED_TO_SCENE;
			nosFlameLeftY = CAR_RACECAR_NOS_FLAME_LEFT_Y / CAR_SCALED_TO_SCENE;
			nosFlameRightX = CAR_RACECAR_NOS_FLAME_RIGHT_X / CAR_SCALED_TO_SCENE;
			nosFlameRightY = CAR_RACECAR_NOS_FLAME_RIGHT_Y / CAR_SCALED_TO_SCENE;
			break;
		}
			
		// loadTextures reads carType and trackBackground, so both must already hold the race's
		// values at this point.
		loadTextures();
		
		SharedPreferences settings = parent.getSharedPreferences("norriVelPrefs", Context.MODE_PRIVATE);
		// zoomLevel starts equal to the stored zoom, so the race opens at the chosen level instead
		// of easing into it.
		requestedZoom = PreferencesDialog.getZoomLevel(settings);
		drawTextures = PreferencesExtraDialog.getTextures(settings);
		autoBrake = PreferencesDialog.getAutoBrake(settings);
		
		zoomLevel = requestedZoom;
	}

	/**
	 * The map uses nearest filtering without repeat; the dots come from createMapDot with 1 for
	 * the red opponent marker and 2 for the yellow player marker.
	 */
	private void loadMapBitmap() {
		loadTexture(createMapBitmap(), TEXTURE_MAP, 1, false, false, false);

		// Generate map dot bitmaps
		loadTexture(createMapDot(1), TEXTURE_MAP_RED_DOT);
		loadTexture(createMapDot(2), TEXTURE_MAP_YELLOW_DOT);
	}

	/**
	 * Renders the track name as dark grey bold 24-pixel text into a bitmap and uploads it with
	 * linear filtering and no repeat.
	 */
	private void loadTrackNameBitmap() {
		Paint paintName = new Paint();
		paintName.setColor(Color.rgb(32, 32, 32));
		paintName.setTextSize(24);
		paintName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		Bitmap bitmapTrackName = createTextBitmap(paintName, trackName);
		loadTexture(bitmapTrackName, TEXTURE_TRACK_NAME, 1, true, false, false);
	}

	/**
	 * Sizes one large square that the repeating ground texture tiles across. It must reach from
	 * the car's screen anchor to the far screen corner at any rotation, plus one tile of margin.
	 */
	private void recalcBackgroundVerts() {
		
		// Recalculate verts for drawing background
		float viewDistanceFromCar = (int) ((Math.hypot(CAR_SCREEN_X, heightScreen) ) / requestedZoom) + BACKGROUND_TEXTURE_SIZE;
		// With CAR_SCREEN_X 240, height 800 and zoom 1, the reach is 835 plus 32, which is 867;
		// doubled that is 1734, and 1734 mod 32 is 6, so the side becomes 1740.
		float backgroundSize = viewDistanceFromCar * 2 + ((viewDistanceFromCar * 2) % BACKGROUND_TEXTURE_SIZE); 
		float[] bgVertPoints = new float[12];
		// The quad is centred on the origin so that, after the camera moves the origin to the
		// car's screen anchor, rotation about the car keeps it covering the screen.
		bgVertPoints[0] = -backgroundSize / 2;
		bgVertPoints[1] = -backgroundSize / 2;
		bgVertPoints[2] = 0;
		bgVertPoints[3] = backgroundSize / 2;
		bgVertPoints[4] = -backgroundSize / 2;
		bgVertPoints[5] = 0;
		bgVertPoints[6] = -backgroundSize / 2;
		bgVertPoints[7] = backgroundSize / 2;
		bgVertPoints[8] = 0;
		bgVertPoints[9] = backgroundSize / 2;
		bgVertPoints[10] = backgroundSize / 2;
		bgVertPoints[11] = 0;
		backgroundVerts = TrackPiece.makeFloatBuffer(bgVertPoints);

		// Allocate and fill buffer with texture vertice points
		float[] bgTextureVertPoints = new float[12];
		bgTextureVertPoints[0] = 0.0f;
		bgTextureVertPoints[1] = 0.0f;
		bgTextureVertPoints[2] = 0;
		bgTextureVertPoints[3] = backgroundSize / BACKGROUND_TEXTURE_SIZE;
		bgTextureVertPoints[4] = 0.0f;
		bgTextureVertPoints[5] = 0;
		bgTextureVertPoints[6] = 0.0f;
		bgTextureVertPoints[7] = backgroundSize / BACKGROUND_TEXTURE_SIZE;
		bgTextureVertPoints[8] = 0;
		bgTextureVertPoints[9] = backgroundSize / BACKGROUND_TEXTURE_SIZE;
		bgTextureVertPoints[10] = backgroundSize / BACKGROUND_TEXTURE_SIZE;
		bgTextureVertPoints[11] = 0;
		backgroundTextureVerts = TrackPiece.makeFloatBuffer(bgTextureVertPoints);
	}

	/**
	 * Needs requestedZoom from initialiseGame and CAR_SCREEN_X and heightScreen from
	 * initialiseSceenSize, so it must run after both; it then asks the VM to collect the temporary
	 * bitmaps.
	 */
	private void initialiseRace() {
		// Recalculate view distance from screen size and zoom
		VIEW_DISTANCE = (int) ((Math.hypot(widthScreen / 2, heightScreen / 2) ) / requestedZoom);
		
		// Generate & load the track map bitmap
		loadMapBitmap();

		// Create & load the track name label
		loadTrackNameBitmap(); 
		
		recalcBackgroundVerts();
		
		System.gc();
	}
	
	/**
	 * Applies the current surface size on the draw thread: it sets the viewport, reloads the zoom,
	 * recomputes view distance and screen centre, and places the car's screen anchor.
	 */
	private void initialiseSceenSize() {
		// Clear transform matrix
		gl.glLoadIdentity();

		gl.glViewport(0, 0, widthScreen, heightScreen);
		
		// Get zoom level from preferences
		SharedPreferences settings = parent.getSharedPreferences("norriVelPrefs", Context.MODE_PRIVATE);
		requestedZoom = PreferencesDialog.getZoomLevel(settings);
		
		VIEW_DISTANCE = (int) ((Math.hypot(widthScreen / 2, heightScreen / 2) ) / requestedZoom);
		CENTER_SCREEN_NON_TRANSFORMED[0] = widthScreen / 2;
		CENTER_SCREEN_NON_TRANSFORMED[1] = heightScreen / 2;
		CAR_SCREEN_X = widthScreen / 2;
		// The car sits horizontally centred, 60 pixels above the bottom in landscape or 120 in
		// portrait; an 800 by 480 landscape screen puts it at (400, 420).
		if(widthScreen > heightScreen) {
			CAR_SCREEN_Y = heightScreen - 60;
		} else {
			CAR_SCREEN_Y = heightScreen - 120;
		}
		// Cleared only after the new size is applied, so a frame that sees the flag set always
		// reinitialises first.
		resize = false;
	}
	
	/**
	 * Draws one frame of the start-up screen; the progress bar bitmap is rebuilt each call with
	 * the counter stepping 1 to 9, then 0, and round again.
	 */
	private void drawLoadingMessage() {
		// Set texture to next picture in animation
		Bitmap txtBmp = createProgressBar(loadingMessageCounter, 10);
		loadingMessageCounter ++;
		loadingMessageCounter = loadingMessageCounter % 10;
		loadTexture(txtBmp, TEXTURE_SCREEN_MESSAGE);

		// glFinish blocks until the bar's texture upload and earlier commands have completed
		// before this frame is drawn.
		gl.glFinish();

		gl.glLoadIdentity();

		// This orthographic projection maps GL coordinates to screen pixels with the origin at
		// top-left and Y growing downward; the translate then centres the origin so centred quads
		// land mid-screen.
		gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
		gl.glTranslatef(widthScreen / 2, heightScreen / 2, 0);
		
		// Draw title screen
		gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_TITLE_SCREEN_LANDSCAPE]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_TITLE_SCREEN_LANDSCAPE]);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		// Draw loading message
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_LOADING]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_LOADING]);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_SCREEN_MESSAGE]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_SCREEN_MESSAGE]);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		// Presents the finished loading frame; without the swap nothing drawn here becomes
		// visible.
		egl.eglSwapBuffers(dpy, surface);
	}

	/**
	 * Shortcut for resource images drawn at natural size with no alpha reduction.
	 */
	private void loadTexture(int bmpId, int textureIndex, boolean linear, boolean repeat, boolean fillScreen) {
		loadTexture(bmpId, textureIndex, 1, 0, linear, repeat, fillScreen);
	}

	/**
	 * Shortcut for resources at natural size with linear filtering; only the wrap mode varies,
	 * with repeat used for tiling ground and track textures.
	 */
	private void loadTexture(int bmpId, int textureIndex, boolean repeat) {
		loadTexture(bmpId, textureIndex, 1, 0, true, repeat, false);
	}

	/**
	 * Decodes a resource image and, when overlayAlpha is positive, builds a copy with that amount
	 * subtracted from every pixel's alpha before upload.
	 */
	private void loadTexture(int bmpId, int textureIndex, float scaleDownTexture, int overlayAlpha, boolean linear, boolean repeat, boolean fillScreen) {
		Bitmap bitmap = BitmapFactory.decodeResource(parent.getResources(), bmpId);

		if (overlayAlpha > 0) {
			// Adjust alpha value of bitmap
			Bitmap bitmapWithAlpha = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	        for(int i = 0; i < bitmap.getWidth(); i++) {
	        	for(int j = 0; j < bitmap.getHeight(); j++) {
	        		int col = bitmap.getPixel(i, j);
	        		// Alpha floors at 0: with 0x80 (128) a pixel of alpha 255 becomes 127 and a
	        		// pixel of alpha 100 becomes fully transparent.
	        		int test = Math.max(0, Color.alpha(col) - overlayAlpha);
	        		bitmapWithAlpha.setPixel(i, j, Color.argb(test, Color.red(col), Color.green(col), Color.blue(col)));
	        	}
	        }
	        bitmap = bitmapWithAlpha;
		}    
        loadTexture(bitmap, textureIndex, scaleDownTexture, linear, repeat, fillScreen);
	}

	/**
	 * Car sprites are drawn one third of their pixel size, so a 54-pixel-wide image gets a half
	 * width of 9 scene units.
	 */
	private void loadTextureCar(int bmpId, int textureIndex) {
		loadTexture(bmpId, textureIndex, CAR_SCALED_TO_SCENE, 0, true, false, false);
	}

	/**
	 * Bitmap shortcut: natural size, linear filtering, clamped edges; used for generated images
	 * such as map dots and messages.
	 */
	private void loadTexture(Bitmap bitmap, int textureIndex) {
		loadTexture(bitmap, textureIndex, 1, true, false, false);
	}

	/**
	 * Sets the drawn quad size and vertices first, then uploads the image at a power-of-two size;
	 * the two sizes are independent, so upscaling changes only sampling, not the drawn size.
	 */
	private void loadTexture(Bitmap bitmap, int textureIndex, float scaleDownTexture, boolean linear, boolean repeat, boolean fillScreen) {		
		float aimWidth = bitmap.getWidth();
		float aimHeight = bitmap.getHeight();
		// Full-screen images get one pixel of extra width and height beyond the surface size.
		if(fillScreen) {
			// Set texture size to screen size
			aimWidth = widthScreen + 1;
			aimHeight = heightScreen + 1;
		}
		textureWidthHalf[textureIndex] = aimWidth / 2 / scaleDownTexture;
		textureHeightHalf[textureIndex] = aimHeight / 2 / scaleDownTexture;

		// 48 bytes hold four vertices of three floats; GL's pointer calls need a direct buffer in
		// native byte order.
		textureVerts[textureIndex] = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textureVerts[textureIndex].put(0, 0 - textureWidthHalf[textureIndex]);
		textureVerts[textureIndex].put(1, 0 - textureHeightHalf[textureIndex]);
		textureVerts[textureIndex].put(2, 0);
		textureVerts[textureIndex].put(3, textureWidthHalf[textureIndex]);
		textureVerts[textureIndex].put(4, 0 - textureHeightHalf[textureIndex]);
		textureVerts[textureIndex].put(5, 0);
		textureVerts[textureIndex].put(6, 0 - textureWidthHalf[textureIndex]);
		textureVerts[textureIndex].put(7, textureHeightHalf[textureIndex]);
		textureVerts[textureIndex].put(8, 0);
		textureVerts[textureIndex].put(9, textureWidthHalf[textureIndex]);
		textureVerts[textureIndex].put(10, textureHeightHalf[textureIndex]);
		textureVerts[textureIndex].put(11, 0);

		// Up size bitmap to a power of two
		if(Math.log(bitmap.getWidth()) / Math.log(2) - (int)(Math.log(bitmap.getWidth()) / Math.log(2)) != 0.0) {
			aimWidth = (int)Math.pow(2, Math.ceil(Math.log(bitmap.getWidth()) / Math.log(2)));
		}
		if(Math.log(bitmap.getHeight()) / Math.log(2) - (int)(Math.log(bitmap.getHeight()) / Math.log(2)) != 0.0) {
			aimHeight = (int)Math.pow(2, Math.ceil(Math.log(bitmap.getHeight()) / Math.log(2)));
		}
		// Adding 0.5 before the int cast rounds to the nearest pixel; the final false asks for
		// unfiltered scaling.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(0.5f +aimWidth), (int)(0.5f + aimHeight), false);
		
		// Texture parameters and the image upload apply to whichever texture is bound, so the slot
		// must be bound first.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureIndex]);
		// Repeat wrapping lets tiling textures use coordinates above 1, while clamping keeps
		// sprites from sampling the opposite edge at their borders.
		if(repeat) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);			
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);	
		} else {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);			
		}
		// Linear filtering smooths scaled sprites; nearest keeps sharp pixels, as chosen for the
		// map.
		if(linear) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		} else {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);		
		}
		// Set texture mode to modulate with the current color
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);  

		// Uploads mip level 0 only; neither filter chosen above uses mipmaps. After glTexImage2D
		// GL keeps its own copy, so the scaled bitmap can be recycled.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, scaledBitmap, 0);
		gl.glFlush();
	
		scaledBitmap.recycle();
	}

	/**
	 * Fills every race slot. Snow-variant images go into the same slots as the normal ones, so the
	 * frame loop never needs to know which set was loaded.
	 */
	private void loadTextures() {
		loadTexture(R.drawable.texture_asphalt_intersection, TEXTURE_ASPHALT_INTERSECTION, true);
		loadTexture(R.drawable.texture_racetrack_red_white, TEXTURE_RACETRACK_RED_WHITE, true);
		if(trackBackground == TRACK_BACKGROUND_SNOW) {
			loadTexture(R.drawable.texture_asphalt_with_center_line_snow, TEXTURE_ASPHALT_WITH_CENTER_LINE, true);
			loadTexture(R.drawable.texture_asphalt_center_line_double_snow, TEXTURE_ASPHALT_CENTER_LINE_DOUBLE, true);
			loadTexture(R.drawable.texture_asphalt_crossover_snow, TEXTURE_ASPHALT_CROSSOVER, true);
			loadTexture(R.drawable.texture_racetrack_snow, TEXTURE_RACETRACK, true);
			loadTexture(R.drawable.texture_dirt_track_snow, TEXTURE_DIRT_TRACK, true);		
		} else {
			loadTexture(R.drawable.texture_asphalt_with_center_line, TEXTURE_ASPHALT_WITH_CENTER_LINE, true);
			loadTexture(R.drawable.texture_asphalt_center_line_double, TEXTURE_ASPHALT_CENTER_LINE_DOUBLE, true);
			loadTexture(R.drawable.texture_asphalt_crossover, TEXTURE_ASPHALT_CROSSOVER, true);
			loadTexture(R.drawable.texture_racetrack, TEXTURE_RACETRACK, true);
			loadTexture(R.drawable.texture_dirt_track, TEXTURE_DIRT_TRACK, true);		
		}
		loadTexture(R.drawable.texture_snow, TEXTURE_SNOW, true);
		loadTexture(R.drawable.texture_snow_track, TEXTURE_SNOW_TRACK, true);
		
		loadTexture(R.drawable.texture_grass, TEXTURE_GRASS, true);
		loadTexture(R.drawable.texture_dirt, TEXTURE_DIRT, true);

		loadTexture(R.drawable.texture_line_start_finish, TEXTURE_LINE_START_FINISH, true);
		loadTexture(R.drawable.texture_line_red_white, TEXTURE_LINE_RED_WHITE, true);
		loadTexture(R.drawable.texture_line_white, TEXTURE_LINE_WHITE, true);			

		// Car textures
		int carPicId = PreferencesDialog.getCarPicId(carType, true);
		loadTextureCar(carPicId, TEXTURE_CAR_YELLOW_STRAIGHT);
		int baseId;
		// Lean frames exist only for scooter and motorcycle; other car types leave those slots
		// unloaded, and the frame loop reads them only for these two types.
		if(carType == Constants.CAR_TYPE_SCOOTER || carType == Constants.CAR_TYPE_SCOOTER_FINISHED) {
			baseId = TEXTURE_CAR_YELLOW_LEFT_1;
			loadTextureCar(R.drawable.car_scooter_yellow_left1, baseId + 0);
			loadTextureCar(R.drawable.car_scooter_yellow_left2, baseId + 1);
			loadTextureCar(R.drawable.car_scooter_yellow_left3, baseId + 2);
			loadTextureCar(R.drawable.car_scooter_yellow_left4, baseId + 3);
			loadTextureCar(R.drawable.car_scooter_yellow_left5, baseId + 4);
			loadTextureCar(R.drawable.car_scooter_yellow_left6, baseId + 5);
			loadTextureCar(R.drawable.car_scooter_yellow_left7, baseId + 6);
			loadTextureCar(R.drawable.car_scooter_yellow_left8, baseId + 7);
			loadTextureCar(R.drawable.car_scooter_yellow_left9, baseId + 8);
			loadTextureCar(R.drawable.car_scooter_yellow_left10, baseId + 9);
			loadTextureCar(R.drawable.car_scooter_yellow_right1, baseId + 10);
			loadTextureCar(R.drawable.car_scooter_yellow_right2, baseId + 11);
			loadTextureCar(R.drawable.car_scooter_yellow_right3, baseId + 12);
			loadTextureCar(R.drawable.car_scooter_yellow_right4, baseId + 13);
			loadTextureCar(R.drawable.car_scooter_yellow_right5, baseId + 14);
			loadTextureCar(R.drawable.car_scooter_yellow_right6, baseId + 15);
			loadTextureCar(R.drawable.car_scooter_yellow_right7, baseId + 16);
			loadTextureCar(R.drawable.car_scooter_yellow_right8, baseId + 17);
			loadTextureCar(R.drawable.car_scooter_yellow_right9, baseId + 18);
			loadTextureCar(R.drawable.car_scooter_yellow_right10, baseId + 19);
		} else if(carType == Constants.CAR_TYPE_MOTORCYCLE || carType == Constants.CAR_TYPE_MOTORCYCLE_FINISHED) {
			baseId = TEXTURE_CAR_YELLOW_LEFT_1;
			loadTextureCar(R.drawable.car_bike_yellow_left1, baseId + 0);
			loadTextureCar(R.drawable.car_bike_yellow_left2, baseId + 1);
			loadTextureCar(R.drawable.car_bike_yellow_left3, baseId + 2);
			loadTextureCar(R.drawable.car_bike_yellow_left4, baseId + 3);
			loadTextureCar(R.drawable.car_bike_yellow_left5, baseId + 4);
			loadTextureCar(R.drawable.car_bike_yellow_left6, baseId + 5);
			loadTextureCar(R.drawable.car_bike_yellow_left7, baseId + 6);
			loadTextureCar(R.drawable.car_bike_yellow_left8, baseId + 7);
			loadTextureCar(R.drawable.car_bike_yellow_left9, baseId + 8);
			loadTextureCar(R.drawable.car_bike_yellow_left10, baseId + 9);
			loadTextureCar(R.drawable.car_bike_yellow_right1, baseId + 10);
			loadTextureCar(R.drawable.car_bike_yellow_right2, baseId + 11);
			loadTextureCar(R.drawable.car_bike_yellow_right3, baseId + 12);
			loadTextureCar(R.drawable.car_bike_yellow_right4, baseId + 13);
			loadTextureCar(R.drawable.car_bike_yellow_right5, baseId + 14);
			loadTextureCar(R.drawable.car_bike_yellow_right6, baseId + 15);
			loadTextureCar(R.drawable.car_bike_yellow_right7, baseId + 16);
			loadTextureCar(R.drawable.car_bike_yellow_right8, baseId + 17);
			loadTextureCar(R.drawable.car_bike_yellow_right9, baseId + 18);
			loadTextureCar(R.drawable.car_bike_yellow_right10, baseId + 19);
		}
		// The opponent sprite uses getCarPicId with false for the same carType, and both replay
		// sprites lose 0x80 of alpha.
		carPicId = PreferencesDialog.getCarPicId(carType, false);
		loadTexture(carPicId, TEXTURE_CAR_RED, CAR_SCALED_TO_SCENE, 0x80, true, false, false);
		loadTexture(PreferencesDialog.getCarPicId(carType, true), TEXTURE_CAR_YELLOW_TRANSPARENT, CAR_SCALED_TO_SCENE, 0x80, true, false, false);
		
		loadTexture(R.drawable.brake_light, TEXTURE_BRAKE_LIGHT, false);
		
		loadTexture(R.drawable.dirt_pile, TEXTURE_DIRT_PILE, false);
		
		loadTexture(R.drawable.arrow0, TEXTURE_ARROW_0, false);
		loadTexture(R.drawable.arrow1, TEXTURE_ARROW_1, false);
		loadTexture(R.drawable.arrow2, TEXTURE_ARROW_2, false);
		loadTexture(R.drawable.arrow3, TEXTURE_ARROW_3, false);
		
		loadTexture(R.drawable.grandstand, TEXTURE_GRANDSTAND, false);
		loadTexture(R.drawable.start_grid, TEXTURE_START_GRID_LINES, false);
		
		loadTexture(R.drawable.steering_wheel, TEXTURE_STEERING_WHEEL, false);
		
		loadTexture(R.drawable.num_0, TEXTURE_NUM_0, false);
		loadTexture(R.drawable.num_1, TEXTURE_NUM_1, false);
		loadTexture(R.drawable.num_2, TEXTURE_NUM_2, false);
		loadTexture(R.drawable.num_3, TEXTURE_NUM_3, false);
		loadTexture(R.drawable.num_4, TEXTURE_NUM_4, false);
		loadTexture(R.drawable.num_5, TEXTURE_NUM_5, false);
		loadTexture(R.drawable.num_6, TEXTURE_NUM_6, false);
		loadTexture(R.drawable.num_7, TEXTURE_NUM_7, false);
		loadTexture(R.drawable.num_8, TEXTURE_NUM_8, false);
		loadTexture(R.drawable.num_9, TEXTURE_NUM_9, false);
		loadTexture(R.drawable.num_plus, TEXTURE_NUM_PLUS, false);
		loadTexture(R.drawable.num_minus, TEXTURE_NUM_MINUS, false);
		loadTexture(R.drawable.num_dot, TEXTURE_NUM_DOT, false);
		
		// MPH and KPH speed backgrounds share one slot, so the drawing code stays the same for
		// either unit.
		if(PreferencesDialog.getSpeedDisplayMPH(parent)) {
			loadTexture(R.drawable.num_background_white_mph, TEXTURE_NUM_BACKGROUND_WHITE_SPEED, false);
		} else {
			loadTexture(R.drawable.num_background_white_kph, TEXTURE_NUM_BACKGROUND_WHITE_SPEED, false);
		}
		loadTexture(R.drawable.num_background_white, TEXTURE_NUM_BACKGROUND_WHITE, false);
		loadTexture(R.drawable.num_background_green, TEXTURE_NUM_BACKGROUND_GREEN, false);
		loadTexture(R.drawable.num_background_red, TEXTURE_NUM_BACKGROUND_RED, false);

		loadTexture(R.drawable.magnifying_glass_small, TEXTURE_MAGNIFYING_GLASS_SMALL, false);
		loadTexture(R.drawable.magnifying_glass_large, TEXTURE_MAGNIFYING_GLASS_LARGE, false);
		
		// The same KERS carType test chooses the gauge drawing path in the frame loop, so the
		// textures loaded here always match the path taken there.
		if(carType != Constants.CAR_TYPE_RACE_CAR_KERS && carType != Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED) {
			loadTexture(R.drawable.nos, TEXTURE_NOS, false);
			loadTexture(R.drawable.nos_guage, TEXTURE_NOS_GUAGE, false);
		} else {
			loadTexture(R.drawable.kers_0, TEXTURE_KERS_0, false);
			loadTexture(R.drawable.kers_1, TEXTURE_KERS_1, false);
			loadTexture(R.drawable.kers_2, TEXTURE_KERS_2, false);
			loadTexture(R.drawable.kers_3, TEXTURE_KERS_3, false);
			loadTexture(R.drawable.kers_4, TEXTURE_KERS_4, false);
			loadTexture(R.drawable.kers_5, TEXTURE_KERS_5, false);
			loadTexture(R.drawable.kers_6, TEXTURE_KERS_6, false);
			loadTexture(R.drawable.kers_7, TEXTURE_KERS_7, false);
		}
		loadTexture(R.drawable.nos_flame, TEXTURE_NOS_FLAME, false);
		
		loadTexture(R.drawable.traffic_lights_base, TEXTURE_TRAFFIC_LIGHTS_BASE, false);
		loadTexture(R.drawable.traffic_lights_red, TEXTURE_TRAFFIC_LIGHTS_RED, false);
		loadTexture(R.drawable.traffic_lights_orange, TEXTURE_TRAFFIC_LIGHTS_ORANGE, false);
		loadTexture(R.drawable.traffic_lights_green, TEXTURE_TRAFFIC_LIGHTS_GREEN, false);

		// The brake pedal overlay is drawn at natural size with 0x80 alpha removed so the track
		// shows through it.
		loadTexture(R.drawable.brake_pedal, TEXTURE_BRAKE_PEDAL, 1, 0x80, true, false, false);
		
	}

    /**
     * Maps a scenery type to a texture slot; unknown types fall back to the brake light slot.
     * Arrows animate over a 20-frame cycle: frames 0 to 7 show ARROW_0, 8 to 11 ARROW_1, 12 to 15
     * ARROW_2 and 16 to 19 ARROW_3, so frame 53 (53 mod 20 = 13) shows ARROW_2.
     */
    public static int getSceneryTextureId(int sceneryType, int frame) {
		int sceneryTexture = TEXTURE_BRAKE_LIGHT;
    	
		switch(sceneryType) {
		case SCENERY_GRANDSTAND:
			sceneryTexture = TEXTURE_GRANDSTAND;
			break;
		case SCENERY_START_GRID_LINES:
			sceneryTexture = TEXTURE_START_GRID_LINES;
			break;
		case SCENERY_DIRT_PILE:
			sceneryTexture = TEXTURE_DIRT_PILE;
			break;
		case SCENERY_ARROW:
			int val = frame % 20;
			if(val < 8) {
				sceneryTexture = TEXTURE_ARROW_0;
			} else if(val < 12) {
				sceneryTexture = TEXTURE_ARROW_1;
			} else if(val < 16) {
				sceneryTexture = TEXTURE_ARROW_2;
			} else {
				sceneryTexture = TEXTURE_ARROW_3;
			}
			break;
		}
		
		return sceneryTexture;
    }
	
	/**
	 * Picks which lamps are lit from the frame count against the phase thresholds: first both
	 * reds, then each red alone, each orange in turn, then green. Past GREEN_FINISH nothing is
	 * lit, but the caller stops calling at that point.
	 */
	private void drawStartLights(int start_light_frames) {
		boolean pRed1 = false;
		boolean pRed2 = false;
		boolean pOrange1 = false;
		boolean pOrange2 = false;
		boolean pOrange3 = false;
		boolean pGreen = false;

		if(start_light_frames < START_LIGHTS_RED_ALL_FINISH_FRAME) {
			pRed1 = true;
			pRed2 = true;
			pOrange1 = false;
			pOrange2 = false;
			pOrange3 = false;
			pGreen = false;
		} else if(start_light_frames < START_LIGHTS_RED1_FINISH_FRAME) { 
			pRed1 = true;
			pRed2 = false;
			pOrange1 = false;
			pOrange2 = false;
			pOrange3 = false;
			pGreen = false;
		} else if(start_light_frames < START_LIGHTS_RED2_FINISH_FRAME) { 
			pRed1 = false;
			pRed2 = true;
			pOrange1 = false;
			pOrange2 = false;
			pOrange3 = false;
			pGreen = false;
		} else if(start_light_frames < START_LIGHTS_ORANGE1_FINISH_FRAME) { 
			pRed1 = false;
			pRed2 = false;
			pOrange1 = true;
			pOrange2 = false;
			pOrange3 = false;
			pGreen = false;
		} else if(start_light_frames < START_LIGHTS_ORANGE2_FINISH_FRAME) { 
			pRed1 = false;
			pRed2 = false;
			pOrange1 = false;
			pOrange2 = true;
			pOrange3 = false;
			pGreen = false;
		} else if(start_light_frames < START_LIGHTS_ORANGE3_FINISH_FRAME) { 
			pRed1 = false;
			pRed2 = false;
			pOrange1 = false;
			pOrange2 = false;
			pOrange3 = true;
			pGreen = false;
		} else if(start_light_frames < START_LIGHTS_GREEN_FINISH_FRAME) { 
			pRed1 = false;
			pRed2 = false;
			pOrange1 = false;
			pOrange2 = false;
			pOrange3 = false;
			pGreen = true;
		}
		
		// Draws in centred screen-pixel space: the base first, then each lit lamp offset
		// vertically from the base centre.
		gl.glLoadIdentity();

		gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
		gl.glTranslatef(widthScreen / 2, heightScreen / 2, 0);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_TRAFFIC_LIGHTS_BASE]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_TRAFFIC_LIGHTS_BASE]);
		gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);	
		
		// Lamp centres sit 22 pixels apart from -55.5 (top, since Y grows down) to 55.5; each
		// translation is undone after drawing so the next lamp measures from the base centre
		// again.
		if(pRed1) {
			gl.glTranslatef(0, -55.5f, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_TRAFFIC_LIGHTS_RED]);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_TRAFFIC_LIGHTS_RED]);
			gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glTranslatef(0, 55.5f, 0);
		}
		if(pRed2) {
			gl.glTranslatef(0, -33.5f, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_TRAFFIC_LIGHTS_RED]);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_TRAFFIC_LIGHTS_RED]);
			gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glTranslatef(0, 33.5f, 0);
		}
		if(pOrange1) {
			gl.glTranslatef(0, -11.5f, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_TRAFFIC_LIGHTS_ORANGE]);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_TRAFFIC_LIGHTS_ORANGE]);
			gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glTranslatef(0, 11.5f, 0);
		}
		if(pOrange2) {
			gl.glTranslatef(0, 11.5f, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_TRAFFIC_LIGHTS_ORANGE]);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_TRAFFIC_LIGHTS_ORANGE]);
			gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glTranslatef(0, -11.5f, 0);
		}
		if(pOrange3) {
			gl.glTranslatef(0, 33.5f, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_TRAFFIC_LIGHTS_ORANGE]);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_TRAFFIC_LIGHTS_ORANGE]);
			gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);	
			gl.glTranslatef(0, -33.5f, 0);
		}
		if(pGreen) {
			gl.glTranslatef(0, 55.5f, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_TRAFFIC_LIGHTS_GREEN]);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_TRAFFIC_LIGHTS_GREEN]);
			gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glTranslatef(0, -55.5f, 0);
		}
	}
	
	// Begin SurfaceHolder.Callback ****************************************************************************
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Flags are reset before the thread starts so its loops do not exit at once; a new Thread
		// is created each time because a finished Thread cannot be restarted.
		drawLoopRunning = true;
		surfaceDestroyed = false;
		drawLoopReady = false;
				
		// Resume the game
		parent.resume();
		
		// Start the drawing thread
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Setting the flag first makes the draw loop stop at its next check, and pausing keeps the
		// game loop from advancing while no frames can be shown.
		surfaceDestroyed = true;
		// Pause the game
		pauseGame = true;

		// Wait for the draw loop to finish (waking it if it's waiting)
		while(drawLoopRunning) {
			Log.v("ZalvaLix", "Waiting for gl loop to stop..."); //$NON-NLS-1$ //$NON-NLS-2$
			repaint();
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {}
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Only records the size; the viewport and layout change on the draw thread at the next
		// frame through the resize flag, because GL calls are valid only there.
		widthScreen = width;
		heightScreen = height;
		resize = true;
	}
	
	// End SurfaceHolder.Callback ******************************************************************************

	
	@Override
	public View getView() {
		return view;
	}
	
	
	// Begin Runnable ****************************************************************************
	
	@Override
	public void run() {
		// The draw thread: GL set-up, a loading phase until the game loop is ready, the frame
		// loop, then EGL teardown that always runs.
		Log.i("ZalvaLix", "*** Draw Thread Started ***"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			try {
				// The draw thread's own scene object; it is swapped with the one in
				// sceneDataTransfer and stays null until the first scene arrives.
				SceneData sceneData = null;
				int index;
				
				// Text last rasterised into the message texture; starting at null forces the first
				// message to be uploaded, replacing the loading bar left in that slot.
				String gameLoopOverlayMessageOld = null;
				
				// Initialise OpenGL
				initialiseGL();
				
				// Set OpenGL to have size of screen
				initialiseSceenSize();
				
				// Load up textures and init user controllable settings
				while(parent.keepRunning) {
					if(surfaceDestroyed) {
						break;
					}

					// gameLoopReady is set from outside this class; once true, textures and race
					// data are loaded on this thread, where the GL context is current.
					if(gameLoopReady) {
						initialiseGame();						

						// Setup track bitmaps, view distance, background draw buffers
						initialiseRace();	

						// Done with initialisation
						drawLoopReady = true;
						break;
					} 

					// Draw a loading message
					drawLoadingMessage();
					
					// Sleep 150ms to poll for gameLoop finished setup
					Thread.sleep(150);
				}
				
				// Main draw loop
				while(parent.keepRunning) {
					if(surfaceDestroyed) {
						break;
					}
					
					// Picks up a size change reported by surfaceChanged before any drawing uses
					// the screen dimensions.
					if(resize) {
						initialiseSceenSize();
					}

					// Wait for scene from game loop
					synchronized (sceneDataTransfer) {
						if(!sceneDataTransfer.isReadyForDraw) {
							sceneDataTransfer.wait();
						}

						// While paused with a frame already held, the old scene stays on screen
						// and only its message is refreshed. Otherwise the two scene objects trade
						// places, so the one being drawn is not the one left in sceneDataTransfer,
						// and no object is allocated per frame.
						if(pauseGame && sceneData != null) {
							// Only want to update latest message on the scene
							sceneData.message = sceneDataTransfer.sceneData.message;
						} else {
							// Get scene object
				            SceneData tmp = sceneData;
							sceneData = sceneDataTransfer.sceneData;
							sceneDataTransfer.sceneData = tmp;
						}
						
						// Cleared under the lock so the next frame waits until another scene is
						// flagged.
						sceneDataTransfer.isReadyForDraw = false;
					}
									
					// Scale zoom level for smooth transition
					zoomLevel = requestedZoom < zoomLevel - 0.1f ? zoomLevel - 0.1f : requestedZoom > zoomLevel + 0.1f ? zoomLevel + 0.1f : requestedZoom;

					// Draw background
					if(drawTextures) {
						gl.glLoadIdentity();
						gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
						gl.glTranslatef(CAR_SCREEN_X, CAR_SCREEN_Y, 0);
						gl.glRotatef(0 - sceneData.motionDirDeg, 0, 0, 1);
						gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
						gl.glTranslatef(-sceneData.carX % BACKGROUND_TEXTURE_SIZE, -sceneData.carY % BACKGROUND_TEXTURE_SIZE, 0);

						// Store the texture vertices
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, backgroundTextureVerts);
						
						// Set background texture by track type
						if(trackBackground == TRACK_BACKGROUND_SNOW) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_SNOW]);
						} else if(trackBackground == TRACK_BACKGROUND_DIRT) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_DIRT]);
						} else {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_GRASS]);
						}
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, backgroundVerts);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					} else {
						// Clear screen
						if(trackBackground == TRACK_BACKGROUND_SNOW) {
							gl.glClearColor(0.78431372548f, 0.78431372548f, 0.82352941176f, 1.0f);
							gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
						} else {
							gl.glClearColor(0.03921568627f, 0.58823529412f, 0.03921568627f, 1.0f);
							gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
						}
					}

					// Setup to draw game objects (offset from camera, and track rotation)
					gl.glLoadIdentity();
					gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
					gl.glTranslatef(CAR_SCREEN_X, CAR_SCREEN_Y, 0);
					gl.glRotatef(0 - sceneData.motionDirDeg, 0, 0, 1);
					gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
					gl.glTranslatef(-sceneData.carX, -sceneData.carY, 0);

					// Draw track verts
					for(index = 0; index < trkPieces.length; index ++) {
						if(!sceneData.trkVisible[index]) {
							continue;
						}

						if(drawTextures) {
							// Set the uv coords for the pixels we want from the texture
							gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, trkPieces[index].textureMapingVerts);
							// Set the texture we want to use
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[trkPieces[index].texture]);
							// Store track vertices
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, trkPieces[index].trackVertsBuffer);
							// Draw the vertices as a quad
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, trkPieces[index].trackVertsBuffer.capacity() / 3);
						} else {
							// Untextured pieces are drawn flat grey with texturing off, then
							// texturing and white colour are restored for the layers after them.
							gl.glColor4f(0.5f, 0.5f, 0.5f, 1.0f);
							gl.glDisable(GL10.GL_TEXTURE_2D);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, trkPieces[index].trackVertsBuffer);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, trkPieces[index].trackVertsBuffer.capacity() / 3);
							gl.glEnable(GL10.GL_TEXTURE_2D);
							gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
						}
					}
					
					// Lines are culled with a square of side 2 * VIEW_DISTANCE around the
					// transformed screen centre; only start/finish, thin white and red/white types
					// are drawn, each from its first vertex and UV buffer.
					for(index = 0; index < lines.length; index ++) {
						if(lines[index].bounds.intersects(sceneData.CENTER_SCREEN_TRANSFORMED_X - VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_Y - VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_X + VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_Y + VIEW_DISTANCE)) {
							switch (lines[index].type) {
							case TrackLine.LINE_TYPE_START_FINISH:
								// Set the uv coords for the pixels we want from the texture
								gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, lines[index].textureVerts[0]);
								// Set the texture we want to use
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_LINE_START_FINISH]);
								// Store track vertices
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lines[index].lineVerts[0]);
								// Draw the vertices as a quad
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
								break;
							case TrackLine.LINE_TYPE_STRAIGHT_WHITE_THIN:
								// Set the uv coords for the pixels we want from the texture
								gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, lines[index].textureVerts[0]);
								// Set the texture we want to use
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_LINE_WHITE]);
								// Store track vertices
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lines[index].lineVerts[0]);
								// Draw the vertices as a quad
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
								break;
							case TrackLine.LINE_TYPE_STRAIGHT_RED_WHITE:
								// Set the uv coords for the pixels we want from the texture
								gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, lines[index].textureVerts[0]);
								// Set the texture we want to use
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_LINE_RED_WHITE]);
								// Store track vertices
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lines[index].lineVerts[0]);
								// Draw the vertices as a quad
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
								break;
							}
						}
					}
					
					// Draw scenery
					if(drawTextures) {
						int sceneryTexture;
						for(index = 0; index < sceneData.sceneryDataSize; index ++) {
							sceneryTexture = getSceneryTextureId((int) sceneData.sceneryData[index][0], sceneData.frame);
	
							gl.glLoadIdentity();
							gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
							gl.glTranslatef(sceneData.sceneryData[index][1], sceneData.sceneryData[index][2], 0);
							gl.glRotatef(0 - sceneData.motionDirDeg, 0, 0, 1);
							if(sceneData.sceneryFaceDir[index] != 0) {
								gl.glRotatef(sceneData.sceneryFaceDir[index], 0, 0, 1);
							}
							gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
						
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[sceneryTexture]);
							gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[sceneryTexture]);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						}
					}
					
					// Check if phone wants to vibrate
					if(myVibratorService != null && sceneData.vibrateLength > 0) {
						myVibratorService.vibrate(sceneData.vibrateLength);
					}

					// Setup to draw skid marks (offset from camera, and track rotation)
					gl.glLoadIdentity();
					gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
					gl.glTranslatef(CAR_SCREEN_X, CAR_SCREEN_Y, 0);
					gl.glRotatef(0 - sceneData.motionDirDeg, 0, 0, 1);
					gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
					gl.glTranslatef(-sceneData.carX, -sceneData.carY, 0);
					gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_LINE_WHITE]);
					if(drawTextures) {
						gl.glColor4f(0.0f, 0.0f, 0.0f, 0.08f);
						// Draw ghost skid marks for each wheel
						for (index = 0; index < sceneData.skidMarksOpponentRearLeft.collection.length; index ++) {
							SkidMark skidMarkTmp = sceneData.skidMarksOpponentRearLeft.collection[index];
							if (skidMarkTmp.numPoints > 0) {
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, skidMarkTmp.skidMarkVerts);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, skidMarkTmp.numPoints * 2);
							}
						}
						for (index = 0; index < sceneData.skidMarksOpponentRearRight.collection.length; index ++) {
							SkidMark skidMarkTmp = sceneData.skidMarksOpponentRearRight.collection[index];
							if (skidMarkTmp.numPoints > 0) {
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, skidMarkTmp.skidMarkVerts);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, skidMarkTmp.numPoints * 2);
							}
						}
						for (index = 0; index < sceneData.skidMarksOpponentFrontLeft.collection.length; index ++) {
							SkidMark skidMarkTmp = sceneData.skidMarksOpponentFrontLeft.collection[index];
							if (skidMarkTmp.numPoints > 0) {
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, skidMarkTmp.skidMarkVerts);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, skidMarkTmp.numPoints * 2);
							}
						}
						for (index = 0; index < sceneData.skidMarksOpponentFrontRight.collection.length; index ++) {
							SkidMark skidMarkTmp = sceneData.skidMarksOpponentFrontRight.collection[index];
							if (skidMarkTmp.numPoints > 0) {
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, skidMarkTmp.skidMarkVerts);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, skidMarkTmp.numPoints * 2);
							}
						}
					}
					
					// Draw skid marks for each wheel
					gl.glColor4f(0.0f, 0.0f, 0.0f, 0.15f);
					for (index = 0; index < sceneData.skidMarksRearLeft.collection.length; index ++) {
						SkidMark skidMarkTmp = sceneData.skidMarksRearLeft.collection[index];
						if (skidMarkTmp.numPoints > 0) {
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, skidMarkTmp.skidMarkVerts);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, skidMarkTmp.numPoints * 2);
						}
					}
					for (index = 0; index < sceneData.skidMarksRearRight.collection.length; index ++) {
						SkidMark skidMarkTmp = sceneData.skidMarksRearRight.collection[index];
						if (skidMarkTmp.numPoints > 0) {
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, skidMarkTmp.skidMarkVerts);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, skidMarkTmp.numPoints * 2);
						}
					}
					for (index = 0; index < sceneData.skidMarksFrontLeft.collection.length; index ++) {
						SkidMark skidMarkTmp = sceneData.skidMarksFrontLeft.collection[index];
						if (skidMarkTmp.numPoints > 0) {
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, skidMarkTmp.skidMarkVerts);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, skidMarkTmp.numPoints * 2);
						}
					}
					for (index = 0; index < sceneData.skidMarksFrontRight.collection.length; index ++) {
						SkidMark skidMarkTmp = sceneData.skidMarksFrontRight.collection[index];
						if (skidMarkTmp.numPoints > 0) {
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, skidMarkTmp.skidMarkVerts);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, skidMarkTmp.numPoints * 2);
						}
					}
					
					// Restores white so later textures are not tinted by the skid colour.
					gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
					
					// Draw map background
					gl.glLoadIdentity();
					gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
					gl.glTranslatef(textureWidthHalf[TEXTURE_MAP], textureHeightHalf[TEXTURE_MAP], 0);
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_MAP]);
					gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_MAP]);	
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);		
					
					// The opponent dot uses replay coordinates divided by 10, then SCALE_MAP. The
					// frame is clamped to the recording, so with 500 recorded frames frame 620
					// shows frame 499 and the ghost rests at its final point.
					if(replayDataOpponent1 != null && replayDataOpponent1.length > 0) {
						// Clamp to the last recorded frame of the replay
						int opponentFrame = Math.min(sceneData.frame, replayDataOpponent1.length - 1);

						// Draw ghost position on map
						gl.glLoadIdentity();
						gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
						gl.glTranslatef(replayDataOpponent1[opponentFrame].x / 10 * SCALE_MAP, replayDataOpponent1[opponentFrame].y / 10 * SCALE_MAP, 0);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_MAP_RED_DOT]);
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_MAP_RED_DOT]);	
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					}
					
					// Draw player position on map
					gl.glLoadIdentity();
					gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
					gl.glTranslatef(sceneData.carX * SCALE_MAP, sceneData.carY * SCALE_MAP, 0);
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_MAP_YELLOW_DOT]);
					gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_MAP_YELLOW_DOT]);	
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					
					// The personal-best ghost is drawn only within VIEW_DISTANCE of the
					// transformed screen centre; it uses the camera transform plus its offset from
					// the player's car.
					if(personalBestReplayData != null && personalBestReplayData.length > 0) {
						// Clamp to the last recorded frame of the replay
						int opponentFrame = Math.min(sceneData.frame, personalBestReplayData.length - 1);

						float replayPtX = personalBestReplayData[opponentFrame].x / 10f;
						float replayPtY = personalBestReplayData[opponentFrame].y / 10f;
						if(circleContainsPoint((int)replayPtX, (int)replayPtY, VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_X, sceneData.CENTER_SCREEN_TRANSFORMED_Y)) {
							// Draw personal best ghost car
							gl.glLoadIdentity();
							gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
							gl.glTranslatef(CAR_SCREEN_X, CAR_SCREEN_Y, 0);
							gl.glRotatef(0 - sceneData.motionDirDeg, 0, 0, 1);
							gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
		
							gl.glTranslatef(replayPtX - sceneData.carX, 
									replayPtY - sceneData.carY, 
									0);
		
							// Rotating by the recorded car direction puts the flame and brake
							// light offsets below in the ghost's own frame.
							gl.glRotatef(personalBestReplayData[opponentFrame].carDir, 0, 0, 1);
							
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_TRANSPARENT]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_TRANSPARENT]);	
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
							if(personalBestReplayData[opponentFrame].nitros) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NOS_FLAME]);
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NOS_FLAME]);
	
								// Flames: move to the left offset and draw, step by the
								// left-to-right difference and draw again, then undo the right
								// offset so the transform is back at the car centre.
								gl.glTranslatef(nosFlameLeftX, nosFlameLeftY, 0);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	
								gl.glTranslatef(-nosFlameLeftX + nosFlameRightX, 
										-nosFlameLeftY + nosFlameRightY, 
										0);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	
								gl.glTranslatef(-nosFlameRightX, -nosFlameRightY, 0);							
							}
		
							if(personalBestReplayData[opponentFrame].brakeLight) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_BRAKE_LIGHT]);
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_BRAKE_LIGHT]);
	
								// The brake light translations are not undone because the next
								// block starts again from the identity matrix.
								gl.glTranslatef(brakeLightLeftX, brakeLightLeftY, 0);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	
								gl.glTranslatef(-brakeLightLeftX + brakeLightRightX, 
										-brakeLightLeftY + brakeLightRightY, 
										0);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
							}
						}
					}
					
					// The opponent replay car uses the same clamping, culling and transforms as
					// the ghost above but the red sprite; it is drawn after the ghost so it covers
					// it where they overlap.
					if(replayDataOpponent1 != null && replayDataOpponent1.length > 0) {
						// Clamp to the last recorded frame of the replay
						int opponentFrame = Math.min(sceneData.frame, replayDataOpponent1.length - 1);

						float replayPtX = replayDataOpponent1[opponentFrame].x / 10f;
						float replayPtY = replayDataOpponent1[opponentFrame].y / 10f;
						if(circleContainsPoint((int)replayPtX, (int)replayPtY, VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_X, sceneData.CENTER_SCREEN_TRANSFORMED_Y)) {
							// Draw opponent car
							gl.glLoadIdentity();
							gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
							gl.glTranslatef(CAR_SCREEN_X, CAR_SCREEN_Y, 0);
							gl.glRotatef(0 - sceneData.motionDirDeg, 0, 0, 1);
							gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
		
							gl.glTranslatef(replayPtX - sceneData.carX, 
									replayPtY - sceneData.carY, 
									0);
		
							gl.glRotatef(replayDataOpponent1[opponentFrame].carDir, 0, 0, 1);
							
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_RED]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_RED]);	
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
							if(replayDataOpponent1[opponentFrame].nitros) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NOS_FLAME]);
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NOS_FLAME]);
	
								gl.glTranslatef(nosFlameLeftX, nosFlameLeftY, 0);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	
								gl.glTranslatef(-nosFlameLeftX + nosFlameRightX, 
										-nosFlameLeftY + nosFlameRightY, 
										0);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	
								gl.glTranslatef(-nosFlameRightX, -nosFlameRightY, 0);							
							}
		
							if(replayDataOpponent1[opponentFrame].brakeLight) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_BRAKE_LIGHT]);
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_BRAKE_LIGHT]);
	
								gl.glTranslatef(brakeLightLeftX, brakeLightLeftY, 0);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	
								gl.glTranslatef(-brakeLightLeftX + brakeLightRightX, 
										-brakeLightLeftY + brakeLightRightY, 
										0);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
							}
						}
					}
					
					// Draw the car
					gl.glLoadIdentity();
					gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
					gl.glTranslatef(CAR_SCREEN_X, CAR_SCREEN_Y, 0);		
					gl.glRotatef(sceneData.carDirDeg - sceneData.motionDirDeg, 0, 0, 1);
					gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
		
					if(carType == Constants.CAR_TYPE_SCOOTER || carType == Constants.CAR_TYPE_SCOOTER_FINISHED || carType == Constants.CAR_TYPE_MOTORCYCLE || carType == Constants.CAR_TYPE_MOTORCYCLE_FINISHED) {
						// Select correct car texture
						if(sceneData.controlTurnPercent > 0.90f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_RIGHT_10]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_RIGHT_10]);
						} else if(sceneData.controlTurnPercent > 0.81f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_RIGHT_9]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_RIGHT_9]);
						} else if(sceneData.controlTurnPercent > 0.72f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_RIGHT_8]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_RIGHT_8]);
						} else if(sceneData.controlTurnPercent > 0.63f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_RIGHT_7]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_RIGHT_7]);
						} else if(sceneData.controlTurnPercent > 0.54f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_RIGHT_6]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_RIGHT_6]);
						} else if(sceneData.controlTurnPercent > 0.45f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_RIGHT_5]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_RIGHT_5]);
						} else if(sceneData.controlTurnPercent > 0.36f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_RIGHT_4]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_RIGHT_4]);
						} else if(sceneData.controlTurnPercent > 0.27f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_RIGHT_3]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_RIGHT_3]);
						} else if(sceneData.controlTurnPercent > 0.18f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_RIGHT_2]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_RIGHT_2]);
						} else if(sceneData.controlTurnPercent > 0.09f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_RIGHT_1]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_RIGHT_1]);
						} else if(sceneData.controlTurnPercent < -0.90f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_LEFT_10]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_LEFT_10]);
						} else if(sceneData.controlTurnPercent < -0.81f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_LEFT_9]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_LEFT_9]);
						} else if(sceneData.controlTurnPercent < -0.72f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_LEFT_8]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_LEFT_8]);
						} else if(sceneData.controlTurnPercent < -0.63f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_LEFT_7]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_LEFT_7]);
						} else if(sceneData.controlTurnPercent < -0.54f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_LEFT_6]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_LEFT_6]);
						} else if(sceneData.controlTurnPercent < -0.45f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_LEFT_5]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_LEFT_5]);
						} else if(sceneData.controlTurnPercent < -0.36f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_LEFT_4]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_LEFT_4]);
						} else if(sceneData.controlTurnPercent < -0.27f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_LEFT_3]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_LEFT_3]);
						} else if(sceneData.controlTurnPercent < -0.18f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_LEFT_2]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_LEFT_2]);
						} else if(sceneData.controlTurnPercent < -0.09f) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_LEFT_1]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_LEFT_1]);
						} else {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_STRAIGHT]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_STRAIGHT]);
						}
					} else {
						// Four-wheeled cars have a single sprite and do not lean.
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_CAR_YELLOW_STRAIGHT]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_CAR_YELLOW_STRAIGHT]);
					}
					// Restores the shared UV quad, since track pieces and lines point the
					// texture-coordinate array at their own buffers.
					gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					
					// Same left, right and undo pattern as the replay flames, leaving the
					// transform at the car centre for the brake lights.
					if(sceneData.nitrosFiring) {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NOS_FLAME]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NOS_FLAME]);

						gl.glTranslatef(nosFlameLeftX, nosFlameLeftY, 0);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

						gl.glTranslatef(-nosFlameLeftX + nosFlameRightX, 
								-nosFlameLeftY + nosFlameRightY, 
								0);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

						gl.glTranslatef(-nosFlameRightX, -nosFlameRightY, 0);							
					}
					
					// Draw the brake light
					if(sceneData.controlSpeedPercent < 0) {
						if(carType == Constants.CAR_TYPE_SCOOTER || carType == Constants.CAR_TYPE_SCOOTER_FINISHED) {
							gl.glTranslatef(sceneData.controlTurnPercent * 2, 0, 0);
						} else if(carType == Constants.CAR_TYPE_MOTORCYCLE || carType == Constants.CAR_TYPE_MOTORCYCLE_FINISHED) {
							gl.glTranslatef(sceneData.controlTurnPercent * 6, 0, 0);
						}

						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_BRAKE_LIGHT]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_BRAKE_LIGHT]);
			
						gl.glTranslatef(brakeLightLeftX, brakeLightLeftY, 0);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			
						gl.glTranslatef(-brakeLightLeftX + brakeLightRightX, 
								-brakeLightLeftY + brakeLightRightY, 
								0);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					}	
								
					// Draw track name if this is the start
					if(sceneData.frame == 1) {			
						gl.glLoadIdentity();
						gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
						gl.glTranslatef(CAR_SCREEN_X, 50, 0);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_TRACK_NAME]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_TRACK_NAME]);
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					}
					
					// The traffic lights are drawn until the green phase ends.
					if(sceneData.start_light_frames < START_LIGHTS_GREEN_FINISH_FRAME) {
						drawStartLights(sceneData.start_light_frames);					
					}
					
					// The steering wheel sits at the bottom-right with a 5-pixel margin. Push and
					// pop keep its rotation, turn * 128 degrees (128 at full right), out of later
					// transforms.
					if(drawTextures) {
						// Draw steering wheel
						gl.glLoadIdentity();
						gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
						gl.glTranslatef(widthScreen - textureWidthHalf[TEXTURE_STEERING_WHEEL] - 5, heightScreen - textureHeightHalf[TEXTURE_STEERING_WHEEL] - 5, 0);				
						gl.glPushMatrix();
						gl.glRotatef(sceneData.controlTurnPercent * 128f, 0, 0, 1);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_STEERING_WHEEL]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_STEERING_WHEEL]);
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						gl.glPopMatrix();
					}
					
					// Draw magnifying glass
					gl.glLoadIdentity();
					gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
					gl.glTranslatef(textureWidthHalf[magnifyingGlassTexture] + 5, heightScreen - textureHeightHalf[magnifyingGlassTexture] - 5, 0);	
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[magnifyingGlassTexture]);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[magnifyingGlassTexture]);
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
									
					// Speed digits are drawn right to left inside the top-right box, starting 2
					// pixels in, one digit width apart.
					if(drawTextures) {
						// Draw speed background and digits
						gl.glLoadIdentity();
						gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
						gl.glTranslatef(widthScreen - textureWidthHalf[TEXTURE_NUM_BACKGROUND_WHITE] - 5, textureHeightHalf[TEXTURE_NUM_BACKGROUND_WHITE] + 5, 0);	
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NUM_BACKGROUND_WHITE_SPEED]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NUM_BACKGROUND_WHITE_SPEED]);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						
						gl.glTranslatef(-2, 0, 0);	
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[sceneData.speedDigit1]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[sceneData.speedDigit1]);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						
						gl.glTranslatef(-textureWidthHalf[TEXTURE_NUM_0] * 2, 0, 0);
						
						// Leading zeros are hidden: speed 7 shows one digit and 40 shows two,
						// while 105 shows all three, because the middle zero is drawn when the
						// hundreds digit is non-zero.
						if(sceneData.speedDigit2 != TEXTURE_NUM_0 || sceneData.speedDigit3 != TEXTURE_NUM_0) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[sceneData.speedDigit2]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[sceneData.speedDigit2]);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
							
							gl.glTranslatef(-textureWidthHalf[TEXTURE_NUM_0] * 2, 0, 0);							
						}
						
						if(sceneData.speedDigit3 != TEXTURE_NUM_0) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[sceneData.speedDigit3]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[sceneData.speedDigit3]);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						}
					}
					
					// The nitros HUD goes under the speed box: the speed box's full height, then
					// half the gauge height, plus 15 pixels down from the top.
					if(carHasNitros) {
						// Draw nitros message or display
						gl.glLoadIdentity();
						gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
						
						if(carType == Constants.CAR_TYPE_RACE_CAR_KERS || carType == Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED) {
							gl.glTranslatef(widthScreen - textureWidthHalf[TEXTURE_NUM_BACKGROUND_WHITE_SPEED] - 5, textureHeightHalf[TEXTURE_NUM_BACKGROUND_WHITE_SPEED] * 2 + textureHeightHalf[TEXTURE_KERS_0] + 15, 0);					
							
							// KERS levels step at 14, 29, 43, 57, 71, 86 and 99 percent; at 99 or
							// more the top two levels alternate every 10 frames, with frames 0 to
							// 9 showing KERS_7 and 10 to 19 KERS_6.
							if(sceneData.nitrosPercentRemaining < 14) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_KERS_0]);
							} else if(sceneData.nitrosPercentRemaining < 29) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_KERS_1]);
							} else if(sceneData.nitrosPercentRemaining < 43) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_KERS_2]);
							} else if(sceneData.nitrosPercentRemaining < 57) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_KERS_3]);
							} else if(sceneData.nitrosPercentRemaining < 71) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_KERS_4]);
							} else if(sceneData.nitrosPercentRemaining < 86) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_KERS_5]);
							} else if(sceneData.nitrosPercentRemaining < 99) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_KERS_6]);
							} else {
								if((sceneData.frame / 10) % 2 == 0) {
									gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_KERS_7]);
								} else {
									gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_KERS_6]);
								}
							}
							// Every KERS level is drawn with KERS_0's quad, so all level images
							// share its size.
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_KERS_0]);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						} else {
							gl.glTranslatef(widthScreen - textureWidthHalf[TEXTURE_NUM_BACKGROUND_WHITE_SPEED] - 5, textureHeightHalf[TEXTURE_NUM_BACKGROUND_WHITE_SPEED] * 2 + textureHeightHalf[TEXTURE_NOS] + 15, 0);	
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NOS]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NOS]);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
								
							if(sceneData.nitrosPercentRemaining > 0) {
								// The gauge quad's Y range is rewritten each frame from 64 minus
								// the percentage of 64 in integer maths: 75 percent gives 64 - 48
								// = 16, so the bar spans 16 to 64. The full image is squeezed into
								// that shorter quad.
								gl.glTranslatef(0, -23, 0);		
						
								// Update nos guage height based on percent remaining
								int startY = 64 - (sceneData.nitrosPercentRemaining * 64 / 100);
								textureVerts[TEXTURE_NOS_GUAGE].put(1, startY);
								textureVerts[TEXTURE_NOS_GUAGE].put(4, startY);
								textureVerts[TEXTURE_NOS_GUAGE].put(7, 64);
								textureVerts[TEXTURE_NOS_GUAGE].put(10, 64);
						
								gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NOS_GUAGE]);
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NOS_GUAGE]);
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
							}
						}
					}
										
					// Draw lap time digits or countdown timer 
					gl.glLoadIdentity();
					gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
					gl.glTranslatef(widthScreen / 2, heightScreen - 3 - textureHeightHalf[TEXTURE_NUM_BACKGROUND_GREEN], 0);	

					if(sceneData.timeDigitBackground == SceneData.TIME_DIGIT_BACKGROUND_GREEN) {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NUM_BACKGROUND_GREEN]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NUM_BACKGROUND_GREEN]);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						
						// Moves from the box centre to 3 pixels inside its top-right corner, where
						// the rightmost digit is anchored.
						gl.glTranslatef(textureWidthHalf[TEXTURE_NUM_BACKGROUND_GREEN] - 3, -textureHeightHalf[TEXTURE_NUM_BACKGROUND_GREEN] + 3, 0);
					} else if(sceneData.timeDigitBackground == SceneData.TIME_DIGIT_BACKGROUND_RED) {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NUM_BACKGROUND_RED]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NUM_BACKGROUND_RED]);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						
						gl.glTranslatef(textureWidthHalf[TEXTURE_NUM_BACKGROUND_RED] - 3, -textureHeightHalf[TEXTURE_NUM_BACKGROUND_RED] + 3, 0);
					} else {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NUM_BACKGROUND_WHITE]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NUM_BACKGROUND_WHITE]);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						
						gl.glTranslatef(textureWidthHalf[TEXTURE_NUM_BACKGROUND_WHITE] - 3, -textureHeightHalf[TEXTURE_NUM_BACKGROUND_WHITE] + 3, 0);
					}
					
					// Steps to the centre of the rightmost digit; digits then read right to left
					// as timeDigit1, timeDigit2, dot, timeDigit3, then timeDigit4 and timeDigit5
					// when present.
					gl.glTranslatef(-textureWidthHalf[TEXTURE_NUM_0], textureHeightHalf[TEXTURE_NUM_0], 0);	
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[sceneData.timeDigit1]);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[sceneData.timeDigit1]);
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					
					gl.glTranslatef(-textureWidthHalf[TEXTURE_NUM_0] * 2, 0, 0);
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[sceneData.timeDigit2]);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[sceneData.timeDigit2]);
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

					// Advancing half a digit and then half the dot centres the dot between digits
					// of different widths; the same two half steps follow it.
					gl.glTranslatef(-textureWidthHalf[TEXTURE_NUM_0], 0, 0);
					gl.glTranslatef(-textureWidthHalf[TEXTURE_NUM_DOT], 0, 0);
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NUM_DOT]);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NUM_DOT]);
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					gl.glTranslatef(-textureWidthHalf[TEXTURE_NUM_DOT], 0, 0);
					gl.glTranslatef(-textureWidthHalf[TEXTURE_NUM_0], 0, 0);
					
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[sceneData.timeDigit3]);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[sceneData.timeDigit3]);
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					
					gl.glTranslatef(-textureWidthHalf[TEXTURE_NUM_0] * 2, 0, 0);
					// A value of 0 means no digit, safe as a sentinel because digit slots start at
					// 51; the cursor advances only after a drawn digit.
					if(sceneData.timeDigit4 > 0) {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[sceneData.timeDigit4]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[sceneData.timeDigit4]);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						
						gl.glTranslatef(-textureWidthHalf[TEXTURE_NUM_0] * 2, 0, 0);
					}
					if(sceneData.timeDigit5 > 0) {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[sceneData.timeDigit5]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[sceneData.timeDigit5]);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					}

					// The pedal shows only in manual braking with textures while braking. X is
					// clamped between its half width and the screen width minus it, and Y kept at
					// least its half height; with half width 40 a touch at x 10 draws at 40.
					if(!autoBrake && drawTextures && sceneData.controlSpeedPercent < 0) {
						// Draw brake pedal
						gl.glLoadIdentity();
						gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
						gl.glTranslatef(
								Math.min(Math.max(brakePedalPosX, textureWidthHalf[TEXTURE_BRAKE_PEDAL]), widthScreen - textureWidthHalf[TEXTURE_BRAKE_PEDAL]),
								Math.max(brakePedalPosY, textureHeightHalf[TEXTURE_BRAKE_PEDAL]), 
								0);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_BRAKE_PEDAL]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_BRAKE_PEDAL]);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					}
					
					// The message is rasterised and uploaded only when its text differs from the
					// last upload, since building a bitmap and texture every frame would repeat
					// identical work.
					if(sceneData.message != null) {
						if(gameLoopOverlayMessageOld == null || !sceneData.message.contentEquals(gameLoopOverlayMessageOld)) {
							Paint paint = new Paint();
							paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
							paint.setTextSize(16);
							Bitmap txtBmp = createTextBitmap(paint, sceneData.message);
							loadTexture(txtBmp, TEXTURE_SCREEN_MESSAGE);
							gameLoopOverlayMessageOld = sceneData.message;
						}
						
						// Draw message
						gl.glLoadIdentity();
						gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1);
						gl.glTranslatef(CAR_SCREEN_X, heightScreen / 2, 0);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_SCREEN_MESSAGE]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_SCREEN_MESSAGE]);
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					}
					
					// Presents the frame; everything above is drawn into the back buffer.
					egl.eglSwapBuffers(dpy, surface);
				}
			} catch (InterruptedException e) {}
		} catch (Throwable t) {
			// Any other failure, such as a GL or bitmap error, is printed and its message passed
			// to parent.setError; control still falls through to teardown.
			t.printStackTrace();
			parent.setError(t.getMessage());
		}
		
		// Waits 500 ms before teardown; an interrupt here only shortens the wait.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {}
		
		// Flush and finish let pending GL commands complete before the surface and context are
		// destroyed.
		gl.glFlush();
		gl.glFinish();

		try{
			// Teardown order: wait for GL, unbind the context, destroy the surface and then the
			// context, then terminate the display. A later surfaceCreated starts a new thread that
			// builds fresh objects in initialiseGL, and drawLoopRunning is cleared only after this
			// block.
			egl.eglWaitGL();

			egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(dpy, surface);
			surface = null;
			
			egl.eglDestroyContext(dpy, context);
			context = null;
			egl.eglTerminate(dpy);
			dpy = null;
		} catch (Throwable t) {
			t.printStackTrace();
			parent.setError(t.getMessage());
		}

		// Notify that the draw loop has stopped
		drawLoopRunning = false;
		Log.i("ZalvaLix", "*** Draw Thread Stopped ***");
	}
	
	// End Runnable ****************************************************************************
	
	@Override
	public void repaint() {
		// Wake the draw loop if it is waiting for a scene
		synchronized (sceneDataTransfer) {
			// notify is valid only while holding the monitor; it wakes the draw thread parked in
			// wait for a scene, which surfaceDestroyed relies on to end the loop.
			if(Thread.holdsLock(sceneDataTransfer)) {
				sceneDataTransfer.notify();
			}
        }
	}
}
