package com.bravabex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The jobs that reach the device through LocalAdb, against the adbd stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
public class DeviceTest {

    static final File DEVICE = new File("target/device-test");
    static Process adbd;

    @BeforeClass public static void startAdbd() throws Exception {
        adbd = new ProcessBuilder("java", "stubs/Adbd.java", DEVICE.getPath())
                .redirectOutput(new File("target/adbd-test.log")).redirectErrorStream(true).start();
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", 5555)) { return; }
            catch (Exception e) { if (i == 300) throw e; Thread.sleep(100); }
        }
    }

    @AfterClass public static void stopAdbd() throws Exception {
        adbd.destroy();
        adbd.waitFor();
    }

    // lets the main looper and the app's worker threads run until the condition holds
    static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    static String shell(String command) throws Exception {
        return new LocalAdb(RuntimeEnvironment.getApplication()).shell(command).trim();
    }

    @Test public void setupMakesThisTheHomeAndEnablesTheGuard() throws Exception {
        Setup.run(Robolectric.buildActivity(Activity.class).setup().get());
        until(() -> ShadowToast.showedToast("BRAVABEX IS SET UP"));
        assertEquals("com.bravabex.home/com.bravabex.home.GuardService",
                shell("settings get secure enabled_accessibility_services"));
        assertTrue(Files.readString(new File(DEVICE, "log").toPath())
                .contains("cmd package set-home-activity com.bravabex.home/.HomeActivity"));
    }

    @Test public void focusAtPowerOnIsWrittenAndReadBack() throws Exception {
        shell("setprop persist.sys.automatic.focus false");
        FocusActivity a = Robolectric.buildActivity(FocusActivity.class).setup().get();
        MenuActivity.Item row = a.items.get(3);
        until(() -> "OFF".equals(row.value.get()));
        a.select(3);
        MenuTest.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        until(() -> shell("getprop persist.sys.automatic.focus").equals("true"));
        FocusActivity again = Robolectric.buildActivity(FocusActivity.class).setup().get();
        until(() -> "ON".equals(again.items.get(3).value.get()));
    }

    @Test public void keystoneByHandWritesTheGeometry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Flip.setLevelAuto(app, false);
        shell("setprop persist.vendor.hwc.keystone 0,0,1919,0,1919,1079,0,1079");
        KeystoneActivity a = Robolectric.buildActivity(KeystoneActivity.class).setup().get();
        a.select(3);
        assertEquals("SIDE TO SIDE", a.items.get(3).title);
        MenuTest.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        String expected = KeystoneActivity.join(KeystoneActivity.geometry(1, 0));
        until(() -> shell("getprop persist.vendor.hwc.keystone").equals(expected));
    }

    @Test public void theWatcherLevelsTheKeystoneFromTheSensor() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Ui.prefs(app).edit().putBoolean("ks_auto", true).putInt("ks_yaw", 0).apply();
        Files.writeString(new File(DEVICE, "sys/class/input/input9/sensordata").toPath(), "(0, -300, 950)");
        Flip.start(app);
        // atan2(300, 950) is 17.5 degrees, rounded to 18, with the default level sign
        String expected = KeystoneActivity.join(KeystoneActivity.geometry(0, 18));
        until(() -> shell("getprop persist.vendor.hwc.keystone").equals(expected));
        assertEquals(18, Flip.tilt(app));
    }
}
