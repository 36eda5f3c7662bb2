/*
 * Stores the brightness percentage in shared preferences and runs a foreground service only while
 * that level is below 100 and overlay permission is granted. The service owns one full-screen
 * black overlay view that ignores focus and touch. Each start sets the view's alpha from the saved
 * level. Stopping the service removes the view. apply() writes the level and then calls sync(),
 * which starts or stops the service.
 */
package com.bravabex.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/** Keeps the saved brightness alive: draws a click-through black overlay at the
 *  chosen opacity whenever it is below 100%, and is stopped when the level
 *  goes back to full brightness. */
public final class DimService extends Service {

    private static final String CHANNEL = "dim";
    private static final String PREFS = "bravabex", KEY = "brightness";
    private View layer;

    /**
     * The default of 100 means no dimming until a level is saved.
     */
    static int level(Context ctx) { return prefs(ctx).getInt(KEY, 100); }

    static void apply(Context ctx, int percent) {
        // apply() writes to disk in the background but updates the in-memory map at once, so the
        // level() call inside sync() already sees the new value.
        prefs(ctx).edit().putInt(KEY, percent).apply();
        sync(ctx);
    }

    /** Starts or stops the service to match the saved level. */
    static void sync(Context ctx) {
        Intent i = new Intent(ctx, DimService.class);
        // Without overlay permission the service is stopped even at a low level, because it could
        // not add its view.
        if (level(ctx) < 100 && Settings.canDrawOverlays(ctx)) ctx.startForegroundService(i);
        else ctx.stopService(i);
    }

    private static SharedPreferences prefs(Context ctx) { return Ui.prefs(ctx); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Brightness",
                NotificationManager.IMPORTANCE_MIN));
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops it. That is why the notification is posted on every start.
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle("BRAVABEX brightness").build());

        // The overlay is created once and reused. Later starts, such as each brightness step, only
        // change its alpha.
        if (layer == null) {
            layer = new View(this);
            layer.setBackgroundColor(0xff000000);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    -1, -1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            try {
                getSystemService(WindowManager.class).addView(layer, lp);
            } catch (Exception e) {
                layer = null;
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Alpha is the missing brightness. For example, 70% gives an alpha of 0.3, and the 30%
        // minimum gives 0.7 black.
        layer.setAlpha(1f - level(this) / 100f);
        // START_STICKY lets the system recreate the service after killing it. The new start then
        // re-adds the overlay from the saved level.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        if (layer != null) {
            // Stopping the service removes the overlay from the window manager, which restores
            // full brightness.
            getSystemService(WindowManager.class).removeView(layer);
            layer = null;
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
