/*
 * Loads every track string from TrackData through NorriVelGameLoop's own parseTrackData and
 * loadTrackObjects, and checks that each track can be raced from start to finish. check builds a
 * game loop and a draw loop without their constructors, links them, parses the track and loads its
 * objects. It then reads the pieces and lines from the draw loop and the checkpoints from the game
 * loop. firstPieceAt maps a point to the lowest-index piece containing it, which the checks use as
 * a position along the track.
 */
package com.norrivel.zalvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norrivel.zalvalix.common.TrackData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every track goes through the game's own loading and can be finished. */
@RunWith(RobolectricTestRunner.class)
public class TrackDataTest {
    /**
     * Reads a field declared on type itself, so type must be the declaring class.
     */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Looks the field up on the object's own runtime class, so a field declared on a
        // superclass is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Loads a track with the game loop's own parseTrackData and loadTrackObjects. */
    static void check(String label, String track) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
        // allocateInstance leaves every field at its default, so the loader's inputs are set by
        // hand: the draw loop here and the parsed track below.
        NorriVelGameLoop loop = (NorriVelGameLoop) allocate.invoke(unsafe, NorriVelGameLoop.class);
        NorriVelDrawLoopOpenGL draw = (NorriVelDrawLoopOpenGL) allocate.invoke(unsafe, NorriVelDrawLoopOpenGL.class);
        set(loop, "drawLoop", draw);
        Method parse = NorriVelGameLoop.class.getDeclaredMethod("parseTrackData", String.class);
        parse.setAccessible(true);
        // parseTrackData is static and returns rows of fields; row 0 holds the header values read
        // below.
        String[][] data = (String[][]) parse.invoke(null, track);
        set(loop, "trackData", data);
        Method load = NorriVelGameLoop.class.getDeclaredMethod("loadTrackObjects");
        load.setAccessible(true);
        load.invoke(loop);

        TrackPiece[] pieces = draw.trkPieces;
        Checkpoint[] checkpoints = (Checkpoint[]) field(loop, NorriVelGameLoop.class, "chkPts");
        assertTrue(label, pieces.length > 0 && checkpoints.length > 0 && draw.lines.length > 0);
        // Row 0 columns 7 and 8 give the bounds each checkpoint must lie within, and columns 3 and
        // 4 give the start point.
        int width = Integer.parseInt(data[0][7]), height = Integer.parseInt(data[0][8]);
        float startX = Float.parseFloat(data[0][3]), startY = Float.parseFloat(data[0][4]);
        // The start must lie in piece 0 itself, and because firstPieceAt returns the lowest match,
        // a later piece overlapping it would not count.
        assertTrue(label + " start", firstPieceAt(pieces, startX, startY) == 0);
        int lastPiece = 0;
        for (int i = 0; i < checkpoints.length; i++) {
            // The checkpoint's midpoint is the point tested against the pieces.
            float x = ((Float) field(checkpoints[i], Checkpoint.class, "x1") + (Float) field(checkpoints[i], Checkpoint.class, "x2")) / 2;
            float y = ((Float) field(checkpoints[i], Checkpoint.class, "y1") + (Float) field(checkpoints[i], Checkpoint.class, "y2")) / 2;
            int piece = firstPieceAt(pieces, x, y);
            // Each midpoint must be inside some piece and strictly inside the width and height.
            assertTrue(label + " checkpoint " + i, piece >= 0 && x > 0 && x < width && y > 0 && y < height);
            // In driving order along the pieces; a circuit's finish line closes the loop
            assertTrue(label + " checkpoint order " + i, piece >= lastPiece || (i == checkpoints.length - 1 && piece == 0));
            // After the last checkpoint wraps to piece 0 the loop ends, so no check follows the
            // lower value.
            lastPiece = piece;
        }
        assertTrue(label + " the start is not on the first checkpoint", !checkpoints[0].isOnCheckpoint(startX, startY));
    }

    /**
     * Returns the first match, so overlapping pieces resolve to the lower index; -1 means no piece
     * contains the point.
     */
    static int firstPieceAt(TrackPiece[] pieces, float x, float y) {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void everyTrackLoadsAndCanBeFinished() throws Exception {
        List<String> names = new ArrayList<String>();
        // Car types 1 to 16 must each have at least two tracks.
        for (int car = 1; car <= 16; car++) {
            assertTrue(TrackData.getNumTracks(car) >= 2);
            for (int track = 0; track < TrackData.getNumTracks(car); track++) {
                check("car " + car + " track " + track, TrackData.getTrackData(car, track));
                // A track's name is the first comma-separated field of its string.
                names.add(TrackData.getTrackData(car, track).split(",")[0]);
            }
        }
        // Tracks 100 to 103 are fetched with car 3 and checked as drag tracks.
        for (int track = 100; track <= 103; track++) {
            check("drag " + track, TrackData.getTrackData(3, track));
        }
        String[] friendNames = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.spinnerTrackFriendRace);
        for (int track = 0; track < friendNames.length; track++) {
            check("friend " + track, TrackData.getTrackDataForFriendRace(track));
            // Each friend track's name must match the spinner entry at the same index.
            assertEquals(friendNames[track], TrackData.getTrackDataForFriendRace(track).split(",")[0]);
        }
        assertEquals(names.get(0), names.get(16));
    }

    @Test
    public void theNextTrackWrapsToTheFirst() {
        Context context = RuntimeEnvironment.getApplication();
        // Car type 4 is set first, and moveToNextTrackNum is then stepped through getNumTracks(4)
        // tracks.
        PreferencesDialog.setCarType(context, 4);
        for (int i = 0; i < TrackData.getNumTracks(4); i++) {
            assertEquals(i, PreferencesDialog.getTrackNum(context));
            PreferencesDialog.moveToNextTrackNum(context, 4);
        }
        // One step past the last track brings the number back to 0.
        assertEquals(0, PreferencesDialog.getTrackNum(context));
    }
}
