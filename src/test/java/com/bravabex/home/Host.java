/*
 * The system's part of a device, for the start and its test: Robolectric stands in for Android.
 * It delivers BOOT_COMPLETED and from then on creates and starts each activity and service of this
 * app that the app asks for, resumes the newest activity and pauses the one below, lets posted
 * work and animations run, prints each toast and each intent meant for another app, and draws the
 * foreground screen, with any overlay window over it, to a PNG. It carries out what the app asks
 * of the device through the adbd stand-in, as that logs it in target/device/log from this host's
 * making on: the overlay grant, am start of this app's activities, and key events.
 */
package com.bravabex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(app);
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int toasts, startId;
    private final File log = new File("target/device/log");
    // a log left from an earlier run grants nothing
    private long logRead = log.length();

    void boot() {
        Television.dpad();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        step();
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** One slice of the system's work: the main looper runs 30ms, then the app's requests. */
    void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        try {
            device();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Intent i; (i = system.getNextStartedService()) != null;) startService(i);
        for (Intent i; (i = system.getNextStoppedService()) != null;) {
            ServiceController<? extends Service> s = services.remove(String.valueOf(i.getComponent()));
            if (s != null) s.destroy();
        }
        for (Intent i; (i = system.getNextStartedActivity()) != null;) startActivity(i);
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().resume();
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The device commands logged since the last step, each line once. */
    private void device() throws IOException {
        if (log.length() <= logRead) return;
        byte[] b;
        try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
            f.seek(logRead);
            b = new byte[(int) (f.length() - logRead)];
            f.readFully(b);
        }
        int end = b.length;
        while (end > 0 && b[end - 1] != '\n') end--;    // a line still being written waits
        logRead += end;
        for (String line : new String(b, 0, end, StandardCharsets.UTF_8).split("\n")) {
            String[] w = line.trim().split("\\s+");
            if (line.trim().equals("appops set " + app.getPackageName() + " SYSTEM_ALERT_WINDOW allow"))
                ShadowSettings.setCanDrawOverlays(true);
            else if (w.length >= 4 && w[0].equals("am") && w[1].equals("start") && w[2].equals("-n"))
                startActivity(new Intent().setComponent(ComponentName.unflattenFromString(w[3])));
            else if (w.length == 5 && w[0].equals("sendevent") && w[2].equals("1") && !w[4].equals("2"))
                key(Integer.parseInt(w[3]), w[4].equals("1"));
            else if (w.length > 2 && w[0].equals("input") && w[1].equals("keyevent"))
                for (int k = 2; k < w.length; k++) {
                    input(KeyEvent.ACTION_DOWN, Integer.parseInt(w[k]));
                    input(KeyEvent.ACTION_UP, Integer.parseInt(w[k]));
                }
        }
    }

    /** A Linux key code of RemoteService.KEYS, as Android's generic key layout maps it. */
    private void key(int linux, boolean down) {
        if (linux == 172) {     // HOME brings the home screen to the front, as the system does
            if (!down) startActivity(new Intent(app, HomeActivity.class));
            return;
        }
        int code = switch (linux) {
            case 103 -> KeyEvent.KEYCODE_DPAD_UP;
            case 108 -> KeyEvent.KEYCODE_DPAD_DOWN;
            case 105 -> KeyEvent.KEYCODE_DPAD_LEFT;
            case 106 -> KeyEvent.KEYCODE_DPAD_RIGHT;
            case 28 -> KeyEvent.KEYCODE_ENTER;
            case 158 -> KeyEvent.KEYCODE_BACK;
            case 139 -> KeyEvent.KEYCODE_MENU;
            case 115 -> KeyEvent.KEYCODE_VOLUME_UP;
            case 114 -> KeyEvent.KEYCODE_VOLUME_DOWN;
            case 113 -> KeyEvent.KEYCODE_VOLUME_MUTE;
            case 164 -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            default -> KeyEvent.KEYCODE_UNKNOWN;
        };
        if (code != KeyEvent.KEYCODE_UNKNOWN) input(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code);
    }

    /** A key event into the top window's input queue, which moves the focus when no view takes it. */
    private void input(int action, int code) {
        if (stack.isEmpty()) return;
        // the top window holds the input focus, without which its queue drops keys
        if (!top().hasWindowFocus()) stack.peek().windowFocusChanged(true);
        top().getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(action, code));
    }

    private boolean ours(Intent i) {
        return i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName());
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent i) {
        if (!ours(i)) { System.out.println("the system would start " + i); return; }
        String key = String.valueOf(i.getComponent());
        ServiceController<? extends Service> s = services.get(key);
        try {
            if (s == null) services.put(key, s = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i).create());
            s.withIntent(i).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent i) {
        if (!ours(i)) { System.out.println("the system would open " + i); return; }
        ComponentName c = i.getComponent();
        try {
            // a singleTask activity already running comes to the front with the new intent
            if (app.getPackageManager().getActivityInfo(c, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
                for (ActivityController<? extends Activity> a : stack)
                    if (a.get().getComponentName().equals(c)) {
                        while (stack.peek() != a) stack.pop().pause().stop().destroy();
                        a.pause().newIntent(i).resume();
                        return;
                    }
            if (!stack.isEmpty()) stack.peek().pause();
            stack.push(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(c.getClassName()), i).setup());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The foreground screen and the overlay windows over it, as a PNG. */
    void screen(File png) throws Exception {
        View root = top().getWindow().getDecorView();
        if (root.getWidth() == 0) return;
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) {
            if (!(v.getLayoutParams() instanceof WindowManager.LayoutParams) || ((WindowManager.LayoutParams)
                    v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) continue;
            v.measure(View.MeasureSpec.makeMeasureSpec(bmp.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bmp.getHeight(), View.MeasureSpec.EXACTLY));
            v.layout(0, 0, bmp.getWidth(), bmp.getHeight());
            canvas.saveLayerAlpha(0, 0, bmp.getWidth(), bmp.getHeight(), (int) (255 * v.getAlpha()));
            v.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Ends every service, so the phone remote's port is free again. */
    void shutdown() {
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        services.clear();
    }
}
