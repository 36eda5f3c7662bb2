package com.bravabex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
public class HomeActivityTest {

    @Before public void television() { Television.dpad(); }

    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    static RoundButton button(HomeActivity a, String label) {
        for (RoundButton b : find(a.getWindow().getDecorView(), RoundButton.class, new ArrayList<>()))
            if (label.contentEquals(b.getContentDescription())) return b;
        throw new AssertionError(label);
    }

    @Test public void bootThroughBootReceiverLeavesHomeResumed() {
        Host host = new Host();
        try {
            host.boot();
            assertTrue(host.top() instanceof HomeActivity);
            assertTrue(host.top().isResumed());
        } finally {
            host.shutdown();
        }
    }

    @Test public void homeHoldsButtonsShowcaseAndTheHomeRow() {
        Fixtures.install("com.netflix.mediaclient", "Netflix", Intent.CATEGORY_LEANBACK_LAUNCHER, true);
        Fixtures.install("org.example.player", "Player", Intent.CATEGORY_LAUNCHER, true);
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity a = c.get();
        View root = a.getWindow().getDecorView();
        assertEquals(10, find(root, RoundButton.class, new ArrayList<>()).size());
        assertEquals(1, find(root, ShowcaseCard.class, new ArrayList<>()).size());
        List<AppTile> tiles = find(root, AppTile.class, new ArrayList<>());
        assertEquals(Apps.home(a).size(), tiles.size());
        assertEquals(2, tiles.size());

        // the row is rebuilt only when the set of apps changed
        c.pause().resume();
        assertSame(tiles.get(0), find(root, AppTile.class, new ArrayList<>()).get(0));
        Fixtures.install("org.example.radio", "Radio", Intent.CATEGORY_LAUNCHER, true);
        c.pause().resume();
        assertEquals(3, find(root, AppTile.class, new ArrayList<>()).size());
        assertNotSame(tiles.get(0), find(root, AppTile.class, new ArrayList<>()).get(0));

        button(a, "SETTINGS").performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void autoTogglesTheWatchersAutoFlip() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        boolean before = Flip.auto(a);
        button(a, "AUTO").performClick();
        assertEquals(!before, Flip.auto(a));
    }

    @Test public void hdmiActionWithNoInputGivesTheToast() {
        Robolectric.buildActivity(HomeActivity.class, new Intent(HomeActivity.HDMI)).setup();
        assertTrue(ShadowToast.showedToast("NO HDMI INPUT"));
    }

    @Test public void brightnessStepsTheOverlayAndNeedsThePermission() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        button(a, "BRIGHTNESS").performClick();
        View dim = a.getWindow().getCurrentFocus();
        assertTrue(dim instanceof DimControl);

        ShadowSettings.setCanDrawOverlays(false);
        dim.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(100, DimService.level(a));
        assertEquals("BRIGHTNESS NEEDS SETUP · OPEN BRAVABEX HOME ONCE", ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        dim.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(80, DimService.level(a));
        Intent start;
        do start = shadowOf(a).getNextStartedService();
        while (!DimService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(DimService.class, start).create().startCommand(0, 1);
        View layer = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(WindowManager.class))).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) layer = v;
        assertEquals(0.2f, layer.getAlpha(), 1e-4f);
    }

    @Test public void onResumeTheControlStepsFromTheLevelSetElsewhere() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        c.pause();
        DimService.apply(c.get(), 50);
        c.resume();
        button(c.get(), "BRIGHTNESS").performClick();
        c.get().getWindow().getCurrentFocus().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(40, DimService.level(c.get()));
    }

    @Test public void storeOpensTheStoresLeanbackLauncher() {
        // the store answers the leanback launcher alone, asked for by its package
        ResolveInfo store = Fixtures.install("com.android.vending", "Store", Intent.CATEGORY_LEANBACK_LAUNCHER, true);
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage("com.android.vending"), store);
        button(a, "STORE").performClick();
        assertEquals("com.android.vending", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }
}
