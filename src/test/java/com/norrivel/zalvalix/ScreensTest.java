/*
 * Opens the preference, name entry, extra preference, key binding, save-failed and ad screens the
 * way the game reaches them. Each is reached by clicking, then building the activity from the
 * Intent the previous one started. startScreen marks the licence as accepted so the start screen
 * opens with no licence dialog. next checks that the last started Intent names the expected class
 * and sets that activity up. click idles the main looper so work posted by a click runs before the
 * test reads results, which come from views, dialogs and the shared preferences named by
 * PreferencesDialog.PREFS_NAME.
 */
package com.norrivel.zalvalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupAgent;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** G6, G7, G9 and the save-failed and ad screens, each opened as the game opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PreferencesDialog.PREFS_NAME, 0);
    }

    /** The start screen, the licence accepted before. */
    static StartScreenActivity startScreen() {
        // commit writes synchronously, so the flag is stored before the activity's setup can read
        // it.
        prefs().edit().putBoolean("eula.accepted", true).commit();
        return Robolectric.buildActivity(StartScreenActivity.class).setup().get();
    }

    /** Builds the activity that the given one started last. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the Intent it returns, so each started activity can be
        // taken only once. If nothing was started it returns null, and getComponent then throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the Intent gives the new activity the extras its starter put in.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // A click may post work to the main looper; idling runs it before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void preferencesAreSavedOnOkAndShownAgain() {
        StartScreenActivity start = startScreen();
        // Calling onPrepareOptionsMenu with null is the way this test reaches the preferences
        // screen, which next confirms is PreferencesDialog.
        start.onPrepareOptionsMenu(null);
        PreferencesDialog prefs = next(start, PreferencesDialog.class).get();
        ((EditText) prefs.findViewById(R.id.editName)).setText("  Ann  ");
        ((EditText) prefs.findViewById(R.id.editComment)).setText("Catch me");
        ((RadioButton) prefs.findViewById(R.id.radioSpeedKPH)).performClick();
        ((CheckBox) prefs.findViewById(R.id.checkBoxAutoBrake)).setChecked(true);
        ((CheckBox) prefs.findViewById(R.id.checkBoxPersonalBestGhost)).setChecked(false);
        click(prefs, R.id.buttonOK);
        assertTrue(prefs.isFinishing());

        // A new PreferencesDialog fills its views from what OK stored; "  Ann  " comes back as
        // "Ann", so the name is stored trimmed.
        PreferencesDialog again = Robolectric.buildActivity(PreferencesDialog.class).setup().get();
        assertEquals("Ann", ((EditText) again.findViewById(R.id.editName)).getText().toString());
        assertEquals("Catch me", ((EditText) again.findViewById(R.id.editComment)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.radioSpeedKPH)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxAutoBrake)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkBoxPersonalBestGhost)).isChecked());
        // Choosing kilometres per hour makes getSpeedDisplayMPH false.
        assertFalse(PreferencesDialog.getSpeedDisplayMPH(again));
    }

    @Test
    public void locationUpdateTappedTwiceSavesTheFixThatArrivesAndStopsListening() throws Exception {
        PreferencesDialog prefs = Robolectric.buildActivity(PreferencesDialog.class).setup().get();
        LocationManager locations = (LocationManager) prefs.getSystemService(Context.LOCATION_SERVICE);
        // With network location on beside GPS, the update comes from the network
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The button is tapped twice in a row. The single fix below must still be saved, and no
        // listener may remain afterwards.
        click(prefs, R.id.buttonLocationUpdate);
        click(prefs, R.id.buttonLocationUpdate);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        shadowOf(locations).simulateLocation(fix);
        // The coordinates are read back as floats, so the wait compares with 48.5f; 48.5 and 2.25
        // are both exact in float.
        Race.waitFor("the fix saved", () -> PreferencesDialog.getPlayerLatitude(prefs()) == 48.5f);
        assertEquals(2.25f, PreferencesDialog.getPlayerLongitude(prefs()), 0f);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void highScoresOpenTheServersPageAndHelpOpens() {
        PreferencesDialog prefs = Robolectric.buildActivity(PreferencesDialog.class).setup().get();
        click(prefs, R.id.buttonHighScores);
        // High scores starts an ACTION_VIEW Intent whose data ends with the player's UID from
        // getPlayerUID.
        Intent browser = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://scores.example/highscores.html?id=" + PreferencesDialog.getPlayerUID(prefs), browser.getDataString());

        click(prefs, R.id.buttonHelp);
        // The help dialog is the latest one shown; its OK button dismisses it.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.buttonOK).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void nameEnteredAfterAFirstRaceIsStored() {
        Activity start = startScreen();
        // Race starts NorriVelLandscapeActivity, which is never built here; the test hands a
        // result straight back.
        click(start, R.id.buttonRaceNormal);
        Intent race = shadowOf(start).getNextStartedActivity();
        assertEquals(NorriVelLandscapeActivity.class.getName(), race.getComponent().getClassName());
        // The race ends with no name yet stored
        shadowOf(start).receiveResult(race, StartScreenActivity.RETURN_CODE_REQUEST_PLAYER_NAME_AND_SAVE, null);
        // The result code RETURN_CODE_REQUEST_PLAYER_NAME_AND_SAVE makes the start screen open
        // NameEntryActivity.
        NameEntryActivity entry = next(start, NameEntryActivity.class).get();
        ((EditText) entry.findViewById(R.id.editName)).setText("Bob ");
        click(entry, R.id.buttonOK);
        // The trailing space in "Bob " is trimmed before the name is stored.
        assertEquals("Bob", PreferencesDialog.getPlayerName(entry));
    }

    @Test
    public void extraPreferencesAndAKeyBindingAreSaved() {
        PreferencesDialog prefs = Robolectric.buildActivity(PreferencesDialog.class).setup().get();
        click(prefs, R.id.buttonMore);
        ActivityController<PreferencesExtraDialog> controller = next(prefs, PreferencesExtraDialog.class);
        PreferencesExtraDialog extra = controller.get();
        // Brake is bound to Z before any change is made.
        assertEquals("Z", ((Button) extra.findViewById(R.id.buttonBrake)).getText().toString());
        ((CheckBox) extra.findViewById(R.id.checkBoxVibrate)).setChecked(false);
        ((CheckBox) extra.findViewById(R.id.checkBoxUseKeys)).setChecked(true);

        click(extra, R.id.buttonBrake);
        Intent keyIntent = shadowOf(extra).getNextStartedActivity();
        // KeySetActivity is built from the Intent the brake button started, so it sees whatever
        // extras that Intent carries.
        KeySetActivity keySet = Robolectric.buildActivity(KeySetActivity.class, keyIntent).setup().get();
        keySet.onKeyDown(KeyEvent.KEYCODE_LEFT_BRACKET, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_LEFT_BRACKET));
        assertTrue(keySet.isFinishing());
        // After a key press finishes KeySetActivity, RESULT_OK is handed back to the extra screen
        // by hand, and the button then shows "[".
        shadowOf(extra).receiveResult(keyIntent, Activity.RESULT_OK, null);
        assertEquals("[", ((Button) extra.findViewById(R.id.buttonBrake)).getText().toString());

        click(extra, R.id.buttonCredits);
        Dialog credits = ShadowDialog.getLatestDialog();
        assertTrue(credits.isShowing());
        credits.findViewById(R.id.buttonOK).performClick();
        assertFalse(credits.isShowing());

        // OK stores the vibrate and use-keys choices and the brake key code.
        click(extra, R.id.buttonOK);
        assertFalse(PreferencesExtraDialog.getVibrate(prefs()));
        assertTrue(PreferencesExtraDialog.getUseKeys(prefs()));
        assertEquals(KeyEvent.KEYCODE_LEFT_BRACKET, PreferencesExtraDialog.getBrakeKey(prefs()));
    }

    @Test
    public void backupAgentRegistersTheGamesPreferences() throws Exception {
        // As the system does: the agent named by the manifest, on the application's context
        Context app = RuntimeEnvironment.getApplication();
        // backupAgentName is the class the manifest names as the backup agent; it is created with
        // its no-argument constructor.
        String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName;
        BackupAgent agent = (BackupAgent) Class.forName(name).getDeclaredConstructor().newInstance();
        // attachBaseContext is protected on ContextWrapper, so reflection attaches the application
        // as the agent's base context before onCreate registers the helpers.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(agent, app);
        agent.onCreate();
        // Robolectric writes no backup data, so the helper the agent registers is checked instead
        Object dispatcher = BackupAgentHelper.class.getMethod("getDispatcher").invoke(agent);
        Field helpers = dispatcher.getClass().getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        Object helper = ((Map<?, ?>) helpers.get(dispatcher)).get("ZalvaLixPrefs");
        // mPrefGroups holds the preference file names the helper backs up; it must be exactly the
        // game's one file.
        Field groups = SharedPreferencesBackupHelper.class.getDeclaredField("mPrefGroups");
        groups.setAccessible(true);
        assertArrayEquals(new String[] { PreferencesDialog.PREFS_NAME }, (String[]) groups.get(helper));
    }

    @Test
    public void saveFailedAndAdScreensOpenAndClose() {
        SaveFailedActivity failed = Robolectric.buildActivity(SaveFailedActivity.class).setup().get();
        click(failed, R.id.buttonOK);
        assertTrue(failed.isFinishing());

        StartScreenActivity start = startScreen();
        click(start, R.id.buttonRaceNormal);
        // Setting requestShowAd before the race result returns makes the start screen open
        // AdActivity.
        StartScreenActivity.requestShowAd = true;
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        AdActivity ad = next(start, AdActivity.class).get();
        // The ad layout holds one view.
        assertEquals(1, ((LinearLayout) ad.findViewById(R.id.admobLinearLayout)).getChildCount());
        click(ad, R.id.buttonBuy);
        // Buy starts a view Intent for the game's store page, and Skip finishes the ad screen.
        assertEquals("http://market.android.com/details?id=com.norrivel.zalvalix", shadowOf(ad).getNextStartedActivity().getDataString());
        click(ad, R.id.buttonSkipAd);
        assertTrue(ad.isFinishing());
    }
}
