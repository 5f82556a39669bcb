/*
 * Drives the pause menu, settings and customize overlays in the running app and checks what each
 * choice leaves behind. The checks cover which overlays exist, the gamepad's visibility, engine
 * keys, Haptics state, toasts and the values saved in the Haptics.PREFS preferences. Each test
 * starts in the game after both intros. There, Back opens the pause menu, and inside the menus
 * each Back steps up one level.
 */
package com.cynoria.mkxpz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynoria.mkxpz.MainActivity;
import com.cynoria.mkxpz.R;
import com.cynoria.mkxpz.TestApp;
import com.cynoria.mkxpz.gamepad.Haptics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PauseMenuTest {
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // Every test begins with the engine started and both intro cards gone.
        mActivity = TestApp.start();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    /**
     * Overlays are checked by presence, because a closed one is out of the view tree, not just
     * hidden.
     */
    private boolean shown(int id) {
        return mActivity.findViewById(id) != null;
    }

    @Test
    public void stickChosenInSettingsReplacesTheDpadAndIsKept() {
        // Back during play opens the pause menu; the two later Backs close settings and then the
        // menu.
        mActivity.onBackPressed();
        click(R.id.row_settings);
        click(R.id.control_stick_btn);
        mActivity.onBackPressed();
        mActivity.onBackPressed();
        assertNull(mActivity.findViewById(R.id.overlay_pause));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.stick).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.dpad).getVisibility());
        // Read straight from the preferences to show that the choice was saved, not only applied.
        assertTrue(mActivity.getSharedPreferences(Haptics.PREFS, Context.MODE_PRIVATE)
                .getBoolean("control_stick", false));
    }

    @Test
    public void backWalksUpFromCustomizeToTheGame() {
        View gamepad = mActivity.findViewById(R.id.gamepad_layout);
        click(R.id.button_pause);
        assertTrue(shown(R.id.overlay_pause));
        // The on-screen controls are hidden under the pause menu but visible in customize, where
        // their size is changed.
        assertEquals(View.GONE, gamepad.getVisibility());
        click(R.id.row_settings);
        click(R.id.row_customize);
        assertTrue(shown(R.id.overlay_customize));
        assertEquals(View.VISIBLE, gamepad.getVisibility());
        mActivity.onBackPressed();
        assertTrue(shown(R.id.overlay_settings));
        assertFalse(shown(R.id.overlay_customize));
        mActivity.onBackPressed();
        assertTrue(shown(R.id.overlay_pause));
        mActivity.onBackPressed();
        assertFalse(shown(R.id.overlay_pause));
        assertEquals(View.VISIBLE, gamepad.getVisibility());
    }

    @Test
    public void exitToTitleSendsTheResetKeyAndCloses() {
        mActivity.onBackPressed();
        click(R.id.row_title);
        List<String> log = TestApp.engineLog();
        // Leaving to the title reaches the engine as key 142, down then up.
        assertEquals(List.of("key down 142", "key up 142"), log.subList(log.size() - 2, log.size()));
        assertFalse(shown(R.id.overlay_pause));
    }

    @Test
    public void hapticsSwitchAndSliderReachHaptics() {
        mActivity.onBackPressed();
        click(R.id.row_settings);
        click(R.id.haptics_off_btn);
        assertFalse(Haptics.isEnabled());
        click(R.id.haptics_on_btn);
        assertTrue(Haptics.isEnabled());
        ((SeekBar) mActivity.findViewById(R.id.haptics_seek)).setProgress(40);
        assertEquals(40, Haptics.getDuration());
        assertEquals(mActivity.getString(R.string.haptics_ms, 40),
                ((TextView) mActivity.findViewById(R.id.haptics_value)).getText().toString());
    }

    @Test
    public void customizeStepsResetsAndKeepsTheSize() {
        mActivity.onBackPressed();
        click(R.id.row_settings);
        click(R.id.row_customize);
        TextView value = mActivity.findViewById(R.id.size_value);
        assertEquals("100%", value.getText().toString());
        click(R.id.size_minus);
        // Each step is 10 points: two minus taps take 100% to 80%.
        click(R.id.size_minus);
        assertEquals("80%", value.getText().toString());
        // Reset returns to 100% and shows a toast.
        click(R.id.customize_reset);
        assertEquals("100%", value.getText().toString());
        assertEquals(mActivity.getString(R.string.customize_reset), ShadowToast.getTextOfLatestToast());
        click(R.id.size_plus);
        // Done saves and returns to settings, so 100% plus one step is stored as 110.
        click(R.id.customize_done);
        assertEquals(mActivity.getString(R.string.customize_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.overlay_settings));
        assertEquals(110, mActivity.getSharedPreferences(Haptics.PREFS, Context.MODE_PRIVATE)
                .getInt("controls_size", 0));
    }
}
