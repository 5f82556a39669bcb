package io.avm.r7;

import android.app.Activity;

/**
 * Stand-in for outside code that MainActivity.onCreate calls first. Nothing in the project tells
 * what it does, so it does nothing.
 */
public final class s {
    private s() {}

    public static void g(Activity activity) {}
}
