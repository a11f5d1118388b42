package com.norrivel.zalvalix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Drives a race as the phone and its player do: the host's part for the race view's surface, the
 * main looper idled so the game's dialogs show, and their buttons clicked.
 */
public class Race {
    public final NorriVelActivity activity;
    private final Activity from;
    private final Intent intent;
    private final SurfaceView view;

    private Race(Activity from, Intent intent, NorriVelActivity activity, SurfaceView view) {
        this.from = from;
        this.intent = intent;
        this.activity = activity;
        this.view = view;
    }

    /** Opens the race activity that the given screen started last, and gives it its surface. */
    @SuppressWarnings("unchecked")
    public static Race start(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no race started", intent);
        Class<? extends NorriVelActivity> type = (Class<? extends NorriVelActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends NorriVelActivity> controller = Robolectric.buildActivity(type, intent).setup();
        SurfaceView view = (SurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(1, 480, 800);
        return new Race(from, intent, controller.get(), view);
    }

    /** Idles the main looper until the condition holds. */
    public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
        return null;
    }

    /** The newest dialog on screen once it shows the given view. */
    public static Dialog dialogWith(final int viewId) throws Exception {
        return waitFor("a dialog with view " + viewId, new Callable<Dialog>() {
            public Dialog call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
            }
        });
    }

    public static void click(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    /** Chooses a car and a track in the create-race dialog, as a player does, and presses OK. */
    public static void create(Dialog create, int carButton, int track) {
        click(create, carButton);
        ((Spinner) create.findViewById(R.id.spinnerTrack)).setSelection(track);
        ShadowLooper.idleMainLooper();
        click(create, R.id.buttonOK);
    }

    /** Race a Friend on the start screen, a create button there, then a car and a track; the choice goes back to the start screen. */
    public static void createRace(Activity start, int createButton, int carButton, int track) throws Exception {
        start.findViewById(R.id.buttonRaceFriend).performClick();
        Intent started = shadowOf(start).getNextStartedActivity();
        RaceAFriendDialog friend = Robolectric.buildActivity(RaceAFriendDialog.class, started).setup().get();
        friend.findViewById(createButton).performClick();
        create(dialogWith(R.id.spinnerTrack), carButton, track);
        shadowOf(start).receiveResult(started, shadowOf(friend).getResultCode(), shadowOf(friend).getResultIntent());
    }

    /** Runs the body with the game's server out of reach: the proxy points at a port nobody listens on. */
    public static void withServerStopped(Callable<?> body) throws Exception {
        int port;
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        withServerAt(port, body);
    }

    /** Runs the body with the game's proxy pointing at the given local port. */
    public static void withServerAt(int port, Callable<?> body) throws Exception {
        String saved = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            body.call();
        } finally {
            System.setProperty("http.proxyPort", saved);
        }
    }

    /** Clicks through the three instructions of a first race. */
    public static void passInstructions() throws Exception {
        for (int i = 0; i < 3; i++) {
            click(dialogWith(R.id.buttonOK), R.id.buttonOK);
        }
    }

    /** A finger on the race view. */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A player's first race: opened, the instructions passed and the race button pressed. */
    public static Race firstRace(Activity from) throws Exception {
        Race race = start(from);
        passInstructions();
        click(dialogWith(R.id.buttonRace), R.id.buttonRace);
        return race;
    }

    /** Waits for the race to close and hands its result to the screen that started it. */
    public void returnResult() throws Exception {
        waitFor("the race to close", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        shadowOf(from).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }
}
