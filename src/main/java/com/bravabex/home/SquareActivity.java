/*
 * Runs a corner-point calibration round around a full-screen white field with one label. Static
 * methods called with a LocalAdb drive it: begin saves the current keystone property, writes the
 * full frame and starts this activity; apply clamps, writes and stores new corners; cancel writes
 * back the value saved by begin; done and onDestroy clear active and close the activity. The
 * static instance field links these calls to the live activity and stops show from starting a
 * second one.
 */
package com.bravabex.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public final class SquareActivity extends Activity {

    static final String PREF_TILT = "ks_square_tilt", PREF_T = "ks_square_t";
    private static final String PREV = "ks_square_prev";
    /**
     * volatile because it is written from worker threads, such as the one started on BACK, as well
     * as the UI thread.
     */
    static volatile boolean active;

    private static SquareActivity instance;

    // saved corner points
    static final String PREF = "ks_square";

    // remember the current keystone, reset to the full frame and show the white field
    static void begin(Context c, LocalAdb adb) throws Exception {
        // trim drops whitespace around the shell output, such as a trailing newline, before the
        // value is saved.
        String prev = adb.shell("getprop persist.vendor.hwc.keystone").trim();
        Ui.prefs(c).edit().putString(PREV, prev).apply();
        active = true;
        adb.shell("setprop persist.sys.automatic.keystone false; setprop persist.vendor.hwc.keystone "
                + KeystoneActivity.join(KeystoneActivity.full()));
        show(adb);
    }

    // mark active and make sure the white field is showing
    static void check(LocalAdb adb) throws Exception {
        active = true;
        show(adb);
    }

    // clamp the corners to the 1920x1080 frame, apply them and store them
    static void apply(Context c, LocalAdb adb, int[] pts, int t) throws Exception {
        // Even indexes are x and clamp to 0..1919, odd ones are y and clamp to 0..1079; pts[3] =
        // 1200 becomes 1079. The caller's array is changed in place.
        for (int i = 0; i < 8; i++) pts[i] = KeystoneActivity.clamp(pts[i], 0, i % 2 == 0 ? KeystoneActivity.W : KeystoneActivity.H);
        adb.shell("setprop persist.sys.automatic.keystone false; setprop persist.vendor.hwc.keystone "
                + KeystoneActivity.join(pts));
        // The stored string is the same one written to the property, so saved can parse it back.
        Ui.prefs(c).edit().putString(PREF, KeystoneActivity.join(pts)).putInt(PREF_TILT, Integer.MIN_VALUE)
                .putInt(PREF_T, t).apply();
    }

    static void done() {
        active = false;
        SquareActivity a = instance;
        // done can be called off the UI thread, so finish is posted to the activity's UI thread.
        if (a != null) a.runOnUiThread(a::finish);
    }

    // restore the keystone saved by begin, then close
    static void cancel(Context c, LocalAdb adb) throws Exception {
        String prev = Ui.prefs(c).getString(PREV, "");
        // Only a value with eight comma parts is written back; if begin never ran, "" splits into
        // one part and only done happens. done runs even when the write back fails.
        try { if (prev.split(",").length == 8) adb.shell("setprop persist.vendor.hwc.keystone " + prev); }
        finally { done(); }
    }

    static void forget(Context c) {
        Ui.prefs(c).edit().remove(PREF).remove(PREF_TILT).apply();
    }

    // the saved corners, or null if none are stored
    static int[] saved(SharedPreferences p) {
        String[] parts = p.getString(PREF, "").split(",");
        // null for a missing value, a wrong count, or any non-numeric part; "0,0,1919,0" has four
        // parts and returns null.
        if (parts.length != 8) return null;
        int[] out = new int[8];
        try {
            for (int i = 0; i < 8; i++) out[i] = Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException ignored) { return null; }
        return out;
    }

    private static void show(LocalAdb adb) throws Exception {
        if (instance != null) return;
        adb.shell("am start -n com.bravabex.home/.SquareActivity");
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.init(this);
        instance = this;
        // plain white field with one small label, for the phone to photograph
        View view = new View(this) {
            private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            {
                setBackgroundColor(0xFFFFFFFF);
                text.setTypeface(Ui.orbitron(700));
                text.setTextSize(Ui.dp(13));
                text.setLetterSpacing(0.22f);
                text.setColor(0xFF8A8A8A);
                text.setTextAlign(Paint.Align.CENTER);
            }
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawText("SQUARE IT · TAKE THE PHOTO ON YOUR PHONE", getWidth() / 2f, getHeight() / 2f, text);
            }
        };
        view.setFocusable(true);
        setContentView(view);
        view.requestFocus();
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        if (code == KeyEvent.KEYCODE_BACK) {
            // The adb calls run on a worker thread, and returning true consumes BACK so the
            // activity closes through done.
            new Thread(() -> {
                try { cancel(this, new LocalAdb(this)); } catch (Exception ignored) { }
            }).start();
            return true;
        }
        return super.onKeyDown(code, event);
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced this one, so instance is cleared only if it
        // still points here.
        if (instance == this) instance = null;
        active = false;
        super.onDestroy();
    }
}
