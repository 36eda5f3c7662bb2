package com.bravabex.home;

import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.view.KeyEvent;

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

    @Test public void backClosesTheSquareEvenWhenTheKeystoneCantBeRestored() throws Exception {
        Ui.prefs(RuntimeEnvironment.getApplication()).edit()
                .putString("ks_square_prev", "0,0,1919,0,1919,1079,0,1079").apply();
        SquareActivity a = Robolectric.buildActivity(SquareActivity.class).setup().get();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        DeviceTest.until(a::isFinishing);
    }
}
