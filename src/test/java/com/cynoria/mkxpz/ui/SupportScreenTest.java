/*
 * Checks the support screen that a command file opens. Writing "support" to changed_cmd.txt in the
 * game folder makes the app open the overlay and delete the file. A second command while the
 * screen is open adds no second overlay. The copy card puts its text on the clipboard with a
 * toast, and the close button removes the overlay.
 */
package com.cynoria.mkxpz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;

import com.cynoria.mkxpz.MainActivity;
import com.cynoria.mkxpz.R;
import com.cynoria.mkxpz.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SupportScreenTest {
    @Test
    public void supportCommandOpensTheScreenOnceCopiesAndCloses() throws Exception {
        MainActivity activity = TestApp.start();
        File cmd = new File(TestApp.gameDir(), "changed_cmd.txt");
        TestApp.write(cmd, "support");
        TestApp.await(() -> activity.findViewById(R.id.overlay_support) != null);
        assertFalse(cmd.exists());
        // The view count with one support overlay open; it must be the same after the second
        // command has been consumed.
        int count = activity.getRootViewGroup().getChildCount();
        TestApp.write(cmd, "support");
        TestApp.await(() -> !cmd.exists());
        // Extra main-looper time, so an overlay added late would still show up in the count.
        TestApp.idle(100);
        assertEquals(count, activity.getRootViewGroup().getChildCount());

        activity.findViewById(R.id.support_card_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0000 0000 0000 0000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.support_copied), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.support_close).performClick();
        assertNull(activity.findViewById(R.id.overlay_support));
    }
}
