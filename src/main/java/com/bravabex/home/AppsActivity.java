/*
 * Builds a full-screen page with the animated background behind a vertical scroll of all
 * launchable apps from Apps.all, laid out as rows of five AppTiles under a heading. The first tile
 * takes focus. The background animates only between onResume and onPause.
 */
package com.bravabex.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/** Every installed app, in a scrolling grid of tiles. */
public final class AppsActivity extends Activity {

    /**
     * Fixed column count. The gap calculation divides by PER_ROW − 1, so it must be at least 2.
     */
    private static final int PER_ROW = 5;
    private DreamBackground bg;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);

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
        col.setPadding(Ui.dpi(64), Ui.dpi(40), Ui.dpi(64), Ui.dpi(60));
        col.setClipChildren(false);
        col.setClipToPadding(false);
        scroll.addView(col);

        col.addView(Ui.text(this, "ALL APPS", Ui.orbitron(800), 28, 0.12f, 1f));

        // The gap spreads five cards across a 1152dp content width. For example, (1152 − 5 × 200)
        // / 4 = 38dp between card edges. lift equals the tile's 14dp card padding.
        int lift = Ui.dpi(14), gap = (Ui.dpi(1152) - Ui.dpi(AppTile.CARD_W) * PER_ROW) / (PER_ROW - 1);
        LinearLayout row = null;
        List<Apps.Entry> all = Apps.all(this);
        for (int i = 0; i < all.size(); i++) {
            if (i % PER_ROW == 0) {
                row = new LinearLayout(this);
                row.setClipChildren(false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, AppTile.viewHeight());
                // The negative left margin cancels the tile's padding, so the first card's edge
                // lines up with the heading. The top margins become 18dp above the first row and
                // 10dp between rows, measured from card edge to card edge.
                lp.setMargins(-lift, i == 0 ? Ui.dpi(18) - lift : Ui.dpi(10) - lift, 0, 0);
                col.addView(row, lp);
            }
            Apps.Entry e = all.get(i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(AppTile.viewWidth(), AppTile.viewHeight());
            // Each tile has lift of padding on either side of its card, so a margin of gap − 2 ×
            // lift leaves exactly gap between neighbouring cards.
            if (i % PER_ROW != 0) lp.leftMargin = gap - lift * 2;
            row.addView(new AppTile(this, e.label, e.banner, e.icon, e.launch), lp);
        }

        setContentView(root);
        // First tile takes the remote — skip the heading.
        View first = col.getChildCount() > 1 ? ((LinearLayout) col.getChildAt(1)).getChildAt(0) : null;
        if (first != null) first.requestFocus();
    }

    /**
     * The background animation runs only while the activity is in the foreground.
     */
    @Override protected void onResume() { super.onResume(); bg.setRunning(true); }
    @Override protected void onPause() { bg.setRunning(false); super.onPause(); }
}
