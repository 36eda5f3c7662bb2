/*
 * A view that redraws itself about every 40ms while running. Each frame advances the aurora by
 * elapsed time and scales its bitmap over the view. It then darkens the lower half with a gradient
 * and moves 56 dust particles upward, with sideways sway and twinkle. Particle state lives in
 * parallel arrays that are seeded on each size change and updated in place on every draw.
 */
package com.bravabex.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

/** Aurora ribbons over drifting dust motes. The aurora is rendered into a small
 *  reused bitmap and bilinear-upscaled to the view. The ticker only runs while
 *  the view is set running. */
final class DreamBackground extends View {

    private static final int DUST = 56;

    private final Aurora aurora = new Aurora();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG),
            dot = new Paint(Paint.ANTI_ALIAS_FLAG), shade = new Paint();
    private final Rect dst = new Rect();
    /**
     * A fixed seed makes the dust scatter follow the same random sequence on every launch.
     */
    private final Random rnd = new Random(7);

    private final float[] dx = new float[DUST], dy = new float[DUST], dr = new float[DUST],
            dv = new float[DUST], dph = new float[DUST], dtw = new float[DUST];
    private final long start = SystemClock.uptimeMillis();
    private long last;
    private boolean running;

    DreamBackground(Context ctx) {
        super(ctx);
        dot.setColor(Ui.INK);
    }

    void setRunning(boolean r) {
        running = r;
        // Clearing last makes the first frame after a restart use dt = 0, so particles do not jump
        // by the time spent paused.
        last = 0;
        if (r) invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        dst.set(0, 0, w, h);
        // The bottom half fades from clear to 0xb0 black, which keeps the lower part of the screen
        // darker.
        shade.setShader(new LinearGradient(0, h * 0.5f, 0, h, 0, 0xb0000000, Shader.TileMode.CLAMP));
        for (int i = 0; i < DUST; i++) {
            dx[i] = rnd.nextFloat() * w;
            dy[i] = rnd.nextFloat() * h;
            // Particle radii range from 0.6 to 2.0dp, and they rise at 4 to 14dp per second.
            dr[i] = Ui.dp(0.6f + rnd.nextFloat() * 1.4f);
            dv[i] = Ui.dp(4 + rnd.nextFloat() * 10);       // drift upward
            dph[i] = rnd.nextFloat() * 6.28f;
            dtw[i] = 0.4f + rnd.nextFloat() * 1.2f;
        }
    }

    @Override protected void onDraw(Canvas c) {
        long now = SystemClock.uptimeMillis();
        float t = (now - start) / 1000f;
        // dt is capped at 0.1s, so a stalled frame moves particles at most a tenth of a second's
        // drift.
        float dt = last == 0 ? 0 : Math.min(0.1f, (now - last) / 1000f);
        last = now;

        // The aurora runs at 0.6× wall-clock time.
        aurora.update(t * 0.6f);
        c.drawBitmap(aurora.bitmap, null, dst, bitmapPaint);
        c.drawRect(dst, shade);

        int w = getWidth(), h = getHeight();
        for (int i = 0; i < DUST; i++) {
            dy[i] -= dv[i] * dt;
            dx[i] += (float) Math.sin(t * 0.3f + dph[i]) * Ui.dp(3) * dt;
            // A particle that rises past 10px above the top comes back 10px below the bottom at a
            // new random x.
            if (dy[i] < -10) { dy[i] = h + 10; dx[i] = rnd.nextFloat() * w; }
            float tw = (float) Math.sin(t * dtw[i] + dph[i]) * 0.5f + 0.5f;
            // Alpha grows with twinkle and size. A 2dp particle ranges from 30 to 180, while a 1dp
            // one peaks at 105.
            dot.setAlpha((int) (30 + 150 * tw * (dr[i] / Ui.dp(2))));
            c.drawCircle(dx[i], dy[i], dr[i], dot);
        }
        // Rescheduling happens only while running, so setRunning(false) stops the loop after the
        // current frame.
        if (running) postInvalidateDelayed(40); // ~25fps
    }
}
