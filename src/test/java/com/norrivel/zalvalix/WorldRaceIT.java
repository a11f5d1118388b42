package com.norrivel.zalvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.norrivel.zalvalix.common.ReplayData;
import com.zalvalix.ServerIT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G2 and G3: world races against the local server. */
@RunWith(RobolectricTestRunner.class)
public class WorldRaceIT {
    @Test
    public void aWorldRaceAgainstASavedRaceIsWonAndSaved() throws Exception {
        ServerIT.save(ServerIT.replay(7001, "Rival", "FR", 1, 0, 3000));
        StartScreenActivity start = ScreensTest.startScreen();
        PreferencesDialog.setPlayerName(start, "Ann");
        ScreensTest.click(start, R.id.buttonRaceNormal);
        Race race = Race.start(start);
        Race.passInstructions();
        Dialog startDialog = Race.dialogWith(R.id.buttonRace);
        assertEquals("Rival", Race.text(startDialog, R.id.textViewOpponentName));
        Race.click(startDialog, R.id.buttonRace);
        Dialog end = Race.dialogWith(R.id.textViewRaceResultsTitle);
        assertEquals("WINNER", Race.text(end, R.id.textViewOurWinner));
        assertEquals("1:40.00", Race.text(end, R.id.textViewOpponentTime));
        Race.click(end, R.id.buttonOK);
        race.returnResult();
        assertEquals(1, PreferencesDialog.getTrackNum(start));
        assertEquals(2, PreferencesDialog.getCarsCount(start, false));
        Object[] saved = Race.waitFor("the replay on the server", () -> {
            Object[] opponent = ServerIT.opponent(1, 0, "7001");
            return ((ReplayData) opponent[1]).getPlayerName().equals("Ann") ? opponent : null;
        });
        assertTrue(((ReplayData) saved[1]).getTimeCompleted() < 3000);
    }
}
