/*
 * Tests NorriVelGameLoop's race rules and PinkSlipRaceEndActivity's time text by reaching private
 * members through reflection. The helpers call, get and set look up declared methods and fields,
 * make them accessible, and then invoke, read or write them. The KERS test drives a live race
 * opened through the game's screens, moves the car by writing its position fields, and polls the
 * loop's state with Race.waitFor. The replay and split-time tests call methods directly, and the
 * split-time test uses a loop built without running its constructor.
 */
package com.norrivel.zalvalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.norrivel.zalvalix.common.ReplayDataPoint;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a race rests on. */
@RunWith(RobolectricTestRunner.class)
public class RaceRulesTest {
    /**
     * Invokes a declared method of exactly the given class, private or not; pass null as owner for
     * a static method. The types must match the declaration, or getDeclaredMethod throws
     * NoSuchMethodException.
     */
    static Object call(Class<?> type, Object owner, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    /**
     * Reads a field declared on type itself, not an inherited one, so type must be the declaring
     * class and not just the class of owner.
     */
    static Object get(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Always looks the field up on NorriVelGameLoop, so owner must be a game loop; primitive
     * fields take boxed values, such as a Float for carX.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        Field field = NorriVelGameLoop.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Builds a replay frame whose y mirrors x, so the tests need only check x; dir is narrowed to
     * short for carDir.
     */
    static ReplayDataPoint point(int x, int dir) {
        ReplayDataPoint p = new ReplayDataPoint();
        p.x = x;
        p.y = -x;
        p.carDir = (short) dir;
        return p;
    }

    /** A local race with the race car with KERS on the friend corner track, through the game's own screens. */
    static Race kersRace() throws Exception {
        // startScreen stores the licence as accepted, so no licence dialog covers the screen when
        // the race is created.
        StartScreenActivity start = ScreensTest.startScreen();
        Race.createRace(start, R.id.buttonCreateRaceLocal, R.id.buttonCar8, 1);
        Race race = Race.firstRace(start);
        return race;
    }

    /**
     * Runs in a real race, so each wait polls state that the game thread changes. The 2.5 s sleep
     * gives the race time to start before the boost is pressed.
     */
    @Test
    public void kersFiresUntilEmptyAndRechargesWhileBraking() throws Exception {
        Race race = kersRace();
        Object loop = get(race.activity, NorriVelActivity.class, "threadGame");
        // A new race starts with 24 units in nitrosAmount.
        assertEquals(24, get(loop, NorriVelGameLoop.class, "nitrosAmount"));
        Thread.sleep(2500);
        // Holding a touch at (470, 50) fires the boost until nitrosAmount reaches 0 and
        // nitrosFiring clears.
        race.touch(MotionEvent.ACTION_DOWN, 470, 50);
        Race.waitFor("the boost used up", () -> (Integer) get(loop, NorriVelGameLoop.class, "nitrosAmount") == 0);
        Race.waitFor("the boost to stop", () -> !(Boolean) get(loop, NorriVelGameLoop.class, "nitrosFiring"));
        race.touch(MotionEvent.ACTION_UP, 470, 50);
        // A touch held at (100, 500) brakes, and braking must refill at least 5 units.
        race.touch(MotionEvent.ACTION_DOWN, 100, 500);
        Race.waitFor("KERS recharged by braking", () -> (Integer) get(loop, NorriVelGameLoop.class, "nitrosAmount") >= 5);
        race.touch(MotionEvent.ACTION_UP, 100, 500);

        // Checkpoints: one reached ahead of the next is a missed checkpoint until the next is reached
        Checkpoint[] checkpoints = (Checkpoint[]) get(loop, NorriVelGameLoop.class, "chkPts");
        // The friend corner track has three checkpoints, so index 2 is the last.
        assertEquals(3, checkpoints.length);
        // The order 1, 0, 1, 2 traces the rule. Reaching 1 while checkPtNum is 0 sets
        // skippedCheckpoint and leaves checkPtNum at 0. Reaching 0 then moves it to 1 and the flag
        // is false. Reaching 1 moves it to 2, and 2 leads to the finish.
        for (int target : new int[] { 1, 0, 1, 2 }) {
            // The midpoint of the segment from (x1, y1) to (x2, y2) puts the car on the
            // checkpoint.
            float x = ((Float) get(checkpoints[target], Checkpoint.class, "x1") + (Float) get(checkpoints[target], Checkpoint.class, "x2")) / 2;
            float y = ((Float) get(checkpoints[target], Checkpoint.class, "y1") + (Float) get(checkpoints[target], Checkpoint.class, "y2")) / 2;
            set(loop, "carX", x);
            set(loop, "carY", y);
            if (target == 1 && (Integer) get(loop, NorriVelGameLoop.class, "checkPtNum") == 0) {
                Race.waitFor("the missed checkpoint", () -> (Boolean) get(loop, NorriVelGameLoop.class, "skippedCheckpoint"));
                assertEquals(0, get(loop, NorriVelGameLoop.class, "checkPtNum"));
            } else if (target < 2) {
                Race.waitFor("checkpoint " + target, () -> (Integer) get(loop, NorriVelGameLoop.class, "checkPtNum") == target + 1);
                assertFalse((Boolean) get(loop, NorriVelGameLoop.class, "skippedCheckpoint"));
            }
        }
        Race.waitFor("the finish", () -> (Boolean) get(loop, NorriVelGameLoop.class, "crossedFinishLine"));
    }

    /**
     * Twenty frames. For frames 0 to 12, x climbs 100, 110, ... 220, and from frame 13 it is 0.
     * carDir is 350 for frames 0 to 5 and 10 after that, so the direction crosses 360.
     */
    @Test
    public void replaysAreThinnedAndRebuiltTheShortWayRoundTheCircle() throws Exception {
        ReplayDataPoint[] frames = new ReplayDataPoint[20];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = point(i < 13 ? 100 + i * 10 : 0, i < 6 ? 350 : 10);
        }
        IntegerValue level = new IntegerValue();
        // compressReplayData is static, hence the null owner; it is passed 5 and reports the level
        // it used through the IntegerValue.
        ReplayDataPoint[] thin = (ReplayDataPoint[]) call(NorriVelGameLoop.class, null, "compressReplayData",
                new Class<?>[] { int.class, ReplayDataPoint[].class, IntegerValue.class }, 5, frames, level);
        // The recording ends at the first x of 0; the level never goes below 6
        assertEquals(6, level.value);
        // At level 6, with the recording cut at frame 13, two points remain: frame 0 with x 100
        // and frame 6 with x 160.
        assertEquals(2, thin.length);
        assertEquals(160, thin[1].x);

        // Rebuilding at level 6 fills six frames from the two kept points.
        ReplayDataPoint[] rebuilt = (ReplayDataPoint[]) call(NorriVelGameLoop.class, null, "uncompressReplayData",
                new Class<?>[] { int.class, ReplayDataPoint[].class }, 6, thin);
        assertEquals(6, rebuilt.length);
        int[] xs = new int[6];
        int[] dirs = new int[6];
        for (int i = 0; i < 6; i++) {
            xs[i] = rebuilt[i].x;
            dirs[i] = rebuilt[i].carDir;
        }
        // x steps linearly by (160 - 100) / 6 = 10 per frame.
        assertArrayEquals(new int[] { 100, 110, 120, 130, 140, 150 }, xs);
        // carDir goes from 350 to 10 the short way, +20 through 360 rather than -340, in steps of
        // 20 / 6. 350 + 3.33 truncates to 353, then 356, 360, 363 and 366; values past 360 are not
        // wrapped back.
        assertArrayEquals(new int[] { 350, 353, 356, 360, 363, 366 }, dirs);
        // A single point has nothing to interpolate toward, so it rebuilds to no frames.
        assertEquals(0, ((ReplayDataPoint[]) call(NorriVelGameLoop.class, null, "uncompressReplayData",
                new Class<?>[] { int.class, ReplayDataPoint[].class }, 6, new ReplayDataPoint[] { point(5, 0) })).length);
    }

    @Test
    public void splitTimesAndTheEndDialogsTimes() throws Exception {
        // allocateInstance builds a NorriVelGameLoop without running any constructor, so
        // setTimeTextures runs on an object whose other fields hold their defaults.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object loop = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, NorriVelGameLoop.class);
        Class<?>[] types = { int.class, boolean.class };
        String[] digits = { "timeDigit5", "timeDigit4", "timeDigit3", "timeDigit2", "timeDigit1" };
        // Each case is a split and the boolean argument, 1 meaning true; each expected row is
        // timeDigit5 down to timeDigit1 as read back after the call. 95 with false and -95 with
        // true differ only in timeDigit5, and 30 * 1000 sets all five fields to one value.
        int[][] cases = { { 95, 0 }, { -95, 1 }, { 1234, 1 }, { 30 * 1000, 0 } };
        int[][] expected = { { 0, 0, 54, 52, 57 }, { 62, 0, 54, 52, 57 }, { 61, 55, 52, 52, 54 }, { 60, 60, 60, 60, 60 } };
        for (int c = 0; c < cases.length; c++) {
            call(NorriVelGameLoop.class, loop, "setTimeTextures", types, cases[c][0], cases[c][1] == 1);
            int[] shown = new int[5];
            for (int d = 0; d < 5; d++) {
                shown[d] = (Integer) get(loop, NorriVelGameLoop.class, digits[d]);
            }
            assertArrayEquals("split " + cases[c][0], expected[c], shown);
        }

        Class<?>[] one = { int.class };
        // Times count thirtieths of a second. 4000 / 30 = 133.33 s gives 2:13.33, and 95 / 30 =
        // 3.1666 s shows as 0:03.16, truncated rather than rounded.
        assertEquals("2:13.33", call(PinkSlipRaceEndActivity.class, null, "getTime", one, 4000));
        assertEquals("0:03.16", call(PinkSlipRaceEndActivity.class, null, "getTime", one, 95));
        // 45 / 30 = 1.5 s gives +1.50. Swapping the two times flips the sign, and equal times with
        // the flag false give 0.00.
        assertEquals("+1.50", PinkSlipRaceEndActivity.getTimeDiff(0, 45, true));
        assertEquals("-1.50", PinkSlipRaceEndActivity.getTimeDiff(45, 0, true));
        assertEquals("0.00", PinkSlipRaceEndActivity.getTimeDiff(10, 10, false));
    }
}
