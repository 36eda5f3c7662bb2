package com.bravabex.home;

import static org.junit.Assert.assertThrows;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** With nothing on localhost:5555 (no network debugging), device work fails cleanly. */
@RunWith(RobolectricTestRunner.class)
public class NoAdbdTest {

    @Test public void shellThrowsAndSetupSaysItNeedsNetworkDebugging() throws Exception {
        assertThrows(Exception.class, () -> new LocalAdb(RuntimeEnvironment.getApplication()).shell("getprop"));
        Setup.run(Robolectric.buildActivity(Activity.class).setup().get());
        DeviceTest.until(() -> ShadowToast.showedToast("SETUP NEEDS NETWORK DEBUGGING · SEE THE INSTALL GUIDE"));
    }
}
