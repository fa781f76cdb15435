/*
 * Builds a vertical bar of quick-placement buttons: a top row with a mode button and a drafts
 * button, then one band for speed values and one for road objects, then a hidden drop target.
 * Which items appear comes from per-item preferences, and the screen size decides how many rows
 * each band uses. Every item button sends its touches to drag, which lifts a bitmap copy of the
 * button into the root overlay and calls LocalData.place when the finger is released over the drop
 * target. The static active field points to the bar whose window last gained focus, and update
 * refreshes the mode button from Trip state and the "auto15" preference.
 */
package ee.elnonor.limit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

final class QuickBar extends LinearLayout {

    /**
     * Set when this bar's window gains focus, and cleared on detach only if it still points here,
     * so an older bar detaching never clears a newer one.
     */
    static QuickBar active;
    final Main main;
    /**
     * Stays null when the bar is turned off through "quickOn", so update and onWindowFocusChanged
     * must check it.
     */
    Button mode;

    @Override
    protected void onDetachedFromWindow() {
        if (active == this) {
            active = null;
        }
        super.onDetachedFromWindow();
    }

    void update() {
        if (mode == null) {
            return;
        }
        // While no trip is active, the mode button shows a prompt, and its click handler also does
        // nothing.
        if (!Trip.active()) {
            mode.setText("Включите работу шестерёнками");
            mode.setTextColor(0xff9edbff);
            return;
        }
        // With auto on, the label depends on whether the current trip's track file is open, which
        // is the same test RecKey uses for recording.
        boolean auto = main.p.getBoolean("auto15", false);
        mode.setText(auto
                ? (Trip.current != null && Trip.current.tracks.file != null ? "Авто · REC"
                : "Вручную · авто при REC")
                : "Вручную · тяните знак ↓");
        mode.setTextColor(auto ? 0xff54edb1 : 0xff9edbff);
    }

    /**
     * Raw screen coordinates from ACTION_DOWN, which are later compared with raw move positions.
     */
    float startX;
    float startY;
    /**
     * Becomes true only after a downward move and goes back to false on up or cancel; ghost is
     * non-null for exactly that span.
     */
    boolean dragging;
    BitmapDrawable ghost;
    /**
     * Created at the end of the constructor, so it is null when the bar is disabled, and in that
     * case no item buttons exist to call drag.
     */
    TextView target;

    /** Drags a sign button down onto the drop target, which places the sign on release. */
    boolean drag(View b, MotionEvent e, int index) {
        float x = e.getRawX();
        float y = e.getRawY();
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startX = x;
            startY = y;
            b.setPressed(true);
            // b's parent is its row; if the row sits inside a HorizontalScrollView, interception
            // stays allowed so the row can still scroll sideways until a drag begins at the
            // ACTION_MOVE step.
            if (!(b.getParent().getParent() instanceof HorizontalScrollView)) {
                b.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        // Only downward travel starts a drag: the finger must move more than 7 dp below its start
        // point, so sideways or upward moves never lift a ghost.
        if (action == MotionEvent.ACTION_MOVE && !dragging && y - startY > main.dp(7)) {
            Bitmap shot = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
                    Bitmap.Config.ARGB_8888);
            b.draw(new Canvas(shot));
            ghost = new BitmapDrawable(getResources(), shot);
            getRootView().getOverlay().add(ghost);
            dragging = true;
            b.getParent().requestDisallowInterceptTouchEvent(true);
            target.setVisibility(View.VISIBLE);
            target.setText("↓  " + QuickChoice.label(index)
                    + " · отпустите здесь");
        }
        // over is computed in screen coordinates and can only be true while dragging, so a tap
        // with no drag never places anything.
        int[] p = new int[2];
        target.getLocationOnScreen(p);
        boolean over = dragging && x >= p[0] && x < p[0] + target.getWidth()
                && y >= p[1] && y < p[1] + target.getHeight();
        if (dragging) {
            getRootView().getLocationOnScreen(p);
            // The ghost is centred on the finger horizontally, with its bottom 12 dp above the
            // finger. For example, with the root at 0, the finger at x 500 and a button 100 px
            // wide, gx is 450.
            int gx = (int) x - p[0] - b.getWidth() / 2;
            int gy = (int) y - p[1] - b.getHeight() - main.dp(12);
            ghost.setBounds(gx, gy, gx + b.getWidth(), gy + b.getHeight());
            target.setBackgroundColor(over ? 0xff127154 : 0xff244566);
            b.setTranslationZ(main.dp(6));
            b.setAlpha(.7f);
        }
        // Both up and cancel end the gesture and restore the button, but only an up over the
        // target places the sign.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (ghost != null) {
                getRootView().getOverlay().remove(ghost);
                ghost = null;
            }
            if (action == MotionEvent.ACTION_UP && over) {
                LocalData.place(main, this, index);
            }
            b.setPressed(false);
            dragging = false;
            b.setTranslationZ(0);
            b.setAlpha(1);
            target.setVisibility(View.GONE);
        }
        // Returning true consumes every event, so Android's own touch handling, including click,
        // never runs for these buttons.
        return true;
    }

    QuickBar(Main c) {
        super(c);
        main = c;
        setOrientation(VERTICAL);
        setBackgroundColor(0xff101720);
        // A disabled bar is hidden and left empty.
        if (!c.p.getBoolean("quickOn", true)) {
            setVisibility(GONE);
            return;
        }

        LinearLayout top = new LinearLayout(c);
        mode = new Button(c);
        mode.setAllCaps(false);
        mode.setTextSize(12);
        mode.setPadding(0, 0, 0, 0);
        mode.setBackgroundColor(0xff172d43);
        update();
        mode.setOnClickListener(v -> {
            if (!Trip.active()) {
                return;
            }
            // Flips the stored flag and then redraws the label from the new value.
            main.p.edit().putBoolean("auto15",
                    !main.p.getBoolean("auto15", false)).apply();
            update();
        });
        top.addView(mode, new LayoutParams(0, -1, 1));
        Button drafts = new Button(c);
        drafts.setText("Метки");
        drafts.setAllCaps(false);
        drafts.setPadding(0, 0, 0, 0);
        drafts.setOnClickListener(v -> Drafts.open(main));
        top.addView(drafts, c.dp(80), -1);
        addView(top, -1, c.dp(38));
        // Children are not clipped, so a button raised with translationZ during a drag can cast a
        // shadow outside its row.
        setClipChildren(false);
        setClipToPadding(false);

        // Speed signs and road objects each get their own band of one or two rows.
        int width = c.getResources().getConfiguration().screenWidthDp;
        // width is in dp, so it compares directly with the dp widths per button below; a screen
        // under 480 dp tall always gets single rows.
        boolean flat = c.getResources().getConfiguration().screenHeightDp < 480;
        // Band boundaries: band 0 covers indices 0 to SPEEDS-1 (speeds) and band 1 covers SPEEDS
        // to the end (objects).
        int[] from = {0, QuickChoice.SPEEDS, QuickChoice.names.length};
        for (int band = 0; band < 2; band++) {
            ArrayList<Integer> on = new ArrayList<>();
            for (int i = from[band]; i < from[band + 1]; i++) {
                // Each item is shown if its "quick"+i preference is set, and QuickChoice.defaultOn
                // is used when the preference has never been stored.
                if (c.p.getBoolean("quick" + i, QuickChoice.defaultOn(i))) {
                    on.add(i);
                }
            }
            if (on.isEmpty()) {
                continue;
            }
            int count = on.size();
            // Nominal dp width per button: 48 for speeds and 74 for objects; fit is how many fit
            // across, never less than 1.
            int base = band == 0 ? 48 : 74;
            int fit = Math.max(1, width / base);
            // On a 360 dp wide screen, band 0 has a fit of 7, so 12 enabled speeds give 2 rows of
            // per = 6. Six objects have a fit of 4, giving 2 rows of 3.
            int rows = flat || count <= fit ? 1 : 2;
            int per = (count + rows - 1) / rows;
            for (int first = 0; first < count; first += per) {
                int last = Math.min(count, first + per);
                LinearLayout row = new LinearLayout(c);
                row.setClipChildren(false);
                row.setClipToPadding(false);
                int height = c.dp(band == 0 ? 54 : 52);
                // A row holding more than fit buttons, which can only happen on a short screen,
                // goes in a horizontal scroller with a fixed width of count × base dp. For
                // example, 12 speeds become a strip 576 dp wide.
                if (last - first > fit) {
                    HorizontalScrollView scroll = new HorizontalScrollView(c);
                    scroll.addView(row, new FrameLayout.LayoutParams(
                            (last - first) * c.dp(base), height));
                    addView(scroll, -1, height);
                } else {
                    addView(row, -1, height);
                }
                for (int k = first;
                        k < last; k++) {
                    // code is the catalogue index, and each button's touch listener captures its
                    // own code.
                    int code = on.get(k);
                    Button b;
                    if (code < QuickChoice.SPEEDS) {
                        b = new Speed(c, QuickChoice.names[code]);
                    } else {
                        b = new Button(c);
                        b.setAllCaps(false);
                        b.setTextColor(0xffffffff);
                        b.setBackground(new ColorDrawable(0xff25384c));
                        b.setGravity(Gravity.CENTER);
                        b.setSingleLine(true);
                        b.setIncludeFontPadding(false);
                        // Index 17 gets a fixed shorter text instead of its names entry.
                        b.setText(code == 17
                                ? "Конец зоны" : QuickChoice.names[code]);
                        b.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1,
                                TypedValue.COMPLEX_UNIT_SP);
                        // The icon bitmap is 2r square, and the canvas is translated to its
                        // centre, so Symbols.draw works around the origin with radius r.
                        int r = c.dp(14);
                        Bitmap bitmap = Bitmap.createBitmap(r * 2, r * 2,
                                Bitmap.Config.ARGB_8888);
                        Canvas g = new Canvas(bitmap);
                        g.translate(r, r);
                        Symbols.draw(g, new Paint(Paint.ANTI_ALIAS_FLAG),
                                code, (float) r);
                        BitmapDrawable draw = new BitmapDrawable(getResources(),
                                bitmap);
                        // setCompoundDrawables uses the drawable's existing bounds, so they must
                        // be set first.
                        draw.setBounds(0, 0, r * 2, r * 2);
                        b.setCompoundDrawables(null, draw, null, null);
                        b.setCompoundDrawablePadding(c.dp(1));
                    }
                    b.setPadding(0, 0, 0, 0);
                    b.setContentDescription(QuickChoice.label(code)
                            + " · перетащите вниз");
                    b.setOnTouchListener((v, e) -> drag(v, e, code));
                    // Zero width with weight 1 makes the buttons share the row width equally.
                    LayoutParams lp = new LayoutParams(0, -1, 1);
                    lp.setMargins(c.dp(2), c.dp(2), c.dp(2),
                            c.dp(2));
                    row.addView(b, lp);
                }
            }
        }
        // Added last, so the drop target sits below every band; it stays hidden until a drag
        // starts.
        target = new TextView(c);
        target.setTextColor(0xffffffff);
        target.setGravity(Gravity.CENTER);
        target.setVisibility(GONE);
        addView(target, -1, c.dp(62));
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Focus returning makes this bar the active one and refreshes the mode label, because trip
        // state may have changed while the bar was unfocused.
        if (focus) {
            active = this;
            if (mode != null) {
                update();
            }
        }
    }

    /**
     * A round sign drawn as a red disc, an inner white disc (light blue while pressed) and the
     * value centred in bold.
     */
    static final class Speed extends Button {
        Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        String value;

        Speed(Main c, String v) {
            super(c);
            value = v;
            setBackgroundColor(0);
            pen.setTextAlign(Paint.Align.CENTER);
            pen.setTypeface(Typeface.DEFAULT_BOLD);
        }

        @Override
        protected void onDraw(Canvas g) {
            float x = getWidth() / 2f;
            float y = getHeight() / 2f;
            // Outer radius is 97% of half the smaller side, and the inner disc is 79% of that.
            float r = Math.min(x, y) * .97f;
            pen.setColor(0xffe73846);
            g.drawCircle(x, y, r, pen);
            pen.setColor(isPressed() ? 0xffa4d5ef : 0xffffffff);
            g.drawCircle(x, y, r * .79f, pen);
            pen.setColor(0xff0a1019);
            // Three-character values such as "100" get smaller text, 0.76r instead of 1.04r.
            pen.setTextSize(r * (value.length() == 3 ? .76f : 1.04f));
            // ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down to centre the glyphs on y.
            g.drawText(value, x, y - (pen.ascent() + pen.descent()) / 2, pen);
        }
    }
}
