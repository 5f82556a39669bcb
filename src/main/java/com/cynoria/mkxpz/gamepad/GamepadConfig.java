package com.cynoria.mkxpz.gamepad;

public class GamepadConfig {
    /**
     * The only field that can be reassigned; the keycodes are final.
     */
    public Integer opacity = 80;
    public final Integer keycodeConfirm = 54; // KEYCODE_Z
    public final Integer keycodeCancel  = 52; // KEYCODE_X
    public final Integer keycodeRun     = 59; // KEYCODE_SHIFT_LEFT
}
