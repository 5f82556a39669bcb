package com.cynoria.mkxpz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.support.Main;
import com.cynoria.mkxpz.gamepad.Gamepad;
import com.cynoria.mkxpz.gamepad.GamepadConfig;
import com.cynoria.mkxpz.gamepad.Haptics;
import com.cynoria.mkxpz.ui.PauseMenu;
import com.cynoria.mkxpz.ui.SupportScreen;

import io.avm.r7.s;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity {
    private static final String TAG = "Changed[Activity]";

    /**
     * Directory (inside app-internal files dir) with the unpacked game.
     */
    private static String GAME_PATH = "";

    private static final String GAME_ARCHIVE = "game.zip";

    /**
     * Shared-storage folder for the game's saves.
     */
    private static final String SAVE_DIR_NAME = "Changed-Saves";

    private static final int REQ_STORAGE = 41;

    /** Version of the assets the game data was unpacked from. Bump to force a re-unpack. */
    private static final int ASSETS_VERSION = 9;
    private static final String VERSION_MARKER = ".assets_version";

    private static boolean DEBUG;

    /** True once the engine start has been triggered. */
    protected boolean mStarted = false;

    /** True once the game data ({@link #GAME_PATH}) is ready to read. */
    private volatile boolean mAssetsReady = false;
    /** True when SDL asked to resume the engine before it was allowed to start. */
    private volatile boolean mStartPending = false;

    // Bluetooth Gamepad support
    private final Gamepad mGamepad = new Gamepad();
    private boolean mGamepadInvisible = false;
    private String mLastCommand = "";

    /** Overlay splash with the port logo, raised before the engine has produced a frame. */
    private View mSplash;
    private ImageView mSplashImage;
    private TextView mSplashStatus;
    private volatile boolean mSplashDone = false;
    private volatile boolean mIntroDone = false;

    /** Pause menu, bug-report button and in-game support screen. */
    private PauseMenu mPauseMenu;
    private TextView mBugButton;
    private SupportScreen mSupportScreen;

    // ---- intro images shown right after the splash ----
    private static final int[] INTRO_IMAGES = {
        R.drawable.intro_disclaimer,
        R.drawable.intro_saves,
    };
    private static final int INTRO_SAVES_HOLD_MS = 4000;
    private int mIntroStage = -1;
    private ImageView mIntroImage;

    /**
     * Called once the splash timeline, the intro AND the game-data extract are all done.
     * Resumes the engine thread exactly once, fading the splash out first.
     */
    private void tryStartEngine() {
        // Start gate: the data unpack, the splash timeline and the intro finish in any order, and
        // whichever finishes last gets through. mStarted is set before the fade, so calls made
        // during the 500 ms fade-out cannot start the engine twice.
        if (mStarted || !mAssetsReady || !mSplashDone || !mIntroDone) return;
        mStarted = true;
        Log.i(TAG, "Starting engine, game path: " + GAME_PATH);
        // mStarted is already true when the fade ends, so the resumeNativeThread override passes
        // straight through to SDL instead of deferring again.
        fadeOutSplash(this::resumeNativeThread);
    }

    @Override
    protected void resumeNativeThread() {
        if (!mStarted) {
            // Extract (and splash) still running: don't let the engine race ahead
            // and read game files that aren't on disk yet. tryStartEngine() will
            // start the engine once everything is ready.
            mStartPending = true;
            tryStartEngine();
            return;
        }
        super.resumeNativeThread();
    }

    // After a resume the engine may stay paused: poke handleNativeState() a few
    // times and force a native resume if it still isn't running.
    @Override
    protected void onResume() {
        super.onResume();
        // Before the first start, resume is left to tryStartEngine. SDL's own resume request is
        // deferred by the resumeNativeThread override.
        if (!mStarted) return;

        logToPort("activity: resume");
        if (mLayout != null) {
            // Pokes at 120, 500 and 1200 ms. The check at 1800 ms runs after the last poke has had
            // time to take effect.
            mLayout.postDelayed(SDLActivity::handleNativeState, 120);
            mLayout.postDelayed(SDLActivity::handleNativeState, 500);
            mLayout.postDelayed(SDLActivity::handleNativeState, 1200);
            mLayout.postDelayed(this::checkEngineResumed, 1800);
        }
        mGamepad.showView();
        mGamepadInvisible = false;
    }

    private void checkEngineResumed() {
        logToPort("resume: surfaceReady=" + (mSurface != null && mSurface.mIsSurfaceReady)
            + " focus=" + mHasFocus + " resumed=" + mIsResumedCalled + " state=" + mCurrentNativeState);
        // The state is recorded as RESUMED so that later handleNativeState calls do not resume the
        // engine again.
        if (mCurrentNativeState != NativeState.RESUMED) {
            logToPort("resume: forcing nativeResume()");
            SDLActivity.nativeResume();
            mCurrentNativeState = NativeState.RESUMED;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Main.Start(this);
        s.g(this);
        // mLayout is created here, so everything below that adds views must come after this call.
        super.onCreate(savedInstanceState); // loadLibrary called here

        // Check if debug flag is set in Android Manifest
        try {
            Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            DEBUG = metaData.getBoolean("mkxp_debug");
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed to set debug flag: " + e);
        }

        // GAME_PATH must be set before logging, save setup, the scene watcher and the unpack
        // thread, because all of them build paths from it.
        GAME_PATH = new File(getFilesDir(), "game").getAbsolutePath();

        // Raise the splash before anything else, then drive its timeline.
        // mLayout already exists here (created in SDLActivity.onCreate above).
        showSplash();

        // Hide the on-screen gamepad on Android TV / Chromebook.
        mGamepadInvisible = isAndroidTV() || isChromebook();
        Haptics.init(this);
        GamepadConfig config = new GamepadConfig();
        mGamepad.init(config, mGamepadInvisible);
        mGamepad.setOnKeyDownListener(keyCode -> {
            // While an intro image is shown, Z / X advance it instead of reaching the engine.
            if (isIntroVisible() && (keyCode == KeyEvent.KEYCODE_Z || keyCode == KeyEvent.KEYCODE_X)) {
                advanceIntro();
                return;
            }
            onNativeKeyDown(keyCode);
        });
        mGamepad.setOnKeyUpListener(MainActivity::onNativeKeyUp);
        if (mLayout != null) {
            mGamepad.attachTo(this, mLayout);
        }

        // Our own pause menu (handles Android Back) and the in-game support screen
        // shown by the "support" command.
        mPauseMenu = new PauseMenu(this, mGamepad,
            MainActivity::onNativeKeyDown, MainActivity::onNativeKeyUp);
        mSupportScreen = new SupportScreen(this);
        createBugButton();
        mGamepad.setOnPauseClickListener(v -> mPauseMenu.open());

        // The permission request does not wait for an answer, so on a first launch the save folder
        // may fail to be created. setupSaveFolder only logs that case, and every later onCreate
        // tries again.
        requestStoragePermissionIfNeeded();
        setupSaveFolder();

        // Watch the scene state the game publishes (menu / title) and the one-shot
        // commands it drops into the game dir.
        startSceneWatcher();

        // Unpack the game data in the background so the UI thread stays free.
        new Thread(this::unpackGameData, "game-unpack").start();
    }

    private void logToPort(String msg) {
        try {
            File log = new File(GAME_PATH, "changed_port.log");
            // Trim before appending so the file never grows past its cap.
            if (log.length() > 400_000L) log.delete();
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            try (OutputStream os = new FileOutputStream(log, true)) {
                os.write(("[" + stamp + "] " + msg + "\n").getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {}
    }

    private void requestStoragePermissionIfNeeded() {
        // From API 30 the grant goes through a Settings screen, and onRequestPermissionsResult is
        // not called for it. If the package-specific screen cannot be opened, the general
        // all-files list is opened instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                logToPort("permission: all-files access granted");
                return;
            }
            logToPort("permission: requesting all-files access");
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Throwable t) {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (Throwable ignored) {}
            }
            return;
        }
        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            logToPort("permission: already granted");
            return;
        }
        logToPort("permission: requesting WRITE_EXTERNAL_STORAGE");
        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
    }

    /**
     * Logs whether the external-storage permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_STORAGE) return;
        // An empty result array, as with a cancelled request, counts as denied.
        boolean ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        logToPort("permission: WRITE_EXTERNAL_STORAGE " + (ok ? "granted" : "denied"));
    }

    private java.io.File externalSaveDir() {
        return new java.io.File(Environment.getExternalStorageDirectory(), SAVE_DIR_NAME);
    }

    private void setupSaveFolder() {
        java.io.File dir = externalSaveDir();
        // mkdirs also returns false for an existing folder, which is why isDirectory is checked
        // first.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            logToPort("saves: cannot create " + dir.getAbsolutePath() + " (missing permission?)");
            return;
        }
        logToPort("saves: dir=" + dir.getAbsolutePath());

        migrateInternalSaves(dir);
    }

    private void migrateInternalSaves(java.io.File dir) {
        // Carry over saves the game wrote into its internal game dir. Only the
        // default SaveNN.rvdata slots are migrated, each stored under its slot
        // number. Files already present in the folder win (never overwritten) and
        // the internal copy is dropped; successfully copied files are deleted from
        // the old location, failed ones are kept so they're never lost.
        java.io.File internal = new java.io.File(GAME_PATH);
        java.io.File[] files = internal.listFiles();
        // listFiles returns null when the game dir does not exist yet or cannot be read, for
        // example on a first launch before any unpack.
        if (files == null) return;

        Pattern standardSave = Pattern.compile("Save(\\d+)\\.rvdata");

        int migrated = 0;
        for (java.io.File f : files) {
            Matcher m = standardSave.matcher(f.getName());
            if (!m.matches()) continue;

            // The slot number is kept with its leading zeros and without an extension. For
            // example, Save01.rvdata is stored as "01".
            java.io.File dst = new java.io.File(dir, m.group(1));
            try {
                // If the destination slot already exists, nothing is copied, but the internal file
                // is still deleted below. If the copy throws, its partial slot is removed, so a
                // later launch does not take it for a save, and the internal save stays.
                if (!dst.isFile()) {
                    try (java.io.InputStream in = new java.io.FileInputStream(f);
                         java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    } catch (Throwable t) {
                        dst.delete();
                        throw t;
                    }
                    migrated++;
                }
                f.delete();
            } catch (Throwable t) {
                logToPort("saves: migrate failed " + f.getName() + ": " + t);
            }
        }
        if (migrated > 0)
            logToPort("saves: migrated " + migrated + " internal save(s)");
    }

    /**
     * The native port writes "<state>|<scene>" into changed_ui.txt in the game dir
     * whenever the scene or interpreter state changes. We poll it: the state drives
     * Gamepad.setMenuScene(), and the title scene shows the bug-report button. */
    private void startSceneWatcher() {
        // Drop any command left over from a previous session, then watch for the
        // next one the game's scripts write into the game dir.
        java.io.File staleCmd = new java.io.File(GAME_PATH, "changed_cmd.txt");
        // A command left on disk by an earlier run is removed before the watcher starts, so it
        // never fires in this session.
        if (staleCmd.isFile()) staleCmd.delete();

        Thread watcher = new Thread(() -> {
            java.io.File ui = new java.io.File(GAME_PATH, "changed_ui.txt");
            String last = null;
            while (!Thread.currentThread().isInterrupted()) {
                String state = "";
                try {
                    if (ui.isFile()) {
                        try (java.io.InputStream in = new java.io.FileInputStream(ui)) {
                            // At most 16 bytes are read in one call, and any longer content is cut
                            // off. A half-written file may publish a partial state, which the next
                            // poll replaces because it differs from last.
                            byte[] buf = new byte[16];
                            int n = in.read(buf);
                            if (n > 0) state = new String(buf, 0, n, "US-ASCII").trim();
                        }
                    }
                } catch (Throwable ignored) {}

                // last starts as null, so the first poll always publishes, even an empty state
                // from a missing file (not in a menu, not on the title). After that, only changes
                // reach the UI.
                if (!state.equals(last)) {
                    // "<state>|<scene>"; a missing scene parses as empty.
                    String[] parts = state.split("\\|");
                    String interpState = parts.length > 0 ? parts[0] : "";
                    String scene = parts.length > 1 ? parts[1] : "";
                    boolean inMenu = "menu".equals(interpState);
                    boolean onTitle = "Scene_Title".equals(scene);
                    Log.i(TAG, "Scene: " + scene + " (" + interpState + ")");
                    logToPort("scene: " + scene);
                    // Views are only touched on the UI thread. This watcher thread only reads
                    // files.
                    runOnUiThread(() -> {
                        mGamepad.setMenuScene(inMenu);
                        updateBugButton(onTitle);
                    });
                    last = state;
                }
                // The game's scripts drop a one-shot command into changed_cmd.txt;
                // act on it and delete the file so it runs once.
                handleNativeCommand(ui.getParentFile());
                try {
                    // Poll interval is 200 ms. An interrupt ends the thread.
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "scene-watcher");
        // As a daemon, the watcher never keeps the process alive.
        watcher.setDaemon(true);
        watcher.start();
    }

    /** One-shot commands the game's scripts drop into changed_cmd.txt for us to
     *  act on (deleted after reading so each fires once). */
    private void handleNativeCommand(java.io.File gameDir) {
        // Until the engine has started, commands are left on disk rather than deleted, so a
        // command written early fires on the first poll after the start.
        if (gameDir == null || !mStarted) return;
        java.io.File cmdFile = new java.io.File(gameDir, "changed_cmd.txt");
        String cmd = "";
        try {
            if (cmdFile.isFile()) {
                try (java.io.InputStream in = new java.io.FileInputStream(cmdFile)) {
                    byte[] buf = new byte[32];
                    int n = in.read(buf);
                    if (n > 0) cmd = new String(buf, 0, n, "US-ASCII").trim();
                }
            }
        } catch (Throwable ignored) {}
        if (cmd.isEmpty()) return;
        // The file is deleted before dispatch, so each command fires at most once. Unknown
        // commands are deleted and ignored. An empty or whitespace-only file is neither acted on
        // nor deleted.
        cmdFile.delete();
        mLastCommand = cmd;
        String command = cmd;
        runOnUiThread(() -> {
            if ("death".equals(command)) {
                Haptics.thump();
            } else if ("support".equals(command)) {
                mSupportScreen.open();
            } else if ("steam".equals(command)) {
                // Open the Steam store page for the game in the user's browser.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://store.steampowered.com/app/814540/")));
                } catch (Throwable t) {
                    logToPort("steam: cannot open store page: " + t);
                }
            }
        });
    }

    /** Small pixel "Report bug" button, docked to the top-left of the game surface.
     *  Hidden by default; the 200ms scene watcher shows it only while the game
     *  reports the title screen in changed_ui.txt, and hides it everywhere else. */
    private void createBugButton() {
        TextView btn = new TextView(this);
        btn.setText(R.string.bug_report);
        btn.setTextColor(getColor(R.color.panel_text));
        btn.setTextSize(12);
        btn.setBackgroundResource(R.drawable.pixel_button_pressable);
        // dp to px conversion. At density 2.0 the padding is 20 px horizontally and 12 px
        // vertically.
        int padH = (int) (10 * getResources().getDisplayMetrics().density);
        int padV = (int) (6 * getResources().getDisplayMetrics().density);
        btn.setPadding(padH, padV, padH, padV);
        btn.setVisibility(View.GONE);
        btn.setOnClickListener(v -> sendBugReport());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        int m = (int) (10 * getResources().getDisplayMetrics().density);
        lp.setMargins(m, m, 0, 0);
        mLayout.addView(btn, lp);
        mBugButton = btn;
    }

    /** Show/hide the Report-bug button, re-localizing it from the freshly-read
     *  persisted setting whenever it becomes visible (entering the title). */
    private void updateBugButton(boolean onTitle) {
        if (mBugButton == null) return;
        int target = onTitle ? View.VISIBLE : View.GONE;
        // The early return means lang.txt is read only when the title is entered, not on every
        // scene change.
        if (mBugButton.getVisibility() == target) return;
        if (onTitle) {
            // Pick up a language change made on the in-game Settings screen.
            applyGameLocale();
            mBugButton.setText(R.string.bug_report);
        }
        mBugButton.setVisibility(target);
        if (onTitle) mBugButton.bringToFront();
    }

    /** Opens the system mail client with the recipient/subject prefilled and the
     *  port log attached. Copies changed_port.log into the cache dir first and
     *  shares that copy. */
    private void sendBugReport() {
        java.io.File log = new java.io.File(GAME_PATH, "changed_port.log");
        if (!log.isFile()) {
            toast(R.string.bug_report_missing);
            return;
        }
        // The copy is what gets shared, so later appends or the 400,000-byte reset cannot change a
        // report while it is being sent.
        java.io.File snapshot = new java.io.File(getCacheDir(), "changed_port.log");
        try (java.io.InputStream in = new java.io.FileInputStream(log);
             java.io.OutputStream out = new java.io.FileOutputStream(snapshot)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Throwable t) {
            logToPort("bug report: cannot copy log: " + t);
            toast(R.string.bug_report_missing);
            return;
        }

        try {
            Uri uri = LogProvider.uriFor(snapshot.getName());
            Intent mail = new Intent(Intent.ACTION_SEND);
            mail.setType("application/octet-stream");
            mail.putExtra(Intent.EXTRA_EMAIL, new String[]{ "bugreports@port.example" });
            mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bug_report_subject));
            mail.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving mail app open the content URI.
            mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(mail, getString(R.string.bug_report)));
        } catch (Throwable t) {
            // Most often: no mail client installed.
            logToPort("bug report: no mail app: " + t);
        }
    }

    /** Root layout the overlays are added to. */
    public ViewGroup getRootViewGroup() { return mLayout; }

    /** Show a one-line toast (main/UI thread). */
    public void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // When the pause menu consumes Back, the activity is not finished.
        if (mPauseMenu != null && mPauseMenu.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mStarted) tryStartEngine();
    }

    @Override
    protected void onPause() {
        // Don't let a connected gamepad's keys stay held if focus is lost
        // mid-press (a missed ACTION_UP would jam movement).
        mGamepad.releaseLatchedKeys();
        logToPort("activity: pause");
        // A copy is made on every pause, so the latest log is also available in app-specific
        // external storage.
        mirrorPortLog();
        super.onPause();
    }

    /** Copy changed_port.log to app-specific external storage. Best-effort. */
    private void mirrorPortLog() {
        try {
            java.io.File src = new java.io.File(GAME_PATH, "changed_port.log");
            if (!src.isFile()) return;
            java.io.File dir = getExternalFilesDir(null);
            if (dir == null) return;
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            java.io.File dst = new java.io.File(dir, "changed_port.log");
            try (java.io.InputStream in = new java.io.FileInputStream(src);
                 java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to mirror changed_port.log", t);
        }
    }

    @Override
    protected void onDestroy() {
        logToPort("activity: destroy");
        super.onDestroy();
        // End the whole process together with the activity.
        System.exit(0);
    }

    /**
     * Intercept DPad keys early, before they can reach the SDL framework manager.
     */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        boolean pauseMenuOpen = (mPauseMenu != null && mPauseMenu.isOpen());
        // Any key other than Back or a volume key hides the touch pad while the pause menu is
        // closed. The flag makes this happen once per switch.
        if (!pauseMenuOpen
            && event.getKeyCode() != android.view.KeyEvent.KEYCODE_BACK
            && event.getKeyCode() != android.view.KeyEvent.KEYCODE_VOLUME_UP
            && event.getKeyCode() != android.view.KeyEvent.KEYCODE_VOLUME_DOWN
            && event.getKeyCode() != android.view.KeyEvent.KEYCODE_VOLUME_MUTE
            && !mGamepadInvisible) {
            // User is using a d-pad/keyboard: hide touch pad.
            mGamepad.hideView();
            mGamepadInvisible = true;
        }

        if (mGamepad.processGamepadEvent(event)) {
            return true; // Event consumed
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * On touch, bring back and refresh the Gamepad view.
     */
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        // A touch brings the pad back, except while the pause menu is open.
        if (mGamepadInvisible && !(mPauseMenu != null && mPauseMenu.isOpen())) {
            mGamepad.showView();
            mGamepadInvisible = false;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Intercept Bluetooth Joystick events early, before SDL consumes them.
     */
    @Override
    public boolean onGenericMotionEvent(android.view.MotionEvent event) {
        if (mGamepad.processDPadEvent(event)) {
            return true; // Event consumed
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    protected String[] getArguments() {
        return DEBUG ? new String[]{"debug"} : new String[0];
    }

    private static String getSystemLanguage() {
        return Locale.getDefault().toString();
    }

    private static boolean hasVibrator() {
        Context c = SDLActivity.getContext();
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        return v != null && v.hasVibrator();
    }

    private static void vibrate(int millis) {
        Context c = SDLActivity.getContext();
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Amplitude 5 on the 1 to 255 scale gives a very weak pulse.
            v.vibrate(VibrationEffect.createOneShot(millis, 5));
        } else
            v.vibrate(millis);
    }

    private static void vibrateStop() {
        Context c = SDLActivity.getContext();
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return;

        v.cancel();
    }

    private static boolean inMultiWindow(Activity act) {
        // isInMultiWindowMode exists only from API 24, and the version check short-circuits before
        // the call.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && act.isInMultiWindowMode();
    }

    private static void setFPSVisibility(boolean visible) {
    }

    private static void updateFPSText(int fps) {
    }

    // ======================================================================
    //  Launch splash and the intro images shown after it, composited onto
    //  the game layout above the engine surface.
    // ======================================================================

    // ---- splash timeline ----
    private static final int SPLASH_FADE_IN_MS = 500;
    private static final int SPLASH_HOLD_MS = 1500;
    private static final int SPLASH_FADE_OUT_MS = 500;

    /**
     * Kicks off the splash timeline (fade-in -> hold -> signal) once the overlay has
     * been added. Idempotent.
     */
    private void showSplash() {
        // mSplash non-null means the overlay is already up.
        if (mLayout == null || mSplash != null) return;

        FrameLayout splash = new FrameLayout(this);
        splash.setBackgroundColor(Color.BLACK);

        mSplashImage = new ImageView(this);
        mSplashImage.setImageResource(R.drawable.splash_port);
        mSplashImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mSplashImage.setAlpha(0f);
        splash.addView(mSplashImage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mSplashStatus = new TextView(this);
        mSplashStatus.setText("\u0420\u00a0\u0421\u2014\u0420\u00a0\u0421\u2022\u0420\u00a0\u0422\u2018\u0420\u00a0\u0421\u2013\u0420\u00a0\u0421\u2022\u0420\u040e\u0432\u0402\u0459\u0420\u00a0\u0421\u2022\u0420\u00a0\u0420\u2020\u0420\u00a0\u0421\u201d\u0420\u00a0\u0412\u00b0 \u0420\u00a0\u0422\u2018\u0420\u00a0\u0412\u00b0\u0420\u00a0\u0420\u2026\u0420\u00a0\u0420\u2026\u0420\u040e\u0432\u0402\u2116\u0420\u040e\u0432\u0402\u00a6\u0420\u0406\u0420\u201a\u0412\u00a6");
        mSplashStatus.setTextColor(0xFF9A9AA6);
        mSplashStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mSplashStatus.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // The status line stays invisible until onSplashTimelineDone or showFatal fades it in.
        mSplashStatus.setAlpha(0f);
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        slp.gravity = Gravity.BOTTOM;
        // 28 dp above the bottom edge.
        slp.bottomMargin = Math.round(28 * getResources().getDisplayMetrics().density);
        splash.addView(mSplashStatus, slp);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
        mLayout.addView(splash, lp);
        splash.bringToFront();
        mSplash = splash;

        // Fade the image in, hold, then hand over to the intro images.
        mSplashImage.animate().alpha(1f).setDuration(SPLASH_FADE_IN_MS).setStartDelay(80)
            .withEndAction(() -> mSplashImage.postDelayed(() -> {
                mSplashDone = true;
                onSplashTimelineDone();
            }, SPLASH_HOLD_MS))
            .start();
    }

    /** Splash is shown — walk the user through the pre-game intro images, then let
     *  the engine start. If the game is still unpacking, reveal the status line and
     *  let tryStartEngine() run the engine once it finishes. */
    private void onSplashTimelineDone() {
        // The intro always follows the splash, so the engine cannot start until the user has gone
        // through both cards.
        showIntro(0);
        if (mAssetsReady) {
            // Game already on disk (warm start): only fire once the intro is done.
            if (mIntroDone) tryStartEngine();
        } else {
            // Game data is still being unpacked.
            if (mSplashStatus != null)
                mSplashStatus.animate().alpha(1f).setDuration(300).start();
        }
    }

    /** Same composite technique as the launch splash: add a full-cover ImageView on
     *  mLayout (above mSurface). */
    private void showIntro(int stage) {
        // This does nothing once the intro has finished.
        if (mLayout == null || mIntroDone) return;
        mIntroStage = stage;
        // A single ImageView is reused for both cards.
        if (mIntroImage == null) {
            mIntroImage = new ImageView(this);
            mIntroImage.setBackgroundColor(Color.BLACK);
            mIntroImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Clickable, so taps advance the intro and do not reach the game surface underneath.
            mIntroImage.setClickable(true);
            mIntroImage.setOnClickListener(v -> advanceIntro());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
            mLayout.addView(mIntroImage, lp);
        }
        // stage must be a valid index into INTRO_IMAGES, which is 0 or 1.
        mIntroImage.setImageResource(INTRO_IMAGES[stage]);
        mIntroImage.setAlpha(0f);
        mIntroImage.bringToFront();
        mIntroImage.animate().alpha(1f).setDuration(350).start();
    }

    private void advanceIntro() {
        // From stage 1, or before any stage is set, the intro finishes at once.
        if (mIntroStage == 0) {
            // From the disclaimer card, show the saves card and finish after a hold.
            mIntroStage = 1;
            showIntro(1);
            // The saves card closes after 4000 ms if the user does not advance it first.
            // finishIntro's guard turns the second call into a no-op.
            if (mIntroImage != null)
                mIntroImage.postDelayed(this::finishIntro, INTRO_SAVES_HOLD_MS);
        } else {
            finishIntro();
        }
    }

    private void finishIntro() {
        if (mIntroDone) return;
        mIntroDone = true;
        mIntroStage = -1;
        ImageView img = mIntroImage;

        if (img != null) {
            // The field is cleared before the fade, so a repeated finish does not animate the same
            // view again.
            mIntroImage = null;
            img.animate().alpha(0f).setDuration(350)
                .withEndAction(() -> {
                    ViewGroup p = (ViewGroup) img.getParent();
                    if (p != null) p.removeView(img);
                    // The engine start waits until the intro card has been removed from the
                    // layout.
                    tryStartEngine();
                }).start();
        } else {
            tryStartEngine();
        }
    }

    public boolean isIntroVisible() {
        // mIntroStage is -1 both before the intro starts and after it finishes.
        return !mIntroDone && mIntroStage >= 0;
    }

    /**
     * Hide the splash overlay (fade out), then run {@code next}.
     */
    private void fadeOutSplash(Runnable next) {
        View splash = mSplash;
        if (splash == null) {
            next.run();
            return;
        }
        // The field is cleared first, so a second call runs next at once instead of fading the
        // same view again.
        mSplash = null;
        splash.animate().alpha(0f).setDuration(SPLASH_FADE_OUT_MS)
            .withEndAction(() -> {
                ViewGroup p = (ViewGroup) splash.getParent();
                if (p != null) p.removeView(splash);
                next.run();
            }).start();
    }

    /** Switch the app locale to the language picked in the game: Audio/lang.txt
     *  containing "3" means English, anything else Russian. Never throws. */
    public void applyGameLocale() {
        // Russian is the default whenever lang.txt is missing, unreadable or empty.
        String lang = "ru";
        try {
            java.io.File cfg = new java.io.File(GAME_PATH, "Audio/lang.txt");
            if (cfg.isFile())
                try (java.io.InputStream cin = new java.io.FileInputStream(cfg)) {
                    byte[] b = new byte[8];
                    int n = cin.read(b);
                    String c = n > 0 ? new String(b, 0, n, "US-ASCII").trim() : "";
                    // Only the exact text "3", after trimming, selects English.
                    if ("3".equals(c)) lang = "en";
                }
        } catch (Throwable ignored) {}

        // Map the in-game choice onto the app locale so resource strings match.
        try {
            Locale loc = new Locale(lang);
            // Locale.setDefault affects the whole process, not just this activity's resources.
            Locale.setDefault(loc);
            Configuration conf = new Configuration(getResources().getConfiguration());
            conf.setLocale(loc);
            getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        } catch (Throwable t) {
            Log.w(TAG, "Failed to switch locale to " + lang, t);
        }
    }

    /**
     * Unpack {@code assets/game.zip} into {@link #GAME_PATH}, using a version
     * marker to skip work if the on-disk assets already match {@link #ASSETS_VERSION}.
     */
    private void unpackGameData() {
        java.io.File dir = new java.io.File(GAME_PATH);
        java.io.File marker = new java.io.File(dir, VERSION_MARKER);

        // All three checks must pass to skip the work. A marker holding any other version causes a
        // full unpack over the existing files, with saves protected below.
        if (dir.isDirectory() && marker.isFile()
            && Integer.toString(ASSETS_VERSION).equals(readMarker(marker))) {
            Log.i(TAG, "Game data already unpacked at " + GAME_PATH);
            onAssetsReady();
            return;
        }

        Log.i(TAG, "Unpacking " + GAME_ARCHIVE + " into " + GAME_PATH);
        long start = System.currentTimeMillis();
        try {
            // mkdirs returns false when the dir already exists, so isDirectory decides whether
            // this is an error.
            if (!dir.mkdirs() && !dir.isDirectory())
                throw new java.io.IOException("cannot create " + dir);

            try (java.io.InputStream ain = getAssets().open(GAME_ARCHIVE);
                 java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(ain)) {
                byte[] buf = new byte[64 * 1024];
                int count = 0, kept = 0;
                java.util.zip.ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Directory entries are skipped. Their folders are created from each file's
                    // parent below.
                    if (name.startsWith("__MACOSX/") || name.endsWith("/"))
                        continue;

                    java.io.File out = new java.io.File(dir, name);
                    // Zip-slip guard: entry must stay inside the game dir.
                    if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + java.io.File.separator))
                        throw new java.io.IOException("zip slip: " + name);

                    // No save may overwrite an existing one. A file the user has
                    // already deleted is no longer in `out`, so an updated copy of
                    // that particular save can still come back.
                    if (isSaveFile(name) && out.isFile()) {
                        kept++;
                        continue;
                    }

                    java.io.File parent = out.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                        throw new java.io.IOException("cannot create " + parent);

                    try (java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                        int n;
                        while ((n = zin.read(buf)) > 0)
                            os.write(buf, 0, n);
                    } catch (Throwable e) {
                        // A partial save left here would be kept as the user's own next launch.
                        out.delete();
                        throw e;
                    }
                    long mtime = entry.getTime();
                    // getTime returns -1 for an entry with no stored time, and then the time is
                    // left unchanged.
                    if (mtime > 0)
                        out.setLastModified(mtime);
                    count++;
                }

                // The marker is written only after every entry is extracted. An unpack that is
                // interrupted leaves no matching marker, so the next launch unpacks again.
                try (java.io.OutputStream mos = new java.io.FileOutputStream(marker)) {
                    mos.write(Integer.toString(ASSETS_VERSION).getBytes("US-ASCII"));
                }
                Log.i(TAG, "Unpacked " + count + " files (" + kept + " existing saves kept) in "
                    + (System.currentTimeMillis() - start) + " ms");
                onAssetsReady();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to unpack game data", t);
            // mAssetsReady stays false here, so tryStartEngine never lets the engine read a
            // partial game dir.
            showFatal("\u0420\u045c\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0421\u0402\u0420\u00b0\u0421\u0403\u0420\u0457\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0406\u0420\u00b0\u0421\u201a\u0421\u040a \u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0405\u0421\u2039\u0420\u00b5 \u0420\u0451\u0420\u0456\u0421\u0402\u0421\u2039: " + t);
        }
    }

    /**
     * True for the engine's save slots {@code Save01.rvdata}, {@code Save02.rvdata}...
     * in the archive root, which must never be overwritten by an unpack.
     */
    private static boolean isSaveFile(String name) {
        // For example, Save01.rvdata matches and Saves/Save01.rvdata does not. Any text between
        // "Save" and ".rvdata" matches.
        return name.startsWith("Save") && name.endsWith(".rvdata")
            && name.indexOf('/') < 0;
    }

    /** Extraction finished and GAME_PATH is ready to read. */
    private void onAssetsReady() {
        // This runs on the unpack thread before the ready flag is set, so the locale is already
        // switched when the engine start is posted.
        applyGameLocale();
        mAssetsReady = true;
        // mAssetsReady is written on the unpack thread and read on the UI thread, which is why it
        // is volatile.
        runOnUiThread(this::tryStartEngine);
    }

    private static String readMarker(java.io.File marker) {
        try (java.io.InputStream in = new java.io.FileInputStream(marker)) {
            byte[] buf = new byte[16];
            int n = in.read(buf);
            // An empty result never equals the version string, so a missing or unreadable marker
            // forces an unpack.
            return n <= 0 ? "" : new String(buf, 0, n, "US-ASCII").trim();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static void deleteRecursively(java.io.File f) {
        // Children are removed first, because File.delete fails on a non-empty directory.
        if (f == null || !f.exists()) return;
        java.io.File[] kids = f.listFiles();
        if (kids != null)
            for (java.io.File k : kids) deleteRecursively(k);
        f.delete();
    }

    /**
     * Replace the splash status line with an error. Safe to call from any thread; if
     * the splash timeline hasn't surfaced the line yet, reveal it immediately so the
     * failure is never lost behind the logo.
     */
    private void showFatal(String msg) {
        runOnUiThread(() -> {
            if (mSplashStatus != null) {
                mSplashStatus.animate().alpha(1f).setDuration(200).start();
                mSplashStatus.setText(msg);
            }
        });
    }
}
