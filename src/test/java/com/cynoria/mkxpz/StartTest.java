/*
 * Checks the whole first start: the splash, the intro cards, the unpack of the test assets and a
 * single engine start.
 */
package com.cynoria.mkxpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashThenIntroCardsThenEngineStartsOnceAfterUnpack() throws Exception {
        MainActivity activity = TestApp.launch().get();
        TestApp.idle(300);
        assertTrue(TestApp.shows(activity, R.drawable.splash_port));
        TestApp.await(activity::isIntroVisible);
        assertTrue(TestApp.shows(activity, R.drawable.intro_disclaimer));
        TestApp.tapIntro(activity);
        // One tap on the disclaimer brings up the saves card.
        assertTrue(TestApp.shows(activity, R.drawable.intro_saves));
        // The saves card closes itself after 4 s.
        TestApp.await(() -> TestApp.engineLog().contains("start []"));
        // The extra idle gives a second start time to happen, which the count below rules out.
        TestApp.idle(3000);

        assertEquals("[Game]\nTitle=Placeholder\n", TestApp.read(new File(TestApp.gameDir(), "Game.ini")));
        assertTrue(new File(TestApp.gameDir(), "Save01.rvdata").isFile());
        // This marker is what later starts compare to decide whether to unpack again.
        assertEquals("9", TestApp.read(new File(TestApp.gameDir(), ".assets_version")));
        assertEquals(1, Collections.frequency(TestApp.engineLog(), "start []"));
    }
}
