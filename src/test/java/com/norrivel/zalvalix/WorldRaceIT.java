/*
 * Runs whole world races from the start screen's Race button to the results and to what ServerIT
 * finds saved. race presses Race, gets the running race from Race.start and, for a first race,
 * passes the instructions. tilt sends one accelerometer reading to the registered listeners and
 * waits so the game thread can act on it. Each test answers the start and result dialogs, returns
 * the race's result to the start screen, and checks the stored preferences, the next screen and
 * the server's data. The last two tests point the game at a stopped server and a silent one and
 * check the error dialog.
 */
package com.norrivel.zalvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.widget.EditText;

import com.norrivel.zalvalix.common.ReplayData;
import com.norrivel.zalvalix.common.ReplayDataPoint;
import com.zalvalix.ServerIT;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Timer;
import java.util.TimerTask;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** G2, G3 and G8: world races against the local server. */
@RunWith(RobolectricTestRunner.class)
public class WorldRaceIT {
    /** Presses Race on the start screen and passes the instructions of a first race. */
    static Race race(StartScreenActivity start, boolean firstRace) throws Exception {
        ScreensTest.click(start, R.id.buttonRaceNormal);
        Race race = Race.start(start);
        if (firstRace) {
            // Only a first race shows instructions; later races go straight to the start dialog.
            Race.passInstructions();
        }
        return race;
    }

    static void tilt(SensorManager sensors, float sideways) throws Exception {
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // z carries gravity, 9.8, and y carries the sideways value.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 0f, sideways, 9.8f }).build());
        // 500 ms gives the game thread time to read one tilt before the next replaces it.
        Thread.sleep(500);
    }

    @Test
    public void aWorldRaceIsSteeredWonSavedAndFollowedByTheAdScreen() throws Throwable {
        // Stores a replay by Rival with id 7001 and time 3000, so the race has an opponent.
        ServerIT.save(ServerIT.replay(7001, "Rival", "FR", 1, 0, 3000));
        StartScreenActivity start = ScreensTest.startScreen();
        assertEquals("", NetworkMgr.getAd("1.0"));
        PreferencesDialog.setPlayerName(start, "Ann");
        SensorManager sensors = (SensorManager) start.getSystemService(Context.SENSOR_SERVICE);
        // Adding an accelerometer to the shadow manager lets getDefaultSensor find it for tilt.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        Race race = race(start, true);
        Dialog startDialog = Race.dialogWith(R.id.buttonRace);
        assertEquals("Ann", Race.text(startDialog, R.id.textViewOurName));
        assertEquals("Rival", Race.text(startDialog, R.id.textViewOpponentName));
        Race.click(startDialog, R.id.buttonRace);
        // The sleep lets the race start before the tilts arrive.
        Thread.sleep(2500);
        // Tilting one way, then the other, then level steers the car, which the nonzero carDir in
        // the saved replay confirms below.
        tilt(sensors, 0.33f);
        tilt(sensors, -0.33f);
        tilt(sensors, 0f);

        Dialog end = Race.dialogWith(R.id.textViewRaceResultsTitle);
        assertEquals("RACE RESULTS", Race.text(end, R.id.textViewRaceResultsTitle));
        assertEquals("WINNER", Race.text(end, R.id.textViewOurWinner));
        assertEquals("", Race.text(end, R.id.textViewOpponentWinner));
        // The opponent's 3000 thirtieths of a second are 100 s, shown as 1:40.00.
        assertEquals("1:40.00", Race.text(end, R.id.textViewOpponentTime));
        assertTrue(Race.text(end, R.id.textViewOurTime).startsWith("0:"));
        Race.click(end, R.id.buttonOK);
        // returnResult hands the race activity's result to the start screen, which records the
        // outcome.
        race.returnResult();

        // The win moves play to track 1, raises the car count to 2, counts one win and no loss,
        // and records opponent 7001.
        assertEquals(1, PreferencesDialog.getTrackNum(start));
        assertEquals(2, PreferencesDialog.getCarsCount(start, false));
        assertEquals(1, PreferencesDialog.getPlayerWins(start));
        assertEquals(0, PreferencesDialog.getPlayerLosses(start));
        assertEquals(7001L, (long) PreferencesDialog.getRacedOpponents(start).get(0));
        assertEquals(AdActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // Starting the ad screen clears requestShowAd.
        assertFalse(StartScreenActivity.requestShowAd);

        // ServerIT.opponent returns the replay as its second element. The wait keeps polling while
        // the lambda returns null and yields the replay once it is Ann's.
        ReplayData saved = (ReplayData) Race.waitFor("the replay on the server", () -> {
            Object[] opponent = ServerIT.opponent(1, 0, "7001");
            return ((ReplayData) opponent[1]).getPlayerName().equals("Ann") ? opponent[1] : null;
        });
        // Beating Rival means a completed time below Rival's 3000.
        assertTrue(saved.getTimeCompleted() < 3000);
        boolean steered = false;
        for (ReplayDataPoint point : saved.getReplayDataPoints().getReplayData()) {
            steered |= point.carDir != 0;
        }
        assertTrue(steered);
    }

    @Test
    public void theFirstRaceOnAnEmptyTrackIsWonAndTheNameAskedSendsIt() throws Exception {
        StartScreenActivity start = ScreensTest.startScreen();
        // With car type 2 there is no opponent, so the race is won alone.
        PreferencesDialog.setCarType(start, 2);
        Race race = race(start, true);
        Dialog startDialog = Race.dialogWith(R.id.buttonRace);
        assertEquals("No Opponent", Race.text(startDialog, R.id.textViewOpponentName));
        Race.click(startDialog, R.id.buttonRace);
        Dialog end = Race.dialogWith(R.id.textViewRaceResultsTitle);
        assertEquals("WINNER", Race.text(end, R.id.textViewOurWinner));
        Race.click(end, R.id.buttonOK);
        race.returnResult();

        // With no name stored, the start screen asks for one after the race; entering it leads to
        // the replay and the high score entry the two waits find on the server.
        NameEntryActivity entry = ScreensTest.next(start, NameEntryActivity.class).get();
        ((EditText) entry.findViewById(R.id.editName)).setText("Zed");
        ScreensTest.click(entry, R.id.buttonOK);
        Race.waitFor("the replay on the server", () -> ((ReplayData) ServerIT.opponent(2, 0, null)[1]).getPlayerName().equals("Zed"));
        Race.waitFor("the new best on the high scores page", () -> ServerIT.page("http://scores.example/highscores.html").contains("<td>Dusty Trail</td><td>Zed</td>"));
    }

    @Test
    public void aFasterSecondRaceBeatsThePersonalBestGhost() throws Exception {
        StartScreenActivity start = ScreensTest.startScreen();
        PreferencesDialog.setPlayerName(start, "Ghost");
        PreferencesDialog.setCarType(start, 4);
        ScreensTest.click(start, R.id.buttonRaceNormal);
        Race race = Race.firstRace(start);
        Race.click(Race.dialogWith(R.id.textViewRaceResultsTitle), R.id.buttonOK);
        race.returnResult();
        // The first race's ghost for car 4, track 0 is stored on the phone, and its time is the
        // one to beat.
        int firstTime = PhoneMemoryMgr.loadGhostReplayData(start, 4, 0).getTimeCompleted();

        // The same car and track again, this time with the boost fired
        PreferencesDialog.setTrackNum(start, 0);
        race = race(start, false);
        Race.click(Race.dialogWith(R.id.buttonRace), R.id.buttonRace);
        Thread.sleep(2500);
        // Holding the boost touch makes this run faster than the first.
        race.touch(MotionEvent.ACTION_DOWN, 470, 50);
        Dialog end = Race.dialogWith(R.id.textViewRaceResultsTitle);
        assertTrue(Race.text(end, R.id.textViewRaceResultsTitle).startsWith("Personal Best!  (+"));
        // The stored ghost must now be the faster run.
        assertTrue(PhoneMemoryMgr.loadGhostReplayData(start, 4, 0).getTimeCompleted() < firstTime);
    }

    @Test
    public void leavingARaceAfterItStartedCountsAsALoss() throws Exception {
        StartScreenActivity start = ScreensTest.startScreen();
        // With one car left the race closes without asking
        PreferencesDialog.setCarsCount(start, 1);
        ScreensTest.click(start, R.id.buttonRaceNormal);
        Race race = Race.firstRace(start);
        // The loss is recorded while the race is still running, so this wait passes before
        // anything quits.
        Race.waitFor("frame 30", () -> PreferencesDialog.getPlayerLosses(start) == 1);
        Thread.sleep(200);
        // The back key finishes the race activity, which is not the task's root on a phone
        race.activity.finish();
        // Only a shown dialog titled Confirm Quit is taken; its positive button confirms leaving.
        AlertDialog confirm = Race.waitFor("the quit question", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && "Confirm Quit".equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
        });
        StartScreenTest.click(confirm, DialogInterface.BUTTON_POSITIVE);
        race.returnResult();
        // Leaving keeps the single loss, leaves the car count at 1 and stays on track 0.
        assertEquals(1, PreferencesDialog.getPlayerLosses(start));
        assertEquals(1, PreferencesDialog.getCarsCount(start, false));
        assertEquals(0, PreferencesDialog.getTrackNum(start));
    }

    @Test
    public void withTheServerStoppedTheGameSaysItCannotConnect() throws Exception {
        StartScreenActivity start = ScreensTest.startScreen();
        // The body runs while the server is stopped and returns null as its result.
        Race.withServerStopped(() -> {
            ScreensTest.click(start, R.id.buttonRaceNormal);
            Race race = Race.start(start);
            AlertDialog problem = Race.waitFor("the connection problem", () -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() ? dialog : null;
            });
            assertEquals("Sorry, I can't connect to the server.\n\nPlease try again later.", shadowOf(problem).getMessage().toString());
            StartScreenTest.click(problem, DialogInterface.BUTTON_POSITIVE);
            race.returnResult();
            return null;
        });
    }

    @Test
    public void leavingWhileTheServerNeverAnswersClosesTheRace() throws Exception {
        StartScreenActivity start = ScreensTest.startScreen();
        // A server that takes the connection and never answers; the timer frees the loading race
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // A daemon timer closes the socket after 20000 ms, releasing a connection still
            // waiting even if the test fails; closing it again at the end of the try block is
            // harmless for a ServerSocket.
            new Timer(true).schedule(new TimerTask() {
                public void run() {
                    try {
                        silent.close();
                    } catch (IOException e) {
                    }
                }
            }, 20000);
            Race.withServerAt(silent.getLocalPort(), () -> {
                ScreensTest.click(start, R.id.buttonRaceNormal);
                Race race = Race.start(start);
                // Leaving while the race is still loading brings up the connection problem dialog.
                race.activity.finish();
                AlertDialog problem = Race.waitFor("the connection problem", () -> ShadowAlertDialog.getLatestAlertDialog());
                long leaving = System.currentTimeMillis();
                // Confirming must finish the race within 10000 ms, well before the timer closes
                // the socket at 20000 ms.
                StartScreenTest.click(problem, DialogInterface.BUTTON_POSITIVE);
                assertTrue(race.activity.isFinishing());
                assertTrue(System.currentTimeMillis() - leaving < 10000);
                return null;
            });
        }
    }
}
