/*
 * The accessibility guard that Setup enables: it watches only window state changes, and when a
 * window of another launcher (a package that answers MAIN with the HOME category at a priority of
 * 0 or more, so not a fallback home) comes to the front, it brings HomeActivity back. It reads no
 * screen content.
 */
package com.bravabex.home;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;

public final class GuardService extends AccessibilityService {

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || e.getPackageName() == null) return;
        String pkg = e.getPackageName().toString();
        if (pkg.equals(getPackageName())) return;
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo ri : getPackageManager().queryIntentActivities(home, 0)) {
            // a negative priority is a fallback home, such as the TV settings app's
            if (ri.priority >= 0 && pkg.equals(ri.activityInfo.packageName)) {
                Ui.tryLaunch(this, new Intent(this, HomeActivity.class));
                return;
            }
        }
    }

    @Override public void onInterrupt() { }
}
