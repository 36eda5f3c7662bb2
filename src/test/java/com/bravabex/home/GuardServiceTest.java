package com.bravabex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {

    private static AccessibilityEvent front(String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        return e;
    }

    @Test public void anotherLauncherInFrontBringsHomeBackAnOrdinaryAppDoesNot() {
        Fixtures.install("org.example.launcher", "Other home", Intent.CATEGORY_HOME, true);
        Fixtures.install("org.example.player", "Player", Intent.CATEGORY_LAUNCHER, true);
        GuardService guard = Robolectric.buildService(GuardService.class).create().get();

        guard.onAccessibilityEvent(front("org.example.player"));
        assertNull(shadowOf(guard).getNextStartedActivity());

        guard.onAccessibilityEvent(front("org.example.launcher"));
        assertEquals(HomeActivity.class.getName(), shadowOf(guard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void theTvSettingsFallbackHomeDoesNotBringHomeBack() {
        Fixtures.install("com.android.tv.settings", "Settings", Intent.CATEGORY_HOME, true).priority = -1000;
        GuardService guard = Robolectric.buildService(GuardService.class).create().get();
        guard.onAccessibilityEvent(front("com.android.tv.settings"));
        assertNull(shadowOf(guard).getNextStartedActivity());
    }
}
