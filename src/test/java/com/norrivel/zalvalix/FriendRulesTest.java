/*
 * Checks the two rules the start screen applies to the clipboard: which text counts as a race
 * link, giving the race id, and how the inbox label counts it. raceFromClipboard pastes the text,
 * presses Race a Friend and reads the friend id from the intent that starts, or -1 when the extra
 * is absent.
 */
package com.norrivel.zalvalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a friend race rests on: the race link on the clipboard and the inbox label. */
@RunWith(RobolectricTestRunner.class)
public class FriendRulesTest {
    static long raceFromClipboard(StartScreenActivity start, String text) {
        ((ClipboardManager) start.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
        ScreensTest.click(start, R.id.buttonRaceFriend);
        Intent race = shadowOf(start).getNextStartedActivity();
        return race.getLongExtra(NorriVelActivity.INTENT_FRIEND_ID, -1);
    }

    @Test
    public void theRaceIdRunsToTheFirstCharacterOutsideBase36OrTheEnd() {
        StartScreenActivity start = ScreensTest.startScreen();
        // "zz" is base 36 for 35×36+35 = 1295; the space ends the id.
        assertEquals(1295, raceFromClipboard(start, "Ref: http://zalvalix.example/?zz and more"));
        // "10" in base 36 is 1×36 = 36, with the end of the text ending the id.
        assertEquals(36, raceFromClipboard(start, "http://zalvalix.example/?10"));
        // The full stop is outside base 36, so the id is still "zz", 1295.
        assertEquals(1295, raceFromClipboard(start, "Race me: http://zalvalix.example/?zz.\nSee you"));
        // Without a link, Race a Friend opens its own screen
        ((ClipboardManager) start.getSystemService(Context.CLIPBOARD_SERVICE)).setText("http://other.example/?10");
        ScreensTest.click(start, R.id.buttonRaceFriend);
        assertEquals(RaceAFriendDialog.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theInboxCountsTheClipboardAndIsFullAtSix() {
        StartScreenActivity start = ScreensTest.startScreen();
        ClipboardManager clipboard = (ClipboardManager) start.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText("http://zalvalix.example/?zz");
        start.onWindowFocusChanged(true);
        assertEquals("Inbox: 1", StartScreenTest.text(start, R.id.textViewInbox));

        // Once a network friend race has been done, the stored inbox count joins the clipboard
        // link: 5 plus 1 makes 6, which shows as FULL.
        PreferencesDialog.setHasDoneNetworkFriendRace(start);
        PreferencesDialog.setInboxCount(start, 5);
        start.onWindowFocusChanged(true);
        assertEquals("Inbox: FULL", StartScreenTest.text(start, R.id.textViewInbox));
        // Without the link only the stored 5 is counted.
        clipboard.setText("");
        start.onWindowFocusChanged(true);
        assertEquals("Inbox: 5", StartScreenTest.text(start, R.id.textViewInbox));
    }
}
