/*
 * Draws one launchable app as a rounded card whose surface is a bitmap, built on each size change,
 * holding the app's banner stretched to fill it or, failing that, its icon centred at a fixed
 * size. The card rect and the fields used for focus and drawing (card, radius, t and the draw
 * helpers) come from FocusCard. Layout, then onSizeChanged, must place the card before onDraw can
 * paint it with the shader. A click runs the launch intent through Ui.launch.
 */
package com.bravabex.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** App tile — the thumbnail is the app's own banner art (or its icon, centred),
 *  rendered once into a bitmap and drawn through a shader onto the card.
 *  No outline: the art IS the surface. */
final class AppTile extends FocusCard {

    /**
     * Sizes in dp: the card is 200 by 112, so it is roughly 16:9.
     */
    static final float CARD_W = 200f, CARD_H = 112f, LABEL = 30f;

    private final String label;
    private final Drawable banner, icon;
    private final Paint art = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    AppTile(Context ctx, String label, Drawable banner, Drawable icon, Intent launch) {
        super(ctx);
        this.label = label.toUpperCase();
        this.banner = banner;
        this.icon = icon;

        text.setTypeface(Ui.rajdhani());
        text.setTextSize(Ui.dp(16));
        text.setTextAlign(Paint.Align.CENTER);
        text.setLetterSpacing(0.12f);
        text.setColor(Ui.INK);
        setContentDescription(label);
        setOnClickListener(v -> Ui.launch(ctx, launch));
    }

    /**
     * Leaves room for the 14dp card padding on both sides: 200 × 1.14 = 228dp, and 228 − 2 × 14 =
     * 200dp, so the card's width equals CARD_W.
     */
    static int viewWidth() {
        return Ui.dpi(CARD_W * 1.14f);
    }

    /**
     * 170dp fits the 14dp top padding, the 112dp card and the label baseline 24dp below the card
     * (150dp), with space left for the text's descent.
     */
    static int viewHeight() {
        return Ui.dpi(170f);
    }

    /**
     * The height argument is ignored, because the card height is always CARD_H dp. Only the width
     * follows the view.
     */
    @Override void layoutCard(int w, int h) {
        final float pad = Ui.dp(14);
        card.set(pad, pad, w - pad, pad + Ui.dp(CARD_H));
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Both sides are floored at 1 because Bitmap.createBitmap throws on a zero size, which a
        // card narrower than 28dp of padding would produce.
        int cw = Math.max(1, (int) card.width()), ch = Math.max(1, (int) card.height());
        Bitmap bmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        if (banner != null) {
            banner.setBounds(0, 0, cw, ch);
            banner.draw(c);
        } else if (icon != null) {
            // The icon is a 60dp square centred in the card. For example, a 200×112 card places it
            // at x 70..130 and y 26..86, in dp.
            int s = Ui.dpi(60);
            icon.setBounds((cw - s) / 2, (ch - s) / 2, (cw + s) / 2, (ch + s) / 2);
            icon.draw(c);
        }
        // The bitmap sits at the origin in shader space. Translating by the card's top-left lines
        // its pixels up with the round rect drawn at card coordinates, and CLAMP only stretches
        // the edge pixels if the rect reaches past the bitmap.
        BitmapShader sh = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.setTranslate(card.left, card.top);
        sh.setLocalMatrix(m);
        art.setShader(sh);
    }

    @Override protected void onDraw(Canvas c) {
        drawLift(c);
        if (banner == null) drawGlass(c);      // icon-only apps get a glass plate
        c.drawRoundRect(card, radius, radius, art);
        drawFinish(c);
        // Label fades in with focus; icon-only apps always show it at least half visible.
        float k = banner != null ? t : t * 0.5f + 0.5f;
        // For banner tiles k equals t. For icon-only tiles t = 0 gives k = 0.5 and t = 1 gives k =
        // 1, so the label alpha is 127 and 255 respectively.
        text.setAlpha((int) (255 * k));
        // Drawing is skipped when the label is practically invisible. With CENTER alignment the x
        // value is the label's midpoint under the card.
        if (k > 0.01f) c.drawText(label, card.centerX(), card.bottom + Ui.dp(24), text);
    }
}
