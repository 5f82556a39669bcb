/*
 * Drives one full start of the app for a person to watch. It waits for the intro, taps through it,
 * waits until the engine receives its start, then pauses and resumes the activity. It saves two
 * screenshots and prints the port log and the engine log for inspection, and it asserts nothing.
 */
package com.cynoria.mkxpz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: not a test, and the plain test command does
 * not run it. Run it with {@code mvn test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class Launcher {
    @Test
    public void launch() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();
        TestApp.await(activity::isIntroVisible);
        TestApp.idle(500);
        screenshot(activity, "intro.png");
        TestApp.tapIntro(activity);
        TestApp.tapIntro(activity);
        // Waits for the start [] entry in the engine log, as StartTest does.
        TestApp.await(() -> TestApp.engineLog().contains("start []"));
        TestApp.idle(500);
        screenshot(activity, "game.png");
        // The user leaves the app and comes back.
        controller.pause().resume();
        TestApp.idle(2000);

        File log = new File(TestApp.gameDir(), "changed_port.log");
        System.out.println("== port log\n" + (log.isFile() ? TestApp.read(log) : "(none)"));
        System.out.println("== engine received\n" + String.join("\n", TestApp.engineLog()));
    }

    private static void screenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view; the native graphics mode set on the class lets
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written under target, relative to the working directory. PNG is lossless, so the quality
        // of 100 has no effect.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
