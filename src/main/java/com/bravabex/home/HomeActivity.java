/*
 * The launcher's home screen: the animated background behind a column of the showcase card, a
 * row of round buttons, the home row of app tiles and the brightness control below them. onCreate
 * starts the watcher and the phone remote, re-syncs the dim overlay and runs the one-time setup.
 * The app row is rebuilt on resume only when the set of apps changed. It also switches to HDMI:
 * on the button, on the com.bravabex.home.HDMI action, and, while auto_hdmi is on, when an HDMI
 * input becomes connected.
 */
package com.bravabex.home;

import android.app.Activity;
import android.content.Intent;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

public final class HomeActivity extends Activity {

    static final String HDMI = "com.bravabex.home.HDMI";

    private DreamBackground bg;
    private ShowcaseCard showcase;
    private DimControl dim;
    private RoundButton auto, brightness;
    private LinearLayout appRow;
    private String builtApps;
    private TvInputManager tv;

    private final TvInputManager.TvInputCallback plugged = new TvInputManager.TvInputCallback() {
        @Override public void onInputStateChanged(String id, int state) {
            if (state != TvInputManager.INPUT_STATE_CONNECTED
                    || !Ui.prefs(HomeActivity.this).getBoolean("auto_hdmi", true)) return;
            TvInputInfo info = tv.getTvInputInfo(id);
            if (info != null && info.getType() == TvInputInfo.TYPE_HDMI) open(info);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        Flip.start(this);
        RemoteService.start(this);
        DimService.sync(this);
        Setup.run(this);

        FrameLayout root = new FrameLayout(this);
        bg = new DreamBackground(this);
        root.addView(bg, new FrameLayout.LayoutParams(-1, -1));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dpi(50), Ui.dpi(16), Ui.dpi(50), Ui.dpi(16));
        col.setClipChildren(false);
        col.setClipToPadding(false);
        scroll.addView(col);

        // the showcase needs the whole row for its copy; its card runs from the counter to the
        // tagline (142dp), a gap, the dots and footer (26dp off the bottom), inset 14dp each side
        showcase = new ShowcaseCard(this);
        showcase.setOnClickListener(v -> Ui.launch(this, new Intent(Intent.ACTION_VIEW, Uri.parse(ShowcaseCard.SITE))));
        col.addView(showcase, new LinearLayout.LayoutParams(-1, Ui.dpi(142 + 18 + 40 + 28)));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setClipChildren(false);
        col.addView(row(buttons), new LinearLayout.LayoutParams(-1, RoundButton.viewHeight()));
        for (RoundButton.Icon icon : RoundButton.Icon.values()) {
            RoundButton button = new RoundButton(this, icon, icon.name());
            button.setOnClickListener(v -> press(icon));
            if (icon == RoundButton.Icon.AUTO) auto = button;
            if (icon == RoundButton.Icon.BRIGHTNESS) brightness = button;
            buttons.addView(button, new LinearLayout.LayoutParams(RoundButton.viewWidth(), RoundButton.viewHeight()));
        }

        appRow = new LinearLayout(this);
        appRow.setClipChildren(false);
        col.addView(row(appRow), new LinearLayout.LayoutParams(-1, AppTile.viewHeight()));

        // wide enough for the hint line (414dp) inside the card's insets
        dim = new DimControl(this, DimService.level(this), this::dim);
        col.addView(dim, new LinearLayout.LayoutParams(Ui.dpi(500), Ui.dpi(140)));

        setContentView(root);
        showcase.requestFocus();

        tv = getSystemService(TvInputManager.class);
        try { tv.registerCallback(plugged, new Handler(Looper.getMainLooper())); }
        catch (Exception ignored) { /* no TV input service: no auto HDMI */ }
        if (HDMI.equals(getIntent().getAction())) hdmi();
    }

    // a horizontal scroller around one row, so a row wider than the screen still reaches every item
    private HorizontalScrollView row(LinearLayout inner) {
        HorizontalScrollView h = new HorizontalScrollView(this);
        h.setHorizontalScrollBarEnabled(false);
        h.setClipChildren(false);
        h.setClipToPadding(false);
        h.addView(inner);
        return h;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (HDMI.equals(intent.getAction())) hdmi();
    }

    @Override protected void onResume() {
        super.onResume();
        bg.setRunning(true);
        showcase.setRunning(true);
        dim.setLevel(DimService.level(this));
        List<Apps.Entry> apps = Apps.home(this);
        String signature = Apps.signature(apps);
        if (!signature.equals(builtApps)) {
            builtApps = signature;
            appRow.removeAllViews();
            for (Apps.Entry e : apps)
                appRow.addView(new AppTile(this, e.label, e.banner, e.icon, e.launch),
                        new LinearLayout.LayoutParams(AppTile.viewWidth(), AppTile.viewHeight()));
        }
        states();
    }

    @Override protected void onPause() {
        bg.setRunning(false);
        showcase.setRunning(false);
        super.onPause();
    }

    @Override protected void onDestroy() {
        try { tv.unregisterCallback(plugged); } catch (Exception ignored) { }
        super.onDestroy();
    }

    // the launcher: back has nowhere to go
    @Override public void onBackPressed() { }

    private void states() {
        boolean on = Flip.auto(this);
        auto.setState(on ? "ON" : "OFF", on ? Ui.MOSS : Ui.INK);
        brightness.setState(DimService.level(this) + "%", Ui.INK);
    }

    private void press(RoundButton.Icon icon) {
        switch (icon) {
            case AUTO: Flip.setAuto(this, !Flip.auto(this)); states(); break;
            case FOCUS: Ui.launch(this, new Intent(this, FocusActivity.class)); break;
            case KEYSTONE: Ui.launch(this, new Intent(this, KeystoneActivity.class)); break;
            case BRIGHTNESS: dim.requestFocus(); break;
            case HDMI: hdmi(); break;
            case MIRROR: Ui.launch(this, new Intent(Settings.ACTION_CAST_SETTINGS)); break;
            case WIFI: Ui.launch(this, Ui.component("com.android.tv.settings",
                    "com.android.tv.settings.connectivity.NetworkActivity")); break;
            case SETTINGS: Ui.launch(this, new Intent(this, SettingsActivity.class)); break;
            case APPS: Ui.launch(this, new Intent(this, AppsActivity.class)); break;
            case STORE: store(); break;
        }
    }

    // the store answers the leanback launcher on a television
    private void store() {
        Intent i = getPackageManager().getLeanbackLaunchIntentForPackage("com.android.vending");
        Ui.launch(this, i != null ? i : getPackageManager().getLaunchIntentForPackage("com.android.vending"));
    }

    private void dim(int level) {
        // dimming below 100% draws over other apps, which needs the overlay permission
        if (level < 100 && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "BRIGHTNESS NEEDS SETUP \u00b7 OPEN BRAVABEX HOME ONCE", Toast.LENGTH_LONG).show();
            return;
        }
        DimService.apply(this, level);
        states();
    }

    // the first HDMI input, a connected one first
    private void hdmi() {
        TvInputInfo pick = null;
        try {
            for (TvInputInfo info : tv.getTvInputList()) {
                if (info.getType() != TvInputInfo.TYPE_HDMI) continue;
                if (pick == null) pick = info;
                if (tv.getInputState(info.getId()) == TvInputManager.INPUT_STATE_CONNECTED) { pick = info; break; }
            }
        } catch (Exception ignored) { /* no TV input service */ }
        if (pick == null) Toast.makeText(this, "NO HDMI INPUT", Toast.LENGTH_SHORT).show();
        else open(pick);
    }

    private void open(TvInputInfo input) {
        Ui.launch(this, new Intent(Intent.ACTION_VIEW, TvContract.buildChannelUriForPassthroughInput(input.getId())));
    }
}
