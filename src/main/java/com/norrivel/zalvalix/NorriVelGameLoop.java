/*
 * Runs the race on its own thread at 30 frames per second. It first loads the opponent replay, the
 * car's handling values and the track layout. Each frame it turns player input into car motion,
 * checks checkpoints, split times and scenery hits, records the player's replay, and passes a
 * filled SceneData to the draw loop. The draw loop object is the state the two threads share: they
 * meet through its pauseGame flag, its sceneDataTransfer slot (swapped under a lock) and fields
 * such as carType, trkPieces and the replay arrays. Input from other threads only writes volatile
 * control fields, and dismissing the UI dialogs calls resume to release the waiting loop. When the
 * car stops after the last checkpoint, the replay is compressed, car counts are settled and the
 * run is saved on the phone or sent to a server.
 */
package com.norrivel.zalvalix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.norrivel.zalvalix.common.Constants;
import com.norrivel.zalvalix.common.ReplayData;
import com.norrivel.zalvalix.common.ReplayDataPoint;
import com.norrivel.zalvalix.common.ReplayDataPoints;
import com.norrivel.zalvalix.common.TrackData;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Owns one game thread, which the constructor starts and which ends when run returns; isRunning
 * reports whether it is still going.
 */
public class NorriVelGameLoop implements Runnable {

	/**
	 * Frame count at which the last checkpoint was reached. It is compared with the opponent's and
	 * the ghost's completed times, where fewer frames is faster, and a tie counts as a win.
	 */
	private int finishedOnFrame;
	private NorriVelActivity parent;
	private NorriVelDrawLoopOpenGL drawLoop;

	public static final int SPLIT_TIME_WIDTH = 42;

	/**
	 * compressReplayData divides this by its numTracks argument; with the 5 track-data sections
	 * that gives 400, and that quotient sets the compression level.
	 */
	private static final int MAX_TOTAL_REPLAY_SIZE = 2000;
	// Lowest compression level ever used when saving replay data.
	private static final int MIN_COMPRESSION_LEVEL = 6;

	/**
	 * True from construction until run returns, including after run has caught a crash.
	 */
	private volatile boolean running;
	private Thread thread = null;
	/**
	 * Resume countdown. 5 means just resumed; while it is above zero the physics step is skipped,
	 * and each step below 5 costs one second of sleep.
	 */
	private volatile int unpausingCount;
	/**
	 * The last split shown, in frames. The next split is coloured by comparing it with this value.
	 */
	private int previousSplit;
	/**
	 * Race clock in frames at 30 per second. It is 0 before the start screen and held at 1 until
	 * the car first moves; after that it advances every unpaused frame. Slot frames - 1 of the
	 * replay is written each frame.
	 */
	private volatile int frames;
	/**
	 * Counts every loop pass, countdown or not; the car is held still until it reaches the end
	 * frame of the start lights.
	 */
	private int start_light_frames;
	/**
	 * Set when the last checkpoint is hit. It is cleared once the car has skidded to rest, just
	 * before handleRaceCompleted.
	 */
	private volatile boolean crossedFinishLine;
	/**
	 * One point per frame of the player's run, allocated up front with maxTimeAllowed + 1 slots.
	 */
	private ReplayDataPoint[] replayDataPlayerCurrent;
	/**
	 * Compressed player replay. initialiseRace creates it only if it is missing, and
	 * handleRaceCompleted fills it before saving.
	 */
	private ReplayDataPoints replayDataPlayerCompressesed;
	/**
	 * The opponent's entry frame for each track piece, used for split times. It starts as an empty
	 * array, so the split check's length test holds before an opponent is loaded.
	 */
	private int[] replayDataTimeOnTrackPiece;
	/**
	 * The player's first-entry frame for each track piece, or -1 once a piece has been entered
	 * again. It is saved with the replay.
	 */
	private int[] ourTimeOnTrackPiece;
	/**
	 * Set by handleRaceCompleted so that completion work runs only once per race; it also switches
	 * the overlay to the closing message.
	 */
	private volatile boolean pinkSlipRaceOver;
	/**
	 * Checkpoints in the order they must be passed; the last one is the finish line.
	 */
	private Checkpoint[] chkPts;
	/**
	 * Index of the next checkpoint the car must reach.
	 */
	private int checkPtNum;
	/**
	 * True while the car is on a checkpoint later than the required one; it shows a warning
	 * message.
	 */
	private boolean skippedCheckpoint;

	/**
	 * Scenery in track coordinates, one row per item holding type, x and y. The item's facing
	 * angle sits at the same index of sceneryFaceDirOriginal.
	 */
	private int[][] sceneryDataOriginal;
	private int[] sceneryFaceDirOriginal;

	/**
	 * Car position in track units. Replays store it multiplied by 10 as integers.
	 */
	private float carX;
	private float carY;
	/**
	 * Heading of the car body in degrees; steering changes it directly.
	 */
	private float carDirDeg;
	/**
	 * motionDirDeg wrapped into 0..359, used as the index into the sin and cos tables.
	 */
	private int motionDirInt;
	/**
	 * Direction the car actually moves. It lags carDirDeg by an amount set by traction, and this
	 * lag makes the car slide.
	 */
	private float motionDirDeg;
	/**
	 * Speed in internal units. The car moves carSpeed / 1000 units per frame.
	 */
	private float carSpeed;
	/**
	 * Gap between heading and travel direction. It is compared with SKID_ANGLE and
	 * SKID_ANGLE_FRONT to decide skid marks.
	 */
	private float skidAngleDeg;
	/**
	 * Lookup tables for whole degrees, so the physics step needs no trigonometry per frame.
	 */
	private float[] sinVals;
	private float[] cosVals;
	/**
	 * Skid trails for each of the player's wheels. The opponent set below is driven by the skid
	 * flags in the opponent's replay.
	 */
	private SkidMarkCollection skidMarksFrontLeft;
	private SkidMarkCollection skidMarksFrontRight;
	private SkidMarkCollection skidMarksRearLeft;
	private SkidMarkCollection skidMarksRearRight;
	private SkidMarkCollection skidMarksOpponentFrontLeft;
	private SkidMarkCollection skidMarksOpponentFrontRight;
	private SkidMarkCollection skidMarksOpponentRearLeft;
	private SkidMarkCollection skidMarksOpponentRearRight;

	/**
	 * Units of boost left, one used per boosting frame. It starts at MAX_NITROS, or MAX_KERS for
	 * the KERS car, whose charge braking refills.
	 */
	private volatile int nitrosAmount;
	private volatile boolean nitrosFiring;
	private volatile boolean autoBrake;

	/**
	 * Divisors for how fast the travel direction follows the heading: a larger value aligns more
	 * slowly and slides more. The grass value is used for any surface off the track pieces.
	 */
	private float tractionOnAsphalt;
	private float tractionOnDirt;
	private float tractionOnSnow;
	private float tractionOnGrass;
	private float tractionWithLockedBrakes;
	/**
	 * Per-car handling values set by setCarCharacteristics. Speeds are added per frame. Drags are
	 * kept-per-thousand factors, so 995 keeps 99.5% of the speed each frame.
	 */
	private float ACCELERATE_SPEED;
	private float BRAKE_SPEED;
	/**
	 * Below SPIN_WHEEL_UNTIL_SPEED, full throttle or braking leaves rear marks. Above
	 * SKID_FRONT_WHEELS_AFTER_SPEED, a wide slide also marks the front wheels.
	 */
	private float SPIN_WHEEL_UNTIL_SPEED;
	private float SKID_FRONT_WHEELS_AFTER_SPEED;
	private float TURN_SPEED_DEGREES;
	private float DRAG_ON_TRACK;
	private float DRAG_OFF_TRACK;
	/**
	 * Skid angles in degrees: past 17 the rear wheels mark, past 34 the front wheels also mark at
	 * speed.
	 */
	private static final float SKID_ANGLE = 17.0f;
	private static final float SKID_ANGLE_FRONT = 34.0f;
	/**
	 * 1 accelerates, -1 brakes, and 0 after the finish line. The car accelerates whenever no brake
	 * is held.
	 */
	private volatile float controlSpeedPercent = 1.0f;
	/**
	 * -1 steers left, 1 steers right and 0 goes straight. Its cube, times 20, also adds drag while
	 * turning.
	 */
	public volatile float controlTurnPercent = 0.0f;
	/**
	 * Chooses the divisor that turns speed into the displayed number.
	 */
	private boolean speedAsMPH;

	/**
	 * Texture ids for the time readout, right to left: hundredths units, hundredths tens, seconds
	 * units, seconds tens, and hundreds of seconds or a sign. setTimeTextures writes them.
	 */
	private int timeDigit1;
	private int timeDigit2;
	private int timeDigit3;
	private int timeDigit4;
	private int timeDigit5;
	private int timeDigitBackground;

	public volatile String gameLoopMessage;

	/**
	 * Track definition in five sections (info, pieces, checkpoints, scenery, lines), each an array
	 * of comma-separated fields.
	 */
	private String[][] trackData;

	/**
	 * Key bindings from preferences. They are only used while useKeys is set, and touch input is
	 * ignored then.
	 */
	private volatile boolean useKeys;
	private volatile int keyNitro;
	private volatile int keyBrake;
	private volatile int keyLeft;
	private volatile int keyRight;

	/**
	 * Friend race modes. Create means this player races first and the result goes to the chosen
	 * friend; local means both players use this device.
	 */
	private volatile boolean isFriendCreateRace;
	private volatile boolean isFriendLocalRace;
	/**
	 * Race id filled in when a friend's replay is loaded from the server, and passed back when
	 * this run is sent.
	 */
	private volatile long friendRaceId;

	/**
	 * Loop counter shared by createSinCosTables, loadTrackObjects, initialiseRace and run, all of
	 * which execute on the game thread.
	 */
	private int i;

	/**
	 * Section indexes in the colon-separated track data.
	 */
	private static final int DATA_INFO = 0;
	private static final int DATA_TRACK = 1;
	private static final int DATA_CHECKPOINT = 2;
	private static final int DATA_SCENERY = 3;
	private static final int DATA_LINES = 4;
	/**
	 * Field indexes within the info section.
	 */
	private static final int INFO_TRACK_NAME = 0;
	private static final int INFO_TRACK_BACKGROUND = 1;
	private static final int INFO_START_X = 3;
	private static final int INFO_START_Y = 4;
	private static final int INFO_START_DIR = 5;
	private static final int INFO_TRACK_AREA_WIDTH = 7;
	private static final int INFO_TRACK_AREA_HEIGHT = 8;

	/**
	 * Boost capacity in frames of firing; the KERS car has less but refills while braking.
	 */
	private static final int MAX_NITROS = 45;
	private static final int MAX_KERS = 24;

	/**
	 * Approximately pi / 180, for degree-to-radian conversion.
	 */
	private static final float TO_RADIANS = 0.01745328f;

	private static final long MILLISECOND_TO_NANOSECOND = 1000000L;
	private static final long SECOND_TO_NANOSECOND = 1000L * MILLISECOND_TO_NANOSECOND;

	public static final int SKID_MARK_FRONT_COLLECTION_SIZE = 2;
	public static final int SKID_MARK_REAR_COLLECTION_SIZE = 4;

	/**
	 * Values of onTrackType. NONE means the car is on no visible track piece, so it gets off-track
	 * drag and grass traction.
	 */
	public static final int TRACK_SURFACE_TPYE_NONE = 0;
	public static final int TRACK_SURFACE_TPYE_ASPHALT = 1;
	public static final int TRACK_SURFACE_TPYE_DIRT = 2;
	public static final int TRACK_SURFACE_TPYE_SNOW = 3;

	/**
	 * Starts the game thread straight away, so every load in initialiseGame and initialiseRace
	 * runs on that thread and not the caller's. pauseGame is cleared before the start so the loop
	 * does not wait before it has shown the start screen.
	 */
	public NorriVelGameLoop(NorriVelActivity pInterface, NorriVelDrawLoopOpenGL pDrawLoop, boolean pIsFriendCreateRace, boolean pIsFriendLocalRace) {
		// keep a reference to the interface so we can change anything on the
		// interface that we need to
		parent = pInterface;
		drawLoop = pDrawLoop;
		isFriendCreateRace = pIsFriendCreateRace;
		isFriendLocalRace = pIsFriendLocalRace;
		drawLoop.pauseGame = false;
		// An empty array makes the split check's index test fail safely until setOpponent supplies
		// the opponent's times.
		replayDataTimeOnTrackPiece = new int[0];

		// create the thread and start running
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isPinkSlipRaceFinished() {
		return pinkSlipRaceOver;
	}

	/**
	 * The opponent's completed time in frames, or 0 when no opponent replay is loaded.
	 */
	public int getPinkSlipOpponentScore() {
		if (drawLoop != null && drawLoop.replayDataOpponentStored != null) {
			return drawLoop.replayDataOpponentStored.getTimeCompleted();
		} else {
			return 0;
		}
	}

	public int getFrames() {
		return frames;
	}

	/**
	 * Called from dialog dismissals and the activity. It restores full throttle and arms the
	 * five-step countdown only once the race is under way (frames above 1). Dismissing the start
	 * screen leaves frames at 1, so the race begins without a countdown. It then wakes the loop
	 * waiting in run.
	 */
	public void resume() {
		synchronized (this) {
			controlSpeedPercent = 1.0f;
			if (frames > 1 && !pinkSlipRaceOver) {
				// if frames = 0, then haven't shown start screen yet and this
				// resume is probably from set up.
				unpausingCount = 5;
			}
			// notify must hold this object's lock, and run waits on the same object.
			if (drawLoop.pauseGame) {
				drawLoop.pauseGame = false;
				synchronized (this) {
					notify();
				}
			}
		}
	}

	/**
	 * Only raises the flag. The loop finishes its current frame and then waits at the top of the
	 * next pass.
	 */
	public void pause() {
		drawLoop.pauseGame = true;
	}

	/**
	 * Resumes first so a paused loop leaves wait. An interrupt that reaches the drawLoopReady
	 * sleep ends run. Interrupts in the other sleeps and in wait are swallowed, and the loop goes
	 * on until parent.keepRunning is false.
	 */
	public void stop() {
		if (drawLoop.pauseGame) {
			resume();
		}
		thread.interrupt();
	}

	/**
	 * Splits on ':' into five sections and each section on ','. Data with fewer than five sections
	 * throws an index error here.
	 */
	private static String[][] parseTrackData(String pTrackDataStr) {
		String[] trackDataAll = pTrackDataStr.split(":");
		String[][] trackData = { trackDataAll[DATA_INFO].split(","), trackDataAll[DATA_TRACK].split(","), trackDataAll[DATA_CHECKPOINT].split(","), trackDataAll[DATA_SCENERY].split(","),
				trackDataAll[DATA_LINES].split(",") };

		// A section without a comma splits into a single element. It is replaced by an empty
		// array, so the loaders build zero items from it.
		if (trackData[DATA_TRACK].length == 1) {
			trackData[DATA_TRACK] = new String[0];
		}
		if (trackData[DATA_CHECKPOINT].length == 1) {
			trackData[DATA_CHECKPOINT] = new String[0];
		}
		if (trackData[DATA_SCENERY].length == 1) {
			trackData[DATA_SCENERY] = new String[0];
		}
		if (trackData[DATA_LINES].length == 1) {
			trackData[DATA_LINES] = new String[0];
		}
		return trackData;
	}

	/**
	 * Reads drawLoop.carType and trackNum, so it must run after loadReplayDataAndOpponents, which
	 * may replace both with the friend opponent's car and track.
	 */
	private void parseTrackData() {
		if (drawLoop.isRaceAgainstFriend) {
			trackData = NorriVelGameLoop.parseTrackData(TrackData.getTrackDataForFriendRace(drawLoop.trackNum));
		} else {
			trackData = NorriVelGameLoop.parseTrackData(TrackData.getTrackData(drawLoop.carType, drawLoop.trackNum));
		}
	}

	/**
	 * Each car type shares one set of values with its _FINISHED variant. Traction values are the
	 * same for every car; cars differ in acceleration, braking, drag, skid speeds and turn rate.
	 * carHasNitros also decides whether touch and key boost do anything. A type not listed leaves
	 * the fields as they were.
	 */
	private void setCarCharacteristics() {
		switch (drawLoop.carType) {
		case Constants.CAR_TYPE_SCOOTER:
		case Constants.CAR_TYPE_SCOOTER_FINISHED:
			drawLoop.carHasNitros = true;
			ACCELERATE_SPEED = 100.0f;
			BRAKE_SPEED = 80.0f;
			DRAG_ON_TRACK = 970.0f;
			DRAG_OFF_TRACK = 940.0f;
			SPIN_WHEEL_UNTIL_SPEED = 2000.0f;
			SKID_FRONT_WHEELS_AFTER_SPEED = 1000.0f;
			TURN_SPEED_DEGREES = 2.3f;
			tractionOnAsphalt = 10.0f;
			tractionOnDirt = 15.0f;
			tractionOnSnow = 25.0f;
			tractionOnGrass = 30.0f;
			tractionWithLockedBrakes = 25.0f;
			break;
		case Constants.CAR_TYPE_SUV:
		case Constants.CAR_TYPE_SUV_FINISHED:
			drawLoop.carHasNitros = false;
			ACCELERATE_SPEED = 30.0f;
			BRAKE_SPEED = 40.0f;
			DRAG_ON_TRACK = 996.0f;
			DRAG_OFF_TRACK = 980.0f;
			SPIN_WHEEL_UNTIL_SPEED = 1500.0f;
			SKID_FRONT_WHEELS_AFTER_SPEED = 1000.0f;
			TURN_SPEED_DEGREES = 2.9f;
			tractionOnAsphalt = 10.0f;
			tractionOnDirt = 15.0f;
			tractionOnSnow = 25.0f;
			tractionOnGrass = 30.0f;
			tractionWithLockedBrakes = 25.0f;
			break;
		case Constants.CAR_TYPE_STREET_RACER:
		case Constants.CAR_TYPE_STREET_RACER_FINISHED:
			drawLoop.carHasNitros = true;
			ACCELERATE_SPEED = 43.0f;
			BRAKE_SPEED = 60.0f;
			DRAG_ON_TRACK = 995.0f;
			DRAG_OFF_TRACK = 960.0f;
			SPIN_WHEEL_UNTIL_SPEED = 2500.0f;
			SKID_FRONT_WHEELS_AFTER_SPEED = 1500.0f;
			TURN_SPEED_DEGREES = 3.2f;
			tractionOnAsphalt = 10.0f;
			tractionOnDirt = 15.0f;
			tractionOnSnow = 25.0f;
			tractionOnGrass = 30.0f;
			tractionWithLockedBrakes = 25.0f;
			break;
		case Constants.CAR_TYPE_CONVERTIBLE:
		case Constants.CAR_TYPE_CONVERTIBLE_FINISHED:
			drawLoop.carHasNitros = true;
			ACCELERATE_SPEED = 50.0f;
			BRAKE_SPEED = 80.0f;
			DRAG_ON_TRACK = 995.0f;
			DRAG_OFF_TRACK = 950.0f;
			SPIN_WHEEL_UNTIL_SPEED = 3000.0f;
			SKID_FRONT_WHEELS_AFTER_SPEED = 1500.0f;
			TURN_SPEED_DEGREES = 4.0f;
			tractionOnAsphalt = 10.0f;
			tractionOnDirt = 15.0f;
			tractionOnSnow = 25.0f;
			tractionOnGrass = 30.0f;
			tractionWithLockedBrakes = 25.0f;
			break;
		case Constants.CAR_TYPE_MOTORCYCLE:
		case Constants.CAR_TYPE_MOTORCYCLE_FINISHED:
			drawLoop.carHasNitros = false;
			ACCELERATE_SPEED = 80.0f;
			BRAKE_SPEED = 70.0f;
			DRAG_ON_TRACK = 993.0f;
			DRAG_OFF_TRACK = 950.0f;
			SPIN_WHEEL_UNTIL_SPEED = 3200.0f;
			SKID_FRONT_WHEELS_AFTER_SPEED = 1500.0f;
			TURN_SPEED_DEGREES = 4.0f;
			tractionOnAsphalt = 10.0f;
			tractionOnDirt = 15.0f;
			tractionOnSnow = 25.0f;
			tractionOnGrass = 30.0f;
			tractionWithLockedBrakes = 25.0f;
			break;
		case Constants.CAR_TYPE_EXOTIC:
		case Constants.CAR_TYPE_EXOTIC_FINISHED:
			drawLoop.carHasNitros = false;
			ACCELERATE_SPEED = 55.0f;
			BRAKE_SPEED = 100.0f;
			DRAG_ON_TRACK = 995.0f;
			DRAG_OFF_TRACK = 950.0f;
			SPIN_WHEEL_UNTIL_SPEED = 3500.0f;
			SKID_FRONT_WHEELS_AFTER_SPEED = 1500.0f;
			TURN_SPEED_DEGREES = 4.6f;
			tractionOnAsphalt = 10.0f;
			tractionOnDirt = 15.0f;
			tractionOnSnow = 25.0f;
			tractionOnGrass = 30.0f;
			tractionWithLockedBrakes = 25.0f;
			break;
		case Constants.CAR_TYPE_RACE_CAR_STANDARD:
		case Constants.CAR_TYPE_RACE_CAR_STANDARD_FINISHED:
			drawLoop.carHasNitros = false;
			ACCELERATE_SPEED = 100.0f;
			BRAKE_SPEED = 160.0f;
			DRAG_ON_TRACK = 993.0f;
			DRAG_OFF_TRACK = 950.0f;
			SPIN_WHEEL_UNTIL_SPEED = 4000.0f;
			SKID_FRONT_WHEELS_AFTER_SPEED = 1500.0f;
			TURN_SPEED_DEGREES = 5.0f;
			tractionOnAsphalt = 10.0f;
			tractionOnDirt = 15.0f;
			tractionOnSnow = 25.0f;
			tractionOnGrass = 30.0f;
			tractionWithLockedBrakes = 25.0f;
			break;
		case Constants.CAR_TYPE_RACE_CAR_KERS:
		case Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED:
			drawLoop.carHasNitros = true;
			ACCELERATE_SPEED = 95.0f;
			BRAKE_SPEED = 160.0f;
			DRAG_ON_TRACK = 993.0f;
			DRAG_OFF_TRACK = 950.0f;
			SPIN_WHEEL_UNTIL_SPEED = 4000.0f;
			SKID_FRONT_WHEELS_AFTER_SPEED = 1500.0f;
			TURN_SPEED_DEGREES = 5.0f;
			tractionOnAsphalt = 10.0f;
			tractionOnDirt = 15.0f;
			tractionOnSnow = 25.0f;
			tractionOnGrass = 30.0f;
			tractionWithLockedBrakes = 25.0f;
			break;
		}
	}

	/**
	 * Shifts the first 66 replay points left in x: by 330 at point 0, shrinking by 5 per point to
	 * 5 at point 65. Since replays store x times 10, that is at most 33 track units. Later points
	 * are untouched, and the length check handles shorter replays.
	 */
	private static void spaceOutOpponent(ReplayDataPoint[] pReplayData) {
		for (int j = 0; j < 5 * 13 + 1; j++) {
			if (j < pReplayData.length) {
				pReplayData[j].x = pReplayData[j].x - (330 - j * 5);
			}
		}
	}

	/**
	 * Picks a level from the run length, keeps every level-th point, and returns the level through
	 * pCompressionLevel so uncompressReplayData can rebuild the run.
	 */
	private static ReplayDataPoint[] compressReplayData(int numTracks, ReplayDataPoint[] pUncompressedData, IntegerValue pCompressionLevel) {
		// Set the compression level based on how much data we need to
		// save.
		int dataLength;
		// Counts points up to the first one whose x is 0, which marks the end of the recorded run.
		for (dataLength = 0; dataLength < pUncompressedData.length && pUncompressedData[dataLength].x != 0; dataLength++) {
		}
		// With numTracks 5 the divisor is 400, so the level is dataLength / 400; 3600 frames give
		// level 9. Shorter runs fall below the minimum and are raised to 6, so 1200 frames keep
		// 200 points.
		pCompressionLevel.value = dataLength / (MAX_TOTAL_REPLAY_SIZE / numTracks);
		// Never go below the minimum compression level.
		pCompressionLevel.value = Math.max(MIN_COMPRESSION_LEVEL, pCompressionLevel.value);

		// Keeps indexes 0, level, 2 * level and so on. Points after the last whole step are
		// dropped, so 1205 points at level 6 keep 200.
		ReplayDataPoint[] compressedData = new ReplayDataPoint[dataLength / pCompressionLevel.value];
		for (int i = 0; i < compressedData.length; i++) {
			compressedData[i] = pUncompressedData[pCompressionLevel.value * i];
		}
		return compressedData;
	}

	/**
	 * Level 1 returns the input as it is. Otherwise each gap between neighbouring stored points
	 * gets level - 1 interpolated points, so n points at level 6 become (n - 1) * 6; the last
	 * stored point is not included. Empty input gives an empty array.
	 */
	private static ReplayDataPoint[] uncompressReplayData(int pCompressionLevel, ReplayDataPoint[] pCompressedData) {
		ReplayDataPoint[] uncompressedData;
		if (pCompressionLevel == 1) {
			uncompressedData = pCompressedData;
		} else {
			// create enough space for the uncompressed data
			uncompressedData = new ReplayDataPoint[Math.max(0, (pCompressedData.length - 1) * pCompressionLevel)];
			// add compressed data into replay data and interpolate for the
			// missing data
			for (int i = 1; i < pCompressedData.length; i++) {
				int x1 = pCompressedData[i-1].x;
				int y1 = pCompressedData[i-1].y;
				int dir1 = pCompressedData[i-1].carDir;
				int x2 = pCompressedData[i].x;
				int y2 = pCompressedData[i].y;
				int dir2 = pCompressedData[i].carDir;
				
				// Unwraps headings across 0/360 so interpolation takes the short way. 350 to 10
				// becomes 350 to 370, and step 3 of 6 gives 360.
				if (Math.abs(dir2 - dir1) > 180){
					if (dir2 < 180){
						dir2 = dir2 + 360;
					} else {
						dir1 = dir1 + 360;
					}
				}				
				
				for (int j = 0; j < pCompressionLevel; j++) {
					// Slot 0 of each gap reuses the stored point object itself, not a copy.
					if (j == 0) {
						uncompressedData[(i - 1) * pCompressionLevel] = pCompressedData[i-1];
					} else {
						// Integer interpolation toward the next point: x1 100 and x2 160 at level
						// 6 give 110, 120, 130, 140 and 150.
						int x = ((x2 - x1) * j) / pCompressionLevel + x1;
						int y = ((y2 - y1) * j) / pCompressionLevel + y1;
						int dir = ((dir2 - dir1) * j) / pCompressionLevel + dir1;
						int index = ((i - 1) * pCompressionLevel) + j;
						uncompressedData[index] = new ReplayDataPoint();
						uncompressedData[index].x = x;
						uncompressedData[index].y = y;
						uncompressedData[index].carDir = (short) dir;
						// Brake light, boost and skid flags are held from the earlier point, not
						// interpolated.
						uncompressedData[index].brakeLight = pCompressedData[i-1].brakeLight;
						uncompressedData[index].nitros = pCompressedData[i-1].nitros;
						uncompressedData[index].skidFront = pCompressedData[i-1].skidFront;
						uncompressedData[index].skidRear = pCompressedData[i-1].skidRear;
					}
				}
			}
		}
		return uncompressedData;
	}

	/**
	 * Decodes a stored opponent: no point set gives an empty opponent; otherwise the points are
	 * uncompressed, staggered at the start, and stored with the opponent's per-piece times.
	 */
	private void setOpponent(ReplayData pDataObj) {
		if (pDataObj != null) {
			try {
				ReplayDataPoints dataPointsObj = pDataObj.getReplayDataPoints();
				if (dataPointsObj == null) {
					drawLoop.replayDataOpponent1 = new ReplayDataPoint[0];
				} else {
					ReplayDataPoint[] data = dataPointsObj.getReplayData();
					data = uncompressReplayData(dataPointsObj.getReplayDataCompressionLevel(), data);
					// Shift the opponent's first frames along x.
					spaceOutOpponent(data);
					drawLoop.replayDataOpponent1 = data;
					replayDataTimeOnTrackPiece = pDataObj.getTimeOnTrackPiece();
				}
			} catch (Throwable e) {
				// Any decoding failure is logged and skipped, leaving earlier values in place; if
				// it fails before the last step, replayDataTimeOnTrackPiece stays empty and no
				// splits show.
				Log.e("ZalvaLix", "*** Replay data is corrupt ***");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills drawLoop.replayDataOpponentStored and carsCount for the race mode. Outside friend
	 * races it also loads the personal best ghost; the ghost replay is decoded only when that
	 * preference is on.
	 */
	private void loadReplayDataAndOpponents() {
		if (drawLoop.isRaceAgainstFriend) {
			if (isFriendCreateRace) {
				// Creating a friend race: the opponent has no points and Integer.MAX_VALUE as its
				// completed time, so any finish compares as not slower.
				drawLoop.replayDataOpponentStored = new ReplayData(1, 0L, "", "", "", "", 0.0f, 0.0f, drawLoop.carType, 0, 0, 0, drawLoop.trackNum, Integer.MAX_VALUE, new int[0],
						new ReplayDataPoints());
				drawLoop.carsCount = 0;
			} else {
				// IntegerValue and LongValue are out-parameters that the loader fills with our car
				// count and the race id.
				IntegerValue ourCarCount = new IntegerValue();
				LongValue raceId = new LongValue();
				if (isFriendLocalRace) {
					drawLoop.replayDataOpponentStored = PhoneMemoryMgr.loadReplayData(parent, ourCarCount);
				} else {
					drawLoop.replayDataOpponentStored = NetworkMgr.loadFriendReplayDataFromServer(drawLoop.friendId, raceId, ourCarCount);
				}
				// Copied even when loading returned null.
				friendRaceId = raceId.value;
				drawLoop.carsCount = ourCarCount.value;
				// The opponent's car and track replace ours, and setCarCharacteristics and
				// parseTrackData read them later.
				if (drawLoop.replayDataOpponentStored != null) {
					// override the car and track now we know what the opponent
					// has
					drawLoop.carType = drawLoop.replayDataOpponentStored.getCarType();
					drawLoop.trackNum = drawLoop.replayDataOpponentStored.getTrackNum();
				}
			}
		} else {
			// Racing the best players sends an empty exclusion list, so past opponents may return;
			// otherwise previously raced opponents are excluded.
			boolean raceBestPlayers = PreferencesDialog.getRaceBestPlayers(parent);
			Vector<Long> excludeUIDs;
			if (raceBestPlayers) {
				excludeUIDs = new Vector<Long>();
			} else {
				excludeUIDs = PreferencesDialog.getRacedOpponents(parent);
			}
			// Add player id so that it is not included in the returned opponents.
			excludeUIDs.add(PreferencesDialog.getPlayerUID(parent));
			drawLoop.replayDataOpponentStored = NetworkMgr.loadReplayDataFromServer(drawLoop.carType, drawLoop.trackNum, raceBestPlayers, excludeUIDs);
			drawLoop.carsCount = PreferencesDialog.getCarsCount(parent, false);
			// The ghost is loaded only outside friend races.
			drawLoop.personalBestGhost = PhoneMemoryMgr.loadGhostReplayData(parent, drawLoop.carType, drawLoop.trackNum);
		}
		SharedPreferences settings = parent.getSharedPreferences("norriVelPrefs", Context.MODE_PRIVATE);
		// A decoding failure leaves personalBestReplayData unset.
		if (drawLoop.personalBestGhost != null && PreferencesDialog.getPersonalBestGhostCar(settings)) {
			try {
				ReplayDataPoints dataPoints = drawLoop.personalBestGhost.getReplayDataPoints();
				ReplayDataPoint[] dataArray = dataPoints.getReplayData();
				dataArray = uncompressReplayData(dataPoints.getReplayDataCompressionLevel(), dataArray);
				drawLoop.personalBestReplayData = dataArray;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	// Create these tables so we don't need to calculate them every frame.
	private void createSinCosTables() {
		// Indexed by whole degrees 0 to 359, matching motionDirInt.
		sinVals = new float[360];
		cosVals = new float[360];
		for (i = 0; i < 360; i++) {
			sinVals[i] = (float) Math.sin(i * TO_RADIANS);
		}
		for (i = 0; i < 360; i++) {
			cosVals[i] = (float) Math.cos(i * TO_RADIANS);
		}
	}

	/**
	 * Order matters here. Replay loading may replace carType and trackNum, and
	 * setCarCharacteristics and parseTrackData both read them afterwards.
	 */
	private void initialiseGame() {
		frames = 0;
		speedAsMPH = PreferencesDialog.getSpeedDisplayMPH(parent);
		skidMarksFrontLeft = new SkidMarkCollection(SKID_MARK_FRONT_COLLECTION_SIZE);
		skidMarksFrontRight = new SkidMarkCollection(SKID_MARK_FRONT_COLLECTION_SIZE);
		skidMarksRearLeft = new SkidMarkCollection(SKID_MARK_REAR_COLLECTION_SIZE);
		skidMarksRearRight = new SkidMarkCollection(SKID_MARK_REAR_COLLECTION_SIZE);
		skidMarksOpponentFrontLeft = new SkidMarkCollection(SKID_MARK_FRONT_COLLECTION_SIZE);
		skidMarksOpponentFrontRight = new SkidMarkCollection(SKID_MARK_FRONT_COLLECTION_SIZE);
		skidMarksOpponentRearLeft = new SkidMarkCollection(SKID_MARK_REAR_COLLECTION_SIZE);
		skidMarksOpponentRearRight = new SkidMarkCollection(SKID_MARK_REAR_COLLECTION_SIZE);

		SharedPreferences settings = parent.getSharedPreferences("norriVelPrefs", Context.MODE_PRIVATE);
		useKeys = PreferencesExtraDialog.getUseKeys(settings);
		keyNitro = PreferencesExtraDialog.getNitroKey(settings);
		keyBrake = PreferencesExtraDialog.getBrakeKey(settings);
		keyLeft = PreferencesExtraDialog.getLeftKey(settings);
		keyRight = PreferencesExtraDialog.getRightKey(settings);
		autoBrake = PreferencesDialog.getAutoBrake(settings);

		loadReplayDataAndOpponents();

		setCarCharacteristics();
		parseTrackData();

		// The tables are skipped if the activity is already closing; run's loop, which also checks
		// keepRunning, then never reads them.
		if (parent.keepRunning) {
			createSinCosTables();
		}
	}

	/**
	 * Returns true only for a bound key while useKeys is on, so the caller can handle other keys.
	 * Releasing either turn key straightens the car, even if the other turn key is still held.
	 */
	public boolean updateKey(int pKeyCode, boolean pKeyDown) {
		// return if we updated a key or not.
		boolean result = false;
		if (useKeys) {
			if (pKeyCode == keyBrake) {
				if (pKeyDown) {
					controlSpeedPercent = -1.0f;
				} else {
					controlSpeedPercent = 1.0f;
				}
				result = true;
			} else if (pKeyCode == keyLeft) {
				if (pKeyDown) {
					controlTurnPercent = -1.0f;
				} else {
					controlTurnPercent = 0.0f;
				}
				result = true;
			} else if (pKeyCode == keyRight) {
				if (pKeyDown) {
					controlTurnPercent = 1.0f;
				} else {
					controlTurnPercent = 0.0f;
				}
				result = true;
			} else if (pKeyCode == keyNitro) {
				// Boost only starts while the car has it and charge remains; any other nitro key
				// event, including release, stops it.
				if (pKeyDown && drawLoop.carHasNitros && nitrosAmount > 0) {
					nitrosFiring = true;
				} else {
					nitrosFiring = false;
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Reads pieces from a flat list of integers: a type, two point pairs (8 ints), then 4 more for
	 * a third pair unless the type is one of the listed straight, crossover or intersection types.
	 * The read position depends on the type, so every piece must carry the right field count.
	 */
	private void createTrackPieces(String[] pTrackDataStrs) {
		// Initial capacity is a size estimate only; the vector grows as needed.
		Vector<TrackPiece> trackPieces = new Vector<TrackPiece>(pTrackDataStrs.length / 10);
		int i;
		for (i = 0; i < pTrackDataStrs.length;) {
			int trackType = Integer.parseInt(pTrackDataStrs[i++]);
			int pt1x1 = Integer.parseInt(pTrackDataStrs[i++]);
			int pt1y1 = Integer.parseInt(pTrackDataStrs[i++]);
			int pt1x2 = Integer.parseInt(pTrackDataStrs[i++]);
			int pt1y2 = Integer.parseInt(pTrackDataStrs[i++]);
			int pt2x1 = Integer.parseInt(pTrackDataStrs[i++]);
			int pt2y1 = Integer.parseInt(pTrackDataStrs[i++]);
			int pt2x2 = Integer.parseInt(pTrackDataStrs[i++]);
			int pt2y2 = Integer.parseInt(pTrackDataStrs[i++]);
			// Every track type except these has a third pair of points.
			if (trackType != TrackPiece.TRACK_TPYE_ASPHALT_STRAIGHT && trackType != TrackPiece.TRACK_TPYE_DIRT_STRAIGHT && trackType != TrackPiece.TRACK_TPYE_SNOW_STRAIGHT
					&& trackType != TrackPiece.TRACK_TPYE_RACE_TRACK_STRAIGHT && trackType != TrackPiece.TRACK_TPYE_ASPHALT_CROSSOVER && trackType != TrackPiece.TRACK_TPYE_ASPHALT_INTERSECTION) {
				int pt3x1 = Integer.parseInt(pTrackDataStrs[i++]);
				int pt3y1 = Integer.parseInt(pTrackDataStrs[i++]);
				int pt3x2 = Integer.parseInt(pTrackDataStrs[i++]);
				int pt3y2 = Integer.parseInt(pTrackDataStrs[i++]);
				if (trackPieces != null) {
					trackPieces.add(new TrackPiece(trackType, pt1x1, pt1y1, pt1x2, pt1y2, pt2x1, pt2y1, pt2x2, pt2y2, pt3x1, pt3y1, pt3x2, pt3y2));
				}
			} else {
				if (trackPieces != null) {
					trackPieces.add(new TrackPiece(trackType, pt1x1, pt1y1, pt1x2, pt1y2, pt2x1, pt2y1, pt2x2, pt2y2));
				}
			}
		}
		// Create an array of track objects from a vector.
		drawLoop.trkPieces = new TrackPiece[trackPieces.size()];
		for (i = 0; i < trackPieces.size(); i++) {
			drawLoop.trkPieces[i] = trackPieces.get(i);
		}
	}

	/**
	 * Builds checkpoints from groups of 4 ints, track lines from groups of 5 and scenery from
	 * groups of 4. Integer division drops any incomplete group at the end.
	 */
	private void loadTrackObjects() {
		// load the track pieces
		createTrackPieces(trackData[DATA_TRACK]);

		// split the check points into sets of 4 so we can make them into
		// Checkpoint objects
		chkPts = new Checkpoint[trackData[DATA_CHECKPOINT].length / 4];
		// Each checkpoint gets its 4 consecutive fields, in order.
		for (i = 0; i < chkPts.length; i++) {
			chkPts[i] = new Checkpoint(Integer.parseInt(trackData[DATA_CHECKPOINT][i * 4]), Integer.parseInt(trackData[DATA_CHECKPOINT][i * 4 + 1]),
					Integer.parseInt(trackData[DATA_CHECKPOINT][i * 4 + 2]), Integer.parseInt(trackData[DATA_CHECKPOINT][i * 4 + 3]));
		}
		// split the track line objects into sets of 5 so we can make them into TrackLine objects
		drawLoop.lines = new TrackLine[trackData[DATA_LINES].length / 5];
		for (i = 0; i < drawLoop.lines.length; i++) {
			drawLoop.lines[i] = new TrackLine(Integer.parseInt(trackData[DATA_LINES][i * 5]), Integer.parseInt(trackData[DATA_LINES][i * 5 + 1]), Integer.parseInt(trackData[DATA_LINES][i * 5 + 2]), Integer
					.parseInt(trackData[DATA_LINES][i * 5 + 3]), Integer.parseInt(trackData[DATA_LINES][i * 5 + 4]));
		}
		// Array.newInstance builds an n by 3 int array for type, x and y.
		int[] sceneryDims = { trackData[DATA_SCENERY].length / 4, 3 };
		sceneryDataOriginal = (int[][]) Array.newInstance(int.class, sceneryDims); // id,x,y and angle stored in set of 4
		sceneryFaceDirOriginal = new int[sceneryDataOriginal.length];
		// This loop declares its own i, so the shared field is not touched.
		for (int i = 0; i < sceneryDataOriginal.length; i++) {
			sceneryDataOriginal[i][0] = Integer.parseInt(trackData[DATA_SCENERY][i * 4 + 0]); // type
			sceneryDataOriginal[i][1] = Integer.parseInt(trackData[DATA_SCENERY][i * 4 + 1]); // x
			sceneryDataOriginal[i][2] = Integer.parseInt(trackData[DATA_SCENERY][i * 4 + 2]); // y
			sceneryFaceDirOriginal[i] = Integer.parseInt(trackData[DATA_SCENERY][i * 4 + 3]); // angle
		}
	}

	/**
	 * Called from the game thread; the dialog is built on the UI thread. Every variant calls
	 * resume when dismissed, which releases the loop paused by showStartScreen.
	 */
	private void openPinkSlipStartScreen() {
		parent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Creating a friend race: local play shows a Player 1 screen and remote play shows
				// only a race button. Every other race shows the opponent start dialog.
				if (drawLoop.isRaceAgainstFriend && isFriendCreateRace) {
					if (isFriendLocalRace) {
						LocalPlayer1StartDialog dialogPlayer1 = new LocalPlayer1StartDialog(parent);
						dialogPlayer1.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface pDialog) {
								resume();
							}
						});
						// Show the start screen for Player 1
						dialogPlayer1.show();
					} else {
						// This is a friend against friend race and we are creating the race.  So just display a race button.
						final Dialog dialog = new Dialog(parent);
						// No title bar for this thin dialog.
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.race_friend_start_race_dialog);
						dialog.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface pDialog) {
								resume();
							}
						});
						ImageButton btnRace = (ImageButton) dialog.findViewById(R.id.buttonRace);
						btnRace.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				} else {
					PinkSlipRaceStartDialog startDialog = new PinkSlipRaceStartDialog(parent, isFriendLocalRace, drawLoop.replayDataOpponentStored, drawLoop.carType, drawLoop.carsCount);
					startDialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface pDialog) {
							resume();
						}
					});
					startDialog.show();
				}
			}
		});
	}

	/**
	 * Shows one instruction layout and, when it is dismissed, chains to the next. Steering leads
	 * to brake (manual brakes only, if not yet shown) or else boost; brake leads to boost. Any
	 * other layout ends the chain by opening the start screen, with a toast when auto brake is on.
	 * The brake screen is marked shown when it is queued.
	 */
	private void showControlInstructions(final int pInstructions) {
		parent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(parent);
				// No title bar for this thin dialog.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// pInstructions is a layout id that must contain a buttonOK view.
				dialog.setContentView(pInstructions);
				dialog.show();
				Button btn = (Button) dialog.findViewById(R.id.buttonOK);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface pDialog) {
						switch (pInstructions) {
						case R.layout.instructions_steering:
							if (!autoBrake && !PreferencesDialog.getShownManualBrakeInstructions(parent)) {
								showControlInstructions(R.layout.instructions_brake);
								PreferencesDialog.setShownManualBrakeInstructions(parent);
							} else {
								showControlInstructions(R.layout.instructions_boost);
							}
							break;
						case R.layout.instructions_brake:
							showControlInstructions(R.layout.instructions_boost);
							break;
						default:
							openPinkSlipStartScreen();
							if (autoBrake) {
								Toast.makeText(parent, "Automatic braking is on.", Toast.LENGTH_LONG).show();
							}
							break;
						}
					}
				});
			}
		});
	}

	/**
	 * Called once from the loop at frame 0. It does nothing without an opponent, in which case
	 * setOpponents has asked the activity to finish, or after the finish is crossed. Otherwise it
	 * pauses the loop until a dialog's dismissal calls resume.
	 */
	public void showStartScreen() {
		if (drawLoop.replayDataOpponentStored != null && !crossedFinishLine) {
			pause();
			// A friend replay carrying this player's own id: the id is cleared and a warning
			// shown, and OK opens the start screen without instructions.
			if (drawLoop.isRaceAgainstFriend && drawLoop.replayDataOpponentStored.getPlayerId() == PreferencesDialog.getPlayerUID(parent)) {
				drawLoop.replayDataOpponentStored.clearPlayerId();
				// Warn the player that he is racing against himself and if he finishes the race it will be deleted.
				parent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder alert1 = new AlertDialog.Builder(parent);
						alert1.setTitle("Racing Yourself");
						alert1.setMessage("It looks like you are racing against yourself.  If you finish this race, it will be deleted.");

						alert1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								openPinkSlipStartScreen();
							}
						});

						alert1.show();
					}
				});
			} else {
				// Steering instructions start the full chain. Otherwise the brake screen still
				// shows if it is due, and if not the start screen opens directly.
				if (!PreferencesDialog.getShownInstructions(parent)) {
					showControlInstructions(R.layout.instructions_steering);
				}
				// if the instructions were already shown, the brake instructions may still need to be shown
				else if (!autoBrake && !PreferencesDialog.getShownManualBrakeInstructions(parent)) {
					showControlInstructions(R.layout.instructions_brake);
					PreferencesDialog.setShownManualBrakeInstructions(parent);
				} else {
					openPinkSlipStartScreen();
				}
			}
		}
	}

	/**
	 * Maps 0 to 9 to digit textures; any other value, including negatives, gives the dot texture.
	 */
	private static int getNumberTexture(int pNum) {
		int i = 0;
		switch (pNum) {
		case 0:
			i = NorriVelDrawLoopOpenGL.TEXTURE_NUM_0;
			break;
		case 1:
			i = NorriVelDrawLoopOpenGL.TEXTURE_NUM_1;
			break;
		case 2:
			i = NorriVelDrawLoopOpenGL.TEXTURE_NUM_2;
			break;
		case 3:
			i = NorriVelDrawLoopOpenGL.TEXTURE_NUM_3;
			break;
		case 4:
			i = NorriVelDrawLoopOpenGL.TEXTURE_NUM_4;
			break;
		case 5:
			i = NorriVelDrawLoopOpenGL.TEXTURE_NUM_5;
			break;
		case 6:
			i = NorriVelDrawLoopOpenGL.TEXTURE_NUM_6;
			break;
		case 7:
			i = NorriVelDrawLoopOpenGL.TEXTURE_NUM_7;
			break;
		case 8:
			i = NorriVelDrawLoopOpenGL.TEXTURE_NUM_8;
			break;
		case 9:
			i = NorriVelDrawLoopOpenGL.TEXTURE_NUM_9;
			break;
		default:
			i = NorriVelDrawLoopOpenGL.TEXTURE_NUM_DOT;
			break;
		}
		return i;
	}

	/**
	 * Turns a frame count at 30 per second into the five time digits. Example, 95 frames: 3
	 * seconds and (5 * 100) / 30 = 16 hundredths, giving digits 6, 1 and 3, with the tens slot set
	 * to 0 because seconds is under 10.
	 */
	private void setTimeTextures(int pSplitTime, boolean pAddPlusMinusSign) {
		int absSplit;
		if (pSplitTime < 0) {
			absSplit = 0 - pSplitTime;
		} else {
			absSplit = pSplitTime;
		}
		int seconds = ((absSplit) / 30);
		int millisecons = (((absSplit) - (seconds * 30)) * 100) / 30;
		// Past 999 seconds every slot shows 9 and no sign is drawn.
		if (seconds > 999) {
			timeDigit1 = NorriVelDrawLoopOpenGL.TEXTURE_NUM_9;
			timeDigit2 = NorriVelDrawLoopOpenGL.TEXTURE_NUM_9;
			timeDigit3 = NorriVelDrawLoopOpenGL.TEXTURE_NUM_9;
			timeDigit4 = NorriVelDrawLoopOpenGL.TEXTURE_NUM_9;
			timeDigit5 = NorriVelDrawLoopOpenGL.TEXTURE_NUM_9;
		} else {
			timeDigit1 = getNumberTexture(millisecons % 10);
			timeDigit2 = getNumberTexture(millisecons / 10);
			timeDigit3 = getNumberTexture(seconds % 10);
			// Leading tens and hundreds slots are set to 0, not to a digit texture, when the time
			// is too short to need them.
			if (seconds > 9) {
				timeDigit4 = getNumberTexture((seconds / 10) % 10);
			} else {
				timeDigit4 = 0;
			}
			// With a sign, the hundreds slot holds minus or plus, so a signed time shows only its
			// last two whole-second digits.
			if (pAddPlusMinusSign) {
				if (pSplitTime < 0) {
					timeDigit5 = NorriVelDrawLoopOpenGL.TEXTURE_NUM_MINUS;
				} else {
					timeDigit5 = NorriVelDrawLoopOpenGL.TEXTURE_NUM_PLUS;
				}
			} else {
				if (seconds > 99) {
					timeDigit5 = getNumberTexture((seconds / 100) % 10);
				} else {
					timeDigit5 = 0;
				}
			}
		}
	}

	/**
	 * Without an opponent replay, the activity is asked to finish on the UI thread.
	 */
	private void setOpponents() {
		if (drawLoop.replayDataOpponentStored != null) {
			setOpponent(drawLoop.replayDataOpponentStored);
		} else {
			parent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					parent.finish();
				}
			});
		}
	}

	/**
	 * Resets per-race state and loads the track geometry. It must follow initialiseGame, because
	 * it reads trackData, carType and the skid collections created there.
	 */
	private void initialiseRace() {
		start_light_frames = 0;

		if (replayDataPlayerCompressesed == null) {
			replayDataPlayerCompressesed = new ReplayDataPoints();
		}

		skidMarksRearLeft.reset();
		skidMarksRearRight.reset();
		skidMarksFrontLeft.reset();
		skidMarksFrontRight.reset();
		skidMarksOpponentFrontLeft.reset();
		skidMarksOpponentFrontRight.reset();
		skidMarksOpponentRearLeft.reset();
		skidMarksOpponentRearRight.reset();

		// trackData[INFO_TRACK_NAME] is the info section, since both indexes are 0. Its fields
		// give the name, start position and heading, background and area size.
		drawLoop.trackName = trackData[INFO_TRACK_NAME][0];
		carX = Integer.parseInt(trackData[INFO_TRACK_NAME][INFO_START_X]);
		carY = Integer.parseInt(trackData[INFO_TRACK_NAME][INFO_START_Y]);
		carDirDeg = Float.parseFloat(trackData[INFO_TRACK_NAME][INFO_START_DIR]);
		drawLoop.trackBackground = Integer.parseInt(trackData[INFO_TRACK_NAME][INFO_TRACK_BACKGROUND]);
		drawLoop.WIDTH_TRACK = Integer.parseInt(trackData[INFO_TRACK_NAME][INFO_TRACK_AREA_WIDTH]);
		drawLoop.HEIGHT_TRACK = Integer.parseInt(trackData[INFO_TRACK_NAME][INFO_TRACK_AREA_HEIGHT]);
		carSpeed = 0;
		controlSpeedPercent = 1.0f;
		drawLoop.maxTimeAllowed = 60 * 120; // 4 minutes at 30 frames per second
		// 7201 points, each created here so the loop only writes fields.
		replayDataPlayerCurrent = new ReplayDataPoint[drawLoop.maxTimeAllowed+1];
		for (i = 0; i < replayDataPlayerCurrent.length; i++) {
			replayDataPlayerCurrent[i] = new ReplayDataPoint();
		}
		motionDirDeg = carDirDeg;
		checkPtNum = 0;
		skippedCheckpoint = false;
		pinkSlipRaceOver = false;

		// re-initialise nitros
		if (drawLoop.carType == Constants.CAR_TYPE_RACE_CAR_KERS | drawLoop.carType == Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED) {
			// The KERS car starts with less charge but refills while braking.
			nitrosAmount = MAX_KERS;
		} else {
			nitrosAmount = MAX_NITROS;
		}

		// load the track
		loadTrackObjects();

		// Scene sizing, opponent setup and per-piece timing only happen while the activity is
		// still running.
		if (parent.keepRunning) {
			// Sizes the shared transfer SceneData; run sizes its own second SceneData with the
			// same counts.
			drawLoop.sceneDataTransfer.sceneData.initialise(drawLoop.trkPieces.length, sceneryDataOriginal.length);
			setOpponents();

			ourTimeOnTrackPiece = new int[drawLoop.trkPieces.length];

			System.gc();
		}
	}

	/**
	 * Sends on a new thread so the caller is not held up by the network; any error is only
	 * printed.
	 */
	public static void sendReplayDataToServer(final ReplayData pReplayData, final boolean pIsFriendRace, final long pFriendRaceId, final long pFriendId, final int pFriendCarsCount) {
		new Thread(new Runnable() {
			public void run() {
				try {
					NetworkMgr.sendReplayDataToServer(pReplayData, pIsFriendRace, pFriendRaceId, pFriendId, pFriendCarsCount);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Builds the finished run with the player's profile and results. It is saved at once when a
	 * name exists or in friend races; otherwise it is handed to the name screen.
	 */
	private void saveReplayData() {
		SharedPreferences settings = parent.getSharedPreferences("norriVelPrefs", Context.MODE_PRIVATE);
		ReplayData replayDataObj = new ReplayData(NorriVelActivity.VERSION_NUMBER_TO_SEND_TO_SERVER, PreferencesDialog.getPlayerUID(parent), PreferencesDialog.getPlayerName(settings),
				PreferencesDialog.getPlayerComment(settings), PreferencesDialog.getPlayerLocation(settings), PreferencesDialog.getPlayerCountry(settings),
				PreferencesDialog.getPlayerLatitude(settings), PreferencesDialog.getPlayerLongitude(settings), drawLoop.carType, drawLoop.carsCount, PreferencesDialog.getPlayerWins(parent),
				PreferencesDialog.getPlayerLosses(parent), drawLoop.trackNum, finishedOnFrame, ourTimeOnTrackPiece, replayDataPlayerCompressesed);

		String playerName = replayDataObj.getPlayerName();
		// Outside friend races and without a player name, nothing is sent. The replay is parked in
		// NameEntryActivity, and the result asks the start screen to collect a name and save it.
		if (drawLoop.isRaceAgainstFriend || (playerName != null && playerName.length() > 0)) {
			// Save the results if this is a friend vs friend race or the player has already entered his name.

			// work out the opponent's id
			long opponentId;
			// When creating a friend race the opponent is the chosen friend; otherwise it is the
			// owner of the loaded replay.
			if (isFriendCreateRace) {
				opponentId = drawLoop.friendId;
			} else {
				opponentId = drawLoop.replayDataOpponentStored.getPlayerId();
			}
			// override the name and player id if it was a local game
			if (drawLoop.isRaceAgainstFriend && isFriendLocalRace) {
				// Local races use ids 1 and 2. The saved run takes whichever id the opponent does
				// not have, with the matching player name.
				if (opponentId == 1) {
					replayDataObj.setPlayerId(2);
					replayDataObj.setPlayerName("Player 1");
				} else {
					replayDataObj.setPlayerId(1);
					replayDataObj.setPlayerName("Player 2");
				}
				PhoneMemoryMgr.saveReplayData(parent, replayDataObj, drawLoop.replayDataOpponentStored.getCarsOwned());
			} else {
				sendReplayDataToServer(replayDataObj, drawLoop.isRaceAgainstFriend, friendRaceId, opponentId, drawLoop.replayDataOpponentStored.getCarsOwned());
			}
			// The ghost is replaced only when there was none or this run took fewer frames.
			if (drawLoop.personalBestGhost == null || finishedOnFrame < drawLoop.personalBestGhost.getTimeCompleted()) {
				PhoneMemoryMgr.saveGhostReplayData(parent, replayDataObj);
			}
		} else {
			NameEntryActivity.storedReplayData = replayDataObj;
			parent.setResult(StartScreenActivity.RETURN_CODE_REQUEST_PLAYER_NAME_AND_SAVE);
		}
	}

	/**
	 * Ignored while keys are in use. Every event first stops boost, and a press in the boost area
	 * sets it again, so nitrosFiring stays on between events only while that area is pressed.
	 * Lifting a finger returns to full throttle.
	 */
	public void handleTouchEvent(int pX, int pY, int pEventAction) {
		if (!useKeys) {
			nitrosFiring = false;
			if (pEventAction == MotionEvent.ACTION_UP) {
				controlSpeedPercent = 1.0f;
			} else {
				// The boost area is the top-right corner: within 80 pixels of the right edge and
				// above y 130.
				if (drawLoop.carHasNitros && (pX > drawLoop.widthScreen - 80) && pY < 130) {
					if (nitrosAmount > 0) {
						nitrosFiring = true;
					}
					controlSpeedPercent = 1.0f;
				} else {
					// Any other press brakes when brakes are manual, and the pedal graphic is
					// placed only on the first press, 60 pixels above the touch. With auto brake
					// on, such touches change nothing.
					if (controlSpeedPercent != -1.0f && !autoBrake) {
						if (drawLoop != null) {
							drawLoop.setBrakePedalPos(pX, pY - 60);
						}
						controlSpeedPercent = -1.0f;
					}
				}
			}
		}
	}

	/**
	 * Runs on the game thread once the car has stopped after the finish. It compresses the replay,
	 * settles cars won or lost, and saves. It then either closes the activity or shows the end
	 * dialog and pauses the loop.
	 */
	private void handleRaceCompleted() {
		if (!pinkSlipRaceOver) {
			IntegerValue compressionLevel = new IntegerValue();
			// trackData.length is always 5 here, giving 400 points per section before the minimum
			// level applies.
			ReplayDataPoint[] compressedData = compressReplayData(trackData.length, replayDataPlayerCurrent, compressionLevel);
			replayDataPlayerCompressesed.setData(compressionLevel.value, compressedData);
			if (drawLoop.isRaceAgainstFriend) {
				if (!isFriendCreateRace) {
					// A tie counts as a win. One car moves from the loser to the winner.
					if (finishedOnFrame <= drawLoop.replayDataOpponentStored.getTimeCompleted()) {
						// Won the race
						drawLoop.carsCount++;
						drawLoop.replayDataOpponentStored.decreaseCarsOwned();
					} else {
						// Lost the race
						drawLoop.carsCount--;
						drawLoop.replayDataOpponentStored.increaseCarsOwned();
					}
					// Keep both car counts from going negative.
					while (drawLoop.carsCount < 0 || drawLoop.replayDataOpponentStored.getCarsOwned() < 0) {
						drawLoop.carsCount++;
						drawLoop.replayDataOpponentStored.increaseCarsOwned();
					}
				}
			} else {
				// Pink Slip the player has won a car.
				if (finishedOnFrame <= drawLoop.replayDataOpponentStored.getTimeCompleted()) {
					// A win resets the saved car count to 11 when racing the best players, or 2
					// otherwise, and clears the loss recorded at frame 30.
					if (PreferencesDialog.getRaceBestPlayers(parent)) {
						PreferencesDialog.setCarsCount(parent, 11);
					} else {
						PreferencesDialog.setCarsCount(parent, 2);
					}
					PreferencesDialog.setPlayerLoss(parent, false);
					PreferencesDialog.setPlayerWinsInc(parent);
					// Only the twentieth win raises a feedback request.
					if (PreferencesDialog.getPlayerWins(parent) == 20) {
						StartScreenActivity.requestFeedback = true;
					}
				}
				drawLoop.carsCount = PreferencesDialog.getCarsCount(parent, true);
				PreferencesDialog.addRacedOpponent(parent, drawLoop.replayDataOpponentStored.getPlayerId());
				PreferencesDialog.setPlayerRacesCompletedInc(parent);
			}
			saveReplayData();
			BackwardCompatibilityAPIS.backupManagerDataChanged(parent);

			if (drawLoop.isRaceAgainstFriend && isFriendCreateRace) {
				// Does not show the end screen if it is a friend race that we have created
				parent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFriendLocalRace) {
							parent.setResult(StartScreenActivity.RETURN_CODE_CONTINUE_LOCAL_RACE);
						} else {
							Intent myIntent = new Intent();
							myIntent.putExtra("opponentId", drawLoop.friendId);						
							parent.setResult(StartScreenActivity.RETURN_CODE_REQUEST_EMAIL_SEND, myIntent);
						}
						parent.finish();
					}
				});
			} else {
				// Show the end screen and stop the race so that it doesn't keep going for the player.
				int personalBestWin = 0;
				// The margin, in frames, by which this run beat the personal best ghost; 0 when
				// there is no ghost or it was not beaten.
				if (drawLoop.personalBestGhost != null && finishedOnFrame < drawLoop.personalBestGhost.getTimeCompleted()) {
					personalBestWin = drawLoop.personalBestGhost.getTimeCompleted() - finishedOnFrame;
				}
				final int isPBTimeWin = personalBestWin;
				parent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PinkSlipRaceEndActivity endDialog = new PinkSlipRaceEndActivity(parent, finishedOnFrame, drawLoop.replayDataOpponentStored.getPlayerName(),
								drawLoop.replayDataOpponentStored.getTimeCompleted(), drawLoop.carType, isPBTimeWin);
						endDialog.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface pDialog) {
								// Return data about the race if it was a friend vs friend race.
								if (drawLoop.isRaceAgainstFriend && !isFriendCreateRace) {
									if (isFriendLocalRace) {
										parent.setResult(StartScreenActivity.RETURN_CODE_CONTINUE_LOCAL_RACE);
									} else {
										boolean weWon = false;
										// A tie counts as a win, as in the car transfer above.
										if (finishedOnFrame <= drawLoop.replayDataOpponentStored.getTimeCompleted()) {
											weWon = true;
										}
										Intent myIntent = new Intent();
										myIntent.putExtra("opponentName", drawLoop.replayDataOpponentStored.getPlayerName());
										myIntent.putExtra("opponentScore", drawLoop.replayDataOpponentStored.getCarsOwned());
										myIntent.putExtra("ourScore", drawLoop.carsCount);
										myIntent.putExtra("weWon", weWon);
										myIntent.putExtra("timeDifference", PinkSlipRaceEndActivity.getTimeDiff(finishedOnFrame,  drawLoop.replayDataOpponentStored.getTimeCompleted(), false));
										parent.setResult(StartScreenActivity.RETURN_CODE_FINISHED_FRIEND_RACE, myIntent);
									}
								}
								parent.finish();
								StartScreenActivity.requestShowAd = true;
							}
						});
						endDialog.show();
					}
				});
				if (!drawLoop.isRaceAgainstFriend) {
					// move to the next track if it was not a friend race
					PreferencesDialog.moveToNextTrackNum(parent, drawLoop.carType);
				}
				// Stops the loop at the top of its next pass; dismissing the end dialog finishes
				// the activity.
				pause();
			}
			pinkSlipRaceOver = true;
		}
	}

	/**
	 * Initialises, then loops while parent.keepRunning. Each pass waits out a pause, waits for the
	 * draw loop, paces to 30 frames per second, steps the physics unless a countdown runs, and
	 * publishes a SceneData. InterruptedException ends it quietly and other Throwables are logged;
	 * running is cleared either way.
	 */
	public void run() {
		Log.i("ZalvaLix", "*** Game Thread Started ***");
		try {
			initialiseGame();
			initialiseRace();
			// Tells the draw loop that track pieces, scenery and opponent data now exist.
			drawLoop.gameLoopReady = true;
			// The loop's own SceneData, created on the first pass. It swaps with the transfer
			// slot's object, so two objects alternate between the threads.
			SceneData sceneData = null;
			// 30 frames per second
			final long timeBetweenFrames = SECOND_TO_NANOSECOND / 30;
			long nextFrame = 0L;							// next game loop interval
			float[] CENTER_SCREEN_TRANSFORMED = new float[2];
			Matrix matrixInverseScene = new Matrix();
			Matrix matrixTransform = new Matrix();
			float[] skidPointCar = new float[4];
			float[] skidPointBike = new float[2];
			boolean skidMarkIsSkiddingFront = false;
			boolean skidMarkIsSkiddingRear = false;
			float[] sceneryPt = new float[2];
			// Index of the piece under the car last frame, so entry times are recorded only when
			// the car changes piece; -1 before any piece.
			int wasOnTrackPiece = -1;
			// Frame of the last split shown; 0 means none yet.
			int lastSplitTimeFrame = 0;
			while (parent.keepRunning) {
				synchronized (this) {
					// Waits on this object until resume clears the flag and notifies. Interrupts
					// here are swallowed and the flag is checked again.
					while (drawLoop.pauseGame) {
						try {
							wait();
						} catch (InterruptedException ex) {
						}
					}
				}
				// waits to make sure the draw thread has finished loading before
				// doing anything else.
				while (!drawLoop.drawLoopReady) {
					// An interrupt during this sleep leaves the loop through run's
					// InterruptedException catch.
					Thread.sleep(50);
				}
				// Sleep until just before the next frame is due, then yield until it is due
				while (System.nanoTime() < nextFrame - 10 * MILLISECOND_TO_NANOSECOND) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
				}
				// nextFrame starts at 0, so the first pass does not wait. After that, the 5 ms
				// sleeps above stop 10 ms early and this yield loop covers the rest.
				while (System.nanoTime() < nextFrame) {
					Thread.yield();
				}
				// The deadline is taken from now, not from the last deadline, so a slow frame
				// pushes later frames back instead of being caught up.
				nextFrame = System.nanoTime() + timeBetweenFrames;

				// make sure the start screen has been shown before we start the
				// race
				if (frames == 0) {
					// The pause this sets takes effect only at the top of the next pass, so this
					// frame still completes.
					showStartScreen();
					// Frame 1 means the start screen is done; frames stays at 1 until the car
					// moves.
					frames++;
				}

				// Created here, after initialisation, so it can be sized to the loaded pieces and
				// scenery.
				if (sceneData == null) {
					// create some scene data the first time around
					sceneData = new SceneData();
					sceneData.initialise(drawLoop.trkPieces.length, sceneryDataOriginal.length);
				}

				// Clears this frame's outputs on the reused object; the other fields are
				// overwritten below.
				sceneData.vibrateLength = 0;
				sceneData.sceneryDataSize = 0;
				sceneData.message = null;

				// increase the frames
				if (unpausingCount <= 0) {
					// At frame 30 outside friend races, the stored car count is set to -1 and a
					// loss recorded up front; handleRaceCompleted replaces both on a win.
					if (frames == 30 && !drawLoop.isRaceAgainstFriend) {
						PreferencesDialog.setCarsCount(parent, -1);
						PreferencesDialog.setPlayerLoss(parent, true);
					}

					// don't start counting frames until the car starts moving
					if (frames != 1 || carSpeed > 0) {
						// Past 1 the clock always advances, so it keeps running even if the car
						// later stops.
						frames++;
					}
					// make sure we don't go outside of the array
					if (frames - 1 < drawLoop.maxTimeAllowed) {
						// record this frame for the replay, positions at 10x precision
						replayDataPlayerCurrent[frames-1].x = (int) (carX * 10);
						replayDataPlayerCurrent[frames-1].y = (int) (carY * 10);
						replayDataPlayerCurrent[frames-1].carDir = (short) carDirDeg;
						// The brake light is recorded for any braking: touch, key or auto brake.
						replayDataPlayerCurrent[frames-1].brakeLight = controlSpeedPercent < 0;
						replayDataPlayerCurrent[frames-1].nitros = nitrosFiring;
					}

					// adjust the speed if auto brake is enabled
					if (autoBrake) {
						// Auto brake reads onTrackType and trkVisible from this SceneData object,
						// which still holds an earlier frame's values because they are refreshed
						// later in the pass. Off track or below speed 500 it never brakes.
						if (sceneData.onTrackType == TRACK_SURFACE_TPYE_NONE || carSpeed < 500) {
							controlSpeedPercent = 1.0f;
						} else {
							// brake unless the point ahead of the car is on a visible track piece
							float headingPosX = carX + (sinVals[motionDirInt] * (carSpeed / 55.0f));
							// Looks carSpeed / 55 units ahead along the travel direction, 50 units
							// at speed 2750. The car brakes unless that point lies on a visible
							// piece.
							float headingPosY = carY - (cosVals[motionDirInt] * (carSpeed / 55.0f));
							controlSpeedPercent = -1.0f;
							for (i = 0; i < drawLoop.trkPieces.length; i++) {
								if (sceneData.trkVisible[i]) {
									if (drawLoop.trkPieces[i].contains(headingPosX, headingPosY)) {
										controlSpeedPercent = 1.0f;
										break;
									}
								}
							}
						}
					}

					// Pick the drag and traction for the surface under the car.
					float currentDrag;
					float currentTraction;
					// Any surface but the three track types, including NONE, uses off-track drag
					// and grass traction.
					switch (sceneData.onTrackType) {
					case TRACK_SURFACE_TPYE_ASPHALT:
						currentDrag = DRAG_ON_TRACK;
						currentTraction = tractionOnAsphalt;
						break;
					case TRACK_SURFACE_TPYE_DIRT:
						currentDrag = DRAG_ON_TRACK;
						currentTraction = tractionOnDirt;
						break;
					case TRACK_SURFACE_TPYE_SNOW:
						currentDrag = DRAG_ON_TRACK;
						currentTraction = tractionOnSnow;
						break;
					default:
						currentDrag = DRAG_OFF_TRACK;
						currentTraction = tractionOnGrass;
						break;
					}
					if (controlSpeedPercent == -1.0f && !autoBrake) {
						// Car skids if breaking with manual brakes
						currentTraction = tractionWithLockedBrakes;
					}

					// move the direction of travel towards the car direction,
					// slower when there is less traction
					motionDirDeg = motionDirDeg + ((carDirDeg - motionDirDeg) / currentTraction);
					// Each frame the travel direction closes 1/traction of its gap to the heading.
					// With traction 10 and a 20 degree gap it turns 2 degrees, leaving an 18
					// degree skid angle.
					skidAngleDeg = Math.abs(carDirDeg - motionDirDeg);
					// if it is a corner it drags
					currentDrag = (float) (currentDrag - Math.abs(Math.pow(controlTurnPercent, 3) * 20.0));
					// calculate the drag on the vehicle around corners
					carSpeed = (carSpeed * currentDrag / 1000);
					// calculate car angle int
					motionDirInt = ((int) motionDirDeg) % 360;
					// if it is below zero then add 360 to it
					if (motionDirInt < 0) {
						// Java's % keeps the sign, so a direction of -30 gives -30 and becomes 330
						// here. motionDirDeg itself is not wrapped.
						motionDirInt = motionDirInt + 360;
					}
					// advance car x one step
					carX += sinVals[motionDirInt] * (carSpeed / 1000);
					// Y decreases at 0 degrees, so 0 points up the screen. Speed has already been
					// cut by drag minus 20 times the cube of the turn: a full turn on a 995 drag
					// keeps 97.5% per frame.
					carY -= cosVals[motionDirInt] * (carSpeed / 1000);
					// Acceleration comes after the move, so it shows next frame; it stops once the
					// finish is crossed.
					if (controlSpeedPercent > 0 && !crossedFinishLine) {
						carSpeed += ACCELERATE_SPEED * controlSpeedPercent;
						if (nitrosFiring) {
							// Boost adds a second full acceleration step, or 40% of one for the
							// KERS car, and uses one unit per frame.
							if (drawLoop.carType == Constants.CAR_TYPE_RACE_CAR_KERS | drawLoop.carType == Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED) {
								// KERS gives a smaller boost than nitros.
								carSpeed += ACCELERATE_SPEED * controlSpeedPercent * 0.4f;
							} else {
								carSpeed += ACCELERATE_SPEED * controlSpeedPercent;
							}
							nitrosAmount--;
							if (nitrosAmount <= 0) {
								nitrosFiring = false;
							}
						}
					}
					if (controlSpeedPercent < 0) {
						// Braking removes BRAKE_SPEED per frame. Only the KERS car regains charge,
						// one unit per braking frame up to MAX_KERS.
						carSpeed += BRAKE_SPEED * controlSpeedPercent;
						// KERS recharges while braking
						if ((drawLoop.carType == Constants.CAR_TYPE_RACE_CAR_KERS | drawLoop.carType == Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED) && nitrosAmount < MAX_KERS) {
							nitrosAmount++;
						}
					}
					// Speeds under a tenth of the acceleration, including negative ones from
					// braking, snap to zero. Steering turns the heading only while moving, so a
					// stopped car cannot spin in place.
					if (carSpeed < ACCELERATE_SPEED / 10) {
						carSpeed = 0;
					} else {
						carDirDeg += TURN_SPEED_DEGREES * controlTurnPercent;
					}
				}

				// If we are still showing the race start lights and the player
				// tries to accelerate and makes the car move - make it so that
				// the car wheels don't move around before we know the physics
				// properly.
				if (start_light_frames < NorriVelDrawLoopBase.START_LIGHTS_ORANGE3_FINISH_FRAME) {
					carDirDeg = motionDirDeg;
					carSpeed = 0;
				}
				// Counted on every pass, countdown or not.
				start_light_frames++;

				// The previous frame's skid state decides whether a new trail starts or the
				// current one extends.
				boolean skidMarkWasSkiddingRear = skidMarkIsSkiddingRear;
				boolean skidMarkWasSkiddingFront = skidMarkIsSkiddingFront;
				skidMarkIsSkiddingRear = false;
				skidMarkIsSkiddingFront = false;
				// Rear wheels mark when moving slowly under full throttle or brake, when sliding
				// past 17 degrees, or while stopping after the finish. Front wheels mark when
				// braking slowly, when sliding past 34 degrees above
				// SKID_FRONT_WHEELS_AFTER_SPEED, or after the finish. Only rear-skid frames write
				// the replay's skid flags.
				if (carSpeed > 0 && ((carSpeed < SPIN_WHEEL_UNTIL_SPEED && Math.abs(controlSpeedPercent) > 0.5f) || skidAngleDeg > SKID_ANGLE || crossedFinishLine)) {
					skidMarkIsSkiddingRear = true;
					if ((carSpeed < SPIN_WHEEL_UNTIL_SPEED && controlSpeedPercent < -0.5f) || (carSpeed > SKID_FRONT_WHEELS_AFTER_SPEED && skidAngleDeg > SKID_ANGLE_FRONT) || crossedFinishLine) {
						skidMarkIsSkiddingFront = true;
					}
					if (frames - 1 < drawLoop.maxTimeAllowed) {
						replayDataPlayerCurrent[frames-1].skidFront = skidMarkIsSkiddingFront;
						replayDataPlayerCurrent[frames-1].skidRear = skidMarkIsSkiddingRear;
					}
				}

				// Checkpoints must be hit in order, and the track needs at least one, since chkPts
				// is indexed directly.
				if (!crossedFinishLine) {
					// check if we are on the next checkpoint
					if (chkPts[checkPtNum].isOnCheckpoint(carX, carY)) {
						// Reaching the required checkpoint clears the missed-checkpoint warning.
						skippedCheckpoint = false;
						// At the last checkpoint the controls are released, the finishing frame
						// recorded and the index reset.
						if (checkPtNum == chkPts.length - 1) {
							// if it is the last checkpoint and we are past it
							// then it is the finish line
							controlSpeedPercent = 0;
							controlTurnPercent = 0;
							finishedOnFrame = frames;
							crossedFinishLine = true;
							checkPtNum = 0;
						} else {
							checkPtNum = checkPtNum + 1;
						}
					} else {
						// else check if any of the checkpoints are ahead of
						// this checkpoint
						for (i = checkPtNum + 1; i < chkPts.length; i++) {
							// Standing on any later checkpoint flags a skip. The one exception is
							// the last checkpoint while checkpoint 0 is still required.
							if (chkPts[i].isOnCheckpoint(carX, carY)) {
								if (!(checkPtNum == 0 && i == chkPts.length - 1)) {
									// flag that a checkpoint has been skipped
									skippedCheckpoint = true;
								}
							}
						}
					}
				}

				// setup the matrixes for the scene
				// translate origin to the car position on screen
				sceneData.matrixScene.reset();
				// Pre-operations apply to points in reverse order: the car moves to the origin, is
				// scaled by zoom, is rotated by minus the travel direction, then is moved to the
				// car's screen spot. The car therefore sits at CAR_SCREEN_X/Y with travel pointing
				// up.
				sceneData.matrixScene.preTranslate(drawLoop.CAR_SCREEN_X, drawLoop.CAR_SCREEN_Y);
				// rotate clockwise
				sceneData.matrixScene.preRotate(0 - motionDirDeg);
				// scale
				sceneData.matrixScene.preScale(drawLoop.zoomLevel, drawLoop.zoomLevel);
				// shift the origin so the car is at the origin again
				sceneData.matrixScene.preTranslate(-carX, -carY);

				// The inverse maps the screen centre back into track coordinates, the point used
				// for track and scenery culling.
				sceneData.matrixScene.invert(matrixInverseScene);
				matrixInverseScene.mapPoints(CENTER_SCREEN_TRANSFORMED, drawLoop.CENTER_SCREEN_NON_TRANSFORMED);

				sceneData.CENTER_SCREEN_TRANSFORMED_X = (int) CENTER_SCREEN_TRANSFORMED[0];
				sceneData.CENTER_SCREEN_TRANSFORMED_Y = (int) CENTER_SCREEN_TRANSFORMED[1];

				// Scans pieces from last to first, so where pieces overlap the highest-indexed
				// visible one sets the surface. Pieces outside a square of VIEW_DISTANCE around
				// the screen centre are hidden and cannot set it.
				sceneData.onTrackType = TRACK_SURFACE_TPYE_NONE;
				for (i = (drawLoop.trkPieces.length - 1); i >= 0; i--) {
					// if this is on the screen
					if (drawLoop.trkPieces[i].trackBound.intersects(sceneData.CENTER_SCREEN_TRANSFORMED_X - drawLoop.VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_Y - drawLoop.VIEW_DISTANCE,
							sceneData.CENTER_SCREEN_TRANSFORMED_X + drawLoop.VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_Y + drawLoop.VIEW_DISTANCE)) {
						sceneData.trkVisible[i] = true;
						if (sceneData.onTrackType == TRACK_SURFACE_TPYE_NONE && drawLoop.trkPieces[i].contains(carX, carY)) {
							sceneData.onTrackType = drawLoop.trkPieces[i].typeSurface;
							if (wasOnTrackPiece != i) {
								// The first entry records the frame; entering the same piece again
								// marks it -1.
								if (ourTimeOnTrackPiece[i] == 0) {
									ourTimeOnTrackPiece[i] = frames;
								} else {
									ourTimeOnTrackPiece[i] = -1;
								}
								wasOnTrackPiece = i;
								// Show the split time.  If your slower your split should be RED with a '-' sign.
								if (lastSplitTimeFrame < frames - 30 * 5 && i < replayDataTimeOnTrackPiece.length && replayDataTimeOnTrackPiece[i] > 0) {
									// A split shows at most once every 150 frames (5 seconds), and
									// only on pieces the opponent timed. Split is opponent time
									// minus ours, so positive means ahead. It is red when it fell
									// since the last split: 30 ahead, then 20 ahead gives -10 and
									// red.
									if ((replayDataTimeOnTrackPiece[i] - frames) - previousSplit < 0) {
										timeDigitBackground = SceneData.TIME_DIGIT_BACKGROUND_RED;
									} else {
										timeDigitBackground = SceneData.TIME_DIGIT_BACKGROUND_GREEN;
									}
									setTimeTextures(replayDataTimeOnTrackPiece[i] - frames, true);
									previousSplit = (replayDataTimeOnTrackPiece[i] - frames);
									lastSplitTimeFrame = frames;
								}
							}
						}
					} else {
						sceneData.trkVisible[i] = false;
					}
				}

				// After the finish the readout shows the final margin, red when behind the
				// opponent. Otherwise the race time returns once 60 frames (2 seconds) pass after
				// a split.
				if (crossedFinishLine) {
					timeDigitBackground = SceneData.TIME_DIGIT_BACKGROUND_WHITE;
					int timeDiff = drawLoop.replayDataOpponentStored.getTimeCompleted() - finishedOnFrame;
					if (timeDiff < 0) {
						timeDigitBackground = SceneData.TIME_DIGIT_BACKGROUND_RED;
					} else {
						timeDigitBackground = SceneData.TIME_DIGIT_BACKGROUND_GREEN;
					}
					setTimeTextures(timeDiff, true);
				} else if (lastSplitTimeFrame == 0 || frames > lastSplitTimeFrame + 30 * 2) {
					timeDigitBackground = SceneData.TIME_DIGIT_BACKGROUND_WHITE;
					// frames - 1 because the clock starts at 1 when the car first moves.
					setTimeTextures((frames - 1), false);
				}

				// update the digits
				if (speedAsMPH) {
					// Integer division gives the shown value: speed 2650 shows 50 in MPH mode and
					// 80 otherwise. Only three digits are drawn.
					i = (int) carSpeed / 53;
				} else {
					i = (int) carSpeed / 33;
				}
				sceneData.speedDigit1 = getNumberTexture(i % 10);
				sceneData.speedDigit2 = getNumberTexture((i / 10) % 10);
				sceneData.speedDigit3 = getNumberTexture((i / 100) % 10);

				if (sceneData.onTrackType == TRACK_SURFACE_TPYE_NONE && carSpeed > 0) {
					// vibrate while driving off the track
					sceneData.vibrateLength = 12;
				}

				// check if we are colliding with any scenery near the screen
				// and collect the scenery to draw
				for (i = 0; i < sceneryDataOriginal.length; i++) {
					// Scenery within VIEW_DISTANCE of the screen centre is tested and queued for
					// drawing. sceneData.sceneryData must have a row for every scenery item, which
					// is the count its initialise was given.
					if (NorriVelDrawLoopOpenGL.circleContainsPoint(sceneryDataOriginal[i][1], sceneryDataOriginal[i][2], drawLoop.VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_X,
							sceneData.CENTER_SCREEN_TRANSFORMED_Y)) {

						int sceneryType = sceneryDataOriginal[i][0];
						int sceneryTexture = NorriVelDrawLoopOpenGL.getSceneryTextureId(sceneryType, frames);

						switch (sceneryType) {
						// Only dirt piles react to the car, through a circle test that uses half
						// texture widths as radii. Other scenery is drawn without any collision.
						case NorriVelDrawLoopBase.SCENERY_DIRT_PILE:
							// Hitting this object just slows the car down.
							if (NorriVelDrawLoopOpenGL.circlesColliding(sceneryDataOriginal[i][1], sceneryDataOriginal[i][2], (int) drawLoop.textureWidthHalf[sceneryTexture], (int) (carX),
									(int) (carY), (int) drawLoop.textureWidthHalf[NorriVelDrawLoopOpenGL.TEXTURE_CAR_YELLOW_STRAIGHT])) {
								// coliding
								if (carSpeed > 500) {
									// apply the off track drag if the car is going fast enough
									carSpeed = (carSpeed * DRAG_OFF_TRACK / 1000);
								}
								skidMarkIsSkiddingFront = true;
								skidMarkIsSkiddingRear = true;
								sceneData.vibrateLength = 10;
							}
							break;
						}
						// Scenery positions go through the scene matrix into screen space before
						// hand-off.
						sceneryPt[0] = sceneryDataOriginal[i][1];
						sceneryPt[1] = sceneryDataOriginal[i][2];
						sceneData.matrixScene.mapPoints(sceneryPt);
						sceneData.sceneryData[sceneData.sceneryDataSize][0] = sceneryDataOriginal[i][0];
						sceneData.sceneryData[sceneData.sceneryDataSize][1] = sceneryPt[0];
						sceneData.sceneryData[sceneData.sceneryDataSize][2] = sceneryPt[1];
						sceneData.sceneryFaceDir[sceneData.sceneryDataSize] = sceneryFaceDirOriginal[i];
						sceneData.sceneryDataSize++;
					}
				}

				// Add a skid mark if there was one
				if (skidMarkIsSkiddingRear) {
					// Wheel offsets are in car space. Translating to the car and rotating by the
					// heading, not the travel direction, puts the marks under the body.
					matrixTransform.reset();
					matrixTransform.preTranslate(carX, carY);
					matrixTransform.preRotate(carDirDeg);
					// Start a new skid mark if we were not skidding before.
					if (!skidMarkWasSkiddingRear) {
						skidMarksRearLeft.moveToNewSkidMark();
						skidMarksRearRight.moveToNewSkidMark();
					}
					// While it is slightly incorrect to destinguish between cars and bikes based on car type, it is much simplier to do it this way.
					if (drawLoop.carType == Constants.CAR_TYPE_SCOOTER || drawLoop.carType == Constants.CAR_TYPE_SCOOTER_FINISHED || drawLoop.carType == Constants.CAR_TYPE_MOTORCYCLE || drawLoop.carType == Constants.CAR_TYPE_MOTORCYCLE_FINISHED) {
						// Bikes use only the left wheel offsets, giving one trail per axle.
						skidPointBike[0] = drawLoop.carWheelRearLeftX;
						skidPointBike[1] = drawLoop.carWheelRearLeftY;
						matrixTransform.mapPoints(skidPointBike);
						skidMarksRearLeft.addPoint(skidPointBike[0], skidPointBike[1]);
					} else {
						// Other cars
						skidPointCar[0] = drawLoop.carWheelRearLeftX;
						skidPointCar[1] = drawLoop.carWheelRearLeftY;
						skidPointCar[2] = drawLoop.carWheelRearRightX;
						skidPointCar[3] = drawLoop.carWheelRearRightY;
						matrixTransform.mapPoints(skidPointCar);
						skidMarksRearLeft.addPoint(skidPointCar[0], skidPointCar[1]);
						skidMarksRearRight.addPoint(skidPointCar[2], skidPointCar[3]);
					}
					if (skidMarkIsSkiddingFront) {
						// Start a new skid mark if we were not skidding before.
						if (!skidMarkWasSkiddingFront) {
							skidMarksFrontLeft.moveToNewSkidMark();
							skidMarksFrontRight.moveToNewSkidMark();
						}
						// While it is slightly incorrect to destinguish between cars and bikes based on car type, it is much simplier to do it this way.
						if (drawLoop.carType == Constants.CAR_TYPE_SCOOTER || drawLoop.carType == Constants.CAR_TYPE_SCOOTER_FINISHED || drawLoop.carType == Constants.CAR_TYPE_MOTORCYCLE || drawLoop.carType == Constants.CAR_TYPE_MOTORCYCLE_FINISHED) {
							skidPointBike[0] = drawLoop.carWheelFrontLeftX;
							skidPointBike[1] = drawLoop.carWheelFrontLeftY;
							matrixTransform.mapPoints(skidPointBike);
							skidMarksFrontLeft.addPoint(skidPointBike[0], skidPointBike[1]);
						} else {
							skidPointCar[0] = drawLoop.carWheelFrontLeftX;
							skidPointCar[1] = drawLoop.carWheelFrontLeftY;
							skidPointCar[2] = drawLoop.carWheelFrontRightX;
							skidPointCar[3] = drawLoop.carWheelFrontRightY;
							matrixTransform.mapPoints(skidPointCar);
							skidMarksFrontLeft.addPoint(skidPointCar[0], skidPointCar[1]);
							skidMarksFrontRight.addPoint(skidPointCar[2], skidPointCar[3]);
						}
					}
				}
				
				// The opponent's marks come from its replay at the current frame index; frames > 0
				// keeps the look-back at frames - 1 in range. The player's wheel offsets are
				// reused for the opponent.
				if (drawLoop.replayDataOpponent1 != null && frames > 0 && frames < drawLoop.replayDataOpponent1.length) {
					if (drawLoop.replayDataOpponent1[frames].skidRear) {
						matrixTransform.reset();
						// Replay positions are stored times 10 and divided back here.
						matrixTransform.preTranslate(drawLoop.replayDataOpponent1[frames].x / 10.0f, drawLoop.replayDataOpponent1[frames].y / 10.0f);
						matrixTransform.preRotate(drawLoop.replayDataOpponent1[frames].carDir);
						// Start a new skid mark if the opponent was not skidding before.
						if (!drawLoop.replayDataOpponent1[frames - 1].skidRear) {
							skidMarksOpponentRearLeft.moveToNewSkidMark();
							skidMarksOpponentRearRight.moveToNewSkidMark();
						}
						// While it is slightly incorrect to destinguish between cars and bikes based on car type, it is much simplier to do it this way.
						if (drawLoop.carType == Constants.CAR_TYPE_SCOOTER || drawLoop.carType == Constants.CAR_TYPE_SCOOTER_FINISHED || drawLoop.carType == Constants.CAR_TYPE_MOTORCYCLE || drawLoop.carType == Constants.CAR_TYPE_MOTORCYCLE_FINISHED) {
							skidPointBike[0] = drawLoop.carWheelRearLeftX;
							skidPointBike[1] = drawLoop.carWheelRearLeftY;
							matrixTransform.mapPoints(skidPointBike);
							skidMarksOpponentRearLeft.addPoint(skidPointBike[0], skidPointBike[1]);
						} else {
							// Other cars
							skidPointCar[0] = drawLoop.carWheelRearLeftX;
							skidPointCar[1] = drawLoop.carWheelRearLeftY;
							skidPointCar[2] = drawLoop.carWheelRearRightX;
							skidPointCar[3] = drawLoop.carWheelRearRightY;
							matrixTransform.mapPoints(skidPointCar);
							skidMarksOpponentRearLeft.addPoint(skidPointCar[0], skidPointCar[1]);
							skidMarksOpponentRearRight.addPoint(skidPointCar[2], skidPointCar[3]);
						}
						if (drawLoop.replayDataOpponent1[frames].skidFront) {
							// Start a new skid mark if the opponent was not skidding before.
							if (!drawLoop.replayDataOpponent1[frames - 1].skidFront) {
								skidMarksOpponentFrontLeft.moveToNewSkidMark();
								skidMarksOpponentFrontRight.moveToNewSkidMark();
							}
							// While it is slightly incorrect to destinguish between cars and bikes based on car type, it is much simplier to do it this way.
							if (drawLoop.carType == Constants.CAR_TYPE_SCOOTER || drawLoop.carType == Constants.CAR_TYPE_SCOOTER_FINISHED || drawLoop.carType == Constants.CAR_TYPE_MOTORCYCLE || drawLoop.carType == Constants.CAR_TYPE_MOTORCYCLE_FINISHED) {
								skidPointBike[0] = drawLoop.carWheelFrontLeftX;
								skidPointBike[1] = drawLoop.carWheelFrontLeftY;
								matrixTransform.mapPoints(skidPointBike);
								skidMarksOpponentFrontLeft.addPoint(skidPointBike[0], skidPointBike[1]);
							} else {
								skidPointCar[0] = drawLoop.carWheelFrontLeftX;
								skidPointCar[1] = drawLoop.carWheelFrontLeftY;
								skidPointCar[2] = drawLoop.carWheelFrontRightX;
								skidPointCar[3] = drawLoop.carWheelFrontRightY;
								matrixTransform.mapPoints(skidPointCar);
								skidMarksOpponentFrontLeft.addPoint(skidPointCar[0], skidPointCar[1]);
								skidMarksOpponentFrontRight.addPoint(skidPointCar[2], skidPointCar[3]);
							}
						}
					}
				}

				if (crossedFinishLine) {
					// If the they have passed the finish line, then they should
					// slow down ending with a skid.
					if (carSpeed > BRAKE_SPEED) {
						// decelerate to a stop.
						carSpeed -= ACCELERATE_SPEED;
						// Each frame removes acceleration plus braking, 103 for the street racer,
						// with drag still applying. A frame that finds speed at or under
						// BRAKE_SPEED stops the car and completes the race.
						carSpeed -= BRAKE_SPEED;
					} else {
						carSpeed = 0;
						if (crossedFinishLine) {
							// Cleared before completion so this branch runs once.
							crossedFinishLine = false;
							handleRaceCompleted();
						}
					}
				}

				if (unpausingCount > 0) {
					// The first countdown pass, at 5, does not sleep and each later one sleeps a
					// second, so the message reads 4, 3, 2, 1, 0 over four seconds.
					if (unpausingCount != 5) {
						System.gc();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
					unpausingCount--;
					sceneData.message = "Continue in * " + unpausingCount + " *";
				}
				// Later messages override earlier ones, so a missed checkpoint wins over the
				// countdown and closing messages.
				if (pinkSlipRaceOver && !drawLoop.pauseGame) {
					sceneData.message = "Closing ...";
				}
				if (skippedCheckpoint) {
					sceneData.message = "Missed Checkpoint";
				}

				// Filled and exchanged while holding the transfer object's lock.
				synchronized (drawLoop.sceneDataTransfer) {
					sceneData.frame = frames;
					sceneData.start_light_frames = start_light_frames;
					sceneData.carX = carX;
					sceneData.carY = carY;
					sceneData.carDirDeg = carDirDeg;
					sceneData.motionDirDeg = motionDirDeg;
					sceneData.controlSpeedPercent = controlSpeedPercent;
					sceneData.controlTurnPercent = controlTurnPercent;
					sceneData.nitrosFiring = nitrosFiring;
					if (drawLoop.carType == Constants.CAR_TYPE_RACE_CAR_KERS | drawLoop.carType == Constants.CAR_TYPE_RACE_CAR_KERS_FINISHED) {
						// Charge as a whole percent of the car's maximum: 30 of 45 gives 66.
						sceneData.nitrosPercentRemaining = (nitrosAmount * 100) / MAX_KERS;
					} else {
						sceneData.nitrosPercentRemaining = (nitrosAmount * 100) / MAX_NITROS;
					}
					// Skid trails are copied around the screen centre; opponent trails use twice
					// the view distance.
					sceneData.skidMarksFrontLeft.copy(skidMarksFrontLeft, (int) CENTER_SCREEN_TRANSFORMED[0], (int) CENTER_SCREEN_TRANSFORMED[1], drawLoop.VIEW_DISTANCE);
					sceneData.skidMarksFrontRight.copy(skidMarksFrontRight, (int) CENTER_SCREEN_TRANSFORMED[0], (int) CENTER_SCREEN_TRANSFORMED[1], drawLoop.VIEW_DISTANCE);
					sceneData.skidMarksRearLeft.copy(skidMarksRearLeft, (int) CENTER_SCREEN_TRANSFORMED[0], (int) CENTER_SCREEN_TRANSFORMED[1], drawLoop.VIEW_DISTANCE);
					sceneData.skidMarksRearRight.copy(skidMarksRearRight, (int) CENTER_SCREEN_TRANSFORMED[0], (int) CENTER_SCREEN_TRANSFORMED[1], drawLoop.VIEW_DISTANCE);
					sceneData.skidMarksOpponentFrontLeft.copy(skidMarksOpponentFrontLeft, (int) CENTER_SCREEN_TRANSFORMED[0], (int) CENTER_SCREEN_TRANSFORMED[1], drawLoop.VIEW_DISTANCE * 2);
					sceneData.skidMarksOpponentFrontRight.copy(skidMarksOpponentFrontRight, (int) CENTER_SCREEN_TRANSFORMED[0], (int) CENTER_SCREEN_TRANSFORMED[1], drawLoop.VIEW_DISTANCE * 2);
					sceneData.skidMarksOpponentRearLeft.copy(skidMarksOpponentRearLeft, (int) CENTER_SCREEN_TRANSFORMED[0], (int) CENTER_SCREEN_TRANSFORMED[1], drawLoop.VIEW_DISTANCE * 2);
					sceneData.skidMarksOpponentRearRight.copy(skidMarksOpponentRearRight, (int) CENTER_SCREEN_TRANSFORMED[0], (int) CENTER_SCREEN_TRANSFORMED[1], drawLoop.VIEW_DISTANCE * 2);
					sceneData.timeDigit1 = timeDigit1;
					sceneData.timeDigit2 = timeDigit2;
					sceneData.timeDigit3 = timeDigit3;
					sceneData.timeDigit4 = timeDigit4;
					sceneData.timeDigit5 = timeDigit5;
					sceneData.timeDigitBackground = timeDigitBackground;

					// If the draw thread has not taken the last frame yet then this frame is dropped.
					if (!drawLoop.sceneDataTransfer.isReadyForDraw) {
						// If the draw side has taken the last frame, the two SceneData objects
						// trade places and the loop fills the older one next time. Otherwise this
						// frame stays in the loop's object and is refilled, so the draw side
						// redraws the frame it already has.
						SceneData sceneDataTmp = drawLoop.sceneDataTransfer.sceneData;
						drawLoop.sceneDataTransfer.sceneData = sceneData;
						sceneData = sceneDataTmp;
					} else {
						Log.v("ZalvaLix", "Dropped frame at: " + frames);
					}
					// Marked ready either way, and a redraw is requested.
					drawLoop.sceneDataTransfer.isReadyForDraw = true;
					drawLoop.repaint();
				}
			}
		} catch (InterruptedException e) {
		} catch (Throwable e) {
			// Unexpected error - the thread stopped.
			Log.e("ZalvaLix", "*** Game Thread CRASH!!! ***");
			e.printStackTrace();
		}
		Log.i("ZalvaLix", "*** Game Thread Stopped ***");
		// Lets isRunning report that the thread has ended.
		running = false;
	}
}
