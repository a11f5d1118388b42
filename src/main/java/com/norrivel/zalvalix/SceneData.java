/*
 * Holds one frame's worth of game state for drawing: HUD digits, the car's pose and control
 * inputs, scenery points, skid marks and per-track-piece visibility. initialise must run before
 * use, because the skid mark collections and the arrays stay null until then.
 */
package com.norrivel.zalvalix;

import android.graphics.Matrix;

public class SceneData  {
	
	public static final int STAGE_OF_DATA_READY_FOR_UPDATE = 0;
	public static final int STAGE_OF_DATA_READY_FOR_DISPLAY = 1;
	public static final int STAGE_OF_DATA_DISPLAYING = 2;
	
	public static final int TIME_DIGIT_BACKGROUND_WHITE = 0;
	public static final int TIME_DIGIT_BACKGROUND_GREEN = 1;
	public static final int TIME_DIGIT_BACKGROUND_RED = 2;
		
	Matrix matrixScene = new Matrix();
	
	int timeDigit1;
	int timeDigit2;
	int timeDigit3;
	int timeDigit4;
	int timeDigit5;
	int timeDigitBackground;
	int speedDigit1;
	int speedDigit2;
	int speedDigit3;
	
	/**
	 * The scenery arrays are sized to the maximum; sceneryDataSize counts the rows in use and
	 * starts at 0.
	 */
	int[] sceneryFaceDir;
	int sceneryDataSize;
    float[][] sceneryData;
	
    float carDirDeg;
    float motionDirDeg;
    float controlTurnPercent;
    float controlSpeedPercent;
    
    float carX;
    float carY;
    
    int start_light_frames;
    int vibrateLength;
    String message;
    int frame;
    
    int CENTER_SCREEN_TRANSFORMED_X;
	int CENTER_SCREEN_TRANSFORMED_Y;
	
	boolean nitrosFiring;
	int nitrosPercentRemaining;
	
	SkidMarkCollection skidMarksFrontLeft;
	SkidMarkCollection skidMarksFrontRight;
	SkidMarkCollection skidMarksOpponentFrontLeft;
	SkidMarkCollection skidMarksOpponentFrontRight;
	SkidMarkCollection skidMarksRearLeft;
	SkidMarkCollection skidMarksRearRight;
	SkidMarkCollection skidMarksOpponentRearLeft;
	SkidMarkCollection skidMarksOpponentRearRight;
	
	boolean[] trkVisible;
	int onTrackType;
	
	public void initialise( int trackPieceSize, int sceneryDataMaxSize ) {
		// The front wheels get two strips and the rear wheels four, for both the player and the
		// opponent.
		skidMarksFrontLeft = new SkidMarkCollection(2);
		skidMarksFrontRight = new SkidMarkCollection(2);
		
		skidMarksRearLeft = new SkidMarkCollection(4);
		skidMarksRearRight = new SkidMarkCollection(4);
		
		skidMarksOpponentFrontLeft = new SkidMarkCollection(2);
		skidMarksOpponentFrontRight = new SkidMarkCollection(2);
		
		skidMarksOpponentRearLeft = new SkidMarkCollection(4);
		skidMarksOpponentRearRight = new SkidMarkCollection(4);
		
		// One visibility flag per track piece.
		trkVisible = new boolean[ trackPieceSize ];
		
		sceneryDataSize = 0;
		// Three floats per scenery entry, with one face direction per entry alongside.
		sceneryData = new float[sceneryDataMaxSize][3];
		
		sceneryFaceDir = new int[ sceneryDataMaxSize ];		
	}		
}
