/*
 * Runs a product carousel card that cross-fades a cover-scaled image on the right with the product
 * name and tagline on the left. The constructor decodes every image up front. setRunning starts or
 * stops a self-rescheduling Runnable that calls show every DWELL ms, and D-pad left/right call
 * show directly. show moves previous and index and animates mix from 0 to 1, which onDraw uses to
 * blend the two products. onSizeChanged rebuilds the clip path and fade shader that onDraw relies
 * on for the current card bounds.
 */
package com.bravabex.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.KeyEvent;

import java.io.InputStream;

final class ShowcaseCard extends FocusCard {

    /**
     * Milliseconds between automatic steps; after manual browsing the next step waits DWELL * 2 =
     * 14000 ms.
     */
    private static final long DWELL = 7000;

    static final String SITE = "https://showcase.example";

    // asset name, product name, tagline. images are showcase/<asset name>.jpg
    private static final String[][] PRODUCTS = {
            {"atlas", "ATLAS", "LIBRARY  +  DJ PLATFORM"},
            {"portal", "PORTAL", "PROJECTION MAPPING"},
            {"tessera", "TESSERA", "MULTI-FX PERFORMANCE"},
            {"orbit", "ORBIT", "360° SPATIAL MOVEMENT"},
            {"prism", "PRISM", "LIVE STEM PERFORMANCE"},
            {"warp-deck", "WARP DECK", "AUTO-WARP DJ DECK FOR LIVE"}
    };

    /**
     * One bitmap per PRODUCTS row at the same index; an entry stays null when its asset can't be
     * opened or decoded, and drawImage then draws nothing for it.
     */
    private final Bitmap[] images = new Bitmap[PRODUCTS.length];
    private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sub = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fade = new Paint();
    private final Path clip = new Path();
    private final Matrix matrix = new Matrix();
    /**
     * Always kept in 0..PRODUCTS.length-1 by show; previous stays -1 until the first change, and
     * onDraw then draws only the current product at full alpha.
     */
    private int index;
    private int previous = -1;

    // 0 = previous product fully shown, 1 = current fully in
    private float mix = 1f;
    private ValueAnimator mixAnim;
    private boolean running;

    /**
     * Posts itself again after each step, so one posting keeps the carousel turning until
     * setRunning or onKeyDown removes it.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            show(index + 1);
            postDelayed(this, DWELL);
        }
    };

    ShowcaseCard(Context context) {
        super(context);
        radius = Ui.dp(20);
        scaleAmount = 0.025f;
        setContentDescription("BRAVABEX products");
        small.setTypeface(Ui.rajdhani());
        small.setTextSize(Ui.dp(16));
        small.setLetterSpacing(0.30f);
        small.setColor(Ui.INK);
        title.setTypeface(Ui.orbitron(800));
        title.setTextSize(Ui.dp(56));
        title.setLetterSpacing(0.06f);
        title.setColor(Ui.INK);
        sub.setTypeface(Ui.rajdhani());
        sub.setTextSize(Ui.dp(22));
        sub.setLetterSpacing(0.28f);
        sub.setColor(Ui.LILAC);
        foot.setTypeface(Ui.rajdhani());
        foot.setTextSize(Ui.dp(16));
        foot.setLetterSpacing(0.18f);
        foot.setColor(Ui.INK);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of four; the JPEG sources carry no alpha, so
        // none is lost.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        for (int i = 0; i < PRODUCTS.length; i++) {
            try (InputStream in = context.getAssets().open("showcase/" + PRODUCTS[i][0] + ".jpg")) {
                images[i] = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception ignored) {
                // missing image: the card shows just its text
            }
        }
    }

    void setRunning(boolean run) {
        // Repeating the same value is a no-op, so a second setRunning(true) does not restart the
        // pending wait.
        if (running == run) return;
        running = run;
        // Removing first keeps at most one pending advance in the queue.
        removeCallbacks(advance);
        if (run) postDelayed(advance, DWELL);
    }

    private void show(int to) {
        previous = index;
        // Adding the length first keeps the operand non-negative, because Java's % keeps the sign
        // of the dividend: from 0, to = -1 gives (-1 + 6) % 6 = 5; from 5, to = 6 gives 12 % 6 =
        // 0.
        index = (to + PRODUCTS.length) % PRODUCTS.length;
        // An unfinished fade is dropped so only one animator writes mix; the new fade starts from
        // 0 with previous set to the product that was current at the call.
        if (mixAnim != null) mixAnim.cancel();
        mixAnim = ValueAnimator.ofFloat(0f, 1f).setDuration(700);
        mixAnim.addUpdateListener(a -> {
            mix = (float) a.getAnimatedValue();
            invalidate();
        });
        mixAnim.start();
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Right steps +1 and left -1; the pending advance is replaced by one at double delay,
            // and none is posted while not running.
            show(index + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1));
            removeCallbacks(advance);
            if (running) postDelayed(advance, DWELL * 2);
            return true;
        }
        return super.onKeyDown(code, event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clip.reset();
        clip.addRoundRect(card, radius, radius, Path.Direction.CW);
        float left = card.left + card.width() * 0.38f;
        fade.setShader(new LinearGradient(left, 0, left + card.width() * 0.22f, 0, 0xFF07070A, 0x0007070A, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawLift(canvas);
        drawGlass(canvas);
        // image panel, right ~62%
        canvas.save();
        canvas.clipPath(clip);
        // The outgoing product is drawn underneath only while the fade runs; at mix 0.25 it has
        // alpha 0.75 and the incoming one 0.25.
        if (previous >= 0 && mix < 1f) drawImage(canvas, previous, 1f - mix);
        drawImage(canvas, index, previous >= 0 ? mix : 1f);
        canvas.drawRect(card.left + card.width() * 0.38f - 1, card.top, card.right, card.bottom, fade);
        canvas.restore();
        // copy panel
        String[] product = PRODUCTS[index];
        float left = card.left + Ui.dp(40);
        // Only the name and tagline fade with mix; the counter and dots switch at once.
        float alpha = previous >= 0 ? mix : 1f;
        small.setAlpha(170);
        // Counter with two-digit numbers, e.g. index 2 of six rows gives "03 / 06".
        canvas.drawText("BRAVABEX STUDIO  ·  " + two(index + 1) + " / " + two(PRODUCTS.length), left, card.top + Ui.dp(44), small);
        title.setAlpha((int) (255 * alpha));
        canvas.drawText(product[1], left - Ui.dp(3), card.top + Ui.dp(110), title);
        // The tagline tops out at 230 rather than 255, so at mix 0.5 the title gets 127 and the
        // tagline 115.
        sub.setAlpha((int) (230 * alpha));
        canvas.drawText(product[2], left, card.top + Ui.dp(142), sub);
        // carousel dots
        float dotY = card.bottom - Ui.dp(26);
        for (int i = 0; i < PRODUCTS.length; i++) {
            dot.setColor(i == index ? Ui.MOSS : 0x55FFFFFF);
            // Dots sit 16 dp apart starting 4 dp in; the current one is larger and drawn in MOSS,
            // the rest in translucent white.
            canvas.drawCircle(left + i * Ui.dp(16) + Ui.dp(4), dotY - Ui.dp(5.5f), Ui.dp(i == index ? 4.5f : 3.5f), dot);
        }
        // footer after the dots; key hints show once the card is mostly focused
        foot.setAlpha((int) (150 + 100 * t));
        String hint = t > 0.5f ? "SHOWCASE.EXAMPLE  ·  OK TO OPEN  ·  ◀ ▶ BROWSE" : "SHOWCASE.EXAMPLE";
        // Starts 14 dp past the last dot slot: with six products, left + 96 dp + 14 dp.
        canvas.drawText(hint, left + PRODUCTS.length * Ui.dp(16) + Ui.dp(14), dotY, foot);
        drawFinish(canvas);
    }

    private void drawImage(Canvas canvas, int which, float alpha) {
        Bitmap bitmap = images[which];
        if (bitmap == null) return;
        float left = card.left + card.width() * 0.38f;
        float areaW = card.right - left;
        float areaH = card.height();
        // Taking the larger ratio fills the whole panel and crops the overflow: a 1280x720 bitmap
        // in a 620x540 area gives max(0.484, 0.75) = 0.75, scaling it to 960x540, and the x offset
        // (620 - 960) / 2 = -170 centres it with 170 px cut from each side.
        float fit = Math.max(areaW / bitmap.getWidth(), areaH / bitmap.getHeight());
        matrix.setScale(fit, fit);
        matrix.postTranslate(left + (areaW - bitmap.getWidth() * fit) / 2f, card.top + (areaH - bitmap.getHeight() * fit) / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        image.setShader(shader);
        // image brightens as the card is focused
        image.setAlpha((int) (255 * alpha * (0.78f + 0.22f * t)));
        canvas.drawRect(left, card.top, card.right, card.bottom, image);
    }

    /**
     * Pads 1..9 to "01".."09"; 10 and up are returned as is.
     */
    private static String two(int n) { return n < 10 ? "0" + n : String.valueOf(n); }
}
