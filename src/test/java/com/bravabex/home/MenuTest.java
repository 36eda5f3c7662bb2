package com.bravabex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
public class MenuTest {

    static void key(MenuActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static void down(MenuActivity a, int rows) {
        for (int i = 0; i < rows; i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
    }

    @Test public void settingsStepsBrightnessAndFlipsAutoHdmi() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        DimService.apply(a, 50);
        down(a, 2);
        assertEquals("BRIGHTNESS", a.items.get(a.selected).title);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(60, DimService.level(a));
        down(a, 2);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(Ui.prefs(a).getBoolean("auto_hdmi", true));
        assertEquals("OFF", a.items.get(a.selected).value.get());
    }

    @Test public void brightnessWithoutOverlayPermissionOnlyShowsTheStatus() {
        ShadowSettings.setCanDrawOverlays(false);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        down(a, 2);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(100, DimService.level(a));
        assertEquals("BRIGHTNESS NEEDS SETUP · OPEN BRAVABEX HOME ONCE", a.status);
    }

    @Test public void selectionIsClampedAndBackFinishes() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, a.selected);
        down(a, a.items.size() + 3);
        assertEquals(a.items.size() - 1, a.selected);
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test public void lockedFocusRefusesManualFocusAndPointsAtTheLock() {
        Ui.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("focus_lock", true).apply();
        FocusActivity a = Robolectric.buildActivity(FocusActivity.class).setup().get();
        assertEquals("FOCUS IS LOCKED", a.status);
        down(a, 2);
        assertEquals(2, a.selected);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(a.status.startsWith("FOCUS IS LOCKED"));
        assertEquals(0, a.selected);
    }

    @Test public void manualFocusRunsTheMotorWhileTheKeyIsHeld() throws Exception {
        List<Integer> codes = new CopyOnWriteArrayList<>();
        Binder motor = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                codes.add(code);
                return true;
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.hysd.client", "VAFclientapi"), motor);
        FocusActivity a = Robolectric.buildActivity(FocusActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        down(a, 1);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("MOVING", a.items.get(2).value.get());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        for (int i = 0; i < 100 && codes.size() < 3; i++) Thread.sleep(20);
        assertEquals(List.of(2, 4, 6), codes);    // INIT, FORWARD, STOP
    }
}
