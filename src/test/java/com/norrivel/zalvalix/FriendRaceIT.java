/*
 * Plays friend races between phones in one Robolectric process against the local game server. A
 * phone is a snapshot of the game's shared preferences; startOn writes one back and rebuilds the
 * start screen. The helpers open Race a Friend, hand a finished screen's result back to the start
 * screen and poll for alert dialogs, while ServerIT shows what the server holds. One test runs a
 * challenge through sending, answering, continuing and deleting; the other checks that a save with
 * the server out of reach leads to the save-failed screen.
 */
package com.norrivel.zalvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.ClipboardManager;

import com.norrivel.zalvalix.common.ReplayData;
import com.zalvalix.ServerIT;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** G4: two players race each other over the local server. */
@RunWith(RobolectricTestRunner.class)
public class FriendRaceIT {
    /** The game's preferences, which are what tells one player's phone from another's. */
    static Map<String, ?> phone() {
        // Copied into a new map, so the snapshot keeps its values while another player's
        // preferences are written later.
        return new HashMap<String, Object>(ScreensTest.prefs().getAll());
    }

    /** Switches to another phone: its preferences, and the game started anew there. */
    @SuppressWarnings("unchecked")
    static StartScreenActivity startOn(Map<String, ?> phone) throws Exception {
        // clear() comes first so keys left by the previous phone that this one lacks don't
        // survive; an empty map therefore gives a phone on its first start.
        SharedPreferences.Editor editor = ScreensTest.prefs().edit().clear();
        for (Map.Entry<String, ?> e : phone.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
            else if (v instanceof Float) editor.putFloat(e.getKey(), (Float) v);
            else editor.putString(e.getKey(), (String) v);
        }
        // Committed before the start screen is built, so it reads this phone's values.
        editor.commit();
        // doneInitialChecks is static and so outlives the previous start screen; setting it to
        // false (null target, as the field is static) makes the new screen run its start-up checks
        // as on a fresh launch.
        java.lang.reflect.Field checks = StartScreenActivity.class.getDeclaredField("doneInitialChecks");
        checks.setAccessible(true);
        checks.set(null, false);
        return ScreensTest.startScreen();
    }

    /** Opens Race a Friend from the start screen. */
    static RaceAFriendDialog raceAFriend(StartScreenActivity start, Intent[] started) {
        ScreensTest.click(start, R.id.buttonRaceFriend);
        // started[0] hands the intent to the caller, which passes it to returnResult once the
        // dialog finishes.
        started[0] = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(RaceAFriendDialog.class, started[0]).setup().get();
    }

    static void returnResult(StartScreenActivity start, Intent started, android.app.Activity from) {
        shadowOf(start).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static AlertDialog alert(final String text) throws Exception {
        // Race.waitFor keeps idling the main looper until the latest alert both shows and contains
        // the text, failing after 90 seconds.
        return Race.waitFor(text, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage().toString().contains(text) ? dialog : null;
        });
    }

    @Test
    public void twoPlayersChallengeAnswerContinueAndDeleteRaces() throws Exception {
        // Player A creates a race and sends the challenge
        StartScreenActivity start = ScreensTest.startScreen();
        PreferencesDialog.setPlayerName(start, "Ann");
        long ann = PreferencesDialog.getPlayerUID(start);
        // No car chosen yet, as on the game's first start
        RaceAFriendCreateRaceDialog.carType = 0;
        Intent[] started = new Intent[1];
        RaceAFriendDialog friend = raceAFriend(start, started);
        ScreensTest.click(friend, R.id.buttonCreateRaceEmailSMS);
        Dialog create = Race.dialogWith(R.id.spinnerTrack);
        Race.click(create, R.id.buttonOK);
        // OK with no car chosen brings up this warning; the next assertion checks that the create
        // dialog is still open behind it.
        StartScreenTest.click(alert("Please select a car"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(create.isShowing());
        Race.create(create, R.id.buttonCar1, 0);
        // Handing the friend dialog's result to the start screen is what starts Ann's race, which
        // firstRace opens.
        returnResult(start, started[0], friend);
        Race race = Race.firstRace(start);
        race.returnResult();
        long raceId = race.activity.getIntent().getLongExtra("friendId", 0);

        Dialog send = Race.dialogWith(R.id.buttonOther);
        // The link carries the race id in base 36; an id of 1295, for example, gives "?zz".
        String link = "http://zalvalix.example/?" + Long.toString(raceId, 36);
        Race.click(send, R.id.buttonEmail);
        // Email and the chooser's wrapped intent carry the link followed by more text; the SMS
        // body ends with it.
        assertTrue(shadowOf(start).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(link + " "));
        Race.click(send, R.id.buttonSMS);
        assertTrue(shadowOf(start).getNextStartedActivity().getStringExtra("sms_body").endsWith(link));
        Race.click(send, R.id.buttonOther);
        Intent chooser = shadowOf(start).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(link + " "));
        // Polls the server until the race is stored; element 2 of the row is the replay, and null
        // means not there yet.
        ReplayData sent = (ReplayData) Race.waitFor("the race on the server", () -> {
            Object[] waiting = ServerIT.friendRace(raceId);
            return waiting == null ? null : waiting[2];
        });
        assertEquals(ann, sent.getPlayerId());
        Map<String, ?> annPhone = phone();

        // Player B copies the link from the server's link page and races it
        String page = ServerIT.page(link);
        // The first href on the server's link page is what Bob copies; find() must succeed or
        // there is nothing to paste.
        Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        assertTrue(href.find());
        start = startOn(new HashMap<String, Object>());
        PreferencesDialog.setPlayerName(start, "Bob");
        long bob = PreferencesDialog.getPlayerUID(start);
        ClipboardManager clipboard = (ClipboardManager) start.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clipboard.setText(href.group(1));
        // A focus change makes the start screen read the clipboard, and the link counts as one
        // race in the inbox.
        start.onWindowFocusChanged(true);
        assertEquals("Inbox: 1", StartScreenTest.text(start, R.id.textViewInbox));
        ScreensTest.click(start, R.id.buttonRaceFriend);
        // With a race link on the clipboard, Race a Friend starts that race directly instead of
        // opening its dialog.
        race = Race.start(start);
        Race.passInstructions();
        Dialog startDialog = Race.dialogWith(R.id.buttonRace);
        assertEquals("Ann", Race.text(startDialog, R.id.textViewOpponentName));
        Race.click(startDialog, R.id.buttonRace);
        Dialog end = Race.dialogWith(R.id.textViewRaceResultsTitle);
        assertEquals("Ann", Race.text(end, R.id.textViewOpponentName));
        Race.click(end, R.id.buttonOK);
        race.returnResult();
        // Racing the link uses it up: the clipboard is empty afterwards.
        assertEquals("", clipboard.getText().toString());
        RaceFinishedSendMessageDialog result = ScreensTest.next(start, RaceFinishedSendMessageDialog.class).get();
        assertEquals("Would you like to send Ann the result?", ((android.widget.TextView) result.findViewById(R.id.textViewMessage)).getText().toString());
        ScreensTest.click(result, R.id.buttonYes);
        Intent message = (Intent) shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Both start with no cars; the winner's count rises and the loser's never falls below zero
        assertTrue(message.getStringExtra(Intent.EXTRA_TEXT).contains("Score: Bob x2 Vs Ann x0"));
        // Bob's answer goes to Ann's inbox, keyed by her UID, and nothing stays under the race id.
        Race.waitFor("Bob's answer for Ann", () -> ServerIT.inbox(ann) == 1);
        assertEquals(0, ServerIT.inbox(raceId));
        Map<String, ?> bobPhone = phone();

        // Player A sees the answer in the inbox and continues the race
        start = startOn(annPhone);
        // The lambda below needs an effectively final variable, and start is reassigned.
        final StartScreenActivity annStart = start;
        Race.waitFor("Ann's inbox from the server", () -> StartScreenTest.text(annStart, R.id.textViewInbox).equals("Inbox: 1"));
        friend = raceAFriend(start, started);
        ScreensTest.click(friend, R.id.buttonContinueRace);
        returnResult(start, started[0], friend);
        // No instructions this time: Ann's snapshot already records that she has seen them.
        race = Race.start(start);
        startDialog = Race.dialogWith(R.id.buttonRace);
        assertEquals("Bob", Race.text(startDialog, R.id.textViewOpponentName));
        Race.click(startDialog, R.id.buttonRace);
        Race.click(Race.dialogWith(R.id.textViewRaceResultsTitle), R.id.buttonOK);
        race.returnResult();
        assertNotNull(ScreensTest.next(start, RaceFinishedSendMessageDialog.class));
        Race.waitFor("Ann's answer for Bob", () -> ServerIT.inbox(bob) == 1);
        assertEquals(0, ServerIT.inbox(ann));

        // Player B deletes the race waiting for him
        start = startOn(bobPhone);
        friend = raceAFriend(start, started);
        ScreensTest.click(friend, R.id.buttonDeleteRace);
        StartScreenTest.click(alert("Are you sure you want to delete the race from Ann?"), DialogInterface.BUTTON_POSITIVE);
        final RaceAFriendDialog deleting = friend;
        // The dialog finishes only after the server's reply, so the test polls rather than
        // checking at once.
        Race.waitFor("the race deleted", () -> deleting.isFinishing());
        assertEquals(StartScreenActivity.RETURN_CODE_FRIEND_DELETED_RACE, shadowOf(friend).getResultCode());
        assertEquals(0, ServerIT.inbox(bob));
        // A second delete finds nothing: only the alert appears and the dialog stays open.
        friend = raceAFriend(start, started);
        ScreensTest.click(friend, R.id.buttonDeleteRace);
        alert("Sorry, I couldn't find any races to delete.");
        assertFalse(friend.isFinishing());
    }

    @Test
    public void aChallengeThatCannotBeSavedOpensTheSaveFailedScreen() throws Exception {
        StartScreenActivity start = ScreensTest.startScreen();
        // withServerStopped points the HTTP proxy at a port it has just freed, so the save cannot
        // reach the server.
        Race.withServerStopped(() -> {
            Race.createRace(start, R.id.buttonCreateRaceEmailSMS, R.id.buttonCar1, 0);
            Race race = Race.firstRace(start);
            // saveStatus is static and set by the save in the background; the result is handed
            // back only once it reads SAVE_FAILED, so the start screen acts on the failure.
            Race.waitFor("the save to fail", () -> NetworkMgr.saveStatus == NetworkMgr.SAVE_FAILED);
            race.returnResult();
            return Race.waitFor("the save-failed screen", () -> {
                // peek leaves the intent in place while polling, so a later check could still take
                // it.
                Intent next = shadowOf(start).peekNextStartedActivity();
                return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(SaveFailedActivity.class.getName());
            });
        });
    }
}
