/*
 * The base of the settings, focus and keystone screens: a full-screen backdrop with a list of
 * Items drawn over it, the selected row highlighted with its hint, an aside panel that the
 * subclass draws to the right of the list, and a status line under it. The remote drives it at
 * the activity level: up and down move the selection, left and right run the selected item's
 * adjust actions (a held key repeats them) and their key-up its release action, centre and Enter
 * its OK action. Values are suppliers, read again on every draw.
 */
package com.bravabex.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

abstract class MenuActivity extends Activity {

    /** One row: title, hint, an optional value and the actions the remote's keys run. */
    static final class Item {
        final String title, hint;
        Supplier<String> value;
        int color = Ui.INK;
        Runnable left, right, ok, release;

        Item(String title, String hint) {
            this.title = title;
            this.hint = hint;
        }

        Item value(Supplier<String> v) { value = v; return this; }
        Item color(int c) { color = c; return this; }
        Item onAdjust(Runnable l, Runnable r) { left = l; right = r; return this; }
        Item onOk(Runnable r) { ok = r; return this; }
        Item onRelease(Runnable r) { release = r; return this; }
    }

    final List<Item> items = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    int selected;
    String status;
    private int statusColor = Ui.LILAC;
    private View backdrop;
    private View menu;

    abstract void buildItems();

    String title() { return ""; }

    View backdrop() { return new DreamBackground(this); }

    /** The panel right of the list; head is 18dp Orbitron, body small Rajdhani in lilac. */
    void drawAside(Canvas c, RectF area, Paint head, Paint body) { }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        buildItems();
        FrameLayout root = new FrameLayout(this);
        backdrop = backdrop();
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        menu = new MenuView(this);
        root.addView(menu, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        if (backdrop instanceof DreamBackground) ((DreamBackground) backdrop).setRunning(true);
    }

    @Override protected void onPause() {
        if (backdrop instanceof DreamBackground) ((DreamBackground) backdrop).setRunning(false);
        super.onPause();
    }

    void setStatus(String text, int color) {
        status = text;
        statusColor = color;
        refresh();
    }

    void select(int index) {
        selected = Math.max(0, Math.min(items.size() - 1, index));
        refresh();
    }

    void refresh() {
        if (menu != null) menu.invalidate();
    }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        Item item = items.isEmpty() ? null : items.get(selected);
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: select(selected - 1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: select(selected + 1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Runnable adjust = item == null ? null : code == KeyEvent.KEYCODE_DPAD_LEFT ? item.left : item.right;
                if (adjust != null) adjust.run();
                refresh();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (item != null && item.ok != null) item.ok.run();
                refresh();
                return true;
        }
        return super.onKeyDown(code, e);
    }

    @Override public boolean onKeyUp(int code, KeyEvent e) {
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            Item item = items.isEmpty() ? null : items.get(selected);
            if (item != null && item.release != null) item.release.run();
            return true;
        }
        return super.onKeyUp(code, e);
    }

    // the list, the aside panel and the status line, over the backdrop
    private final class MenuView extends View {
        private final Paint heading = new Paint(Paint.ANTI_ALIAS_FLAG), row = new Paint(Paint.ANTI_ALIAS_FLAG),
                value = new Paint(Paint.ANTI_ALIAS_FLAG), hint = new Paint(Paint.ANTI_ALIAS_FLAG),
                plate = new Paint(Paint.ANTI_ALIAS_FLAG), head = new Paint(Paint.ANTI_ALIAS_FLAG),
                body = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF area = new RectF(), bar = new RectF();
        private int first;

        MenuView(Context c) {
            super(c);
            heading.setTypeface(Ui.orbitron(800));
            heading.setTextSize(Ui.dp(34));
            heading.setLetterSpacing(0.12f);
            heading.setColor(Ui.INK);
            row.setTypeface(Ui.orbitron(700));
            row.setTextSize(Ui.dp(17));
            row.setLetterSpacing(0.12f);
            value.set(row);
            value.setTextAlign(Paint.Align.RIGHT);
            hint.setTypeface(Ui.rajdhani());
            hint.setTextSize(Ui.dp(14));
            hint.setLetterSpacing(0.12f);
            hint.setColor(Ui.LILAC);
            plate.setColor(0x2EFFFFFF);
            head.setTypeface(Ui.orbitron(700));
            head.setTextSize(Ui.dp(18));
            head.setLetterSpacing(0.08f);
            body.setTypeface(Ui.rajdhani());
            body.setTextSize(Ui.dp(15));
            body.setLetterSpacing(0.1f);
            body.setColor(Ui.LILAC);
        }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            float left = Ui.dp(72), right = w * 0.58f, top = Ui.dp(126), rowH = Ui.dp(60);
            c.drawText(title(), left, Ui.dp(84), heading);
            // scroll so the selected row shows
            int fit = Math.max(1, (int) ((h - top - Ui.dp(70)) / rowH));
            if (selected < first) first = selected;
            if (selected >= first + fit) first = selected - fit + 1;
            for (int i = first; i < items.size() && i < first + fit; i++) {
                Item item = items.get(i);
                float y = top + (i - first) * rowH;
                boolean on = i == selected;
                if (on) {
                    bar.set(left - Ui.dp(18), y, right, y + rowH - Ui.dp(6));
                    c.drawRoundRect(bar, Ui.dp(10), Ui.dp(10), plate);
                    c.drawText(item.hint, left, y + Ui.dp(45), hint);
                }
                row.setColor(Ui.INK);
                row.setAlpha(on ? 255 : 170);
                c.drawText(item.title, left, y + Ui.dp(on ? 25 : 34), row);
                if (item.value != null) {
                    value.setColor(item.color);
                    value.setAlpha(on ? 255 : 190);
                    c.drawText(item.value.get(), right - Ui.dp(18), y + Ui.dp(on ? 25 : 34), value);
                }
            }
            if (status != null) {
                hint.setColor(statusColor);
                c.drawText(status, left, h - Ui.dp(36), hint);
                hint.setColor(Ui.LILAC);
            }
            area.set(w * 0.64f, top, w - Ui.dp(56), h - Ui.dp(60));
            drawAside(c, area, head, body);
        }
    }
}
