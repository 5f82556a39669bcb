/*
 * Checks the on-screen and physical gamepad by recording the keys it sends. Most tests attach a
 * Gamepad to a bare activity's FrameLayout, store each key in mKeys as "d" or "u" plus its code,
 * and drive it with synthetic touches, key events and hat motion. The first test instead starts
 * the whole app and reads the engine's log, where keys appear as "key down" and "key up". By these
 * tests, the confirm button and button A send 54, the cancel button and button B send 52, run and
 * button X send 59, and the dpad's left, up and right send 21, 19 and 22.
 */
package com.cynoria.mkxpz.gamepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.cynoria.mkxpz.MainActivity;
import com.cynoria.mkxpz.R;
import com.cynoria.mkxpz.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
    /**
     * Every key the gamepad reports, in order; it starts empty for each test because JUnit builds
     * a new test object per method.
     */
    private final List<String> mKeys = new ArrayList<>();
    private Activity mActivity;
    private FrameLayout mRoot;

    @Before
    public void setUp() {
        // A plain Activity, not MainActivity, so the gamepad is tested without the app's intro and
        // engine.
        mActivity = Robolectric.setupActivity(Activity.class);
        mRoot = new FrameLayout(mActivity);
        mActivity.setContentView(mRoot);
    }

    /**
     * Builds a gamepad with a default config and records its keys. It then lets 100 ms of
     * main-looper time pass, so work queued during attachTo has run before a test reads or touches
     * the views.
     */
    private Gamepad attach() {
        Gamepad gamepad = new Gamepad();
        gamepad.init(new GamepadConfig(), false);
        gamepad.setOnKeyDownListener(k -> mKeys.add("d" + k));
        gamepad.setOnKeyUpListener(k -> mKeys.add("u" + k));
        gamepad.attachTo(mActivity, mRoot);
        TestApp.idle(100);
        return gamepad;
    }

    /**
     * Dispatches one single-pointer event at (x, y) in the view's own coordinates. Down and up are
     * separate calls, so a test can leave a key held.
     */
    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    /**
     * repeat is the key's repeat count: 0 for the first press and 1 for an auto-repeat.
     */
    private static KeyEvent key(int action, int code, int repeat, int source) {
        return new KeyEvent(0, 0, action, code, repeat, 0, 0, 0, 0, source);
    }

    /**
     * A one-pointer ACTION_MOVE whose only axis is the hat X value: -1 is left, 1 is right and 0
     * is centred. source decides whether the gamepad treats it as a controller hat.
     */
    private static MotionEvent hat(float x, int source) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_HAT_X, x);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, source, 0);
    }

    @Test
    public void confirmButtonAndDpadReachTheEngine() {
        // The whole app, so keys are checked where the engine logs them rather than in mKeys.
        MainActivity activity = TestApp.start();
        tap(activity.findViewById(R.id.button_confirm));
        // Tapping a button also vibrates for the default haptics length.
        assertEquals(Haptics.DEFAULT_DURATION, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        View dpad = activity.findViewById(R.id.dpad);
        // Two pixels in from the right edge at mid-height is the dpad's right arm, so it sends 22.
        touch(dpad, MotionEvent.ACTION_DOWN, dpad.getWidth() - 2, dpad.getHeight() / 2f);
        touch(dpad, MotionEvent.ACTION_UP, dpad.getWidth() - 2, dpad.getHeight() / 2f);
        List<String> log = TestApp.engineLog();
        // Only the last four lines are compared, because the log also holds the engine start.
        assertEquals(Arrays.asList("key down 54", "key up 54", "key down 22", "key up 22"),
                log.subList(log.size() - 4, log.size()));
    }

    @Test
    public void toggleRunLatchesUntilTheNextTapOrARelease() {
        Gamepad gamepad = attach();
        View run = mRoot.findViewById(R.id.button_run);
        // Without toggle, a tap sends down and then up. With toggle, the first tap leaves 59 held,
        // the second tap releases it, the third latches it again, and releaseLatchedKeys lifts
        // that last one.
        tap(run);
        assertEquals(Arrays.asList("d59", "u59"), mKeys);
        gamepad.setRunToggle(true);
        tap(run);
        assertEquals(Arrays.asList("d59", "u59", "d59"), mKeys);
        tap(run);
        tap(run);
        gamepad.releaseLatchedKeys();
        assertEquals(Arrays.asList("d59", "u59", "d59", "u59", "d59", "u59"), mKeys);
    }

    @Test
    public void settingsAreSavedAndAppliedByANewGamepad() {
        Gamepad first = attach();
        // The confirm button width at the default 100% size.
        int base = mRoot.findViewById(R.id.button_confirm).getLayoutParams().width;
        first.setStick(true);
        // 1000 is above the largest size, which comes out as 150%. So the new width is base * 150
        // / 100; for example, 200 px becomes 300.
        first.setSize(1000);
        mRoot.removeAllViews();

        // A second Gamepad is given no settings, so the stick and size must come from what the
        // first one stored.
        attach();
        assertEquals(View.VISIBLE, mRoot.findViewById(R.id.stick).getVisibility());
        assertEquals(View.GONE, mRoot.findViewById(R.id.dpad).getVisibility());
        assertEquals(base * 150 / 100, mRoot.findViewById(R.id.button_confirm).getLayoutParams().width);
    }

    @Test
    public void physicalButtonsAndHatMapToKeysAndKeyboardPassesOn() {
        Gamepad gamepad = attach();
        int pad = InputDevice.SOURCE_GAMEPAD;
        assertTrue(gamepad.processGamepadEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, pad)));
        // An auto-repeat of the held A is handled but sends nothing, which is why d54 appears only
        // once.
        assertTrue(gamepad.processGamepadEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, pad)));
        assertTrue(gamepad.processGamepadEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, pad)));
        gamepad.processGamepadEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, pad));
        gamepad.processGamepadEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 0, pad));
        assertTrue(gamepad.processDPadEvent(hat(-1f, InputDevice.SOURCE_JOYSTICK)));
        // Centring the hat releases the direction it held.
        assertTrue(gamepad.processDPadEvent(hat(0f, InputDevice.SOURCE_JOYSTICK)));
        assertEquals(Arrays.asList("d54", "u54", "d52", "d59", "d21", "u21"), mKeys);

        // Unmapped buttons, keyboard arrows and hat motion from a touchscreen are returned
        // unhandled and add no keys.
        assertFalse(gamepad.processGamepadEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, 0, pad)));
        assertFalse(gamepad.processGamepadEvent(
                key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, InputDevice.SOURCE_KEYBOARD)));
        assertFalse(gamepad.processDPadEvent(hat(-1f, InputDevice.SOURCE_TOUCHSCREEN)));
        assertEquals(6, mKeys.size());
    }

    @Test
    public void releaseLatchedKeysLiftsEveryHeldKey() {
        Gamepad gamepad = attach();
        gamepad.processGamepadEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, InputDevice.SOURCE_GAMEPAD));
        gamepad.processDPadEvent(hat(1f, InputDevice.SOURCE_JOYSTICK));
        touch(mRoot.findViewById(R.id.button_cancel), MotionEvent.ACTION_DOWN, 5, 5);
        View dpad = mRoot.findViewById(R.id.dpad);
        // Top centre of the dpad presses up, which sends 19.
        touch(dpad, MotionEvent.ACTION_DOWN, dpad.getWidth() / 2f, 1);
        gamepad.releaseLatchedKeys();
        gamepad.releaseLatchedKeys();
        // The first four entries are the downs. The ups are sorted so the test does not depend on
        // their order, and finding exactly four shows that the second release adds nothing.
        List<String> ups = new ArrayList<>(mKeys.subList(4, mKeys.size()));
        ups.sort(null);
        assertEquals(Arrays.asList("u19", "u22", "u52", "u54"), ups);
    }

    @Test
    public void menuSceneKeepsTheDpadToFourDirections() {
        Gamepad gamepad = attach();
        GamepadDpad dpad = mRoot.findViewById(R.id.dpad);
        gamepad.setEightWay(true);
        assertTrue(dpad.isEightWay());
        // The menu scene forces four directions while it lasts and restores the eight-way choice
        // when it ends.
        gamepad.setMenuScene(true);
        assertFalse(dpad.isEightWay());
        gamepad.setMenuScene(false);
        assertTrue(dpad.isEightWay());
    }
}
