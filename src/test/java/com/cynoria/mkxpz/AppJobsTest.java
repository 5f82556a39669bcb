/*
 * Robolectric tests of the app's background work: unpacking assets, moving saves to the shared
 * folder, watching the game's scene file, reading one-shot commands, sharing the port log and
 * copying it on pause. Each test prepares files under the game directory from TestApp, starts the
 * app through TestApp, then checks files, views, intents or toasts. Two helpers are shared:
 * command writes to the command file and waits, and bugButton finds the bug button.
 */
package com.cynoria.mkxpz;

import static com.cynoria.mkxpz.TestApp.read;
import static com.cynoria.mkxpz.TestApp.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynoria.mkxpz.gamepad.GamepadDpad;
import com.cynoria.mkxpz.gamepad.Haptics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private final File mGame = TestApp.gameDir();
    private final File mLog = new File(mGame, "changed_port.log");
    private final File mCmd = new File(mGame, "changed_cmd.txt");
    /**
     * Shared save folder in external storage; saves land in it under their two-digit slot number.
     */
    private final File mSaves = new File(Environment.getExternalStorageDirectory(), "Changed-Saves");

    private static TextView bugButton(MainActivity activity) {
        ViewGroup root = activity.getRootViewGroup();
        // Returns the first TextView placed directly on the root, which these tests take to be the
        // bug button.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TextView) return (TextView) root.getChildAt(i);
        }
        throw new AssertionError("no bug button");
    }

    private void command(String cmd) throws Exception {
        write(mCmd, cmd);
        // The file's removal shows that the app has taken the command; the short idle lets its
        // effect land.
        TestApp.await(() -> !mCmd.exists());
        TestApp.idle(100);
    }

    @Test
    public void unpackIsSkippedWhenTheMarkerMatches() throws Exception {
        // This is the same marker a finished unpack writes, as StartTest shows, so no asset is
        // unpacked and Game.ini never appears.
        write(new File(mGame, ".assets_version"), "9");
        TestApp.start();
        assertFalse(new File(mGame, "Game.ini").exists());
    }

    @Test
    public void unpackKeepsARootSaveAlreadyOnDisk() throws Exception {
        // A plain file sits where the save folder would go; the unpack must still finish and leave
        // the existing save alone.
        write(mSaves, "a file where the save folder would go");
        write(new File(mGame, "Save01.rvdata"), "mine");
        TestApp.start();
        assertTrue(new File(mGame, "Game.ini").isFile());
        assertEquals("mine", read(new File(mGame, "Save01.rvdata")));
    }

    @Test
    public void failedUnpackShowsOnTheSplashAndTheEngineNeverStarts() {
        // A directory named Game.ini stops the unpack from writing that file.
        new File(mGame, "Game.ini").mkdirs();
        MainActivity activity = TestApp.launch().get();
        TestApp.await(activity::isIntroVisible);
        // Two taps pass the disclaimer card and the saves card.
        TestApp.tapIntro(activity);
        TestApp.tapIntro(activity);
        TestApp.idle(5000);
        assertTrue(TestApp.engineLog().isEmpty());
        // Root child 1 is the splash, and its child 1 is the text that shows the error.
        ViewGroup splash = (ViewGroup) activity.getRootViewGroup().getChildAt(1);
        assertTrue(((TextView) splash.getChildAt(1)).getText().toString().contains("Game.ini"));
    }

    @Test
    public void internalSavesMoveToTheSharedFolderWithoutOverwriting() throws Exception {
        write(new File(mGame, "Save03.rvdata"), "three");
        write(new File(mGame, "Save04.rvdata"), "new four");
        // Slot 04 already exists in the shared folder, so the newer internal copy must not replace
        // it.
        write(new File(mSaves, "04"), "old four");
        // Reading /proc/self/mem fails at once, as a copy that fails midway does.
        File failing = new File(mGame, "Save05.rvdata");
        Files.createSymbolicLink(failing.toPath(), Paths.get("/proc/self/mem"));
        TestApp.launch();
        assertEquals("three", read(new File(mSaves, "03")));
        assertEquals("old four", read(new File(mSaves, "04")));
        // Both the moved save and the skipped save leave the game directory; the failed one stays,
        // and no partial 05 is left behind.
        assertFalse(new File(mGame, "Save03.rvdata").exists());
        assertFalse(new File(mGame, "Save04.rvdata").exists());
        assertFalse(new File(mSaves, "05").exists());
        assertTrue(Files.isSymbolicLink(failing.toPath()));
    }

    @Test
    public void sceneWatcherSetsMenuModeAndShowsTheBugButtonOnTheTitle() throws Exception {
        // Eight-way is stored before the start, so the D-pad begins in eight-way mode.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(Haptics.PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("dpad_eight_way", true).commit();
        MainActivity activity = TestApp.start();
        GamepadDpad dpad = activity.findViewById(R.id.dpad);
        TextView bug = bugButton(activity);
        File ui = new File(mGame, "changed_ui.txt");
        assertTrue(dpad.isEightWay());
        // A first field of menu marks a menu scene, which forces the D-pad to four directions.
        write(ui, "menu|Scene_Map");
        TestApp.await(() -> !dpad.isEightWay());
        assertEquals(View.GONE, bug.getVisibility());

        // The bug button's label follows the number in lang.txt: 3 gives the English label, and 1
        // gives the other label checked below.
        write(new File(mGame, "Audio/lang.txt"), "3");
        write(ui, "|Scene_Title");
        TestApp.await(() -> bug.getVisibility() == View.VISIBLE);
        assertEquals("Report bug", bug.getText().toString());
        assertTrue(dpad.isEightWay());
        write(ui, "|Scene_Map");
        TestApp.await(() -> bug.getVisibility() == View.GONE);
        write(new File(mGame, "Audio/lang.txt"), "1");
        write(ui, "|Scene_Title");
        TestApp.await(() -> bug.getVisibility() == View.VISIBLE);
        assertEquals("Сообщить об ошибке", bug.getText().toString());
    }

    @Test
    public void commandsFireOnceAfterTheStart() throws Exception {
        MainActivity activity = TestApp.start();
        // Drains the activities started during launch, so only those started by commands are seen.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        command("death");
        // death vibrates for 90 ms, steam opens an https link, and dance starts no activity.
        assertEquals(90, shadowOf(vibrator).getMilliseconds());
        command("steam");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https", view.getData().getScheme());
        command("dance");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCommandLeftFromAnEarlierRunIsDeletedAtTheStart() throws Exception {
        // A command left over from an earlier run must be deleted at launch rather than run.
        write(mCmd, "death");
        TestApp.launch();
        assertFalse(mCmd.exists());
    }

    @Test
    public void reportBugSharesTheLogThroughLogProvider() throws Exception {
        MainActivity activity = TestApp.start();
        TextView bug = bugButton(activity);
        bug.performClick();
        // With no port log yet, the button only shows a toast that the report is missing.
        assertEquals(activity.getString(R.string.bug_report_missing), ShadowToast.getTextOfLatestToast());

        write(mLog, "log line\n");
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        bug.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser that wraps the ACTION_SEND intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + LogProvider.AUTHORITY + "/changed_port.log", uri.toString());

        ContentResolver resolver = activity.getContentResolver();
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "rw")) {
            assertEquals("log line\n", new String(new FileInputStream(fd.getFileDescriptor()).readAllBytes()));
            try {
                // The descriptor is opened with rw but must refuse a write, so the provider serves
                // the log read-only.
                new FileOutputStream(fd.getFileDescriptor()).write(1);
                throw new AssertionError("writable");
            } catch (IOException expected) { }
        }
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("changed_port.log", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 9 is the byte length of the written log line with its newline.
            assertEquals(9, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A parent path and an encoded slash must not reach any file other than the log.
        assertNull(resolver.query(LogProvider.uriFor(".."), null, null, null, null));
        try {
            resolver.openFileDescriptor(LogProvider.uriFor("a%2Fchanged_port.log"), "r");
            throw new AssertionError("path served");
        } catch (FileNotFoundException expected) { }
    }

    @Test
    public void portLogIsCopiedIntoExternalFilesOnPause() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        write(mLog, "log line\n");
        controller.pause();
        File copy = new File(controller.get().getExternalFilesDir(null), "changed_port.log");
        // The copy starts with the log and also holds the activity's pause entry.
        assertTrue(read(copy).startsWith("log line\n"));
        assertTrue(read(copy).contains("activity: pause"));
    }
}
