/*
 * Each update fills a small bitmap that the background view scales up to full screen. For every
 * ribbon and pixel column, it sets a wavy centre line, a band width and an intensity from sines of
 * x and t, then adds Gaussian-weighted colour into float R, G and B buffers. Afterwards it dims
 * the lower rows and clamps each channel into ARGB pixels. Every frame starts from zeroed buffers,
 * so no state carries over between calls.
 */
package com.bravabex.home;

import android.graphics.Bitmap;

import java.util.Arrays;

/** The living background: aurora ribbons. Each ribbon's centre line is bent by
 *  two travelling sine waves, sin(a·x+b·t) and sin(c·x−d·t), and a Gaussian
 *  intensity band around it is added into a 128×72 pixel buffer. */
final class Aurora {

    /**
     * 128×72 is a 16:9 grid kept small so that redrawing each frame stays cheap. Smoothness comes
     * from bilinear scaling when the bitmap is drawn.
     */
    static final int W = 128, H = 72;
    final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    private final int[] px = new int[W * H];
    /**
     * Float accumulators let overlapping ribbons add up beyond 255 before the clamp at the end.
     */
    private final float[] r = new float[W * H], g = new float[W * H], b = new float[W * H];

    // exp(-x/32) lookup, x = squared distance scaled by the ribbon width, domain 0..255.
    private static final float[] GAUSS = new float[256];
    static {
        // GAUSS[0] is 1 and GAUSS[32] is e^−1, about 0.37. Indices past 255 are never looked up,
        // because those samples are skipped.
        for (int i = 0; i < GAUSS.length; i++) GAUSS[i] = (float) Math.exp(-i / 32.0f);
    }

    private static final float[][] RIBBONS = {
            // base,  amp1,  freq1,  speed1, amp2,  freq2, speed2, width,  R,   G,   B,  alpha
            {0.30f, 0.10f, 0.035f, 0.11f, 0.05f, 0.09f, 0.07f, 0.14f, 215, 197, 238, 0.85f},
            {0.46f, 0.08f, 0.045f, -.08f, 0.04f, 0.12f, 0.05f, 0.10f, 70,  160, 178, 0.75f},
            {0.18f, 0.06f, 0.028f, 0.06f, 0.03f, 0.15f, -.09f, 0.05f, 232, 83,  42,  0.55f},
            {0.80f, 0.05f, 0.020f, 0.04f, 0.03f, 0.07f, 0.03f, 0.16f, 110, 90,  170, 0.30f},
    };

    void update(float t) {
        Arrays.fill(r, 0);
        Arrays.fill(g, 0);
        Arrays.fill(b, 0);
        for (float[] a : RIBBONS) {
            for (int x = 0; x < W; x++) {
                float w1 = sin(a[2] * x + a[3] * t);
                float w2 = sin(a[5] * x - a[6] * t + 1.7f);
                // base, amp1 and amp2 are fractions of the height. Ribbon 0 has base 0.30, so its
                // centre swings around row 21.6, by up to ±0.15 × 72 ≈ 10.8 rows.
                float center = (a[0] + a[1] * w1 + a[4] * w2) * H;
                // The modulating factor ranges from 0.5 to 1.0, so ribbon 0's width varies between
                // 5.0 and 10.1 rows.
                float sigma = a[7] * H * (0.75f + 0.25f * sin(0.05f * x + 0.13f * t + a[0] * 10));
                float intensity = a[11] * (0.55f + 0.45f * sin(0.07f * x + 0.21f * t + a[1] * 20))
                        * (0.85f + 0.15f * sin(0.8f * x + 0.6f * t));
                // With this scale, fi = 32·d²/σ² and GAUSS[fi] = exp(−d²/σ²). The table then runs
                // out once d² > 8σ², which is about 2.8σ from the centre.
                float inv = 32f / (sigma * sigma);
                // The rows scanned are limited to ±3σ and clamped to the bitmap.
                int y0 = Math.max(0, (int) (center - sigma * 3));
                int y1 = Math.min(H - 1, (int) (center + sigma * 3));
                for (int y = y0; y <= y1; y++) {
                    float d = y - center;
                    int fi = (int) (d * d * inv);
                    // This skips rows between about 2.8σ and 3σ, whose weight would be under e^−8.
                    if (fi >= GAUSS.length) continue;
                    float amt = GAUSS[fi] * intensity;
                    int idx = y * W + x;
                    r[idx] += a[8] * amt;
                    g[idx] += a[9] * amt;
                    b[idx] += a[10] * amt;
                }
            }
        }
        for (int y = 0; y < H; y++) {
            // The top row keeps full strength. The bottom row, y = 71, is scaled by 1 − 0.55 ×
            // 71/72 ≈ 0.46.
            float fade = 1f - 0.55f * y / H; // dim toward the bottom
            for (int x = 0; x < W; x++) {
                int i = y * W + x;
                // The +5/+5/+8 floor keeps empty sky a dark blue rather than pure black. min()
                // clamps bright overlaps, such as two ribbons adding past 255.
                int rr = Math.min(255, (int) (r[i] * fade) + 5);
                int gg = Math.min(255, (int) (g[i] * fade) + 5);
                int bb = Math.min(255, (int) (b[i] * fade) + 8);
                px[i] = 0xff000000 | (rr << 16) | (gg << 8) | bb;
            }
        }
        bitmap.setPixels(px, 0, W, 0, 0, W, H);
    }

    private static float sin(float x) { return (float) Math.sin(x); }
}
