package com.cynoria.mkxpz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Starts MainActivity as the app does, and lets simulated and real time pass for its threads. */
public final class TestApp {
    private TestApp() {}

    public static File gameDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "game");
    }

    /** Creates, starts, resumes and focuses the activity: the splash is up. */
    public static ActivityController<MainActivity> launch() {
        // The device's shared storage volume, which the all-files access check looks up.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    /** Launches and taps through both intro cards, then waits for the engine stand-in to start. */
    public static MainActivity start() {
        MainActivity activity = launch().get();
        await(activity::isIntroVisible);
        tapIntro(activity);
        tapIntro(activity);
        await(() -> engineLog().contains("start []"));
        return activity;
    }

    /** True when a shown ImageView draws the drawable {@code res}. */
    public static boolean shows(MainActivity activity, int res) {
        return shows(activity.getRootViewGroup(), res);
    }

    private static boolean shows(View view, int res) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == res) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), res)) return true;
            }
        }
        return false;
    }

    public static void tapIntro(MainActivity activity) {
        // The intro card is the topmost view on the layout while it shows.
        ViewGroup root = activity.getRootViewGroup();
        root.getChildAt(root.getChildCount() - 1).performClick();
        idle(400);
    }

    /** Advances the paused main looper, and real time for the unpack and watcher threads. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle(100);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static List<String> engineLog() {
        return ShadowLog.getLogsForTag(SDLActivity.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    public static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
