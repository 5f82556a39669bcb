/*
 * Runs the pause menu as a small state machine over three inflated pages, at most one of them on
 * the activity's root view at a time. show swaps the page and records its layout in mPageLayout,
 * which onBackPressed reads to pick the next page; close removes the page and brings the gamepad
 * back. The settings pages write straight into Gamepad and Haptics, which store the values
 * themselves, so nothing here is saved on leaving a page.
 */
package com.cynoria.mkxpz.ui;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynoria.mkxpz.MainActivity;
import com.cynoria.mkxpz.R;
import com.cynoria.mkxpz.gamepad.Gamepad;
import com.cynoria.mkxpz.gamepad.GamepadDpad;
import com.cynoria.mkxpz.gamepad.Haptics;

/**
 * The pause menu over the game: the pause page, the settings page and the page that sizes the
 * on-screen controls, one at a time on the activity's root view. Back walks up the pages.
 */
public class PauseMenu {
    /**
     * Percentage points per tap on minus or plus. Gamepad.setSize clamps the result, so a minus at
     * 50 asks for 40 and stores 50.
     */
    private static final int SIZE_STEP = 10;

    /** Applies a two-way choice; java.util.function needs API 24. */
    private interface Choice {
        void apply(boolean value);
    }

    private final MainActivity mActivity;
    private final Gamepad mGamepad;
    private final GamepadDpad.OnKeyDownListener mKeyDown;
    private final GamepadDpad.OnKeyUpListener mKeyUp;

    /**
     * The page on the root view, or null while the menu is closed; isOpen reads only this field.
     */
    private View mPage;
    /** The layout of the page that shows, 0 while the menu is closed. */
    private int mPageLayout = 0;

    public PauseMenu(MainActivity activity, Gamepad gamepad,
                     GamepadDpad.OnKeyDownListener keyDown, GamepadDpad.OnKeyUpListener keyUp) {
        mActivity = activity;
        mGamepad = gamepad;
        mKeyDown = keyDown;
        mKeyUp = keyUp;
    }

    public void open() {
        show(R.layout.overlay_pause);
    }

    public boolean isOpen() {
        return mPage != null;
    }

    /** Always true, so that Back never finishes the activity while the menu is there. */
    public boolean onBackPressed() {
        // When closed, Back opens the pause page. On the pause page it closes the menu, on
        // settings it returns to pause, and on the remaining page, customize, it returns to
        // settings.
        switch (mPageLayout) {
            case 0: open(); break;
            case R.layout.overlay_pause: close(); break;
            case R.layout.overlay_settings: show(R.layout.overlay_pause); break;
            default: show(R.layout.overlay_settings); break;
        }
        return true;
    }

    private void close() {
        mActivity.getRootViewGroup().removeView(mPage);
        mPage = null;
        mPageLayout = 0;
        mGamepad.showView();
    }

    private void show(int layout) {
        ViewGroup root = mActivity.getRootViewGroup();
        // Removing the old page first keeps a single page on the root.
        if (mPage != null) root.removeView(mPage);
        mPageLayout = layout;
        mPage = LayoutInflater.from(mActivity).inflate(layout, root, false);
        if (layout == R.layout.overlay_pause) bindPause();
        else if (layout == R.layout.overlay_settings) bindSettings();
        else bindCustomize();
        Haptics.attach(mPage);
        root.addView(mPage);
        // Under a page the gamepad holds no key; customize shows it behind, so a change can be seen.
        mGamepad.hideView();
        if (layout == R.layout.overlay_customize) mGamepad.showView();
    }

    private void bindPause() {
        click(R.id.row_continue, v -> close());
        click(R.id.row_settings, v -> show(R.layout.overlay_settings));
        click(R.id.row_title, v -> {
            // F12 is the engine's reset key, which goes back to the title.
            mKeyDown.onKeyDown(KeyEvent.KEYCODE_F12);
            mKeyUp.onKeyUp(KeyEvent.KEYCODE_F12);
            // Closing after the key pair puts the gamepad back over the game.
            close();
        });
    }

    private void bindSettings() {
        // Each row gets the current stored value and the setter that stores a new one.
        segments(R.id.control_dpad_btn, R.id.control_stick_btn, mGamepad.isStick(), mGamepad::setStick);
        segments(R.id.dirs_four_btn, R.id.dirs_eight_btn, mGamepad.isEightWay(), mGamepad::setEightWay);
        segments(R.id.run_mode_hold, R.id.run_mode_toggle, mGamepad.isRunToggle(), mGamepad::setRunToggle);
        segments(R.id.haptics_off_btn, R.id.haptics_on_btn, Haptics.isEnabled(), Haptics::setEnabled);

        SeekBar seek = mPage.findViewById(R.id.haptics_seek);
        TextView value = mPage.findViewById(R.id.haptics_value);
        // The progress is set before the listener is attached, so opening the page does not call
        // setDuration.
        seek.setProgress(Haptics.getDuration());
        value.setText(mActivity.getString(R.string.haptics_ms, Haptics.getDuration()));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Every change, whether dragged by the user or not, stores the duration at once
                // and updates the label.
                Haptics.setDuration(progress);
                value.setText(mActivity.getString(R.string.haptics_ms, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });

        click(R.id.row_customize, v -> show(R.layout.overlay_customize));
        click(R.id.row_back, v -> show(R.layout.overlay_pause));
    }

    private void bindCustomize() {
        TextView value = mPage.findViewById(R.id.size_value);
        // The label reads the size back from Gamepad, so after a clamped step it shows the stored
        // value, not the requested one.
        Runnable update = () -> value.setText(mGamepad.getSize() + "%");
        update.run();
        click(R.id.size_minus, v -> {
            mGamepad.setSize(mGamepad.getSize() - SIZE_STEP);
            update.run();
        });
        click(R.id.size_plus, v -> {
            mGamepad.setSize(mGamepad.getSize() + SIZE_STEP);
            update.run();
        });
        click(R.id.customize_reset, v -> {
            // Resets only the size to 100 percent; the other settings stay as they are.
            mGamepad.setSize(Gamepad.DEFAULT_SIZE);
            update.run();
            mActivity.toast(R.string.customize_reset);
        });
        // setSize has already stored each step, so Done only confirms and returns to settings.
        click(R.id.customize_done, v -> {
            mActivity.toast(R.string.customize_saved);
            show(R.layout.overlay_settings);
        });
    }

    private void click(int id, View.OnClickListener l) {
        mPage.findViewById(id).setOnClickListener(l);
    }

    /** Two segments, the second meaning true: the current one is marked, a tap applies at once. */
    private void segments(int offId, int onId, boolean current, Choice apply) {
        View off = mPage.findViewById(offId);
        View on = mPage.findViewById(onId);
        // Both listeners mark both segments again, so exactly one stays highlighted after any tap.
        mark(off, on, current);
        off.setOnClickListener(v -> {
            apply.apply(false);
            mark(off, on, false);
        });
        on.setOnClickListener(v -> {
            apply.apply(true);
            mark(off, on, true);
        });
    }

    private static void mark(View off, View on, boolean value) {
        // With value true, the on segment gets pixel_segment_on and the off segment the plain
        // background; false swaps them.
        off.setBackgroundResource(value ? R.drawable.pixel_segment_bg : R.drawable.pixel_segment_on);
        on.setBackgroundResource(value ? R.drawable.pixel_segment_on : R.drawable.pixel_segment_bg);
    }
}
