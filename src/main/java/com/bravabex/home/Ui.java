/*
 * Provides static helpers shared by the app's views; init must run first, since dp, dpi and both
 * font loaders read the density and application context it captures. prefs goes through storage,
 * which returns the device-protected context and, the first time it sees the user unlocked, moves
 * the "bravabex" preferences and the adbkey files there. Typefaces are cached after their first
 * load, and built-in faces are cached when loading fails. tryLaunch reports a failed start by its
 * return value, and launch turns that into a toast.
 */
package com.bravabex.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.UserManager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

// shared helpers: screen density, fonts, device-protected storage and the common text view
final class Ui {

    // shared palette
    static final int INK   = 0xFFF4F0E9;
    static final int LILAC = 0xFFD7C5EE;
    static final int MOSS  = 0xFFB9F641;
    static final int EMBER = 0xFFE8532A;

    private static Context app;
    private static float density;
    private static boolean migrated;

    static SharedPreferences prefs(Context c) {
        return storage(c).getSharedPreferences("bravabex", Context.MODE_PRIVATE);
    }

    static void init(Context c) {
        // The first call wins and later contexts are ignored; before any call density is 0, so dp
        // returns 0 for every input.
        if (app != null) return;
        app = c.getApplicationContext();
        density = c.getResources().getDisplayMetrics().density;
    }

    static float dp(float v) { return v * density; }

    // device-protected storage, readable before the user unlocks
    static Context storage(Context c) {
        Context d = c.getApplicationContext().createDeviceProtectedStorageContext();
        // migrated is per process, so the move is tried once per run, and only after unlock, when
        // the credential-encrypted files can be read.
        if (!migrated && c.getSystemService(UserManager.class).isUserUnlocked()) {
            // data saved earlier in credential-encrypted storage is moved over once
            migrated = true;
            d.moveSharedPreferencesFrom(c.getApplicationContext(), "bravabex");
            // the adb keypair too, so the same key keeps being used
            for (String name : new String[]{"adbkey", "adbkey.pub"}) {
                File old = new File(c.getApplicationContext().getFilesDir(), name);
                File kept = new File(d.getFilesDir(), name);
                // A file already in the new location is never overwritten, and the old copy is
                // left in place.
                if (old.exists() && !kept.exists()) try (FileInputStream in = new FileInputStream(old);
                                                         FileOutputStream out = new FileOutputStream(kept)) {
                    byte[] b = new byte[(int) old.length()];
                    out.write(b, 0, in.read(b));
                } catch (Exception ignored) { }
            }
        }
        return d;
    }

    /**
     * Rounds instead of truncating: at density 1.5, dpi(13) = round(19.5) = 20.
     */
    static int dpi(float v) { return Math.round(v * density); }

    private static final SparseArray<Typeface> orbitron = new SparseArray<>();

    // variable Orbitron from assets at the given weight, cached per weight
    static Typeface orbitron(int wght) {
        // Keyed by weight, so 700 and 800 each build one Typeface and reuse it afterwards.
        Typeface t = orbitron.get(wght);
        if (t == null) {
            try {
                t = new Typeface.Builder(app.getAssets(), "fonts/Orbitron.ttf")
                        .setFontVariationSettings("'wght' " + wght).build();
            } catch (Exception e) {
                // The fallback is cached too, so a failing weight is not retried.
                t = Typeface.DEFAULT_BOLD;
            }
            orbitron.put(wght, t);
        }
        return t;
    }

    private static Typeface rajdhani;

    static Typeface rajdhani() {
        if (rajdhani == null) {
            try {
                rajdhani = Typeface.createFromAsset(app.getAssets(), "fonts/Rajdhani-SemiBold.ttf");
            } catch (Exception e) {
                rajdhani = Typeface.DEFAULT;
            }
        }
        return rajdhani;
    }

    // text view in the shared style: size in dp, ink color, no font padding
    static TextView text(Context c, String s, Typeface tf, float sp, float spacing, float alpha) {
        TextView v = new TextView(c);
        v.setText(s);
        v.setTypeface(tf);
        // The size passes through dp and is set in pixels, so it scales with display density only
        // and not with the user's font scale.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(sp));
        v.setLetterSpacing(spacing);
        v.setTextColor(INK);
        v.setAlpha(alpha);
        v.setIncludeFontPadding(false);
        return v;
    }

    // explicit MAIN intent for one component
    static Intent component(String pkg, String cls) {
        return new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(pkg, cls));
    }

    // starts the intent in a new task; false if that fails
    static boolean tryLaunch(Context c, Intent i) {
        try {
            // The flag is added to the caller's intent object itself.
            c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void launch(Context c, Intent i) {
        if (!tryLaunch(c, i)) {
            Toast.makeText(c, "Can't open that on this projector", Toast.LENGTH_SHORT).show();
        }
    }

    private Ui() { }
}
