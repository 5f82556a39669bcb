/*
 * Stores a haptics on/off flag and pulse length in SharedPreferences and plays short vibrations
 * for virtual controls. init must run first to load the preferences and the vibrator. Until then,
 * isEnabled reports true and getDuration returns the default, but vibrate does nothing because no
 * vibrator is held. tick and thump derive a length from the stored duration and go through
 * vibrate, which checks the flag, clamps the length and swallows platform errors, while attach
 * hooks tick onto touch-down across a view tree.
 */
package com.cynoria.mkxpz.gamepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Short hardware vibration for virtual-control presses, with a stored toggle and duration.
 */
public final class Haptics {
    public static final String PREFS        = "changed_gamepad";
    public static final String KEY_ENABLED  = "haptics_enabled";
    public static final String KEY_DURATION = "haptics_duration";

    public static final int DEFAULT_DURATION = 15;

    private static SharedPreferences sPrefs;
    private static Vibrator          sVibrator;

    private Haptics() {}

    public static void init(Context context) {
        Context ctx = context.getApplicationContext();
        sPrefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            // From Android 12 the default vibrator comes from VibratorManager; otherwise, or if
            // that yields none, the older service is used. Any failure leaves sVibrator null,
            // which silences vibrate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager)
                        ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm != null) sVibrator = vm.getDefaultVibrator();
            }
            if (sVibrator == null) {
                sVibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
        } catch (Throwable t) {
            sVibrator = null;
        }
    }

    public static boolean isEnabled() {
        return sPrefs == null || sPrefs.getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(boolean enabled) {
        if (sPrefs != null) sPrefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
        // Plays a pulse as feedback when haptics are turned on; apply() has already updated the
        // in-memory value, so isEnabled sees true.
        if (enabled) tick();
    }

    public static int getDuration() {
        return sPrefs != null ? sPrefs.getInt(KEY_DURATION, DEFAULT_DURATION) : DEFAULT_DURATION;
    }

    public static void setDuration(int millis) {
        // Stored durations stay within 1..100 ms, e.g. 250 is saved as 100 and 0 as 1.
        int clamped = Math.max(1, Math.min(100, millis));
        if (sPrefs != null) sPrefs.edit().putInt(KEY_DURATION, clamped).apply();
    }

    public static void tick() {
        vibrate(getDuration());
    }

    public static void thump() {
        // With the default 15 ms this is max(90, 60) = 90 ms, while a 30 ms setting gives 120 ms.
        vibrate(Math.max(90, getDuration() * 4));
    }

    public static void vibrate(int millis) {
        if (sVibrator == null || !isEnabled() || !sVibrator.hasVibrator()) return;
        // Any requested length is held to 1..400 ms before reaching the platform.
        int ms = Math.max(1, Math.min(400, millis));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sVibrator.vibrate(VibrationEffect.createOneShot(ms,
                        VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                sVibrator.vibrate(ms);
            }
        } catch (Throwable ignored) { }
    }
    public static void attach(View root) {
        if (root == null) return;
        // The listener returns false so the view's own touch handling still runs; it replaces any
        // touch listener already set on that view.
        root.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) tick();
            return false;
        });
        if (!(root instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) root;
        // Recurses into clickable children and into groups, so a non-clickable leaf view gets no
        // listener.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.isClickable()) {
                attach(child);
            } else if (child instanceof ViewGroup) {
                attach(child);
            }
        }
    }
}
