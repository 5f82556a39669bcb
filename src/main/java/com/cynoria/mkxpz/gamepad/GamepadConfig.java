/*
 * Holds on-screen gamepad settings: a changeable opacity and fixed keycodes for confirm, cancel
 * and run.
 */
package com.cynoria.mkxpz.gamepad;

import android.view.KeyEvent;

public class GamepadConfig {
    public Integer opacity = 80;
    public final Integer keycodeConfirm = KeyEvent.KEYCODE_Z;
    public final Integer keycodeCancel  = KeyEvent.KEYCODE_X;
    public final Integer keycodeRun     = KeyEvent.KEYCODE_SHIFT_LEFT;
}
