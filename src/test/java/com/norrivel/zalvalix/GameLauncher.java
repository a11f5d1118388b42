/*
 * Starts the start screen as the launcher would and prints, without asserting, what a player would
 * see: the licence dialog (then accepted), the vehicle and its car count, the race count, the
 * inbox label and any later alert. It sleeps three seconds and idles the main looper again, so
 * work the screen started in the background has time to post its results before they are read.
 */
package com.norrivel.zalvalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game as the launcher does, under Robolectric (the README's game start), and prints
 * what the start screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    /**
     * Names in car-type order: type 1 is index 0.
     */
    static final String[] VEHICLES = { "Scooter", "SUV", "Street racer", "Convertible", "Motorcycle", "Exotic", "Race car", "Race car with boost" };

    @Test
    public void start() throws Exception {
        StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        if (eula != null) {
            System.out.println(shadowOf(eula).getTitle() + ": " + shadowOf(eula).getMessage());
            System.out.println("Accept");
            eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper();
        int carType = PreferencesDialog.getCarType(activity);
        // Types above 8 reuse the list: type 9 gives (9-1)%8 = 0, the Scooter, marked as game
        // completed.
        System.out.println("Vehicle: " + VEHICLES[(carType - 1) % 8] + (carType > 8 ? " (game completed)" : "")
                + ", cars: " + PreferencesDialog.getCarsCount(activity, false));
        System.out.println("Races: " + ((TextView) activity.findViewById(R.id.textViewRaceCount)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.textViewInbox)).getText());
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        // Compared with the licence dialog so the accepted licence is not printed as a server
        // message.
        if (message != null && message != eula) {
            System.out.println("Message from the server: " + shadowOf(message).getMessage());
        }
    }
}
