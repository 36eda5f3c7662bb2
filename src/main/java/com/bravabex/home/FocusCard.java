/*
 * The base of every focusable card on the home screen and in the apps grid. It keeps where the
 * card sits (card, radius), animates t from 0 to 1 as the view gains focus and back as it loses
 * it, growing the view by scaleAmount at full focus, and draws the shared layers: the lift under
 * the card, the glass plate and the focus finish. layoutCard places the card, and the finish's
 * gradient follows it, on each size change, before a subclass's own onSizeChanged code. OK / Enter
 * click the card, as View does for clickable views.
 */
package com.bravabex.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

class FocusCard extends View {

    final RectF card = new RectF();
    float radius = Ui.dp(12);
    /** Focus amount, 0 unfocused to 1 focused. */
    float t;
    float scaleAmount = 0.06f;

    private final Paint lift = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glass = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator anim;

    FocusCard(Context ctx) {
        super(ctx);
        setFocusable(true);
        setClickable(true);
        lift.setColor(0xFF0B0A10);
        glass.setColor(0x1FFFFFFF);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Ui.dp(1));
        edge.setColor(0x33FFFFFF);
    }

    // default: the card inset 14dp on every side
    void layoutCard(int w, int h) {
        float pad = Ui.dp(14);
        card.set(pad, pad, w - pad, h - pad);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        layoutCard(w, h);
        sheen.setShader(new LinearGradient(0, card.top, 0, card.centerY(), 0x40FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override protected void onFocusChanged(boolean gain, int direction, Rect previous) {
        super.onFocusChanged(gain, direction, previous);
        if (anim != null) anim.cancel();
        anim = ValueAnimator.ofFloat(t, gain ? 1f : 0f).setDuration(180);
        anim.addUpdateListener(a -> {
            t = (float) a.getAnimatedValue();
            setScaleX(1 + scaleAmount * t);
            setScaleY(1 + scaleAmount * t);
            invalidate();
        });
        anim.start();
    }

    // dark base with a shadow that deepens and spreads with focus
    void drawLift(Canvas c) {
        lift.setShadowLayer(Ui.dp(8 + 14 * t), 0, Ui.dp(4 + 6 * t), (int) (110 + 100 * t) << 24);
        c.drawRoundRect(card, radius, radius, lift);
    }

    // translucent plate, a little brighter when focused
    void drawGlass(Canvas c) {
        glass.setAlpha((int) (31 + 20 * t));
        c.drawRoundRect(card, radius, radius, glass);
        c.drawRoundRect(card, radius, radius, edge);
    }

    // a soft highlight over the card's face, from its top edge fading out by the middle
    void drawFinish(Canvas c) {
        if (t <= 0.01f) return;
        sheen.setAlpha((int) (255 * t));
        c.drawRoundRect(card, radius, radius, sheen);
    }
}
