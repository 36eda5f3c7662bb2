/*
 * Test helper: a television's default touch mode. Android 14 on reads it, for a view not yet in a
 * window, from the device's config_defaultInTouchMode, which a TV sets to false and Robolectric's
 * framework resources leave true; here it follows the window session, which dpad sets. Every
 * Robolectric run takes it (robolectric.properties).
 */
package com.bravabex.home;

import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

@Implements(View.class)
public class Television extends ShadowView {

    /** A television is driven by its D-pad, never in touch mode, so cards can take focus. */
    static void dpad() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    @Implementation protected boolean isInTouchMode() {
        return ShadowWindowManagerGlobal.getInTouchMode();
    }
}
