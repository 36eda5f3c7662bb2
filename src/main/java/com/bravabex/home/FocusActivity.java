/*
 * A menu screen for projector focus: a lock row backed by Flip's focus lock, a one-shot autofocus
 * through an external service, manual stepping of a motor reached over a bound IBinder, and a
 * power-on autofocus switch kept in a system property. Motor transactions and shell calls share
 * one single-thread worker, so they run in the order issued. UI fields change on the activity
 * thread, and results are posted back through handler. Every row that would change focus calls
 * locked() first, which refuses the change and moves the selection to the lock row.
 */
package com.bravabex.home;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FocusActivity extends MenuActivity {

    private static final String MOTOR_IFACE = "com.hysd.hyscreen.HYSDInterface";
    /**
     * Transaction codes sent to the motor binder by call().
     */
    private static final int INIT = 2, UNINIT = 3, FORWARD = 4, BACK = 5, STOP = 6;
    private static final String FOCUS_PROP = "persist.sys.automatic.focus";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private IBinder motor;
    /**
     * moving is true from a step until its release. bootFocus mirrors the system property and
     * stays false until the background read finishes.
     */
    private boolean moving, bootFocus;

    private final ServiceConnection connection = new ServiceConnection() {
        // INIT is queued as soon as the binder arrives. Disconnecting clears motor, so step() then
        // reports the motor missing.
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            motor = binder;
            call(INIT);
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            motor = null;
        }
    };

    @Override
    void buildItems() {
        items.add(new Item("FOCUS LOCK", "KEEP THIS FOCUS \u00b7 NEVER REFOCUS BY ITSELF")
                .value(() -> Flip.focusLocked(this) ? "LOCKED" : "OFF")
                .onAdjust(this::toggleLock, this::toggleLock)
                .onOk(this::toggleLock));
        items.add(new Item("AUTO FOCUS", "PRESS OK \u00b7 THE CAMERA SHARPENS THE PICTURE")
                .onOk(this::autoFocus));
        items.add(new Item("MANUAL FOCUS", "HOLD \u25c0 OR \u25b6 UNTIL THE TEXT IS SHARP")
                .value(() -> moving ? "MOVING" : "\u25c0 NEAR \u00b7 FAR \u25b6")
                .onAdjust(() -> step(BACK), () -> step(FORWARD))
                .onRelease(this::stop));
        items.add(new Item("FOCUS AT POWER ON", "CHECKERBOARD AUTOFOCUS WHEN IT STARTS")
                .value(() -> Flip.focusLocked(this) ? "LOCKED" : (bootFocus ? "ON" : "OFF"))
                .onAdjust(this::toggleBootFocus, this::toggleBootFocus)
                .onOk(this::toggleBootFocus));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start on AUTO FOCUS unless the focus is locked.
        if (Flip.focusLocked(this)) setStatus("FOCUS IS LOCKED", Ui.MOSS); else select(1);
        try {
            bindService(new Intent("com.hysd.client.VAFclientapi")
                    .setPackage("com.hysd.client"), connection, BIND_AUTO_CREATE);
        } catch (Exception ignored) { /* no motor service: manual focus reports it missing */ }
        // The shell read stays off the UI thread. Only the field update and refresh are posted
        // back.
        worker.execute(() -> {
            try {
                boolean on = new LocalAdb(this).shell("getprop " + FOCUS_PROP).trim().equals("true");
                handler.post(() -> { bootFocus = on; refresh(); });
            } catch (Exception ignored) { /* boot focus state stays unknown */ }
        });
    }

    @Override
    protected void onDestroy() {
        // STOP and UNINIT are queued before shutdown(), and shutdown still runs tasks already
        // queued, so the motor receives both.
        if (motor != null) {
            call(STOP);
            call(UNINIT);
        }
        try { unbindService(connection); } catch (Exception ignored) { }
        worker.shutdown();
        super.onDestroy();
    }

    // Refuses focus changes while the lock is on and points at the lock row.
    private boolean locked() {
        if (!Flip.focusLocked(this)) return false;
        setStatus("FOCUS IS LOCKED \u00b7 UNLOCK IT ON THE TOP ROW FIRST", Ui.EMBER);
        select(0);  // the lock row
        return true;
    }

    private void toggleLock() {
        boolean on = !Flip.focusLocked(this);
        Flip.setFocusLock(this, on);      // the lock also turns the boot focus property off
        // The lock makes Flip force the property to false, so the row is cleared here to match
        // without waiting for a re-read.
        if (on) bootFocus = false;
        setStatus(on ? "FOCUS LOCKED \u00b7 IT STAYS SHARP LIKE THIS" : "FOCUS UNLOCKED",
                on ? Ui.MOSS : Ui.LILAC);
    }

    private void autoFocus() {
        if (locked()) return;
        // Starts the vendor autofocus service once.
        Intent intent = new Intent().setClassName("com.hysd.hyscreen", "com.hysd.hyscreen.VAF2S")
                .putExtra("afswitch", 1).putExtra("keyswitch", 0);
        try {
            startService(intent);
            setStatus("FOCUSING \u00b7 WATCH THE WALL", Ui.LILAC);
            // The prompt appears after a fixed 12 seconds. It is not tied to the service actually
            // finishing.
            handler.postDelayed(() -> {
                setStatus("SHARP? LOCK IT ON THE TOP ROW", Ui.MOSS);
                select(0);
            }, 12_000);
        } catch (Exception e) {
            setStatus("AUTO FOCUS ISN'T AVAILABLE ON THIS PROJECTOR", Ui.EMBER);
        }
    }

    private void step(int code) {
        if (locked()) return;
        if (motor == null) {
            setStatus("FOCUS MOTOR NOT FOUND", Ui.EMBER);
            return;
        }
        // The motor keeps running until stop() sends STOP when the key is released.
        moving = true;
        call(code);
    }

    private void stop() {
        // A release with no step in progress, for example after a locked or motor-missing refusal,
        // sends nothing.
        if (!moving) return;
        moving = false;
        call(STOP);
        refresh();
    }

    // Whether the projector autofocuses at power on, kept in a system property.
    private void toggleBootFocus() {
        if (locked()) return;
        // The row flips at once. The final copy carries the new value into the worker's shell
        // command.
        bootFocus = !bootFocus;
        final boolean value = bootFocus;
        worker.execute(() -> {
            try { new LocalAdb(this).shell("setprop " + FOCUS_PROP + " " + value); }
            catch (Exception e) {
                // the property is unchanged, so the row goes back
                handler.post(() -> {
                    bootFocus = !value;
                    setStatus("CAN'T REACH THE PROJECTOR \u00b7 NEEDS NETWORK DEBUGGING", Ui.EMBER);
                });
            }
        });
        refresh();
    }

    // Sends a motor command on the worker thread.
    private void call(int code) {
        // The binder is captured when the command is queued, so a later disconnect doesn't null it
        // mid-queue. Each transaction writes the interface token and sends no arguments, errors
        // are dropped, and both parcels are always recycled.
        IBinder m = motor;
        if (m == null) return;
        worker.execute(() -> {
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(MOTOR_IFACE);
                m.transact(code, data, reply, 0);
            } catch (Exception ignored) {
            } finally {
                data.recycle();
                reply.recycle();
            }
        });
    }

    @Override
    View backdrop() {
        return new View(this) {
            private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint type = new Paint(Paint.ANTI_ALIAS_FLAG);
            {
                setBackgroundColor(0xFF050507);
                line.setColor(0x66D7C5EE);
                line.setStrokeWidth(1f);
                type.setTypeface(Ui.orbitron(700));
                type.setColor(0x99F4F0E9);
                type.setTextSize(Ui.dp(11));
                type.setLetterSpacing(0.20f);
            }

            @Override protected void onDraw(Canvas c) {
                int w = getWidth(), h = getHeight();
                // fine hairlines along the edges to judge sharpness by
                for (int x = 0; x < w; x += 6) c.drawLine(x, 0, x, Ui.dp(40), line);
                for (int x = 0; x < w; x += 6) c.drawLine(x, h - Ui.dp(40), x, h, line);
                for (int y = 0; y < h; y += 6) c.drawLine(0, y, Ui.dp(40), y, line);
                for (int y = 0; y < h; y += 6) c.drawLine(w - Ui.dp(40), y, w, y, line);
                // Rows of small text repeat every 26dp, between 60dp from the top and 50dp from
                // the bottom.
                for (float y = Ui.dp(60); y < h - Ui.dp(50); y += Ui.dp(26))
                    c.drawText("BRAVABEX \u00b7 SHARP \u00b7 BRAVABEX \u00b7 SHARP \u00b7 BRAVABEX \u00b7 SHARP \u00b7 BRAVABEX \u00b7 SHARP \u00b7 BRAVABEX \u00b7 SHARP \u00b7 BRAVABEX",
                            Ui.dp(56), y, type);
            }
        };
    }

    @Override
    void drawAside(Canvas c, RectF aside, Paint head, Paint body) {
        body.setColor(0xB3F4F0E9);
        c.drawText("THE SMALL TEXT BEHIND", aside.left, aside.top + Ui.dp(20), body);
        c.drawText("SHOULD LOOK CRISP.", aside.left, aside.top + Ui.dp(42), body);
        c.drawText("AUTO FOCUS FIRST, THEN", aside.left, aside.top + Ui.dp(80), body);
        c.drawText("FINE-TUNE WITH MANUAL.", aside.left, aside.top + Ui.dp(102), body);
        c.drawText("THEN LOCK IT SO IT", aside.left, aside.top + Ui.dp(140), body);
        c.drawText("NEVER REFOCUSES ITSELF.", aside.left, aside.top + Ui.dp(162), body);
        c.drawText("BACK TO EXIT", aside.left, aside.top + Ui.dp(200), body);
        // The Paint is passed in by the caller, so its color is set again before returning rather
        // than left at the dimmed text color.
        body.setColor(Ui.LILAC);
    }

    @Override
    String title() {
        return "FOCUS";
    }
}
