/*
 * Draws a custom on-screen button from three styled attributes: a background drawable, an icon
 * drawable and a caption. The constructor reads them once, drawableStateChanged passes the view's
 * pressed state to the background, and onDraw lays out all three from the current width and
 * height.
 */
package com.cynoria.mkxpz.gamepad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cynoria.mkxpz.R;

/**
 * An on-screen button: its background, its icon centred and a word under the icon. The
 * background follows the pressed state, so a press shows.
 */
public class GamepadButton extends View {
    private final Drawable mBg;
    private final Drawable mFg;
    private final String mText;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GamepadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Values missing from the layout fall back to the GamepadButton style, and any of the
        // three may still be null, which onDraw checks before drawing each.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GamepadButton,
                0, R.style.GamepadButton);
        mBg = a.getDrawable(R.styleable.GamepadButton_bgDrawable);
        mFg = a.getDrawable(R.styleable.GamepadButton_fgDrawable);
        mText = a.getString(R.styleable.GamepadButton_text);
        a.recycle();
        // Clickable so that the view takes touches and gains the pressed state that the background
        // shows.
        setClickable(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws only when the background reports that the new state changed its look.
        if (mBg != null && mBg.setState(getDrawableState())) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (mBg != null) {
            mBg.setBounds(0, 0, w, h);
            mBg.draw(canvas);
        }
        // The icon takes the upper middle, the word the band below it.
        int icon = Math.min(w, h) * 2 / 5;
        if (mFg != null) {
            // For a 200 by 100 view the icon is 40 square, from (80, 20) to (120, 60): three
            // quarters of it above the middle line, one quarter below.
            mFg.setBounds((w - icon) / 2, h / 2 - icon * 3 / 4, (w + icon) / 2, h / 2 + icon / 4);
            mFg.draw(canvas);
        }
        if (mText != null) {
            // The caption is a sixth of the height, centred horizontally, with its baseline at 80
            // percent of the height.
            mTextPaint.setTextSize(h / 6f);
            canvas.drawText(mText, w / 2f, h * 0.8f, mTextPaint);
        }
    }
}
