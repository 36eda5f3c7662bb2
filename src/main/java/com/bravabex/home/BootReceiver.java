/*
 * The dim service is synced first, from the saved level alone. Only then is the home activity
 * launched through Ui.tryLaunch.
 */
package com.bravabex.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-establishes the display-dim overlay after a reboot and brings up the home screen. */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        DimService.sync(ctx);
        Ui.tryLaunch(ctx, new Intent(ctx, HomeActivity.class));
    }
}
