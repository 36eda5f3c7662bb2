/*
 * The keystone screen and the corner geometry behind it. geometry turns a side-to-side angle and a
 * forward tilt into the eight corner values of persist.vendor.hwc.keystone (top-left, top-right,
 * bottom-right, bottom-left, x then y, in the 1920x1080 frame). The screen keeps its choices where
 * Flip reads them (ks_auto, ks_sign, ks_pitch, ks_yaw, ks_off) and writes every change to the
 * projector: through Flip.levelNow while auto level is on, otherwise itself, off the main thread.
 */
package com.bravabex.home;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class KeystoneActivity extends MenuActivity {

    static final int W = 1919, H = 1079;
    /** Half the picture's spread seen from the lens: tan is half height (or width) over throw. */
    private static final double HALF_V = Math.atan(0.30), HALF_H = Math.atan(0.30 * 16 / 9);
    private static final String[] CORNERS = {"TOP LEFT", "TOP RIGHT", "BOTTOM RIGHT", "BOTTOM LEFT"};
    private static final int STEP = 4;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final int[] axis = new int[4];   // per corner: 0 moves x, 1 moves y
    private SharedPreferences prefs;

    static int[] full() {
        return new int[]{0, 0, W, 0, W, H, 0, H};
    }

    /** Corners for a yaw and a tilt in degrees: the far edge of the wall is pulled in. */
    static int[] geometry(int yaw, int tilt) {
        int[] g = full();
        // a tilt up pulls in the top corners, down the bottom ones
        int x = (int) Math.round(pull(tilt, HALF_V) * W / 2);
        if (tilt > 0) { g[0] += x; g[2] -= x; } else { g[4] -= x; g[6] += x; }
        // turned right pulls in the right side, left the left side
        int y = (int) Math.round(pull(yaw, HALF_H) * H / 2);
        if (yaw > 0) { g[3] += y; g[5] -= y; } else { g[1] += y; g[7] -= y; }
        return g;
    }

    // how much narrower the near edge must be than the far one, 0 at 0 degrees
    private static double pull(int degrees, double half) {
        double a = Math.toRadians(Math.min(40, Math.abs(degrees)));
        return 1 - Math.cos(a + half) / Math.cos(a - half);
    }

    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static String join(int[] v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) sb.append(i > 0 ? "," : "").append(v[i]);
        return sb.toString();
    }

    @Override protected void onCreate(Bundle state) {
        prefs = Ui.prefs(this);
        super.onCreate(state);
    }

    @Override protected void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override String title() {
        return "KEYSTONE";
    }

    @Override void buildItems() {
        items.add(new Item("AUTO LEVEL", "KEEPS THE PICTURE SQUARE AS THE PROJECTOR TILTS")
                .value(() -> Flip.levelAuto(this) ? "ON" : "OFF").color(Ui.MOSS)
                .onAdjust(this::toggleAuto, this::toggleAuto).onOk(this::toggleAuto));
        items.add(new Item("LEVEL DIRECTION", "PRESS OK IF LEVELLING MAKES IT WORSE")
                .value(() -> Flip.levelSign(this, Flip.upsideDown(this)) < 0 ? "NORMAL" : "REVERSED")
                .onAdjust(this::reverse, this::reverse).onOk(this::reverse));
        items.add(new Item("TILT", "\u25c0 \u25b6 WITH AUTO LEVEL OFF")
                .value(() -> Flip.levelAuto(this) ? Flip.tilt(this) + "\u00b0 \u00b7 AUTO"
                        : prefs.getInt("ks_pitch", 0) + "\u00b0")
                .onAdjust(() -> tilt(-1), () -> tilt(1)));
        items.add(new Item("SIDE TO SIDE", "\u25c0 \u25b6 WHEN IT STANDS TO ONE SIDE")
                .value(() -> prefs.getInt("ks_yaw", 0) + "\u00b0")
                .onAdjust(() -> yaw(-1), () -> yaw(1)));
        for (int i = 0; i < 4; i++) {
            final int corner = i;
            items.add(new Item(CORNERS[i], "\u25c0 \u25b6 MOVE THE CORNER \u00b7 OK SWITCHES ACROSS / UP-DOWN")
                    .value(() -> cornerValue(corner))
                    .onAdjust(() -> move(corner, -STEP), () -> move(corner, STEP))
                    .onOk(() -> axis[corner] ^= 1));
        }
        items.add(new Item("SQUARED FROM PHONE", "PRESS OK TO FORGET IT")
                .value(() -> SquareActivity.saved(prefs) != null ? "YES" : "NO")
                .onOk(() -> { SquareActivity.forget(this); write(); }));
        items.add(new Item("RESET", "STRAIGHT AHEAD, NO CORNER MOVES")
                .onOk(this::reset));
    }

    private void toggleAuto() {
        Flip.setLevelAuto(this, !Flip.levelAuto(this));
        write();
    }

    private void reverse() {
        Flip.reverseLevel(this);
        write();
    }

    private void tilt(int dir) {
        if (Flip.levelAuto(this)) {
            setStatus("AUTO LEVEL SETS THE TILT \u00b7 TURN IT OFF FIRST", Ui.EMBER);
            return;
        }
        prefs.edit().putInt("ks_pitch", clamp(prefs.getInt("ks_pitch", 0) + dir, -30, 30)).apply();
        write();
    }

    private void yaw(int dir) {
        prefs.edit().putInt("ks_yaw", clamp(prefs.getInt("ks_yaw", 0) + dir, -30, 30)).apply();
        write();
    }

    private String cornerValue(int corner) {
        int[] o = Flip.offsets(prefs);
        return (axis[corner] == 0 ? "\u25b8X " : "X ") + o[corner * 2]
                + (axis[corner] == 1 ? "  \u25b8Y " : "  Y ") + o[corner * 2 + 1];
    }

    private void move(int corner, int by) {
        int[] o = Flip.offsets(prefs);
        o[corner * 2 + axis[corner]] += by;
        prefs.edit().putString("ks_off", join(o)).apply();
        write();
    }

    private void reset() {
        prefs.edit().putInt("ks_yaw", 0).putString("ks_off", "0,0,0,0,0,0,0,0").apply();
        SquareActivity.forget(this);
        write();
        setStatus("RESET", Ui.MOSS);
    }

    // auto level: the watcher writes on its next reading; by hand: written here
    private void write() {
        if (Flip.levelAuto(this)) {
            Flip.levelNow(this);
            return;
        }
        int[] g = Flip.offset(geometry(prefs.getInt("ks_yaw", 0), prefs.getInt("ks_pitch", 0)), prefs);
        worker.execute(() -> {
            try {
                new LocalAdb(this).shell("setprop persist.sys.automatic.keystone false; setprop persist.vendor.hwc.keystone " + join(g));
            } catch (Exception e) {
                handler.post(() -> setStatus("CAN'T REACH THE PROJECTOR \u00b7 NEEDS NETWORK DEBUGGING", Ui.EMBER));
            }
        });
    }

    @Override void drawAside(Canvas c, RectF aside, Paint head, Paint body) {
        body.setColor(0xB3F4F0E9);
        c.drawText("AUTO LEVEL FOLLOWS THE TILT", aside.left, aside.top + Ui.dp(20), body);
        c.drawText("OF THE PROJECTOR BY ITSELF.", aside.left, aside.top + Ui.dp(42), body);
        c.drawText("TURN IT OFF TO SET THE TILT", aside.left, aside.top + Ui.dp(80), body);
        c.drawText("AND THE CORNERS BY HAND.", aside.left, aside.top + Ui.dp(102), body);
        c.drawText("SIDE TO SIDE: WHEN IT STANDS", aside.left, aside.top + Ui.dp(140), body);
        c.drawText("OFF CENTRE.", aside.left, aside.top + Ui.dp(162), body);
        c.drawText("SQUARE IT FROM THE PHONE", aside.left, aside.top + Ui.dp(200), body);
        c.drawText("REMOTE FOR THE BEST FIT.", aside.left, aside.top + Ui.dp(222), body);
        body.setColor(Ui.LILAC);
    }
}
