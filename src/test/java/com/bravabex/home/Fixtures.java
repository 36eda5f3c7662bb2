/* Test helper: installs launchable apps into Robolectric's package manager. */
package com.bravabex.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

final class Fixtures {

    /** An app whose activity answers MAIN with the category; startable when registered. */
    static ResolveInfo install(String pkg, String label, String category, boolean registered) {
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = pkg + ".Main";
        ai.applicationInfo = new ApplicationInfo();
        ai.applicationInfo.packageName = pkg;
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = ai;
        ri.nonLocalizedLabel = label;
        var pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(category), ri);
        if (registered) pm.addActivityIfNotPresent(new ComponentName(pkg, ai.name));
        return ri;
    }

    private Fixtures() { }
}
