/*
 * Draws a round focusable button: a circular card centred near the top of a fixed-size view, a
 * line icon inside it chosen by the Icon value, a label below, and an optional coloured state line
 * below that. The constructor sets up four Paints once, and onDraw reuses them every frame,
 * raising their alpha with t. drawIcon shares one Path and one RectF across all icons. layoutCard
 * places the card and sets radius to half its side, which makes the card a circle.
 */
package com.bravabex.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A circular button with a line icon and a label underneath.
 */
final class RoundButton extends FocusCard {

    enum Icon { AUTO, FOCUS, KEYSTONE, BRIGHTNESS, HDMI, MIRROR, WIFI,
                SETTINGS, APPS, STORE }

    static final float W = 112f;

    static final float LABEL = 46f;

    /**
     * Side of the square card, and so the circle's diameter; layoutCard centres it across the view
     * width.
     */
    static final float D = 62f;

    private final Icon icon;
    private final String label;
    private String state;
    private int stateColor = Ui.INK;

    private final Paint iconStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stateText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF arc = new RectF();

    RoundButton(Context context, Icon icon, String label) {
        super(context);
        this.icon = icon;
        this.label = label;
        scaleAmount = 0.12f;
        setContentDescription(label);

        iconStroke.setStyle(Paint.Style.STROKE);
        iconStroke.setStrokeWidth(Ui.dp(2));
        iconStroke.setStrokeCap(Paint.Cap.ROUND);
        iconStroke.setStrokeJoin(Paint.Join.ROUND);
        iconStroke.setColor(Ui.INK);

        fill.setColor(Ui.INK);

        text.setTypeface(Ui.rajdhani());
        text.setTextSize(Ui.dp(14));
        text.setLetterSpacing(0.16f);
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(Ui.INK);

        // Copies every setting of text, so it must come after text is set up; only the size then
        // differs, and the colour is set on each draw from stateColor.
        stateText.set(text);
        stateText.setTextSize(Ui.dp(12.5f));
    }

    /** An optional second line under the label, drawn in the given colour. */
    void setState(String state, int color) {
        this.state = state;
        stateColor = color;
        // A null state hides the second line, because onDraw draws it only when state is non-null.
        invalidate();
    }

    /** Width of the view in pixels. */
    static int viewWidth() {
        return Ui.dpi(W);
    }

    /**
     * Fixed height that leaves room below the card for the label at card.bottom plus 22 and the
     * state line at plus 39.
     */
    static int viewHeight() {
        return Ui.dpi(136f);
    }

    @Override
    void layoutCard(int w, int h) {
        float s = Ui.dp(D);
        float top = Ui.dp(14f);
        // Centres the card across the view with its top 14 down; with w at 112 and s at 62, left
        // is 25 and right is 87.
        card.set((w - s) / 2f, top, (w + s) / 2f, top + s);
        radius = s / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers are painted in this order, so drawFinish lands on top of the icon rather than
        // under it.
        drawLift(canvas);
        drawGlass(canvas);

        // Alpha follows t: at t of 0 the icon alpha is 200, and at 1 it is 255; the label below
        // ramps from 150 instead.
        int iconAlpha = (int) (200 + 55 * t);
        iconStroke.setAlpha(iconAlpha);
        fill.setAlpha(iconAlpha);
        drawIcon(canvas, card.centerX(), card.centerY(), Ui.dp(24));
        drawFinish(canvas);

        text.setAlpha((int) (150 + 105 * t));
        canvas.drawText(label, card.centerX(), card.bottom + Ui.dp(22f), text);

        if (state != null) {
            // setAlpha after setColor replaces the alpha channel of stateColor, so any alpha
            // passed to setState is overridden by the 170 to 255 ramp.
            stateText.setColor(stateColor);
            stateText.setAlpha((int) (170 + 85 * t));
            canvas.drawText(state, card.centerX(), card.bottom + Ui.dp(39f), stateText);
        }
    }

    /**
     * Shapes are placed as fractions of the half-size r around cx, cy, so the icon scales with s;
     * dot radii, corner radii and stroke width stay fixed.
     */
    private void drawIcon(Canvas canvas, float cx, float cy, float s) {
        float r = s / 2f;
        // The Path field is shared across icons and calls, so it must be cleared here or earlier
        // shapes would be drawn again.
        path.reset();
        switch (icon) {
            case FOCUS:
                float arm = s * 0.30f;
                // Visits all four corners: for sx and sy both -1 the corner is (cx - r, cy - r),
                // and the arms run to x + arm and y + arm, so each bracket points inward.
                for (int sx = -1; sx <= 1; sx += 2)
                    for (int sy = -1; sy <= 1; sy += 2) {
                        float x = cx + sx * r, y = cy + sy * r;
                        path.moveTo(x - sx * arm, y);
                        path.lineTo(x, y);
                        path.lineTo(x, y - sy * arm);
                    }
                canvas.drawPath(path, iconStroke);
                canvas.drawCircle(cx, cy, Ui.dp(2.6f), fill);
                break;
            case KEYSTONE:
                path.moveTo(cx - r * 0.6f, cy - r * 0.7f);
                path.lineTo(cx + r * 0.6f, cy - r * 0.7f);
                path.lineTo(cx + r, cy + r * 0.7f);
                path.lineTo(cx - r, cy + r * 0.7f);
                path.close();
                canvas.drawPath(path, iconStroke);
                canvas.drawLine(cx, cy - r * 0.25f, cx, cy + r * 0.30f, iconStroke);
                break;
            case BRIGHTNESS:
                canvas.drawCircle(cx, cy, r * 0.42f, iconStroke);
                // Eight rays at 45 degree steps, from 0.68r out to r, around a circle of radius
                // 0.42r.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
                    canvas.drawLine(cx + dx * r * 0.68f, cy + dy * r * 0.68f,
                            cx + dx * r, cy + dy * r, iconStroke);
                }
                break;
            case HDMI:
                path.moveTo(cx - r, cy - r * 0.45f);
                path.lineTo(cx + r, cy - r * 0.45f);
                path.lineTo(cx + r, cy + r * 0.05f);
                path.lineTo(cx + r * 0.7f, cy + r * 0.45f);
                path.lineTo(cx - r * 0.7f, cy + r * 0.45f);
                path.lineTo(cx - r, cy + r * 0.05f);
                path.close();
                canvas.drawPath(path, iconStroke);
                canvas.drawLine(cx - r * 0.5f, cy - r * 0.05f,
                        cx + r * 0.5f, cy - r * 0.05f, iconStroke);
                break;
            case MIRROR:
                canvas.drawRoundRect(cx - r * 0.55f, cy - r * 0.8f, cx + r, cy + r * 0.4f,
                        Ui.dp(2), Ui.dp(2), iconStroke);
                // Quarter arcs of radius 0.28r and 0.56r sweep from straight up to straight right
                // around the dot at the box's lower-left corner.
                for (int i = 1; i <= 2; i++) {
                    float rr = r * 0.28f * i;
                    arc.set(cx - r - rr, cy + r - rr, cx - r + rr, cy + r + rr);
                    canvas.drawArc(arc, -90, 90, false, iconStroke);
                }
                canvas.drawCircle(cx - r, cy + r, Ui.dp(2.2f), fill);
                break;
            case WIFI:
                for (int i = 1; i <= 3; i++) {
                    // Radii 0.38r, 0.76r and 1.14r around a point 0.6r below the centre, each
                    // spanning -135 to -45 degrees, the upper quarter.
                    float rr = r * 0.38f * i;
                    arc.set(cx - rr, cy + r * 0.6f - rr, cx + rr, cy + r * 0.6f + rr);
                    canvas.drawArc(arc, -135, 90, false, iconStroke);
                }
                canvas.drawCircle(cx, cy + r * 0.6f, Ui.dp(2.4f), fill);
                break;
            case SETTINGS:
                // Horizontal offset of each row's knob as a fraction of r; the rows sit 0.65r
                // above the centre, at it, and 0.65r below it.
                float[] knobs = {-0.35f, 0.4f, -0.05f};
                for (int i = 0; i < 3; i++) {
                    float y = cy + (i - 1) * r * 0.65f;
                    canvas.drawLine(cx - r, y, cx + r, y, iconStroke);
                    canvas.drawCircle(cx + knobs[i] * r, y, Ui.dp(3.6f), fill);
                }
                break;
            case STORE:
                canvas.drawRoundRect(cx - r * 0.85f, cy - r * 0.45f, cx + r * 0.85f, cy + r,
                        Ui.dp(3), Ui.dp(3), iconStroke);
                // The handle is the top half of an oval above the body, and the filled triangle
                // drawn next points right.
                arc.set(cx - r * 0.4f, cy - r, cx + r * 0.4f, cy - r * 0.1f);
                canvas.drawArc(arc, 180, 180, false, iconStroke);
                path.moveTo(cx - r * 0.22f, cy - r * 0.08f);
                path.lineTo(cx + r * 0.36f, cy + r * 0.27f);
                path.lineTo(cx - r * 0.22f, cy + r * 0.62f);
                path.close();
                canvas.drawPath(path, fill);
                break;
            case AUTO:
                // An arc with an arrowhead around a small rounded rectangle.
                arc.set(cx - r * 0.85f, cy - r * 0.85f, cx + r * 0.85f, cy + r * 0.85f);
                canvas.drawArc(arc, -60, 290, false, iconStroke);
                // Cosine and sine of -60 degrees times the arc radius 0.85r, so the arrowhead sits
                // exactly where the arc starts.
                float ax = cx + r * 0.85f * 0.5f, ay = cy - r * 0.85f * 0.866f;
                path.moveTo(ax - r * 0.42f, ay - r * 0.12f);
                path.lineTo(ax, ay);
                path.lineTo(ax - r * 0.12f, ay + r * 0.4f);
                canvas.drawPath(path, iconStroke);
                canvas.drawRoundRect(cx - r * 0.3f, cy - r * 0.22f, cx + r * 0.3f, cy + r * 0.22f,
                        Ui.dp(2), Ui.dp(2), iconStroke);
                break;
            case APPS:
                for (int x = -1; x <= 1; x++)
                    for (int y = -1; y <= 1; y++)
                        canvas.drawCircle(cx + x * r * 0.75f, cy + y * r * 0.75f, Ui.dp(2.6f), fill);
                break;
        }
    }
}
