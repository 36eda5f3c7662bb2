/*
 * Builds the settings menu as a list of Items, each with a title, a hint and, optionally, a value
 * supplier, left and right adjust actions and an OK action. Value suppliers read live state from
 * AudioManager, DimService, Flip and the preferences each time they are called. Toggles write
 * through those same sources and then call refresh so the shown values follow. The lower items
 * only launch screens, either this app's own activities or classes in the TV settings package.
 * drawAside paints the phone remote's address and PIN with paints handed in by the caller.
 */
package com.bravabex.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;

/** The settings menu. */
public final class SettingsActivity extends MenuActivity {

    /**
     * system() uses this both as the package and as the class prefix, so every short class passed
     * to it starts with a dot.
     */
    private static final String TV = "com.android.tv.settings";

    private SharedPreferences prefs;
    private AudioManager audio;

    @Override
    protected void onCreate(Bundle state) {
        // Assigned before super.onCreate, so both fields are already set if anything during that
        // call runs the lambdas built in buildItems, which read them.
        prefs = Ui.prefs(this);
        audio = getSystemService(AudioManager.class);
        super.onCreate(state);
    }

    @Override
    String title() {
        return "SETTINGS";
    }

    @Override
    void buildItems() {
        // The phone remote's address and PIN are drawn beside the menu.
        items.add(new Item("PHONE REMOTE",
                           "CONTROL + TYPE FROM YOUR PHONE, TABLET OR LAPTOP")
                .value(() -> "ON").color(Ui.MOSS));

        // Values are suppliers, evaluated whenever they are asked for, so the text shows the
        // current volume, such as 7 / 15, rather than the volume at build time.
        items.add(new Item("VOLUME", "◀ ▶ QUIETER / LOUDER")
                .value(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                        + " / " + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                .onAdjust(() -> volume(-1), () -> volume(1)));

        items.add(new Item("BRIGHTNESS", "◀ ▶ DIMS EVERY APP · LAMP MODE BELOW")
                .value(() -> DimService.level(this) + "%")
                .onAdjust(() -> dim(-DimControl.STEP), () -> dim(DimControl.STEP)));

        // Left, right and OK all run the same toggle, so any of them switches between ON and OFF.
        items.add(new Item("LAMP BOOST", "FULL LIGHT ALL THE TIME · FAN RUNS FASTER")
                .value(() -> Flip.boost(this) ? "ON" : "OFF").color(Ui.MOSS)
                .onAdjust(this::toggleBoost, this::toggleBoost).onOk(this::toggleBoost));

        items.add(new Item("AUTO HDMI", "SWITCH TO THE LAPTOP WHEN THE CABLE GOES IN")
                .value(() -> autoHdmi() ? "ON" : "OFF")
                .onAdjust(this::toggleHdmi, this::toggleHdmi).onOk(this::toggleHdmi));

        items.add(new Item("AUTO ROTATE", "FLIPS THE PICTURE WHEN THE PROJECTOR IS UPSIDE DOWN")
                .value(() -> Flip.auto(this) ? "ON" : "OFF").color(Ui.MOSS)
                .onAdjust(this::toggleAutoFlip, this::toggleAutoFlip)
                .onOk(this::toggleAutoFlip));

        items.add(new Item("PICTURE", "◀ ▶ FLIP IT BY HAND")
                .value(() -> (Flip.upsideDown(this) ? "UPSIDE DOWN" : "UPRIGHT")
                        + (Flip.auto(this) ? " · AUTO" : ""))
                .onAdjust(this::flipNow, this::flipNow).onOk(this::flipNow));

        items.add(new Item("PROJECT FROM",
                           "IN FRONT OF THE SCREEN OR BEHIND IT")
                .value(() -> Flip.rear(this) ? "BEHIND" : "FRONT")
                .onAdjust(this::toggleRear, this::toggleRear)
                .onOk(this::toggleRear));

        items.add(new Item("KEYSTONE", "STRAIGHTEN THE PICTURE")
                .onOk(() -> open(new Intent(this, KeystoneActivity.class))));

        items.add(new Item("FOCUS", "AUTO + MANUAL FOCUS")
                .onOk(() -> open(new Intent(this, FocusActivity.class))));

        // Each of these opens a class in the TV settings package; this one becomes
        // com.android.tv.settings.connectivity.NetworkActivity.
        items.add(new Item("WI-FI & NETWORK", "CONNECT TO WI-FI")
                .onOk(() -> system(".connectivity.NetworkActivity")));

        items.add(new Item("BLUETOOTH", "SPEAKERS, REMOTES, KEYBOARDS")
                .onOk(() -> system(".accessories.AccessoriesActivity")));

        items.add(new Item("PICTURE & SOUND", "COLOUR, SOUND OUTPUT, RESOLUTION")
                .onOk(() -> system(".device.displaysound.DisplaySoundActivity")));

        items.add(new Item("LAMP MODE", "THE PROJECTOR'S REAL LIGHT POWER")
                .onOk(() -> system(".device.BrightnessHeatDissipationActivity")));

        items.add(new Item("PROJECTOR", "FAN, IMAGE FLIP, CEILING MOUNT")
                .onOk(() -> system(".device.ProjectorSettingActivity")));

        items.add(new Item("APPS", "UPDATE, CLEAR OR REMOVE APPS")
                .onOk(() -> system(".device.apps.AppsActivity")));

        items.add(new Item("LANGUAGE", "SYSTEM LANGUAGE")
                .onOk(() -> system(".system.LanguageActivity")));

        items.add(new Item("DATE & TIME", "TIME ZONE, 12 / 24 HOUR")
                .onOk(() -> system(".system.DateTimeActivity")));

        items.add(new Item("KEYBOARD", "ON-SCREEN KEYBOARD")
                .onOk(() -> system(".inputmethod.KeyboardActivity")));

        items.add(new Item("ABOUT", "MODEL, ANDROID VERSION, UPDATES")
                .onOk(() -> system(".about.AboutActivity")));

        items.add(new Item("ALL ANDROID SETTINGS", "EVERYTHING ELSE")
                .onOk(() -> system(".MainSettings")));
    }

    // -- adjusters -------------------------------------------------------

    private void volume(int dir) {
        // dir of -1 or 1 lowers or raises the music stream by one step and plays a sound.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir,
                AudioManager.FLAG_PLAY_SOUND);
    }

    private void dim(int dir) {
        // Clamps to 30..100 after the step: 35 minus 10 gives 25, which is held at 30; 95 plus 10
        // gives 105, which is held at 100.
        int level = Math.max(DimControl.MIN, Math.min(DimControl.MAX, DimService.level(this) + dir));
        // Dimming below 100% draws over other apps, which needs the overlay permission.
        if (level < 100 && !Settings.canDrawOverlays(this)) {
            // Level 100 never enters this branch, so going back to full brightness needs no
            // permission; otherwise the change is dropped and only the status shows.
            setStatus("BRIGHTNESS NEEDS SETUP · OPEN BRAVABEX HOME ONCE", Ui.EMBER);
            return;
        }
        DimService.apply(this, level);
    }

    private boolean autoHdmi() {
        // Defaults to on when the preference has never been written.
        return prefs.getBoolean("auto_hdmi", true);
    }

    private void toggleHdmi() {
        // apply updates the in-memory value at once, so the refresh right after already reads the
        // new state.
        prefs.edit().putBoolean("auto_hdmi", !autoHdmi()).apply();
        refresh();
    }

    private void toggleBoost() {
        Flip.setBoost(this, !Flip.boost(this));
        refresh();
    }

    /** Turns automatic flipping on or off. */
    private void toggleAutoFlip() {
        Flip.setAuto(this, !Flip.auto(this));
        refresh();
    }

    /**
     * Flipping by hand turns the automatic flip off, so the manual choice
     * is not undone by it.
     */
    private void flipNow() {
        // Read before auto flipping is turned off, so the new value is the opposite of the
        // orientation shown now.
        boolean now = !Flip.upsideDown(this);
        Flip.setAuto(this, false);
        Flip.setManual(this, now);
        refresh();
    }

    private void toggleRear() {
        Flip.setRear(this, !Flip.rear(this));
        refresh();
    }

    // -- navigation ------------------------------------------------------

    private void open(Intent intent) {
        Ui.launch(this, intent);
    }

    private void system(String shortClass) {
        // For ".about.AboutActivity" this passes com.android.tv.settings and
        // com.android.tv.settings.about.AboutActivity to Ui.component.
        Ui.launch(this, Ui.component(TV, TV + shortClass));
    }

    // -- the phone remote, drawn beside the menu -------------------------

    @Override
    void drawAside(Canvas canvas, RectF area, Paint heading, Paint line) {
        // A null url shows the Wi-Fi prompt in its place, and the PIN is drawn either way.
        String url = RemoteService.url(this);

        // The Paints belong to the caller and are changed in place, so settings made here outlast
        // this call; heading goes back to size 18 after the PIN, and line ends on its own colour.
        line.setColor(0xB3F4F0E9);
        canvas.drawText("PHONE REMOTE", area.left, area.top + Ui.dp(20), line);

        heading.setColor(Ui.MOSS);
        canvas.drawText(url == null ? "CONNECT TO WI-FI FIRST" : url,
                area.left, area.top + Ui.dp(52), heading);

        line.setColor(0xB3F4F0E9);
        canvas.drawText("PIN", area.left, area.top + Ui.dp(92), line);
        heading.setColor(Ui.INK);
        heading.setTextSize(Ui.dp(34));
        canvas.drawText(RemoteService.pin(this), area.left, area.top + Ui.dp(134), heading);
        heading.setTextSize(Ui.dp(18));

        line.setColor(0xB3F4F0E9);
        canvas.drawText("OPEN THE ADDRESS IN SAFARI OR CHROME", area.left, area.top + Ui.dp(180), line);
        canvas.drawText("ON THE SAME WI-FI, TYPE THE PIN, THEN",
                area.left, area.top + Ui.dp(202), line);
        canvas.drawText("SHARE → ADD TO HOME SCREEN.", area.left, area.top + Ui.dp(224), line);

        canvas.drawText("BRAVABEX " + version(), area.left, area.bottom - Ui.dp(4), line);
        line.setColor(Ui.LILAC);
    }

    private String version() {
        try {
            // Any exception yields an empty string, so the footer still draws, reading just
            // BRAVABEX and a space.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "";
        }
    }
}
