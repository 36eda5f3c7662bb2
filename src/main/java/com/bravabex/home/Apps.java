/*
 * Queries the package manager for launcher activities, TV-banner ones first, and turns each
 * package into an Entry with its label, art, launch intent and system flag. all() gives the
 * alphabetical list, keyed so each package appears once. home() reorders that list into the home
 * row: installed favourites in listed order, then the other non-system apps. signature() turns a
 * list into a string of package names, so two lists can be compared.
 */
package com.bravabex.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Installed apps, as launchable from the row. */
final class Apps {

    /** Pinned to the front of the row, in this order, when installed. */
    static final String[] FAVOURITES = {
            "com.google.android.youtube.tv",
            "com.netflix.mediaclient",
            "com.amazon.amazonvideo.livingroom",
            "in.startv.hotstartvonly",
            "com.instagram.android",
            "com.soundcloud.android",
            "com.internet.tvbrowser",
    };

    /**
     * A plain mutable record filled by collect. banner and icon are whatever the package manager
     * returned, so either may be null.
     */
    static final class Entry {
        String label, pkg;
        Drawable banner, icon;
        Intent launch;
        boolean system;
    }

    /** Everything with a launcher entry, alphabetised. */
    static List<Entry> all(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // Keyed by package name in insertion order. The first category to add a package wins, so
        // an app with both kinds of entry keeps its leanback activity and banner.
        Map<String, Entry> map = new LinkedHashMap<>();
        collect(pm, map, Intent.CATEGORY_LEANBACK_LAUNCHER);   // TV-banner apps first
        collect(pm, map, Intent.CATEGORY_LAUNCHER);
        // The launcher's own package is dropped so it never lists itself.
        map.remove(ctx.getPackageName());
        List<Entry> out = new ArrayList<>(map.values());
        // Sorting ignores case, so "netflix" and "Netflix" sort together. Equal labels keep their
        // map order, since Collections.sort is stable.
        Collections.sort(out, (a, b) -> a.label.compareToIgnoreCase(b.label));
        return out;
    }

    /** The home row: favourites first (installed ones, in order), then any
     *  other non-system apps. */
    static List<Entry> home(Context ctx) {
        List<Entry> all = all(ctx);
        List<Entry> row = new ArrayList<>();
        // The loop runs over favourites, so the row follows the FAVOURITES order rather than the
        // alphabetical order. A package appears at most once in all, so each favourite adds at
        // most one entry.
        for (String fav : FAVOURITES)
            for (Entry e : all) if (e.pkg.equals(fav)) row.add(e);
        for (Entry e : all) {
            // System apps are left out of the tail, though a system app that is a favourite was
            // already added above.
            if (e.system) continue;
            boolean fav = false;
            for (String f : FAVOURITES) if (e.pkg.equals(f)) { fav = true; break; }
            if (!fav) row.add(e);
        }
        return row;
    }

    /** Fingerprint of the package set: package names in order, comma-terminated. */
    static String signature(List<Entry> all) {
        StringBuilder sb = new StringBuilder();
        for (Entry e : all) sb.append(e.pkg).append(',');
        return sb.toString();
    }

    private static void collect(PackageManager pm, Map<String, Entry> map, String category) {
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(category);
        // Matching both direct-boot-aware and unaware components returns apps whether or not the
        // user's storage is unlocked yet.
        for (ResolveInfo ri : pm.queryIntentActivities(query,
                PackageManager.MATCH_DIRECT_BOOT_AWARE | PackageManager.MATCH_DIRECT_BOOT_UNAWARE)) {
            String pkg = ri.activityInfo.packageName;
            if (map.containsKey(pkg)) continue;
            Entry e = new Entry();
            e.pkg = pkg;
            e.label = String.valueOf(ri.loadLabel(pm));
            // loadBanner returns null for apps without banner art, and AppTile then falls back to
            // the icon.
            e.banner = ri.activityInfo.loadBanner(pm);
            e.icon = ri.loadIcon(pm);
            // Launch via the launcher entry for the activity we discovered.
            e.launch = new Intent(Intent.ACTION_MAIN).addCategory(category)
                    .setClassName(pkg, ri.activityInfo.name);
            // FLAG_SYSTEM marks apps installed on the system image. home() uses it to keep them
            // out of the row.
            e.system = (ri.activityInfo.applicationInfo.flags
                    & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
            map.put(pkg, e);
        }
    }

    private Apps() {}
}
