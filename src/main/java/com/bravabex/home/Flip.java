/*
 * A single background thread, started once by start(), polls the accelerometer node every second
 * and drives four features from it. Each poll may re-assert the focus property and run the lamp
 * boost. It then levels the keystone from the settled tilt and, in auto mode, pushes the debounced
 * orientation to the display. The static getters and setters keep their choices in Ui.prefs and
 * hand any device work to the same single-thread worker, so shell commands and field writes run
 * one at a time, in order. Other threads read upsideDown, stableTilt, duty and lampTemp only as
 * last-known values.
 */
package com.bravabex.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Always-on background watcher: projection flip, keystone level, lamp boost, focus lock.
 *
 * <p>start(ctx) spins the watcher up once for the process lifetime.
 */
final class Flip {

    private static final String MODE_PROP = "persist.sys.mirrorMode";
    private static final String FAN = "/sys/devices/platform/fan_pwm/speedlevel";
    private static final String BL = "/sys/devices/platform/backlight/aml_bl/bl0/pwm";
    private static final String THROTTLE = "persist.sys.htp._temp_c1pro_bl";

    // ntc temp <= first value -> backlight duty in percent.
    private static final int[][] LAMP = {
            {62, 100},
            {64, 90},
            {66, 80},
            {69, 72},
            {999, 63},
    };

    /**
     * Readings whose z magnitude is under 600 are ignored by both the orientation and the level
     * logic. SETTLE is how many agreeing readings a new orientation needs before it is accepted.
     */
    private static final int THRESHOLD = 600;
    private static final int SETTLE = 2;

    /**
     * The one watcher, set by start() and never replaced. The static readers fall back to
     * preferences or -1 while it is still null.
     */
    private static Flip instance;

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final File data = sensorFile();
    private final Context context;
    private final LocalAdb adb;

    /**
     * Debounce state for poll(). upsideDown stays null until the first settled orientation, so
     * that first one is always pushed.
     */
    private boolean candidate;
    private int same;
    private Boolean upsideDown;
    /**
     * The tilt the keystone was last written for. MIN_VALUE means none, which forces the next
     * settled reading in level() to write geometry.
     */
    private int appliedTilt = Integer.MIN_VALUE;

    private Flip(Context context) {
        this.context = context.getApplicationContext();
        this.adb = new LocalAdb(this.context);
    }

    /**
     * Synchronized so concurrent callers can't build two watchers. A fixed delay means the next
     * poll starts one second after the previous one finishes, so a slow shell call never stacks up
     * runs.
     */
    static synchronized void start(Context context) {
        if (instance != null) return;
        instance = new Flip(context);
        instance.worker.scheduleWithFixedDelay(instance::poll, 1, 1, TimeUnit.SECONDS);
    }

    static boolean auto(Context ctx) {
        return Ui.prefs(ctx).getBoolean("auto_flip", true);
    }

    static boolean rear(Context ctx) {
        return Ui.prefs(ctx).getBoolean("projection_rear", false);
    }

    static boolean manualUpsideDown(Context ctx) {
        return Ui.prefs(ctx).getBoolean("flip_manual", false);
    }

    /** The orientation keystone and the mirrors follow: the accelerometer in
     *  auto mode, the MIRROR row otherwise. */
    static boolean upsideDown(Context ctx) {
        // In auto mode the saved manual value still answers until the watcher has settled a
        // reading.
        if (!auto(ctx)) return manualUpsideDown(ctx);
        Flip s = instance;
        if (s != null && s.upsideDown != null) return s.upsideDown;
        return manualUpsideDown(ctx);
    }

    static void setAuto(Context ctx, boolean value) {
        Ui.prefs(ctx).edit().putBoolean("auto_flip", value).apply();
        apply(ctx);
    }

    static void setRear(Context ctx, boolean value) {
        Ui.prefs(ctx).edit().putBoolean("projection_rear", value).apply();
        apply(ctx);
    }

    static void setManual(Context ctx, boolean value) {
        Ui.prefs(ctx).edit().putBoolean("flip_manual", value).apply();
        apply(ctx);
    }

    /**
     * The orientation is worked out on the caller's thread, but push() runs on the worker, after
     * any poll already in progress.
     */
    static void apply(Context ctx) {
        start(ctx);
        boolean ud = upsideDown(ctx);
        instance.worker.execute(() -> instance.push(ud));
    }

    private void poll() {
        int[] sample = read();
        // Focus and lamp run before the null check, so they keep working when the sensor can't be
        // read. focusCheck only advances while the lock is on, so the first locked poll checks at
        // once.
        if (focusLocked(context) && focusCheck++ % 30 == 0) holdFocus(); // every 30 polls
        if (lampTick++ % 5 == 0) lamp();   // every 5 polls
        if (sample == null) return;
        level(sample);
        if (!auto(context)) return;
        int tilt = sample[2];
        if (Math.abs(tilt) < THRESHOLD) return;          // dead zone around level
        boolean now = tilt > 0;
        // With SETTLE 2, a reading with a new sign only arms the candidate. The next reading with
        // the same sign makes same 2 and is accepted, while a reading of the opposite sign re-arms
        // the candidate.
        if (now != candidate) {
            candidate = now;
            same = 1;
            return;
        }
        if (++same < SETTLE) return;                     // debounce: hold SETTLE readings
        // Already showing this orientation, so there is no preference write and no shell call.
        if (upsideDown != null && upsideDown == now) return;
        upsideDown = now;
        // Remember it so the MIRROR row matches the detected orientation.
        Ui.prefs(context).edit().putBoolean("flip_manual", now).apply();
        push(now);
    }

    // KEYSTONE LEVEL: the y axis against |z| gives the forward lean of the box,
    // which is compensated through the keystone geometry.
    private int lastTilt = Integer.MIN_VALUE;
    private int stableTilt = Integer.MIN_VALUE;

    static boolean levelAuto(Context ctx) {
        return Ui.prefs(ctx).getBoolean("ks_auto", true);
    }

    /** +1 or -1: the direction the level compensation is applied in,
     *  remembered per projection mode (upright or upside down). */
    static int levelSign(Context ctx, boolean up) {
        return Ui.prefs(ctx).getInt(up ? "ks_sign_up" : "ks_sign", -1);
    }

    static void setLevelAuto(Context ctx, boolean value) {
        Ui.prefs(ctx).edit().putBoolean("ks_auto", value).apply();
        if (value) levelNow(ctx);
    }

    /** Reverse the level compensation by hand, saved for this projection mode,
     *  and re-apply it on the next reading. */
    static void reverseLevel(Context ctx) {
        boolean up = upsideDown(ctx);
        Ui.prefs(ctx).edit().putInt(up ? "ks_sign_up" : "ks_sign", -levelSign(ctx, up)).apply();
        levelNow(ctx);
    }

    /** Re-apply the level compensation on the next reading. */
    static void levelNow(Context ctx) {
        start(ctx);
        // The reset runs on the worker so it can't interleave with level(). Clearing both fields
        // makes the next steady reading re-apply the geometry.
        instance.worker.execute(() -> { instance.appliedTilt = Integer.MIN_VALUE; instance.stableTilt = Integer.MIN_VALUE; });
    }

    /** Last settled tilt in degrees, 0 when none is known. */
    static int tilt(Context ctx) {
        Flip s = instance;
        return s != null && s.stableTilt != Integer.MIN_VALUE ? s.stableTilt : 0;
    }

    private void level(int[] sample) {
        // Level work also stops while SquareActivity.active is set, and for near-horizontal
        // readings under THRESHOLD.
        if (!levelAuto(context) || Math.abs(sample[2]) < THRESHOLD || SquareActivity.active)
            return;
        boolean up = upsideDown(context);    // same orientation signal the mirror follows
        // Pitch = atan2(y, |z|) in degrees, signed per projection mode, clamped to +-30.
        int tilt = Math.max(-30, Math.min(30, (int) Math.round(Math.toDegrees(Math.atan2(sample[1], Math.abs(sample[2])))) * levelSign(context, up)));
        // Only act once two consecutive readings agree within a degree.
        boolean steady = lastTilt != Integer.MIN_VALUE && Math.abs(tilt - lastTilt) <= 1;
        lastTilt = tilt;
        if (!steady) return;
        stableTilt = tilt;
        SharedPreferences p = Ui.prefs(context);
        // A saved square is the reference while the tilt stays within 3 degrees
        // of where it was captured.
        int[] square = SquareActivity.saved(p);
        if (square != null) {
            int at = p.getInt(SquareActivity.PREF_TILT, Integer.MIN_VALUE);
            // The first settled tilt after a square is saved becomes its reference. The square is
            // applied only once while the tilt stays within 2 degrees of it, and is dropped at 3
            // or more.
            if (at == Integer.MIN_VALUE) { p.edit().putInt(SquareActivity.PREF_TILT, tilt).apply(); at = tilt; } // not captured yet: this reading stands
            if (Math.abs(tilt - at) < 3) {
                if (appliedTilt == Integer.MIN_VALUE) { appliedTilt = tilt; setKeystone(square); } // once
                return; // the square is the geometry
            }
            SquareActivity.forget(context);
        }
        // Example: applied at 10, a reading of 11 is skipped, while 12 recomputes the geometry.
        if (appliedTilt != Integer.MIN_VALUE && Math.abs(tilt - appliedTilt) < 2) return; // skip changes under 2 degrees
        appliedTilt = tilt;
        int[] base = offset(KeystoneActivity.geometry(p.getInt("ks_yaw", 0), tilt), p);
        p.edit().putInt("ks_pitch", tilt).apply();
        setKeystone(base);
    }

    /** Adds the saved corner offsets to a geometry, in place, clamped to the frame. */
    static int[] offset(int[] base, SharedPreferences p) {
        int[] off = offsets(p);
        for (int i = 0; i < 8; i++) {
            // Even indices are x values, clamped to 0..1919, and odd ones are y values, clamped to
            // 0..1079. For example, a base of 10 with an offset of -20 becomes 0.
            base[i] = KeystoneActivity.clamp(base[i] + off[i], 0, i % 2 == 0 ? KeystoneActivity.W : KeystoneActivity.H);
        }
        return base;
    }

    /** The saved corner offsets, ks_off: eight comma-separated values, missing ones 0. */
    static int[] offsets(SharedPreferences p) {
        String[] off = p.getString("ks_off", "0,0,0,0,0,0,0,0").split(",");
        int[] o = new int[8];
        for (int i = 0; i < 8; i++) o[i] = i < off.length ? Integer.parseInt(off[i].trim()) : 0;
        return o;
    }

    private void setKeystone(int[] geometry) {
        try {
            // Automatic keystone is switched off in the same shell call, before the manual
            // geometry is set.
            adb.shell("setprop persist.sys.automatic.keystone false; setprop persist.vendor.hwc.keystone " + KeystoneActivity.join(geometry));
        } catch (Exception e) { /* the next settled reading retries */ }
    }

    static boolean boost(Context ctx) {
        return Ui.prefs(ctx).getBoolean("lamp_boost", true);
    }

    static void setBoost(Context ctx, boolean value) {
        Ui.prefs(ctx).edit().putBoolean("lamp_boost", value).apply();
        start(ctx);                          // this can run before anything else touched us
        // -1 forces the next boost to write, because target never equals -1. -2 is not -1, so
        // lamp() then takes the hand-back path.
        instance.worker.execute(() -> { instance.duty = value ? -1 : -2; instance.lamp(); });
    }

    /** Last commanded lamp duty in percent (-1 when none is commanded). */
    static int lampDuty() {
        Flip s = instance;
        return s == null ? -1 : s.duty;
    }

    /** Last seen NTC temperature in C (-1 unknown). */
    static int lampTemp() {
        Flip s = instance;
        return s == null ? -1 : s.lampTemp;
    }

    /**
     * duty -1 means nothing is commanded. lampAge counts unchanged passes between rewrites.
     */
    private int lampTick, lampAge, duty = -1, lampTemp = -1;

    // Lamp boost: pins the fan at full speed and picks the backlight duty from
    // the NTC temperature, with the firmware throttle switched off while boosting.
    private void lamp() {
        try {
            if (!boost(context)) {
                if (duty != -1) {
                    // Hand the lamp back to the firmware throttle at duty 90.
                    adb.shell("setprop " + THROTTLE + " true; su 0 sh -c 'echo duty 0 90 > " + BL + "'");
                    duty = -1;
                }
                return;
            }
            // The fan pin and the temperature read share one shell.
            lampTemp = Integer.parseInt(
                    adb.shell("echo 100 > " + FAN + "; getprop persist.sys.htp.ntc_temp").trim());
            // Takes the first rung whose limit is at or above the temperature. For example, 65
            // gives 80, and anything above 69 falls to 63.
            int target = LAMP[LAMP.length - 1][1];
            for (int[] step : LAMP) if (lampTemp <= step[0]) { target = step[1]; break; }
            // Stepping up: stay at the current duty while sitting exactly on the rung's limit.
            if (target != duty && duty != -1 && target > duty) {
                for (int[] step : LAMP) if (step[1] == target && lampTemp > step[0] - 1) { target = duty; break; }
            }
            // Even an unchanged duty is written again every 12th lamp pass, that is, about every
            // minute at one lamp pass per 5 polls.
            if (target == duty && ++lampAge % 12 != 0) return;   // unchanged: rewrite every 12th time
            lampAge = 0;
            // Because of &&, the throttle is disabled only if the duty write succeeded.
            adb.shell("su 0 sh -c 'echo duty 0 " + target + " > " + BL + "' && setprop " + THROTTLE + " false");
            duty = target;
        } catch (Exception e) {
            // the next poll retries
        }
    }

    static boolean focusLocked(Context ctx) {
        return Ui.prefs(ctx).getBoolean("focus_lock", false);
    }

    static void setFocusLock(Context ctx, boolean value) {
        Ui.prefs(ctx).edit().putBoolean("focus_lock", value).apply();
        if (value) {
            start(ctx);
            instance.worker.execute(instance::holdFocus);   // take effect now, not on the next check
        }
    }

    private int focusCheck;

    // Turns automatic focus back off whenever the property drifted to true.
    private void holdFocus() {
        try {
            if (adb.shell("getprop persist.sys.automatic.focus").trim().equals("true"))
                adb.shell("setprop persist.sys.automatic.focus false");
        } catch (Exception e) { /* the next check retries */ }
    }

    private int[] read() {
        String text = null;
        // The sysfs node is tried directly first. Any exception, including a permission failure,
        // falls back to cat through adb.
        try (InputStream in = new FileInputStream(data)) {
            byte[] buffer = new byte[64];
            int n = in.read(buffer);
            if (n > 0) text = new String(buffer, 0, n);
        } catch (Exception e) {
            // fall back to reading the node through adb
            try { text = adb.shell("cat " + data.getPath()); } catch (Exception ignored) { }
        }
        if (text == null) return null;
        // "(x, y, z)"
        String[] parts = text.replaceAll("[(),]", " ").trim().split("\\s+");
        try {
            return parts.length >= 3
                    ? new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])}
                    : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void push(boolean flipped) {
        boolean rear = rear(context);
        // The mode value comes from the flipped and rear choices. For example, flipped with rear
        // gives 3, and upright without rear gives 1.
        int target = flipped ? (rear ? 3 : 2) : (rear ? 0 : 1);
        try {
            // Reading the property first avoids needless display resets and keeps an unchanged
            // mode from clearing the saved square.
            if (adb.shell("getprop " + MODE_PROP).trim().equals(String.valueOf(target)))
                return;   // already set
            // A projection change invalidates a saved square.
            SquareActivity.forget(context);
            adb.shell("setprop " + MODE_PROP + " " + target + "; /vendor/bin/meson_display_client --reverse-display " + target);
        } catch (Exception e) {
            // the next reading retries
        }
    }

    /**
     * Runs once, as a field initializer: it takes the first input device that exposes sensordata,
     * or a fixed path when none does.
     */
    private static File sensorFile() {
        File root = new File("/sys/class/input");
        File[] dirs = root.listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                File f = new File(d, "sensordata");
                if (f.exists()) return f;
            }
        }
        return new File("/sys/class/input/input9/sensordata");
    }
}
