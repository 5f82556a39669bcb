package org.libsdl.app;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Arrays;

/**
 * Stand-in for SDL's Java glue and the native engine behind it, which is not rebuilt here. It has
 * only the members MainActivity uses, and logs what the engine receives (its start, resumes and
 * keys) under the tag {@link #TAG}, so that a run can read it.
 */
public class SDLActivity extends Activity {
    public static final String TAG = "SDLEngine";

    public enum NativeState { INIT, RESUMED, PAUSED }

    protected static SDLActivity mSingleton;
    protected static RelativeLayout mLayout;
    protected static SDLSurface mSurface;
    public static boolean mHasFocus;
    public static boolean mIsResumedCalled;
    public static NativeState mNextNativeState;
    public static NativeState mCurrentNativeState;
    private static boolean sEngineStarted;

    /** The engine's drawing surface: ready once it has a size. */
    public static class SDLSurface extends View {
        public boolean mIsSurfaceReady;

        public SDLSurface(Context context) { super(context); }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            mIsSurfaceReady = w > 0 && h > 0;
            handleNativeState();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mHasFocus = false;
        mIsResumedCalled = false;
        mNextNativeState = NativeState.INIT;
        mCurrentNativeState = NativeState.INIT;
        sEngineStarted = false;
        mSurface = new SDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface, new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumedCalled = true;
        resumeNativeThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumedCalled = false;
        mNextNativeState = NativeState.PAUSED;
        handleNativeState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        if (hasFocus) resumeNativeThread();
    }

    /** Asks for the engine to run; it starts or resumes once everything is ready. */
    protected void resumeNativeThread() {
        mNextNativeState = NativeState.RESUMED;
        handleNativeState();
    }

    /** Moves the engine to the requested state when the surface, focus and resume allow it. */
    public static void handleNativeState() {
        if (mNextNativeState == mCurrentNativeState) return;
        if (mNextNativeState == NativeState.PAUSED) {
            mCurrentNativeState = NativeState.PAUSED;
        } else if (mNextNativeState == NativeState.RESUMED && mSurface != null
                && mSurface.mIsSurfaceReady && mHasFocus && mIsResumedCalled) {
            if (sEngineStarted) {
                nativeResume();
            } else {
                sEngineStarted = true;
                Log.i(TAG, "start " + Arrays.toString(mSingleton.getArguments()));
            }
            mCurrentNativeState = NativeState.RESUMED;
        }
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public static void nativeResume() {
        Log.i(TAG, "resume");
    }

    public static void onNativeKeyDown(int keyCode) {
        Log.i(TAG, "key down " + keyCode);
    }

    public static void onNativeKeyUp(int keyCode) {
        Log.i(TAG, "key up " + keyCode);
    }

    public static Context getContext() {
        return mSingleton;
    }

    public static boolean isAndroidTV() {
        UiModeManager ui = (UiModeManager) mSingleton.getSystemService(Context.UI_MODE_SERVICE);
        return ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isChromebook() {
        return mSingleton.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }
}
