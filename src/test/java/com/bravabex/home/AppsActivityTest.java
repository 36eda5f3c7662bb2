package com.bravabex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
public class AppsActivityTest {

    @Before public void television() { Television.dpad(); }

    private static void ok(View v) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test public void allAppsInRowsOfFiveAndOkLaunchesTheFocusedTile() {
        for (int i = 0; i < 7; i++)
            Fixtures.install("org.example.app" + i, "App " + i, Intent.CATEGORY_LAUNCHER, true);
        AppsActivity a = Robolectric.buildActivity(AppsActivity.class).setup().get();
        List<Integer> rows = new ArrayList<>();
        collectRows(a.getWindow().getDecorView(), rows);
        assertEquals(List.of(5, 2), rows);

        AppTile first = (AppTile) a.getWindow().getCurrentFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, first.t, 0f);
        assertEquals(1.06f, first.getScaleX(), 1e-4f);
        ok(first);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("org.example.app0.Main", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void aTileWhoseAppCannotStartShowsTheToast() {
        Fixtures.install("org.example.gone", "Gone", Intent.CATEGORY_LAUNCHER, false);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppsActivity a = Robolectric.buildActivity(AppsActivity.class).setup().get();
        ok(a.getWindow().getCurrentFocus());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Can't open that on this projector", ShadowToast.getTextOfLatestToast());
    }

    // counts the tiles of each row under the heading
    private static void collectRows(View v, List<Integer> rows) {
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        if (g.getChildCount() > 0 && g.getChildAt(0) instanceof AppTile) { rows.add(g.getChildCount()); return; }
        for (int i = 0; i < g.getChildCount(); i++) collectRows(g.getChildAt(i), rows);
    }
}
