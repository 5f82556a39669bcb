/*
 * Turns touches on a round on-screen stick into up, down, left and right d-pad key presses, and
 * draws the stick. onTouchEvent tracks one owning pointer and passes its position to
 * updateFromTouch. That method clamps the knob offset, picks directions using a dead zone and
 * diagonal hysteresis, and hands them to applyDirection. applyDirection diffs them against the
 * held flags, ticks Haptics once per change and sends a key-down or key-up for each direction that
 * flipped. releaseAll clears all state and lifts held keys, and onDraw renders the base, ring,
 * tick marks and knob from the stored offset and opacity.
 */
package com.cynoria.mkxpz.gamepad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class GamepadStick extends View {
    public interface OnKeyDownListener { void onKeyDown(int keyCode); }
    public interface OnKeyUpListener   { void onKeyUp(int keyCode); }

    /**
     * Fractions of the travel radius: magnitudes below DEAD_ZONE press nothing, a diagonal starts
     * when both axes reach DIAGONAL_ENTER and ends when either drops below DIAGONAL_EXIT, and
     * TRAVEL scales the shorter view side into the knob's maximum offset.
     */
    private static final float DEAD_ZONE = 0.16f;
    private static final float DIAGONAL_ENTER = 0.42f;
    private static final float DIAGONAL_EXIT = 0.30f;
    private static final float TRAVEL = 0.34f;

    /**
     * No-op defaults let emit call the listeners without a null check until real ones are set.
     */
    private OnKeyDownListener mOnKeyDownListener = code -> {};
    private OnKeyUpListener   mOnKeyUpListener   = code -> {};

    private final Paint mBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Directions currently reported as held; keys are only sent when a new direction set differs
     * from these flags.
     */
    private boolean mUp, mDown, mLeft, mRight;
    /**
     * Pointer that owns the stick; INVALID_POINTER_ID means no finger is holding it.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Knob offset from the view centre in pixels, already clamped to travelR().
     */
    private float mKnobX = 0f, mKnobY = 0f;
    private float mOpacity = 1f;
    /**
     * Whether the previous update chose a diagonal; it decides which threshold applies on the next
     * update.
     */
    private boolean mDiagonal = false;

    public GamepadStick(Context context) { super(context); init(); }
    public GamepadStick(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        setClickable(true);
        setFocusable(false);
        mBasePaint.setStyle(Paint.Style.FILL);
        mBasePaint.setColor(Color.WHITE);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setStrokeWidth(dp(1.5f));
        mKnobPaint.setStyle(Paint.Style.FILL);
        mKnobPaint.setColor(Color.WHITE);
        mGlyphPaint.setColor(Color.WHITE);
        mGlyphPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    public void setOnKeyDownListener(OnKeyDownListener listener) { mOnKeyDownListener = listener; }
    public void setOnKeyUpListener(OnKeyUpListener listener) { mOnKeyUpListener = listener; }

    public void setControlOpacity(float opacity) {
        // Clamped to 0..1 so the alpha values in onDraw stay within 0..255, e.g. 1.4 becomes 1 and
        // -0.2 becomes 0.
        mOpacity = Math.max(0f, Math.min(1f, opacity));
        invalidate();
    }

    private float cx() { return getWidth() / 2f; }
    private float cy() { return getHeight() / 2f; }
    /**
     * The base radius is 92% of half the shorter side, while knob travel is 34% of that side, e.g.
     * a 300x200 view gives r()=92 and travelR()=68.
     */
    private float r() { return Math.min(getWidth(), getHeight()) / 2f * 0.92f; }
    private float travelR() { return Math.min(getWidth(), getHeight()) * TRAVEL; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int idx = event.getActionIndex();
                // Only the first finger takes the stick; later fingers are consumed but ignored
                // while it is held.
                if (mActivePointerId == MotionEvent.INVALID_POINTER_ID) {
                    mActivePointerId = event.getPointerId(idx);
                    updateFromTouch(event.getX(idx), event.getY(idx));
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int idx = event.findPointerIndex(mActivePointerId);
                // The owning pointer may be absent from this event, in which case the move is
                // dropped.
                if (idx < 0) return true;
                updateFromTouch(event.getX(idx), event.getY(idx));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int idx = event.getActionIndex();
                // Lifting any finger other than the owner leaves the stick as it is.
                if (event.getPointerId(idx) != mActivePointerId) return true;
                releaseAll();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                return true;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    private void updateFromTouch(float tx, float ty) {
        float cx = cx(), cy = cy();
        float maxR = travelR();
        // A view with no size yet would make maxR zero and the divisions below undefined.
        if (maxR < 1f) return;
        float dx = tx - cx;
        float dy = ty - cy;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Points beyond the travel circle are projected onto its edge, so mag never exceeds 1.
        if (dist > maxR) {
            dx = dx / dist * maxR;
            dy = dy / dist * maxR;
            dist = maxR;
        }
        mKnobX = dx;
        mKnobY = dy;

        float nx = Math.abs(dx) / maxR;
        float ny = Math.abs(dy) / maxR;
        float mag = dist / maxR;

        boolean up = false, down, left, right;
        // With maxR=102, a touch closer than about 16.3px to the centre releases every direction
        // and resets the diagonal flag.
        if (mag >= DEAD_ZONE) {
            right = dx > 0f;
            left = dx < 0f;
            down = dy > 0f;
            boolean upCandidate = dy < 0f;

            boolean wasDiagonal = mDiagonal;
            // Hysteresis: once diagonal, a lower threshold is needed to stay diagonal
            float diagonalThreshold = wasDiagonal ? DIAGONAL_EXIT : DIAGONAL_ENTER;
            // With maxR=102, a touch at (60,-60) gives nx=ny≈0.59 and enters diagonal as up+right;
            // moving to (90,-35) gives ny≈0.34, which still passes the 0.30 exit threshold, but at
            // (90,-25) ny≈0.25 drops it to right only.
            boolean nearDiagonal = nx >= diagonalThreshold && ny >= diagonalThreshold;
            if (nearDiagonal) {
                mDiagonal = true;
            } else if (nx < DIAGONAL_EXIT || ny < DIAGONAL_EXIT) {
                mDiagonal = false;
            }

            if (!mDiagonal) {
                // Cardinal mode keeps only the dominant axis, and an exact tie goes to vertical.
                if (nx > ny) {
                    down = false;
                } else {
                    left = false;
                    right = false;
                    up = upCandidate;
                }
            } else {
                up = upCandidate;
            }
        } else {
            mDiagonal = false;
            left = false;
            right = false;
            down = false;
        }

        applyDirection(up, down, left, right);
        invalidate();
    }

    private void applyDirection(boolean up, boolean down, boolean left, boolean right) {
        // A single haptic tick is played per update, however many directions changed.
        if (mUp != up || mDown != down || mLeft != left || mRight != right) {
            Haptics.tick();
        }

        // Changes are emitted in the fixed order up, down, left, right, and each flag is updated
        // before its listener runs.
        if (mUp != up) {
            mUp = up;
            emit(KeyEvent.KEYCODE_DPAD_UP, up);
        }
        if (mDown != down) {
            mDown = down;
            emit(KeyEvent.KEYCODE_DPAD_DOWN, down);
        }
        if (mLeft != left) {
            mLeft = left;
            emit(KeyEvent.KEYCODE_DPAD_LEFT, left);
        }
        if (mRight != right) {
            mRight = right;
            emit(KeyEvent.KEYCODE_DPAD_RIGHT, right);
        }
    }
    private void emit(int keyCode, boolean down) {
        if (down) mOnKeyDownListener.onKeyDown(keyCode);
        else      mOnKeyUpListener.onKeyUp(keyCode);
    }

    public void releaseAll() {
        // Public so callers can also lift every held key without a touch, e.g. when the controls
        // are hidden.
        mActivePointerId = MotionEvent.INVALID_POINTER_ID;
        mKnobX = 0f;
        mKnobY = 0f;
        mDiagonal = false;
        applyDirection(false, false, false, false);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Released before detaching so no d-pad key stays reported as down after the view leaves
        // the window.
        releaseAll();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = cx(), cy = cy();
        float baseR = r();
        if (baseR < 1f) return;

        // Alphas scale with opacity, e.g. at 0.5 the base is 30, the ring 60 and the knob 75 out
        // of 255.
        int baseA = Math.round(60 * mOpacity);
        int ringA = Math.round(120 * mOpacity);
        int knobA = Math.round(150 * mOpacity);

        mBasePaint.setAlpha(baseA);
        // The gradient is solid to 55% of the radius and fades to transparent at the edge; it is
        // cleared afterwards so the paint is plain again on the next use.
        mBasePaint.setShader(new android.graphics.RadialGradient(
                cx, cy, baseR,
                new int[] { Color.argb(baseA, 255, 255, 255), Color.argb(0, 255, 255, 255) },
                new float[] { 0.55f, 1f },
                android.graphics.Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, baseR, mBasePaint);
        mBasePaint.setShader(null);

        mRingPaint.setAlpha(ringA);
        canvas.drawCircle(cx, cy, baseR * 0.97f, mRingPaint);

        mRingPaint.setAlpha(Math.round(90 * mOpacity));
        float tickIn = baseR * 0.80f;
        float tickOut = baseR * 0.95f;
        // Eight tick marks at 45° steps run from 80% to 95% of the base radius.
        for (int i = 0; i < 8; i++) {
            double ang = Math.toRadians(i * 45.0);
            float cosA = (float) Math.cos(ang);
            float sinA = (float) Math.sin(ang);
            canvas.drawLine(
                    cx + cosA * tickIn, cy + sinA * tickIn,
                    cx + cosA * tickOut, cy + sinA * tickOut,
                    mRingPaint);
        }
        // The knob centre can move 0.34 of the shorter side and its radius is about 0.156 of it,
        // so even at full travel it stays inside a square view's half-width of 0.5.
        float knobR = baseR * 0.34f;
        mKnobPaint.setAlpha(knobA);
        canvas.drawCircle(cx + mKnobX, cy + mKnobY, knobR, mKnobPaint);
        mRingPaint.setAlpha(Math.round(200 * mOpacity));
        canvas.drawCircle(cx + mKnobX, cy + mKnobY, knobR, mRingPaint);
    }
}
