package com.cynoria.mkxpz.gamepad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cynoria.mkxpz.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The on-screen gamepad laid over the engine surface, and the keys and axes of a physical
 * gamepad. Every key it presses or lifts goes through the two listeners. Its settings live in
 * the SharedPreferences named {@link Haptics#PREFS}, so that they survive a restart.
 */
public class Gamepad {
    private static final String KEY_STICK     = "control_stick";
    private static final String KEY_EIGHT_WAY = "dpad_eight_way";
    private static final String KEY_RUN_TOGGLE = "run_toggle";
    private static final String KEY_SIZE      = "controls_size";

    /** The controls' size in percent of their layout size, and its bounds. */
    public static final int DEFAULT_SIZE = 100;
    private static final int MIN_SIZE = 50;
    private static final int MAX_SIZE = 150;

    /** Hat and stick positions past this count as a press. */
    private static final float AXIS_DEAD_ZONE = 0.5f;

    private GamepadConfig mConfig;
    private boolean mInvisible;
    private GamepadDpad.OnKeyDownListener mOnKeyDownListener = key -> {};
    private GamepadDpad.OnKeyUpListener mOnKeyUpListener = key -> {};
    private View.OnClickListener mOnPauseClickListener = v -> {};

    private SharedPreferences mPrefs;
    private View mView;
    private GamepadDpad mDpad;
    private GamepadStick mStick;
    private View[] mControls;
    private int[] mBaseSizes;
    private boolean mMenuScene = false;

    /** Every key held down through this gamepad, and the arrows of those held by the axes. */
    private final Set<Integer> mHeld = new HashSet<>();
    private final Set<Integer> mAxisHeld = new HashSet<>();

    public void init(GamepadConfig config, boolean invisible) {
        mConfig = config;
        mInvisible = invisible;
    }

    public void setOnKeyDownListener(GamepadDpad.OnKeyDownListener l) {
        mOnKeyDownListener = l;
    }

    public void setOnKeyUpListener(GamepadDpad.OnKeyUpListener l) {
        mOnKeyUpListener = l;
    }

    public void setOnPauseClickListener(View.OnClickListener l) {
        mOnPauseClickListener = l;
    }

    /** Inflates the controls over {@code parent} and applies the stored settings. */
    public void attachTo(Activity activity, ViewGroup parent) {
        mPrefs = activity.getSharedPreferences(Haptics.PREFS, Context.MODE_PRIVATE);
        mView = LayoutInflater.from(activity).inflate(R.layout.gamepad_layout, parent, false);
        mDpad = mView.findViewById(R.id.dpad);
        mStick = mView.findViewById(R.id.stick);
        mDpad.setOnKeyDownListener(this::press);
        mDpad.setOnKeyUpListener(this::release);
        mStick.setOnKeyDownListener(this::press);
        mStick.setOnKeyUpListener(this::release);

        View confirm = mView.findViewById(R.id.button_confirm);
        View cancel = mView.findViewById(R.id.button_cancel);
        View run = mView.findViewById(R.id.button_run);
        View pause = mView.findViewById(R.id.button_pause);
        bindKey(confirm, mConfig.keycodeConfirm, false);
        bindKey(cancel, mConfig.keycodeCancel, false);
        bindKey(run, mConfig.keycodeRun, true);
        // The listener may be set after attaching, so it is looked up on each click.
        pause.setOnClickListener(v -> mOnPauseClickListener.onClick(v));

        float opacity = mConfig.opacity / 100f;
        mDpad.setControlOpacity(opacity);
        mStick.setControlOpacity(opacity);
        mControls = new View[]{ mDpad, mStick, confirm, cancel, run, pause };
        mBaseSizes = new int[mControls.length];
        for (int i = 0; i < mControls.length; i++) {
            mBaseSizes[i] = mControls[i].getLayoutParams().width;
            if (i > 1) mControls[i].setAlpha(opacity);
        }
        applySettings();
        mView.setVisibility(mInvisible ? View.GONE : View.VISIBLE);
        parent.addView(mView);
    }

    /** Key down while the button is held, key up on release; a toggle run button latches. */
    private void bindKey(View button, int keyCode, boolean run) {
        button.setOnTouchListener((v, e) -> {
            boolean latch = run && isRunToggle();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    Haptics.tick();
                    if (latch && mHeld.contains(keyCode)) release(keyCode);
                    else press(keyCode);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    if (!latch) release(keyCode);
                    break;
            }
            return true;
        });
    }

    private void press(int keyCode) {
        if (mHeld.add(keyCode)) mOnKeyDownListener.onKeyDown(keyCode);
    }

    private void release(int keyCode) {
        if (mHeld.remove(keyCode)) mOnKeyUpListener.onKeyUp(keyCode);
    }

    public void showView() {
        mView.setVisibility(View.VISIBLE);
    }

    public void hideView() {
        releaseLatchedKeys();
        mView.setVisibility(View.GONE);
    }

    /** In a menu the D-pad works in four directions whatever the setting. */
    public void setMenuScene(boolean inMenu) {
        mMenuScene = inMenu;
        mDpad.setEightWay(isEightWay() && !mMenuScene);
    }

    /** Lifts every key held through the gamepad, so that none stays down. */
    public void releaseLatchedKeys() {
        mDpad.releaseAll();
        mStick.releaseAll();
        mAxisHeld.clear();
        for (int keyCode : new ArrayList<>(mHeld)) release(keyCode);
    }

    /** Keys of a gamepad, joystick or D-pad; true when the key was taken. */
    public boolean processGamepadEvent(KeyEvent event) {
        int source = event.getSource();
        if (!isSource(source, InputDevice.SOURCE_GAMEPAD) && !isSource(source, InputDevice.SOURCE_JOYSTICK)
                && !isSource(source, InputDevice.SOURCE_DPAD)) return false;
        int keyCode;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A: keyCode = mConfig.keycodeConfirm; break;
            case KeyEvent.KEYCODE_BUTTON_B: keyCode = mConfig.keycodeCancel; break;
            case KeyEvent.KEYCODE_BUTTON_X: keyCode = mConfig.keycodeRun; break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: keyCode = event.getKeyCode(); break;
            default: return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) release(keyCode);
        else if (event.getRepeatCount() == 0) press(keyCode);
        return true;
    }

    /** Joystick motion: the hat, or else the left stick, presses and lifts the arrows. */
    public boolean processDPadEvent(MotionEvent event) {
        if (!isSource(event.getSource(), InputDevice.SOURCE_JOYSTICK)) return false;
        float x = axis(event, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_X);
        float y = axis(event, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_Y);
        setAxisKey(KeyEvent.KEYCODE_DPAD_LEFT, x < -AXIS_DEAD_ZONE);
        setAxisKey(KeyEvent.KEYCODE_DPAD_RIGHT, x > AXIS_DEAD_ZONE);
        setAxisKey(KeyEvent.KEYCODE_DPAD_UP, y < -AXIS_DEAD_ZONE);
        setAxisKey(KeyEvent.KEYCODE_DPAD_DOWN, y > AXIS_DEAD_ZONE);
        return true;
    }

    // A source is a class bit and a device bit: a keyboard shares the class bit with the D-pad.
    private static boolean isSource(int source, int wanted) {
        return (source & wanted) == wanted;
    }

    private static float axis(MotionEvent event, int hat, int stick) {
        float v = event.getAxisValue(hat);
        return v != 0f ? v : event.getAxisValue(stick);
    }

    private void setAxisKey(int keyCode, boolean down) {
        if (down && mAxisHeld.add(keyCode)) press(keyCode);
        else if (!down && mAxisHeld.remove(keyCode)) release(keyCode);
    }

    // ---- settings, changed on the pause menu's settings page ----

    public boolean isStick() {
        return mPrefs.getBoolean(KEY_STICK, false);
    }

    public void setStick(boolean stick) {
        save(KEY_STICK, stick);
    }

    public boolean isEightWay() {
        return mPrefs.getBoolean(KEY_EIGHT_WAY, false);
    }

    public void setEightWay(boolean eightWay) {
        save(KEY_EIGHT_WAY, eightWay);
    }

    public boolean isRunToggle() {
        return mPrefs.getBoolean(KEY_RUN_TOGGLE, false);
    }

    public void setRunToggle(boolean toggle) {
        save(KEY_RUN_TOGGLE, toggle);
    }

    public int getSize() {
        return mPrefs.getInt(KEY_SIZE, DEFAULT_SIZE);
    }

    /** Kept within bounds that leave the controls usable. */
    public void setSize(int percent) {
        mPrefs.edit().putInt(KEY_SIZE, Math.max(MIN_SIZE, Math.min(MAX_SIZE, percent))).apply();
        applySettings();
    }

    private void save(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
        applySettings();
    }

    private void applySettings() {
        boolean stick = isStick();
        mDpad.setVisibility(stick ? View.GONE : View.VISIBLE);
        mStick.setVisibility(stick ? View.VISIBLE : View.GONE);
        mDpad.setEightWay(isEightWay() && !mMenuScene);
        int size = getSize();
        for (int i = 0; i < mControls.length; i++) {
            ViewGroup.LayoutParams lp = mControls[i].getLayoutParams();
            lp.width = lp.height = mBaseSizes[i] * size / 100;
            mControls[i].setLayoutParams(lp);
        }
    }
}
