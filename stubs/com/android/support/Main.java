package com.android.support;

import android.content.Context;

/**
 * Stand-in for outside code that MainActivity.onCreate calls first. Nothing in the project tells
 * what it does, so it does nothing.
 */
public final class Main {
    private Main() {}

    public static void Start(Context context) {}
}
