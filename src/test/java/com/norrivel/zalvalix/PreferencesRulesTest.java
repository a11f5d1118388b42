/*
 * Checks the static helpers of PreferencesDialog against the test application's preferences, one
 * rule per test: car pictures, country flags, car counts, losses and the once-only flags, the list
 * of raced opponents, and the race limit that moves a player on to the next vehicle. Each test
 * starts from new preferences, as Robolectric gives every test a fresh application.
 */
package com.norrivel.zalvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesRulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void carPicturesPairTypesAndFallBackToTheScooter() {
        // The flag picks the yellow picture (true) or the red one (false); types 9 to 16 pair with
        // 1 to 8, so 9 is the scooter and 13 the bike.
        assertEquals(R.drawable.car_scooter_yellow_normal, PreferencesDialog.getCarPicId(1, true));
        assertEquals(R.drawable.car_scooter_red, PreferencesDialog.getCarPicId(9, false));
        assertEquals(R.drawable.car_bike_red, PreferencesDialog.getCarPicId(13, false));
        assertEquals(R.drawable.car_f1_yellow, PreferencesDialog.getCarPicId(8, true));
        assertEquals(R.drawable.car_f1_red, PreferencesDialog.getCarPicId(16, false));
        // Type 0 has no car and falls back to the red scooter.
        assertEquals(R.drawable.car_scooter_red, PreferencesDialog.getCarPicId(0, false));
    }

    @Test
    public void countryFlagsAreFoundInAnyCaseElseTheBlankFlag() {
        // Codes match in any case; an unknown code such as XX gives the blank flag_0, as does the
        // test device's own country.
        assertEquals(R.raw.flag_us, PreferencesDialog.getCountryFlagResId("US"));
        assertEquals(R.raw.flag_gb, PreferencesDialog.getCountryFlagResId("gb"));
        assertEquals(R.raw.flag_0, PreferencesDialog.getCountryFlagResId("XX"));
        assertEquals(R.raw.flag_0, PreferencesDialog.getCountryFlagResId(context));
    }

    @Test
    public void carCountsAreKeptPerFinishedTypeAndAnEmptyGarageIsRefilled() {
        // A new garage holds 1 car.
        assertEquals(1, PreferencesDialog.getCarsCount(context, false));
        PreferencesDialog.setCarsCount(context, -2);
        // After setCarsCount(-2) the count reads -1; reading with true refills it to 1, and the
        // next read without refilling still gives 1, so the refill is stored.
        assertEquals(-1, PreferencesDialog.getCarsCount(context, false));
        assertEquals(1, PreferencesDialog.getCarsCount(context, true));
        assertEquals(1, PreferencesDialog.getCarsCount(context, false));

        PreferencesDialog.setCarsCount(context, 4);
        PreferencesDialog.setCarType(context, 9);
        // On type 9 the count reads 1, not the 4 just set; after setting 2, resetCarsCount leaves
        // 3, and back on type 1 the count reads 1.
        assertEquals(1, PreferencesDialog.getCarsCount(context, false));
        PreferencesDialog.setCarsCount(context, 2);
        PreferencesDialog.resetCarsCount(context);
        assertEquals(3, PreferencesDialog.getCarsCount(context, false));
        PreferencesDialog.setCarType(context, 1);
        assertEquals(1, PreferencesDialog.getCarsCount(context, false));
    }

    @Test
    public void winsLossesRacesAndTheOnceOnlyFlags() {
        PreferencesDialog.setPlayerLoss(context, true);
        PreferencesDialog.setPlayerLoss(context, true);
        PreferencesDialog.setPlayerLoss(context, false);
        // After true, true, false the loss count reads 1.
        assertEquals(1, PreferencesDialog.getPlayerLosses(context));
        PreferencesDialog.setPlayerRacesCompletedInc(context);
        assertEquals(1, PreferencesDialog.getPlayerRacesCompleted(context));
        // The first read returns false and the read itself sets the flag, so the second returns
        // true.
        assertFalse(PreferencesDialog.getShownInstructions(context));
        assertTrue(PreferencesDialog.getShownInstructions(context));
        assertFalse(PreferencesDialog.hasCompletedGame(context));
        PreferencesDialog.setCompletedGameCount(context);
        assertTrue(PreferencesDialog.hasCompletedGame(context));
    }

    @Test
    public void racedOpponentsKeepTheLastTenWithoutRepeats() {
        for (long id = 1; id <= 11; id++) {
            PreferencesDialog.addRacedOpponent(context, id);
        }
        // Eleven ids push 1 out of the ten kept; adding 5 again moves it to the end instead of
        // keeping two copies.
        PreferencesDialog.addRacedOpponent(context, 5);
        assertEquals(Arrays.asList(2L, 3L, 4L, 6L, 7L, 8L, 9L, 10L, 11L, 5L), PreferencesDialog.getRacedOpponents(context));
        PreferencesDialog.clearRacedOpponents(context);
        assertTrue(PreferencesDialog.getRacedOpponents(context).isEmpty());
    }

    @Test
    public void theRaceLimitMovesThePlayerToTheNextVehicle() {
        // Starting with 10 races done, the start screen shows the limit toast, moves the player to
        // car type 2 and shows the count as "10 (30)".
        PreferencesDialog.setPlayerRacesCompleted(context, 10);
        StartScreenActivity start = ScreensTest.startScreen();
        assertEquals("Maximum races reached for this vehicle.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, PreferencesDialog.getCarType(start));
        assertEquals("10 (30)", StartScreenTest.text(start, R.id.textViewRaceCount));
    }
}
