/*
 * Shows an interactive speed-limit map: a dialog around one Atlas view, which draws road segments
 * from a tile-indexed byte buffer, the trip route, saved marks and sections, and a smoothed car
 * arrow. The view is centred on lon/lat; dx() and dy() turn 1e-5 degree steps into pixels, and all
 * map drawing runs inside a canvas rotated by viewAngle. onDraw reads the newest GPS fix from
 * Trip.current, eases the centre and rotation toward it, and reschedules itself with
 * postInvalidateDelayed. Touch events pan, pinch, twist, recentre on taps, and in archive mode
 * open nearby marks. The static visible field points at the live, non-archive map while it is
 * attached.
 */
package ee.elnonor.limit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

class Atlas extends View {
    Main a;
    /**
     * While follow is true, onDraw copies the smoothed GPS position into lon/lat; shift clears it.
     * dragged is set once a move passes the touch slop and stays set until the next ACTION_DOWN.
     */
    boolean archive, follow = true, dragged;
    double lon = 24.75, lat = 59.437;     // центр экрана
    /**
     * xx/yy hold the last touch point in pixels. At zoom 1 the scale is one pixel per metre
     * north–south.
     */
    float zoom = 1, xx, yy;
    final Course viewAngle = new Course(); // угол текущего показа, 0 = север
    float heading;                        // курс из GPS
    boolean courseUp = false, manual;     // ориентация карты
    /**
     * touching is true from any event until ACTION_UP or ACTION_CANCEL. multi stays set from the
     * first two-finger event until the last finger lifts.
     */
    boolean touching, multi;
    /**
     * pinch is the last finger distance in pixels; twist is the finger-line angle in degrees at
     * the last applied rotation.
     */
    float pinch, twist;
    Location current;
    double smoothX, smoothY;              // сглаженное положение машины
    /**
     * drawn is the elapsedRealtime of the previous frame; 0 means no frame has been drawn yet.
     */
    long drawn, time;
    TextView caption;
    /**
     * Flat list of six floats per visible segment (x1, y1, x2, y2, lf, lr in screen pixels). The
     * initial 3072 holds 512 segments, and it doubles when full.
     */
    float[] visibleRoads = new float[3072];
    Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG), street = new Paint(Paint.ANTI_ALIAS_FLAG);
    Roads roads;          // null — нет базы, только подложка и метки
    boolean unknown;      // показывать только дороги без известного лимита
    Button center;
    Button mode;
    final ArrayList<View> extras = new ArrayList<>(); // кнопки, скрываемые при выборе участка
    View header;
    View compass;
    View ab;
    SectionUI editor;
    UndoControl.Key undoKey;
    Route route;
    /**
     * Index into route of the fix highlighted with a circle; it must be a valid index whenever
     * route is set.
     */
    int cursor;
    Section review;
    /**
     * Two points stored as latitude, longitude, latitude, longitude (index 0 is a latitude, index
     * 1 a longitude).
     */
    double[] senseLine;
    /**
     * Screen rectangles of the limit labels placed in the current frame; cleared at the start of
     * every onDraw, so labels never overlap and there are at most 30.
     */
    final ArrayList<RectF> shields = new ArrayList<>();

    /**
     * Only maps with a centre button, which open creates just for live maps, register as visible.
     * On detach the field is cleared only if it still points here.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (center != null) visible = this; }
    @Override protected void onDetachedFromWindow() { if (visible == this) visible = null; super.onDetachedFromWindow(); }
    Atlas(Main m) {
        super(m); a = m;
        // Uses the road data already loaded by the running trip, otherwise the local copy; either
        // can be null, which leaves only the background and marks.
        roads = Trip.current != null && Trip.current.roads != null ? Trip.current.roads : MapUpdate.local(a);
        setBackgroundColor(0xFF101C2A);
    }

    /**
     * IEEEremainder gives the signed shortest difference in [-180, 180]. From 350 to 10 with k =
     * .5: remainder(-340, 360) = 20, so the result is 360, turning through north rather than back
     * through 180.
     */
    float turn(float from, float to, float k) { return from + (float) Math.IEEEremainder(to - from, 360) * k; }
    /**
     * Only sets the target orientation and leaves manual mode; onDraw does the actual rotating,
     * animated.
     */
    void orient(boolean up) { manual = false; courseUp = up; controls(); invalidate(); }
    void controls() {
        if (center == null) return;
        center.setTextColor(follow ? 0xFF66DFFF : 0xFFffffff);
        center.setBackgroundColor(follow ? 0xDE1C344B : 0xFF006AA3);
        mode.setText(manual ? "Своб." : courseUp ? "Курс" : "Север");
    }

    /**
     * Moves the centre by a screen offset in pixels. viewAngle turns the offset into unrotated
     * east/down pixels, dividing by dx()/dy() gives 1e-5 degree units, and /100000 gives degrees.
     * Latitude is subtracted because screen y grows downward.
     */
    void shift(float u, float v) {
        follow = false; controls();
        lon += viewAngle.east(u, v) / dx() / 100000.0;
        lat -= viewAngle.down(u, v) / dy() / 100000.0;
    }

    // вписать весь маршрут в экран
    void fit() {
        // The centre must be set first, because dx() depends on lat.
        lon = (route.minX + route.maxX) / 2.0; lat = (route.minY + route.maxY) / 2.0;
        // Resetting to 1 lets dx()/dy() below return the zoom-1 scale, so the ratio gives the
        // absolute zoom.
        zoom = 1;
        // Fits the route's extent into 82% of the screen. The +1 keeps a single-point route from
        // dividing by zero, and zoom is capped at 4.
        zoom = (float) Math.min(4.0, Math.min(getWidth() * .82 / (dx() * 100000.0 * (route.maxX - route.minX) + 1),
            getHeight() * .82 / (dy() * 100000.0 * (route.maxY - route.minY) + 1)));
        invalidate();
    }

    static Atlas visible;

    static void open(Main a) { open(a, false); }
    // архивный режим показывает только сохранённые метки
    static void open(Main a, boolean localOnly) {
        Atlas map = new Atlas(a);
        map.archive = localOnly;
        if (localOnly) {
            ArrayList<String> ll = Drafts.all(a);
            // With no drafts the dialog is never built.
            if (ll.isEmpty()) { Account.toast(a, "Нет меток"); return; }
            map.follow = false;
            // Starts with inverted bounds so the first mark sets all four.
            double x0 = 180, x1 = -180, y0 = 90, y1 = -90;
            for (String d : ll) {
                Mark m = new Mark(d);
                x0 = Math.min(x0, m.lon); x1 = Math.max(x1, m.lon);
                y0 = Math.min(y0, m.lat); y1 = Math.max(y1, m.lat);
            }
            map.lon = (x0 + x1) / 2; map.lat = (y0 + y1) / 2;
            // Extent in pixels at zoom 1 (the new map's default), computed now and reused in the
            // posted lambda.
            final double w = (x1 - x0) * 100000 * map.dx(), h = (y1 - y0) * 100000 * map.dy();
            // Posted because width and height stay 0 until layout. Same 82% fit as fit(), capped
            // at 3.
            map.post(() -> { map.zoom = (float) Math.min(3f, Math.min(map.getWidth() * .82 / (w + 1),
                map.getHeight() * .82 / (h + 1))); map.invalidate(); });
        }
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        Dialog dlg = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
        LinearLayout top = new LinearLayout(a);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT throughout.
        root.addView(top, -1, a.dp(40));
        Button home = new Deck(a); home.setText("← Меню"); home.setAllCaps(false);
        home.setOnClickListener(v -> dlg.dismiss());
        top.addView(home, -2, -1);
        // The header is only for the live map and can be turned off by the mapHeader preference.
        if (!localOnly && a.p.getBoolean("mapHeader", true))
            root.addView(map.header = new MapHeader(a), -1, -2);
        QuickBar quick = null;
        if (!localOnly) root.addView(quick = new QuickBar(a), -1, -2);
        map.caption = new TextView(a);
        map.caption.setPadding(6, 0, 4, 0); map.caption.setGravity(Gravity.CENTER);
        map.caption.setTextSize(13);
        top.addView(map.caption, new LinearLayout.LayoutParams(0, -1, 1));
        // Built after the caption is added, so it goes into the same top row after it.
        if (!localOnly) map.editor = new SectionUI(map, top, root, quick);
        if (!localOnly) {
            Deck tools = new Deck(a);
            tools.setTextSize(12);
            map.ab = tools;
            AB.bind(a, tools);
            root.addView(tools, -1, a.dp(42));
        }
        FrameLayout mapHost = new FrameLayout(a);
        // Zero height with weight 1 makes the map take all vertical space the other rows leave.
        root.addView(mapHost, new LinearLayout.LayoutParams(-1, 0, 1));
        mapHost.addView(map, -1, -1);
        TextView attr = new TextView(a);
        attr.setText(" © OpenStreetMap contributors ");
        attr.setTextSize(10); attr.setTextColor(0xffffffff);
        attr.setBackgroundColor(0xBB101720);
        mapHost.addView(attr, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT));
        if (!localOnly) {
            // The live map starts course-up with the zoom saved under zoom15; the archive map
            // stays north-up at zoom 1 until the posted fit.
            map.courseUp = true;
            map.zoom = a.p.getFloat("zoom15", 1);
            // компас: тап возвращает ориентацию «север сверху»
            map.compass = new View(a) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas c) {
                    // Rotating by the negative view angle keeps the N on the compass pointing at
                    // map north.
                    c.translate(getWidth() / 2, getHeight() / 2); c.rotate(-map.viewAngle.angle);
                    // Scaling by one dp lets the shape below be drawn in dp units.
                    float s = a.dp(1); c.scale(s, s);
                    p.setColor(0xE41B2D42);
                    c.drawCircle(0, 0, 22, p);
                    p.setColor(0xffffffff); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(11);
                    p.setFakeBoldText(true);
                    c.drawText("N", 0, -9, p);
                    Path arrow = new Path();
                    // White tail toward the south, then the red half toward the north drawn over
                    // it.
                    arrow.moveTo(-5, 3); arrow.lineTo(0, 17); arrow.lineTo(5, 3); c.drawPath(arrow, p);
                    arrow.reset(); arrow.moveTo(-5, 3); arrow.lineTo(0, -7); arrow.lineTo(5, 3);
                    p.setColor(0xFFFF444E); c.drawPath(arrow, p);
                }
            };
            map.compass.setContentDescription("Север вверх");
            map.compass.setOnClickListener(v -> map.orient(false));
            mapHost.addView(map.compass, new FrameLayout.LayoutParams(a.dp(48), a.dp(48),
                Gravity.TOP | Gravity.END));
            map.center = new Button(a) {
                @Override protected void onDraw(Canvas c) {
                    super.onDraw(c);   // перекрестие: круг и четыре штриха
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(getCurrentTextColor());
                    p.setStrokeWidth(a.dp(2));
                    c.translate(getWidth() / 2, getHeight() / 2);
                    c.drawCircle(0, 0, a.dp(4), p);
                    p.setStyle(Paint.Style.STROKE); c.drawCircle(0, 0, a.dp(10), p);
                    // One tick per quarter turn, each drawn after the canvas has rotated 90°.
                    for (int i = 0; i < 4; i++) {
                        c.drawLine(0, a.dp(10), 0, a.dp(14), p); c.rotate(90);
                    }
                }
            };
            map.center.setContentDescription("Вернуться к GPS и следовать за мной");
            map.center.setElevation(a.dp(4));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                a.dp(48), a.dp(48), Gravity.BOTTOM | Gravity.END);
            lp.bottomMargin = lp.rightMargin = a.dp(10);
            mapHost.addView(map.center, lp);
            map.undoKey = new UndoControl.Key(a);
            FrameLayout.LayoutParams note = new FrameLayout.LayoutParams(a.dp(116), a.dp(48),
                Gravity.BOTTOM | Gravity.START);
            note.leftMargin = note.bottomMargin = a.dp(10);
            mapHost.addView(map.undoKey, note);
            // While a section is being chosen, the button only jumps to the last fix without
            // turning follow on, so the selection stays in place.
            map.center.setOnClickListener(v -> {
                if (map.editor.active) {
                    if (Trip.current != null && Trip.current.prev != null) {
                        map.lon = Trip.current.prev.getLongitude(); map.lat = Trip.current.prev.getLatitude();
                        map.invalidate();
                    }
                    return;
                }
                // Zeroing smoothX makes the next frame's jump distance huge (> 65 m), so the map
                // snaps to the car instead of sliding across.
                map.follow = true; map.smoothX = 0; map.orient(true);
                if (Trip.current == null || Trip.current.prev == null)
                    Account.toast(a, "Ожидание GPS · нужна активная поездка");
            });
        }

        LinearLayout footer = new LinearLayout(a); root.addView(footer);
        // Indices: 0 zoom out, 1 zoom in, 2 orientation (or follow in archive mode), 3
        // unknown-limit filter, 4 new mark, 5 mark from history. Buttons 3–5 go into extras and
        // are hidden while a section is chosen.
        String[] tags = {"−", "+", "GPS", "?", "Знак", "↶"};
        for (int i = 0; i < tags.length; i++) {
            Button b = new Deck(a);
            if (i >= 3) map.extras.add(b);
            b.setText(tags[i]); b.setAllCaps(false); b.setPadding(0, 0, 0, 0);
            if (i == 2 && !localOnly) {   // кнопка переключения ориентации
                map.mode = b;
                b.setTextSize(11);
                b.setContentDescription("Переключить ориентацию карты");
                map.controls();
            }
            footer.addView(b, new LinearLayout.LayoutParams(0, a.dp(50), 1));
            final int n = i;
            b.setOnClickListener(v -> {
                if (n == 0 || n == 1)
                    map.zoom = Math.max(localOnly ? .0005f : .35f, Math.min(64f, map.zoom * (n == 0 ? .65f : 1.54f)));
                if (n < 2 && !localOnly) a.p.edit().putFloat("zoom15", map.zoom).apply();
                if (n == 2) {
                    if (localOnly) map.follow = true;
                    else map.orient(!map.courseUp || map.manual);
                }
                if (n == 3) map.unknown = !map.unknown;
                // Only buttons 4 and 5 are blocked; the filter toggle at 3 has already been
                // applied by then.
                if (n >= 4 && map.editor != null && map.editor.active) {
                    Account.toast(a, "Завершите выбор участка"); return;
                }
                if (n == 4) map.mark();
                if (n == 5) map.history();
                map.invalidate();
            });
        }
        dlg.setContentView(root); dlg.show();
    }

    /**
     * Pixels per 1e-5 degree of longitude. 1e-5° is about 1.1132 m, so zoom 1 is one pixel per
     * metre, shrunk by cos(lat); at lat 59.437 that is about .508 × 1.1132 ≈ .566.
     */
    float dx() { return (float) (zoom * 1.1132 * Math.cos(Math.toRadians(lat))); }
    float dy() { return zoom * 1.1132f; }
    /**
     * x() and y() project a coordinate to the screen relative to the centre; y is inverted because
     * latitude grows upward.
     */
    float x(double x) { return getWidth() / 2 + (float) (x - lon) * 100000 * dx(); }
    float y(double y) { return getHeight() / 2 - (float) (y - lat) * 100000 * dy(); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        touching = e.getActionMasked() != MotionEvent.ACTION_UP
            && e.getActionMasked() != MotionEvent.ACTION_CANCEL;
        // Only the live map (it has a centre button) handles two fingers; in the archive map the
        // second finger is ignored.
        if (center != null && e.getPointerCount() >= 2) {      // два пальца: зум и поворот
            float dx = e.getX(1) - e.getX(0), dy = e.getY(1) - e.getY(0);
            float d = (float) Math.hypot(dx, dy), ang = (float) Math.toDegrees(Math.atan2(dy, dx));
            // The first two-finger event, and each finger put down again, only records the
            // baseline distance and angle.
            if (!multi || e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) { multi = true; pinch = d; twist = ang; }
            // The 10 px minimum avoids wild ratios when the fingers nearly touch.
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE && d > 10 && pinch > 10) {
                // Zoom follows the distance ratio: fingers moving from 200 to 300 px apart
                // multiply zoom by 1.5, clamped to .35–64.
                zoom = Math.max(.35f, Math.min(64f, zoom * d / pinch));
                pinch = d;
                float spin = (float) Math.IEEEremainder(ang - twist, 360);
                // Rotation starts only after the twist exceeds 4°. After that manual stays true,
                // so every later small twist is applied too.
                if (manual || Math.abs(spin) > 4) {
                    // Subtracting spin turns the map with the fingers; twist is reset only here,
                    // so sub-threshold twist keeps building up.
                    manual = true; twist = ang; viewAngle.turn(viewAngle.angle - spin);
                    controls();
                }
                invalidate();
            }
            return true;
        }
        // Once two fingers were down, the rest of the gesture is swallowed until the last finger
        // lifts, then the zoom is saved.
        if (multi) {                // жест двумя пальцами продолжается до отпускания последнего
            if (touching) return true;
            multi = false;
            a.p.edit().putFloat("zoom15", zoom).apply();
            invalidate(); return true;
        }
        float x = e.getX(), y = e.getY();
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Keeps parent views from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            xx = x; yy = y; dragged = false;
        }
        // A drag starts when the finger has moved past the touch slop and then tracks every move.
        if (e.getAction() == MotionEvent.ACTION_MOVE && (dragged
            || Math.hypot(x - xx, y - yy) > ViewConfiguration.get(a).getScaledTouchSlop())) {
            // Called once, just before the first drag step.
            if (!dragged && editor != null && editor.drawing) editor.remember();
            // The offset is reversed (start minus current) so the map content moves with the
            // finger.
            dragged = true; shift(xx - x, yy - y);
            // Keeps the centre inside 57–60° N and 21–29° E.
            lat = Math.max(57, Math.min(60, lat)); lon = Math.max(21, Math.min(29, lon));
            xx = x; yy = y;
            invalidate();
        }
        // In section-selection mode a tap only recentres on the tapped point and skips the archive
        // lookup below.
        if (e.getAction() == MotionEvent.ACTION_UP && !dragged && editor != null && editor.active) {
            if (editor.drawing) editor.remember();
            shift(x - getWidth() / 2, y - getHeight() / 2);
            invalidate(); return true;
        }
        if (e.getAction() == MotionEvent.ACTION_UP && !dragged && archive) {
            Mark near = null;
            // Search radius of 24 dp; only the nearest draft inside it counts.
            double best = a.dp(24);
            for (String d : Drafts.all(a)) {
                Mark c = new Mark(d);
                double k = Math.hypot(x - x(c.lon), y - y(c.lat));
                if (k < best) { best = k; near = c; }
            }
            if (near != null) {
                // несколько меток рядом — даём выбрать
                ArrayList<Mark> group = new ArrayList<>();
                ArrayList<String> labels = new ArrayList<>();
                for (Mark candidate : LocalData.marks(a)) {
                    if (Math.hypot(x(candidate.lon) - x(near.lon),
                        y(candidate.lat) - y(near.lat)) < a.dp(22)) {
                        group.add(candidate);
                        labels.add(candidate.title() + " · " + candidate.date());
                    }
                }
                // With one candidate or fewer, the nearest draft is opened directly.
                if (group.size() > 1) {
                    new AlertDialog.Builder(a).setTitle("Метки рядом")
                        .setItems(labels.toArray(new String[0]), (i, w) -> Drafts.review(a, group.get(w)))
                        .show();
                } else Drafts.review(a, near);
                return true;
            }
        }
        // A plain tap, or an archive tap that hit no mark, moves the tapped point to the centre.
        if (e.getAction() == MotionEvent.ACTION_UP && !dragged) {    // тап центрирует карту на точке
            shift(x - getWidth() / 2, y - getHeight() / 2);
            invalidate();
        }
        return true;
    }

    void mark() {
        if (!Drafts.writable(a)) return;
        // When not following, cur is null and the mark is placed at the screen centre.
        Location cur = follow && Trip.current != null ? Trip.current.prev : null;
        // In follow mode the last fix must be no more than 2000 (in Trip.now() units) old.
        if (follow && (cur == null || Trip.current.now() - Trip.current.lastFix > 2000)) {
            Toast.makeText(a, "Нужна поездка с GPS или выберите точку касанием", Toast.LENGTH_LONG).show();
            return;
        }
        markAt(cur);
    }

    void markAt(final Location cur) {
        if (!Trip.active()) {
            Account.toast(a, "Включите работу шестерёнками");
            return;
        }
        // Without a fix the mark goes at the map centre, which a tap or drag sets.
        final double dotLat = cur != null ? cur.getLatitude() : lat;
        final double dotLon = cur != null ? cur.getLongitude() : lon;
        // A direction is recorded only from a moving fix (speed above 2, accuracy 15 or better
        // with bearing present); otherwise -1 means unknown.
        int dir = cur == null || !cur.hasBearing() || cur.getAccuracy() > 15
            || !cur.hasSpeed() || cur.getSpeed() <= 2 ? -1 : Math.round(cur.getBearing());
        String[] quick = {
            "5", "10", "20", "30", "40", "50", "60", "70", "80", "90",
            "100", "110", "120", "Светофор", "Выбоина",
            "Лежачий полицейский", "Пешеходный переход",
            "Начало зоны", "Конец зоны",
            "Отмена ограничения", "Временный знак", "Жилая зона",
            "Конец жилой зоны"};
        new AlertDialog.Builder(a).setTitle("Моя отметка · "
            + (dir < 0 ? "курс неизвестен" : dir + "°"))
            .setItems(quick, (i, w) -> {
                // Checked again because the trip can end while the list is still open.
                if (!Trip.active()) { Account.toast(a, "Поездка завершена"); return; }
                Drafts.add(a, dotLat, dotLon, dir,
                    w < 13 ? quick[w] + " км/ч" : quick[w],   // первые 13 пунктов — ограничения скорости
                    cur == null ? -1 : cur.getAccuracy());
                LocalData.flash(this, true);
                Toast.makeText(a, "Сохранено в черновики", Toast.LENGTH_SHORT).show();
                invalidate();
            }).show();
    }

    // выбор места знака из недавних GPS-точек поездки
    void history() {
        Trip t = Trip.current;
        if (t == null || t.history.isEmpty()) {
            Toast.makeText(a, "Нет недавних GPS-точек", Toast.LENGTH_SHORT).show();
            return;
        }
        // Copied so reversing does not touch the trip's own list.
        ArrayList<Location> h = new ArrayList<>(t.history);
        Collections.reverse(h);                 // свежие сверху
        String[] names = new String[h.size()];
        for (int i = 0; i < names.length; i++) {
            Location l = h.get(i);
            // Age in seconds: now 10000 and fix at 4000 (both in milliseconds) gives 6, shown as
            // "6 с назад".
            names[i] = (t.now() - l.getElapsedRealtimeNanos() / 1_000_000) / 1000
                + " с назад  ·  ±" + Math.round(l.getAccuracy()) + " м";
        }
        new AlertDialog.Builder(a).setTitle("Место знака").setItems(names, (i, w) -> {
            Location l = h.get(w);
            // Recentres on the chosen fix and stops following so the map stays there while the
            // mark is made; markAt then uses the fix's own bearing and accuracy.
            lat = l.getLatitude(); lon = l.getLongitude();
            follow = false; controls(); invalidate();
            markAt(l);
        }).show();
    }

    /**
     * Draws at the canvas origin; the caller has translated to the mark and undone the map
     * rotation.
     */
    void badge(Canvas c, Mark m) {
        // The outer ring in the state colour is 14% larger than the sign face drawn over it.
        float r = a.dp(14);
        pen.setColor(Drafts.colors[m.state]);
        c.drawCircle(0, 0, r * 1.14f, pen);
        if (m.dir >= 0) {
            // The canvas is screen-upright here, so subtracting viewAngle makes the arrow follow
            // the mark's bearing on the rotated map.
            c.save(); c.rotate(m.dir - viewAngle.angle);
            Path p = new Path(); p.moveTo(0, -1.65f * r); p.lineTo(.36f * r, -r); p.lineTo(-.36f * r, -r);
            c.drawPath(p, pen); c.restore();
        }
        // Speed limits and "?" guesses are drawn as red-ringed round signs. "?" shows m.screen,
        // others the first word: "50 км/ч" becomes "50".
        boolean guess = m.label.endsWith("км/ч") || m.label.equals("?");
        String text = m.label.equals("?") ? m.screen + "" : m.label.split(" ")[0];
        // Labels matching quick choices 12–17 get a symbol and nothing else.
        if (!guess) for (int k = QuickChoice.SPEEDS; k < QuickChoice.names.length; k++)
            if (m.label.equals(QuickChoice.label(k))) {
                Symbols.draw(c, pen, k, r); return;
            }
        pen.setColor(guess ? 0xFFDC2837 : 0xFF135897); c.drawCircle(0, 0, r, pen);
        if (guess) { pen.setColor(0xffffffff); c.drawCircle(0, 0, r * .78f, pen); }
        pen.setTextAlign(Paint.Align.CENTER);
        pen.setColor(guess ? 0xFF121925 : 0xffffffff);
        pen.setTextSize(r * .83f);
        // Shrinks text to 1.5r wide: text measuring 2r is scaled by .75.
        if (pen.measureText(text) > r * 1.5f)
            pen.setTextSize(pen.getTextSize() * 1.5f * r / pen.measureText(text));
        // Offsetting by half of ascent plus descent centres the text vertically on the origin.
        c.drawText(text, 0, -(pen.ascent() + pen.descent()) / 2, pen);
    }

    // при выборе участка прячем лишние панели и кнопки
    void editLayout(boolean live) {
        // live = true hides the header, tools and extra buttons; false shows them again.
        if (header != null) header.setVisibility(live ? View.GONE : View.VISIBLE);
        if (ab != null) ab.setVisibility(live ? View.GONE : View.VISIBLE);
        for (View v : extras) v.setVisibility(live ? View.GONE : View.VISIBLE);
        // The unknown filter is turned off while choosing a section.
        if (live) unknown = false;
    }

    // слои 0–2 — обводка, заливка и середина дороги; слой 3 — стрелки направления и таблички лимита
    void roadway(int p, Canvas canvas, float x1, float y1, float x2, float y2, int lf, int lr) {
        // The unknown filter keeps only segments where at least one direction is 0.
        if (unknown && lf != 0 && lr != 0) return;
        float dx = x2 - x1, dy = y2 - y1, dist = (float) Math.hypot(dx, dy);
        // Segments shorter than a pixel are skipped in every layer.
        if (dist < 1) return;
        // detailed means at least one direction has a real limit in 1–254.
        boolean detailed = lf > 0 && lf < 255 || lr > 0 && lr < 255;
        float lod = getResources().getDisplayMetrics().density;
        // Width is 2.7 px per zoom unit, clamped to 1.6–15 and scaled by density; one-way segments
        // are 78% as wide.
        float w = Math.min(15, Math.max(1.6f, zoom * 2.7f)) * lod * (lf == 255 || lr == 255 ? .78f : 1);
        street.setStrokeCap(Paint.Cap.ROUND);
        if (p < 3) {
            // Layer 0 is the dark outline 1.6 dp wider, layer 1 the fill (green with a limit, red
            // without), layer 2 a thin centre line. onDraw runs each layer over all segments, so
            // outlines end up under fills.
            street.setStrokeWidth(p == 0 ? w + 1.6f * lod : p == 1 ? w : w * .74f);
            street.setColor(p == 0 ? 0xFF08101B : p == 1 ? (detailed ? 0xFF56CEB0 : 0xFFE57882) : 0xFF394656);
            canvas.drawLine(x1, y1, x2, y2, street); return;
        }
        // Arrows and labels appear only from zoom 1.6 on, and only on segments at least 70 dp
        // long.
        if (zoom < 1.6 || dist < a.dp(70)) return;
        float cx = (x1 + x2) / 2, cy = (y1 + y2) / 2;
        // The midpoint must be within one screen width/height of the centre.
        if (Math.abs(cx - getWidth() / 2) > getWidth() || Math.abs(cy - getHeight() / 2) > getHeight())
            return;
        if (lf == 255 || lr == 255) {   // одностороннее движение
            canvas.save(); canvas.translate(cx, cy);
            // The arrow points from point 1 to point 2, reversed when lf is 255.
            canvas.rotate((float) Math.toDegrees(Math.atan2(dy, dx)) + (lf == 255 ? 180 : 0));
            street.setStrokeWidth(1.6f * lod); street.setColor(0xFFEFF7FF);
            canvas.drawLine(-4 * lod, -3 * lod, lod, 0, street);
            canvas.drawLine(-4 * lod, 3 * lod, lod, 0, street);
            canvas.restore();
        }
        if (!detailed || unknown) return;
        // Examples: 50 and 70 give "50/70"; 50 and 0, 50 and 255, or 50 and 50 give "50"; 0 and 30
        // give "30"; 255 and 40 give "40".
        String text = lf == 255 ? "" + lr : lf == 0 ? "" + lr : lr == 255 || lr == 0 || lr == lf ? "" + lf
            : lf + "/" + lr;
        // Two-part labels such as "50/70" get a wider plate.
        float hw = a.dp(text.length() > 3 ? 28 : 17), hh = a.dp(10);
        RectF bounds = new RectF(cx - hw, cy - hh, cx + hw, cy + hh);
        // A label overlapping one already placed is dropped, and no more than 30 are placed per
        // frame.
        for (RectF b : shields) if (RectF.intersects(b, bounds)) return;
        if (shields.size() >= 30) return;
        shields.add(bounds);
        // Rotating by viewAngle cancels the map rotation so the label reads upright.
        canvas.save(); canvas.translate(cx, cy); canvas.rotate(viewAngle.angle);
        street.setColor(0xFF172C3C); canvas.drawRoundRect(-hw, -hh, hw, hh, a.dp(6), a.dp(6), street);
        street.setColor(0xFFC7FFED); street.setTextSize(a.dp(12)); street.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, 0, -(street.ascent() + street.descent()) / 2, street);
        canvas.restore();
    }

    @Override protected void onDraw(Canvas c) {
        current = Trip.current == null ? null : Trip.current.prev;
        // Heading changes only for a fix moving above 2 with accuracy 20 or better, so a stopped
        // car keeps its last course.
        if (current != null && current.hasBearing() && current.hasSpeed()
            && current.getSpeed() > 2 && current.getAccuracy() <= 20)
            heading = current.getBearing();
        long now = SystemClock.elapsedRealtime();
        // dt is the share of a 200 ms easing step that has passed, capped at 1; a 40 ms frame
        // gives .2, and the first frame jumps straight there.
        float dt = drawn == 0 ? 1 : Math.min(1, (now - drawn) / 200f); drawn = now;
        boolean animating = false;
        // Auto-rotation is paused while touching or after a manual twist. In course-up mode it
        // also needs follow, so a panned course-up map holds its angle.
        boolean rotating = !touching && !manual && (follow || !courseUp);
        if (rotating) {
            float target = courseUp ? heading : 0;
            // Eases toward the target while the gap exceeds .6°, then snaps exactly onto it.
            if (animating = Math.abs((float) Math.IEEEremainder(target - viewAngle.angle, 360)) > .6f)
                viewAngle.turn(turn(viewAngle.angle, target, dt));
            else viewAngle.turn(target);
        }
        if (compass != null) compass.invalidate();
        if (current != null) {
            Trip t = Trip.current;
            double longitude = current.getLongitude(), latitude = current.getLatitude();
            // Uses the road-snapped position when the trip has one and the snap preference is on
            // (default on).
            if (t != null && t.snapped && t.p.getBoolean("snap", true)) {
                longitude = t.snap.lon; latitude = t.snap.lat;
            }
            // Rough metres: 57000 per degree of longitude (about 111320 × cos 59°) and 111320 per
            // degree of latitude.
            double away = Math.hypot((longitude - smoothX) * 57000, (latitude - smoothY) * 111320);
            // далёкие прыжки и мелкий шум не анимируем
            if (away > 65 || away < .25) dt = 1;
            // Any frame still easing the position asks for the fast redraw.
            animating |= dt < 1;
            smoothX += (longitude - smoothX) * dt; smoothY += (latitude - smoothY) * dt;
            // The centre follows the car only while not touching, so a drag can break follow.
            if (!touching && follow) { lon = smoothX; lat = smoothY; }
        }
        String footline = editor != null && editor.active ? editor.hint()
            : archive ? "Метки" : roads == null ? "Нет базы" : unknown ? "Без лимита" : "Карта";
        // The text is set only when it changes, avoiding a relayout every frame.
        if (!footline.contentEquals(caption.getText())) caption.setText(footline);
        int cx = getWidth() / 2, cy = getHeight() / 2;
        // Half the diagonal plus 2 px covers every corner under any rotation.
        float reach = (float) Math.hypot(cx, cy) + 2;
        c.save();
        // Everything until the matching restore is drawn in map orientation.
        c.rotate(-viewAngle.angle, cx, cy);
        shields.clear();
        if (roads != null && zoom > .22) {
            // duplicate gives an independent position, so the shared roads buffer is not moved.
            ByteBuffer mr = roads.data.duplicate();
            // Tile radius: reach pixels ÷ dx gives 1e-5 degree units, and ÷1000 gives 0.01° tiles.
            // Reach 1200 at dx .566 gives 2.12, so 3 tiles each side.
            int w = (int) (reach / Section.TILE_E5 / dx()) + 1;
            int h = (int) (reach / Section.TILE_E5 / dy()) + 1;
            int n = 0;
            // тайлы по 0.01°: ключ = lon*100 * 10000 + lat*100
            int kx = (int) (lon * 100) - w;
            for (; kx <= (int) (lon * 100) + w; kx++) for (int ky = (int) (lat * 100) - h; ky <= (int) (lat * 100) + h; ky++) {
                // binarySearch needs roads.keys sorted ascending; a negative result means the tile
                // has no roads.
                int key = Arrays.binarySearch(roads.keys, kx * 10000 + ky);
                if (key < 0) continue;
                ((Buffer) mr).position(roads.offset[key]);
                // The tile origin is its south-west corner (kx × 0.01°, ky × 0.01°) on screen.
                float bx = x(kx * 0.01), by = y(ky * 0.01);
                // отрезок: две точки (short) и два байта лимита
                while (mr.position() < roads.offset[key + 1]) {
                    float x1 = bx + mr.getShort() * dx(), y1 = by - mr.getShort() * dy();
                    float x2 = bx + mr.getShort() * dx(), y2 = by - mr.getShort() * dy();
                    // Masking reads the bytes unsigned, 0–255.
                    int lf = mr.get() & 0xff, lr = mr.get() & 0xff;
                    // Box test against a square of half-side reach around the centre drops
                    // segments that cannot show under any rotation.
                    if (Math.max(x1, x2) < cx - reach || Math.max(y1, y2) < cy - reach
                        || Math.min(x1, x2) > cx + reach || Math.min(y1, y2) > cy + reach) continue;
                    // n grows in steps of 6 and the capacity is always a multiple of 6, so one
                    // check per record leaves room for all six values.
                    if (n == visibleRoads.length) visibleRoads = Arrays.copyOf(visibleRoads, n * 2);
                    visibleRoads[n++] = x1; visibleRoads[n++] = y1;
                    visibleRoads[n++] = x2; visibleRoads[n++] = y2;
                    visibleRoads[n++] = lf; visibleRoads[n++] = lr;
                }
            }
            // All segments are drawn once per layer, four passes in all, so every road's outline
            // lies under every fill.
            for (int p = 0; p < 4; p++)
                for (int i = 0; i < n; i += 6) roadway(p, c, visibleRoads[i], visibleRoads[i + 1],
                    visibleRoads[i + 2], visibleRoads[i + 3], (int) visibleRoads[i + 4],
                    (int) visibleRoads[i + 5]);
        }
        if (route != null) {
            pen.setColor(0xFF37C7FF); pen.setStrokeWidth(5);
            Route.Fix prev = null;
            for (Route.Fix f : route) {
                // Consecutive fixes sharing the same span object are drawn orange, other steps
                // blue.
                pen.setColor(prev != null && f.span != null && prev.span == f.span ? 0xFFFFA438 : 0xFF37C7FF);
                // A gap of 6000 or more in t between fixes breaks the line.
                if (prev != null && f.t - prev.t < 6000)
                    c.drawLine(x(prev.lon), y(prev.lat), x(f.lon), y(f.lat), pen);
                prev = f;
            }
            Route.Fix at = route.get(cursor);
            pen.setColor(0xFFFFCA59); c.drawCircle(x(at.lon), y(at.lat), 12, pen);
            // With a route shown, the function returns here: no marks, car or overlays, and no
            // redraw is posted.
            c.restore(); return;
        }
        if (senseLine != null) {
            pen.setColor(0xFFFFB536); pen.setStyle(Paint.Style.FILL); pen.setStrokeWidth(a.dp(5));
            c.drawLine(x(senseLine[1]), y(senseLine[0]),
                x(senseLine[3]), y(senseLine[2]), pen);
            c.drawCircle(x(senseLine[1]), y(senseLine[0]), a.dp(7), pen);
        }
        pen.setColor(0xFF459BFF);
        // Sections saved in marks are hidden while a review section is shown. State 0 is drawn
        // orange, others blue.
        for (Mark l : LocalData.marks(a)) if (l.section != null && l.useLocal() && review == null) {
            SectionUI.paint(this, c, l.section, l.state == Mark.WAIT ? 0xFFFFB841 : 0xFF028AC7,
                l.label.split(" ")[0], false);
        }
        if (review != null) SectionUI.paint(this, c, review, 0xFF079EFF, null, true);
        // The stored A–B path is shown only outside section selection, with an "A" tag at its
        // first point.
        if (editor != null && !editor.active && AB.path != null) {
            if (AB.path.pts.size() > 1)
                SectionUI.paint(this, c, AB.path, 0xFFFFBF54, null, false);
            if (!AB.path.pts.isEmpty())
                SectionUI.tag(this, c, AB.path.pts.get(0).longValue(), "A");
        }
        for (Mark l : LocalData.marks(a)) {
            if (l.section != null) continue;   // участки уже нарисованы выше
            float x = x(l.lon), y = y(l.lat);
            // Badges more than 64 px beyond the reach square are skipped.
            if (Math.abs(x - cx) > reach + 64 || Math.abs(y - cy) > reach + 64) continue;
            // Undoes the map rotation so each badge draws upright.
            c.save(); c.translate(x, y); c.rotate(viewAngle.angle); badge(c, l); c.restore();
        }
        if (current != null) {
            if (a.p.getBoolean("rawGPS", false)) {  // несглаженная точка GPS
                pen.setColor(0xBAFFB938);
                c.drawCircle(x(current.getLongitude()), y(current.getLatitude()), a.dp(4), pen);
            }
            c.save();
            // The canvas is still in map orientation, so the arrow's screen angle is heading minus
            // viewAngle.
            c.translate(x(smoothX), y(smoothY)); c.rotate(heading);
            float r = a.dp(13);
            Path arrow = new Path(); arrow.moveTo(0, -r);
            arrow.lineTo(.72f * r, .8f * r); arrow.lineTo(0, .5f * r); arrow.lineTo(-.72f * r, .8f * r);
            arrow.close();
            pen.setStrokeJoin(Paint.Join.ROUND);
            pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(a.dp(5));
            // Three passes (dark 5 dp stroke, white 3 dp stroke, blue fill) give the arrow a
            // two-tone border.
            pen.setColor(0xFF081725); c.drawPath(arrow, pen);
            pen.setStrokeWidth(a.dp(3)); pen.setColor(0xffffffff); c.drawPath(arrow, pen);
            pen.setStyle(Paint.Style.FILL); pen.setColor(0xFF00BFFF); c.drawPath(arrow, pen);
            c.restore();
        }
        if (editor != null && editor.active) editor.preview(c);
        // Restored so the crosshair and scale bar below are screen-aligned.
        c.restore();
        if (!follow && review == null) {   // перекрестие в центре экрана
            pen.setColor(0xffffffff); pen.setStrokeWidth(a.dp(2));
            int len = a.dp(14);
            c.drawLine(cx - len, cy, cx + len, cy, pen); c.drawLine(cx, cy - len, cx, cy + len, pen);
        }
        if (editor != null && editor.active && Trip.active()) {
            float rr = a.dp(11);
            pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(a.dp(2));
            pen.setColor(0xFFFCFCFF);
            c.drawCircle(cx, cy, rr, pen); pen.setStyle(Paint.Style.FILL);
            int[] steps = {1, 2, 5, 10, 20, 50, 100, 200, 500};
            int step = 1;                       // наибольший шаг линейки короче 76 dp
            // zoom is pixels per metre (dy is 1.1132 × zoom px per 1.1132 m), so z × zoom is the
            // bar length. At zoom 2 with 76 dp = 152 px: 50 m gives 100 px and fits, 100 m gives
            // 200 px and does not, so the step is 50.
            for (int z : steps) if (z * zoom < a.dp(76)) step = z;
            float right = getWidth() - a.dp(18), rowY = getHeight() - a.dp(22);
            pen.setTextSize(a.dp(12)); pen.setTextAlign(Paint.Align.RIGHT);
            pen.setColor(0xffffffff); c.drawText(step + " м", right, rowY - a.dp(6), pen);
            c.drawLine(right - step * zoom, rowY, right, rowY, pen);
        }
        // The view keeps redrawing itself: every 40 ms while easing, 1200 ms for the archive map,
        // 300 ms otherwise.
        postInvalidateDelayed(animating ? 40 : archive ? 1200 : 300);
    }
}
