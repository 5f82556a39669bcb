package com.cynoria.mkxpz.gamepad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The on-screen directional pad.
 *
 * <p>A cross-shaped pad drawn from paths. Touching it and sliding outward into Right,
 * Down, Left or Up emits the matching arrow keycode; releasing lifts every held arrow.
 *
 * <p>It takes the shared opacity through {@link #setControlOpacity(float)} and buzzes
 * once per direction change ({@link Haptics#tick()}).
 *
 * <p>{@link #setEightWay(boolean)} switches between four directions (Up, Down, Left,
 * Right) and eight (which adds the four diagonals).
 */
public class GamepadDpad extends View {

    public interface OnKeyDownListener {
        void onKeyDown(int keycode);
    }

    public interface OnKeyUpListener {
        void onKeyUp(int keycode);
    }

    // Sector indices, clockwise from Right (screen y grows downward).
    private static final float DEAD_ZONE = 0.17f;

    /**
     * Order matters: SECTOR_KEYS is indexed by these values, and the eight-way formula yields them
     * directly, so they must step 45 degrees clockwise from Right.
     */
    private static final int DIR_RIGHT      = 0;
    private static final int DIR_DOWN_RIGHT = 1;
    private static final int DIR_DOWN       = 2;
    private static final int DIR_DOWN_LEFT  = 3;
    private static final int DIR_LEFT       = 4;
    private static final int DIR_UP_LEFT    = 5;
    private static final int DIR_UP         = 6;
    private static final int DIR_UP_RIGHT   = 7;

    /**
     * Each row lists the arrows held together for that sector; diagonal rows hold two.
     */
    private static final int[][] SECTOR_KEYS = {
        { KeyEvent.KEYCODE_DPAD_RIGHT },                                   // DIR_RIGHT
        { KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN },       // DIR_DOWN_RIGHT
        { KeyEvent.KEYCODE_DPAD_DOWN },                                    // DIR_DOWN
        { KeyEvent.KEYCODE_DPAD_LEFT,  KeyEvent.KEYCODE_DPAD_DOWN },       // DIR_DOWN_LEFT
        { KeyEvent.KEYCODE_DPAD_LEFT },                                    // DIR_LEFT
        { KeyEvent.KEYCODE_DPAD_LEFT,  KeyEvent.KEYCODE_DPAD_UP   },       // DIR_UP_LEFT
        { KeyEvent.KEYCODE_DPAD_UP },                                      // DIR_UP
        { KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP   }        // DIR_UP_RIGHT
    };

    /**
     * No-op defaults let the pad run before any listener is registered.
     */
    private OnKeyDownListener mOnKeyDownListener = (key) -> {};
    private OnKeyUpListener mOnKeyUpListener = (key) -> {};

    // Art: a plus-shaped pad with an outline and a triangle at each arm, all drawn from paths.
    private final Paint mFill   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArrow  = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Built once and reused: the triangle shape is identical for every direction (only
    // the rotation differs), so the Paths are not allocated per frame.
    private final Path mCross = new Path();
    private final Path mTip   = new Path();

    // Four directions by default, eight only when asked for.
    private boolean mEightWay = false;

    /**
     * Multiplies each paint's base alpha; at 1 the fill is 235, stroke 255, arrows 210.
     */
    private float mOpacity = 1f;

    /**
     * -1 means no finger is tracked.
     */
    private int mActivePointerId = -1;
    /**
     * -1 means no direction: untouched or inside the dead zone.
     */
    private int mSector = -1;
    // Which arrow keycodes are currently held down
    private final List<Integer> mPressed = new ArrayList<>();

    public GamepadDpad(Context context) {
        super(context);
        init();
    }

    public GamepadDpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        setFocusable(false);

        mFill.setStyle(Paint.Style.FILL);
        mFill.setColor(0xFF1B1B22);

        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setColor(0xFFC9C9D2);
        mStroke.setStrokeWidth(dp(2.5f));
        mStroke.setStrokeJoin(Paint.Join.ROUND);
        mStroke.setStrokeCap(Paint.Cap.ROUND);

        mArrow.setStyle(Paint.Style.FILL);
        mArrow.setColor(0xFFC9C9D2);
    }

    /**
     * At density 2, dp(2.5f) gives 5 px.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /** Register the key-down listener. */
    public void setOnKeyDownListener(OnKeyDownListener l) {
        mOnKeyDownListener = l;
    }

    /** Register the key-up listener. */
    public void setOnKeyUpListener(OnKeyUpListener l) {
        mOnKeyUpListener = l;
    }

    /** Use eight directions instead of four. Changing it releases any held arrow. */
    public void setEightWay(boolean eightWay) {
        // Leaves held arrows alone when the mode is unchanged.
        if (mEightWay == eightWay) return;
        mEightWay = eightWay;
        releaseAll();   // a direction held under the old layout no longer exists
        invalidate();
    }

    public boolean isEightWay() {
        return mEightWay;
    }

    /** Apply the opacity multiplier (0.0 - 1.0). */
    public void setControlOpacity(float alpha) {
        mOpacity = alpha;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth();
        float h = getHeight();
        // Before layout the size is zero and nothing is drawn.
        if (w <= 0 || h <= 0) return;

        float cx = w / 2f;
        float cy = h / 2f;

        // Arm reach (keeping the stroke inside the view) and half-width of an arm.
        float arm = Math.min(w, h) / 2f - (mStroke.getStrokeWidth() / 2f + dp(1f));
        float half = arm * 0.38f;

        buildCross(cx, cy, half, arm);

        // At opacity 0.8 this gives fill 188, stroke 204 and arrows 168.
        mFill.setAlpha(Math.round(235f * mOpacity));
        mStroke.setAlpha(Math.round(255f * mOpacity));
        // The fill goes first so the outline sits on top of it.
        c.drawPath(mCross, mFill);
        c.drawPath(mCross, mStroke);

        mArrow.setAlpha(Math.round(210f * mOpacity));
        drawTips(c, cx, cy, half, arm);
    }

    // The cross outline, drawn as one path: a `+` whose arms are `half` wide on each side
    // of the centre and reach `arm` from it.
    private void buildCross(float cx, float cy, float half, float arm) {
        float lt = cx - half, rt = cx + half;
        float up = cy - half, dn = cy + half;
        float le = cx - arm,  re = cx + arm;
        float ue = cy - arm,  de = cy + arm;

        // The path is reused every frame, so it must be cleared or the cross piles up.
        mCross.reset();
        mCross.moveTo(lt, ue);
        mCross.lineTo(rt, ue);
        mCross.lineTo(rt, up);
        mCross.lineTo(re, up);
        mCross.lineTo(re, dn);
        mCross.lineTo(rt, dn);
        mCross.lineTo(rt, de);
        mCross.lineTo(lt, de);
        mCross.lineTo(lt, dn);
        mCross.lineTo(le, dn);
        mCross.lineTo(le, up);
        mCross.lineTo(lt, up);
        mCross.close();
    }

    // The tips: small triangles inside each arm, rotated into place. In eight-way mode
    // the four diagonals get a smaller one each.
    private void drawTips(Canvas c, float cx, float cy, float half, float arm) {
        // The point lands at drop + len = arm - 3dp from the centre. With arm 75.5 at density 2
        // that is 69.5.
        float len = half * 0.62f;
        float inset = arm - len;           // keep the triangle inside the arm's end
        float drop = inset - dp(3f);

        drawTip(c, cx, cy - drop, len, 0f);   // up
        drawTip(c, cx, cy + drop, len, 180f); // down
        drawTip(c, cx - drop, cy, len, -90f); // left
        drawTip(c, cx + drop, cy, len, 90f);  // right

        if (mEightWay) {
            float diag = inset * 0.72f;
            drawTip(c, cx - diag, cy - diag, len * 0.72f, -45f);
            drawTip(c, cx + diag, cy - diag, len * 0.72f, 45f);
            drawTip(c, cx - diag, cy + diag, len * 0.72f, -135f);
            drawTip(c, cx + diag, cy + diag, len * 0.72f, 135f);
        }
    }

    private void drawTip(Canvas c, float cx, float cy, float len, float deg) {
        mTip.reset();
        // The triangle points up (negative y) at 0 degrees and is centred on the origin, so
        // rotating by 90 points it right.
        mTip.moveTo(0f, -len);        // point, away from the pad
        mTip.lineTo(len * 0.86f, len * 0.72f);
        mTip.lineTo(-len * 0.86f, len * 0.72f);
        mTip.close();
        // Save and restore keep each tip's translate and rotate from carrying over to the next
        // one.
        c.save();
        c.translate(cx, cy);
        c.rotate(deg);
        c.drawPath(mTip, mArrow);
        c.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Track the finger that started the touch by its pointer id
                mActivePointerId = event.getPointerId(0);
                updateDirection(event.getX(), event.getY());
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int idx = event.findPointerIndex(mActivePointerId);
                // After the tracked finger lifts, the id is -1 and the lookup fails. A remaining
                // finger then steers through index 0.
                if (idx < 0) idx = 0;
                updateDirection(event.getX(idx), event.getY(idx));
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int lifted = event.getPointerId(event.getActionIndex());
                // Lifting any other finger leaves the held arrows as they are.
                if (lifted == mActivePointerId) {
                    mActivePointerId = -1;
                    setSector(-1);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = -1;
                setSector(-1);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Maps a touch point to a direction sector: none inside the dead zone, otherwise by
     * the angle from the centre.
     */
    private void updateDirection(float x, float y) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // With a 160 px short side the radius is 80, so the dead zone is 13.6 px. A zero radius
        // before layout counts as no direction.
        float radius = Math.min(getWidth(), getHeight()) / 2f;

        float dx = x - cx;
        float dy = y - cy;
        float dist = (float) Math.hypot(dx, dy);
        // Dead zone: no arrow is pressed inside it, so the centre is a true "none".
        if (radius <= 0f || dist < radius * DEAD_ZONE) {
            setSector(-1);
            return;
        }

        // y grows downward on screen, so atan2 maps 0 to Right, 90 to Down, etc.
        double deg = Math.toDegrees(Math.atan2(dy, dx));
        // atan2 gives -180..180. Up-left (-1, -1) is -135, which becomes 225.
        if (deg < 0) deg += 360;

        int sector;
        // Examples: 350 gives floor(372.5 / 45) = 8, and 8 % 8 = 0 (Right). 100 gives 2 (Down).
        if (mEightWay) {
            // Each sector spans 45 degrees centred on its own direction, i.e. 22.5
            // degrees either side.
            sector = (int) Math.floor((deg + 22.5) / 45) % 8;
        } else {
            // Boundaries sit on the diagonals, so exactly 45 counts as Down. 315..360 and 0..45
            // fall to Right.
            if (deg >= 45 && deg < 135) sector = DIR_DOWN;
            else if (deg >= 135 && deg < 225) sector = DIR_LEFT;
            else if (deg >= 225 && deg < 315) sector = DIR_UP;
            else sector = DIR_RIGHT;
        }
        setSector(sector);
    }

    /** Diff the desired arrow set against what's held, firing only for the delta. */
    private void setSector(int sector) {
        // Repeated moves in one sector fire no haptic and no keys.
        if (sector == mSector) return;
        // Only when the direction changes, not on every pixel of the drag
        Haptics.tick();
        mSector = sector;

        List<Integer> wanted = new ArrayList<>();
        if (sector >= 0) {
            for (int kc : SECTOR_KEYS[sector]) wanted.add(kc);
        }
        // Lift arrows no longer wanted
        for (Integer kc : new ArrayList<>(mPressed)) {
            if (!wanted.contains(kc)) {
                // kc is an Integer, so this removes by value, not by index.
                mPressed.remove(kc);
                mOnKeyUpListener.onKeyUp(kc);
            }
        }
        // Press newly wanted arrows
        for (Integer kc : wanted) {
            if (!mPressed.contains(kc)) {
                mPressed.add(kc);
                mOnKeyDownListener.onKeyDown(kc);
            }
        }
    }

    /** Lift every held arrow keycode. Safe to call repeatedly. */
    public void releaseAll() {
        // Clearing mSector means the next touch in any sector fires again.
        mSector = -1;
        for (Integer kc : new ArrayList<>(mPressed)) {
            mPressed.remove(kc);
            mOnKeyUpListener.onKeyUp(kc);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Don't leave a held arrow stuck down if the pad goes away mid-press.
        releaseAll();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        // A hidden pad releases any held arrow.
        if (visibility != VISIBLE) releaseAll();
        super.setVisibility(visibility);
    }
}
