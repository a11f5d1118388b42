/*
 * Checks the start screen's first-run licence, progress texts, vehicle unlock and the dialogs that
 * follow a race. licence idles the main looper so a dialog shown after setup is present, then
 * checks its title and returns it. click presses a dialog button by its DialogInterface constant
 * and idles again so the button's handler finishes. Each test builds the activity with Robolectric
 * and reads the results from views, toasts, dialogs and the stored preferences.
 */
package com.norrivel.zalvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** G1: the start screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    /**
     * Works for any view that is a TextView, buttons included.
     */
    static String text(StartScreenActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(AlertDialog dialog, int which) {
        // getButton returns null until the dialog has been shown, so only a shown dialog can be
        // clicked this way.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog licence() {
        ShadowLooper.idleMainLooper();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Licence agreement", shadowOf(eula).getTitle().toString());
        return eula;
    }

    @Test
    public void licenceOnFirstStartOnlyAndTheScreenShowsProgress() {
        // No licence has been accepted yet, so setup leads to the licence dialog.
        StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        click(licence(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("0 (10)", text(activity, R.id.textViewRaceCount));
        assertEquals("Inbox: 0", text(activity, R.id.textViewInbox));

        // reset clears the record of the latest alert, so the null below shows that the second
        // start displayed no licence at all.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(StartScreenActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusingTheLicenceClosesTheGame() {
        StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        click(licence(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passingTheLastSlotUnlocksTheNextVehicle() {
        // The cars count is set before the activity exists, so the unlock happens during setup.
        PreferencesDialog.setCarsCount(RuntimeEnvironment.getApplication(), 2);
        StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        assertEquals("Well done.  You unlocked the SUV!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, PreferencesDialog.getCarType(activity));
        assertEquals(1, PreferencesDialog.getCarsCount(activity, false));
        assertEquals("0 (30)", text(activity, R.id.textViewRaceCount));
    }

    @Test
    public void bannerRaceTheBestCompletedGameAndTheHighScoreAndFeedbackDialogs() {
        StartScreenActivity start = ScreensTest.startScreen();
        // The banner layout gets one child.
        assertEquals(1, ((LinearLayout) start.findViewById(R.id.admobLinearLayout)).getChildCount());
        ((CheckBox) start.findViewById(R.id.checkBoxRaceBest)).performClick();
        // Idling lets the checkbox's explanation alert appear.
        ShadowLooper.idleMainLooper();
        assertEquals("You will race against the best drivers.  Each race you win, you will get 10 cars!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(PreferencesDialog.getRaceBestPlayers(start));

        // After the game is completed any car can be chosen
        PreferencesDialog.setCompletedGameCount(start);
        // Both flags are static and take effect when the race result comes back, so they are set
        // before the race returns.
        StartScreenActivity.newHighScore = true;
        StartScreenActivity.requestFeedback = true;
        ScreensTest.click(start, R.id.buttonRaceNormal);
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Because the game counts as completed, the car selection shows after the race.
        assertEquals(View.VISIBLE, start.findViewById(R.id.linearLayoutCarSelectionWithButtons).getVisibility());
        // buttonCar3 selects car type 11.
        ScreensTest.click(start, R.id.buttonCar3);
        assertEquals(11, PreferencesDialog.getCarType(start));

        // Two dialogs are open: the feedback dialog is the latest plain dialog and the high score
        // dialog is the latest alert. Feedback OK opens the store page, and the high score
        // positive button opens the scores page.
        Dialog feedback = ShadowDialog.getLatestDialog();
        feedback.findViewById(R.id.buttonOK).performClick();
        assertEquals("http://market.android.com/details?id=com.norrivel.zalvalix", shadowOf(start).getNextStartedActivity().getDataString());
        AlertDialog highScore = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New high score!", shadowOf(highScore).getTitle().toString());
        click(highScore, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(start).getNextStartedActivity().getDataString().startsWith("http://scores.example/highscores.html?id="));
    }
}
