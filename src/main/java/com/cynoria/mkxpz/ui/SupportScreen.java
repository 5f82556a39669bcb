package com.cynoria.mkxpz.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynoria.mkxpz.MainActivity;
import com.cynoria.mkxpz.R;
import com.cynoria.mkxpz.gamepad.Haptics;

/**
 * The support screen over the game, asked for by the game's "support" command: the card number
 * and the USDT address, each with a copy button, and Close.
 */
public class SupportScreen {
    private final MainActivity mActivity;
    private View mView;

    public SupportScreen(MainActivity activity) {
        mActivity = activity;
    }

    /** Shows the screen once, even when asked again while it shows. */
    public void open() {
        if (mView != null) return;
        ViewGroup root = mActivity.getRootViewGroup();
        mView = LayoutInflater.from(mActivity).inflate(R.layout.overlay_support, root, false);
        bindCopy(R.id.support_card_copy, R.id.support_card_value);
        bindCopy(R.id.support_usdt_copy, R.id.support_usdt_value);
        mView.findViewById(R.id.support_close).setOnClickListener(v -> {
            root.removeView(mView);
            mView = null;
        });
        Haptics.attach(mView);
        root.addView(mView);
    }

    private void bindCopy(int buttonId, int valueId) {
        TextView value = mView.findViewById(valueId);
        mView.findViewById(buttonId).setOnClickListener(v -> {
            ClipboardManager clipboard =
                (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(value.getText(), value.getText()));
            mActivity.toast(R.string.support_copied);
        });
    }
}
