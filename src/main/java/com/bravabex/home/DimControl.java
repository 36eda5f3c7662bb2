/*
 * A focusable card that holds a brightness percentage between 30 and 100. Left and right keys
 * change it in steps of 10, call the listener only when the value actually changes, and redraw.
 * onDraw shows the title, a hint, the number and a meter with one lit segment per step above the
 * minimum.
 */
package com.bravabex.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

/** A focusable brightness control. Left/right on the remote step the level by
 *  10% and report the new level to the listener. */
final class DimControl extends FocusCard {

    /**
     * (100 − 30) / 10 + 1 = 8 possible levels, which matches the eight meter segments drawn in
     * onDraw.
     */
    static final int MIN = 30, MAX = 100, STEP = 10;

    interface Listener { void onLevel(int percent); }

    private final Listener listener;
    private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG), vp = new Paint(Paint.ANTI_ALIAS_FLAG),
            seg = new Paint(Paint.ANTI_ALIAS_FLAG), arrow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level;

    DimControl(Context ctx, int start, Listener listener) {
        super(ctx);
        this.level = start;
        this.listener = listener;
        scaleAmount = 0.04f;
        setContentDescription("Brightness");
        tp.setTypeface(Ui.orbitron(700));
        tp.setTextSize(Ui.dp(17));
        tp.setLetterSpacing(0.14f);
        tp.setColor(Ui.INK);
        vp.setTypeface(Ui.orbitron(800));
        vp.setTextSize(Ui.dp(26));
        vp.setTextAlign(Paint.Align.RIGHT);
        vp.setColor(Ui.INK);
        arrow.setTypeface(Ui.rajdhani());
        arrow.setTextSize(Ui.dp(15));
        arrow.setLetterSpacing(0.1f);
        arrow.setColor(Ui.LILAC);
    }

    void setLevel(int percent) { level = percent; invalidate(); }

    @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // The level is clamped to MIN..MAX. For example, pressing left at 30 computes 20,
            // clamps it back to 30, and the listener is not called.
            int l = Math.max(MIN, Math.min(MAX, level + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? STEP : -STEP)));
            if (l != level) {
                level = l;
                listener.onLevel(level);
                invalidate();
            }
            // Left and right are consumed even when the level is at a limit, so those keys never
            // move focus off the control.
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override protected void onDraw(Canvas c) {
        drawLift(c);
        drawGlass(c);
        float pl = card.left + Ui.dp(26), pr = card.right - Ui.dp(26);

        c.drawText("BRIGHTNESS", pl, card.top + Ui.dp(38), tp);
        // The hint's alpha is 150 at t = 0 and 255 at t = 1.
        arrow.setAlpha((int) (150 + 105 * t));
        c.drawText("◀  ▶  ON THE REMOTE  ·  WORKS IN EVERY APP", pl, card.top + Ui.dp(60), arrow);
        c.drawText(level + "%", pr, card.top + Ui.dp(44), vp);

        // Eight-segment meter.
        int lit = (level - MIN) / STEP + 1;
        float sy = card.bottom - Ui.dp(30), sh = Ui.dp(10);
        // Eight segments and seven 6dp gaps exactly fill the width between the 26dp insets.
        float gap = Ui.dp(6), sw = (pr - pl - gap * 7) / 8;
        for (int s = 0; s < 8; s++) {
            float sx = pl + s * (sw + gap);
            seg.setColor(s < lit ? Ui.INK : 0x2effffff);
            c.drawRoundRect(sx, sy, sx + sw, sy + sh, sh / 2, sh / 2, seg);
        }
        drawFinish(c);
    }
}
