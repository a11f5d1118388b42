/*
 * Plays a two-player race on one phone. Player 1 creates a local race with car 4 on track 0, and
 * the replay is kept in phone memory. The start screen's continue-local-race result code then
 * leads to Player 2 racing against it. The test checks the names on the start and end dialogs, the
 * two times, and that the stored replay is Player 2's afterwards.
 */
package com.norrivel.zalvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G5: two players race on one phone. */
@RunWith(RobolectricTestRunner.class)
public class LocalRaceTest {
    @Test
    public void player2RacesTheRaceThatPlayer1LeftOnThePhone() throws Exception {
        StartScreenActivity start = ScreensTest.startScreen();
        Race.createRace(start, R.id.buttonCreateRaceLocal, R.id.buttonCar4, 0);

        Race player1 = Race.firstRace(start);
        player1.returnResult();
        // The first race's replay must be on the phone before Player 2 can race it.
        assertTrue(PhoneMemoryMgr.isReplayDataExisits(start));

        // The game goes on to Player 2's race against the one kept on the phone
        assertEquals(StartScreenActivity.RETURN_CODE_CONTINUE_LOCAL_RACE, shadowOf(player1.activity).getResultCode());
        // Player 2 gets no instructions, as they were shown in Player 1's race.
        Race player2 = Race.start(start);
        Dialog startDialog = Race.dialogWith(R.id.buttonRace);
        assertEquals("Player 2", Race.text(startDialog, R.id.textViewOurName));
        assertEquals("Player 1", Race.text(startDialog, R.id.textViewOpponentName));
        Race.click(startDialog, R.id.buttonRace);
        Dialog end = Race.dialogWith(R.id.textViewRaceResultsTitle);
        assertEquals("Player 1", Race.text(end, R.id.textViewOpponentName));
        // No touches are sent in either race, so both times come out the same.
        assertEquals(Race.text(end, R.id.textViewOurTime), Race.text(end, R.id.textViewOpponentTime));
        Race.click(end, R.id.buttonOK);
        player2.returnResult();
        // Player 2's replay takes the place of Player 1's in phone memory.
        assertEquals("Player 2", PhoneMemoryMgr.loadReplayData(start, new IntegerValue()).getPlayerName());
    }
}
