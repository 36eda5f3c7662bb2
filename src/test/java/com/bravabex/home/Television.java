/*
 * Test helper: a television's default touch mode. Android 14 on reads it, for a view not yet in a
 * window, from the device's config_defaultInTouchMode, which a TV sets to false and Robolectric's
 * framework resources leave true; here it follows the window session, which dpad sets. Every
 * Robolectric run takes it (robolectric.properties). It shadows Resources, not View, so that the
 * views with shadows of their own (ScrollView, ViewGroup) still ask it.
 */
package com.bravabex.home;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class Television extends ShadowResources {
    @RealObject private Resources real;

    /** A television is driven by its D-pad, never in touch mode, so cards can take focus. */
    static void dpad() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    @Implementation protected boolean getBoolean(int id) {
        if (id == com.android.internal.R.bool.config_defaultInTouchMode) return ShadowWindowManagerGlobal.getInTouchMode();
        return reflector(Framework.class, real).getBoolean(id);
    }

    @ForType(Resources.class) interface Framework {
        @Direct boolean getBoolean(int id);
    }
}
