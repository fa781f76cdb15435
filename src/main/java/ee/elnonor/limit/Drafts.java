/*
 * Keeps speed-limit marks as encoded strings in one string set in private shared preferences, and
 * drives every dialog that creates, reviews, pages through, queues and deletes them. All writes go
 * through change and commitChange, which swap one row for another under the class lock and keep
 * the undo target in step. detect runs for a location fix: it feeds the watcher, lets the detector
 * build a mark, moves the first stance to the camera frame, then compensates, dedupes, stores and
 * may prompt. open, list and review form a menu chain whose back buttons step up a level, and
 * batch hands queued state-2 marks to Account.publish.
 */
package ee.elnonor.limit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

class Drafts {        
    /**
     * Shown by writable and appended in review whenever no trip is active, so marks stay
     * view-only.
     */
    static final String locked = "Только просмотр. Нажмите шестерёнки, чтобы включить работу";
    static final int[] colors = {-14764, -11411564, -12341249, -5985089, -30614};
    /**
     * Every read and write here uses this preferences file and its "notes" key.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("limit", Context.MODE_PRIVATE);
    }
    /**
     * Copies the stored set into a new list and sorts it in descending string order; a missing key
     * yields an empty list.
     */
    static ArrayList<String> all(Context context) {
        var rows = new ArrayList<>(prefs(context).getStringSet("notes", java.util.Collections.emptySet()));
        java.util.Collections.sort(rows, java.util.Collections.reverseOrder());
        return rows;
    }
    /**
     * Gate for user-started writes: when no trip is active it toasts the locked message and
     * returns false.
     */
    static boolean writable(Context context) {
        if (Trip.active()) return true;
        Account.toast(context, locked);
        return false;
    }
    /**
     * Returns false without touching storage when no trip is active; the lock is on the class, and
     * commitChange takes the same lock reentrantly.
     */
    static synchronized boolean change(Context context, String old, String next, boolean sync) {
        if (!Trip.active()) return false;
        return commitChange(context, old, next, sync);
    }

    /**
     * Works as a compare-and-swap: old null inserts, next null deletes, both replace. It fails
     * when old is no longer stored (changed elsewhere) or next already exists, so save then shows
     * its conflict message.
     */
    static synchronized boolean commitChange(Context context, String old, String next, boolean sync) {
        Journal.log("marks change");
        // Copied because the set returned by getStringSet must not be modified in place.
        var saved = new java.util.HashSet<>(prefs(context).getStringSet("notes", java.util.Collections.emptySet()));
        if (old != null && !saved.remove(old)) return false;
        if (next != null && !saved.add(next)) return false;
        var edit = prefs(context).edit().putStringSet("notes", saved);
        // Only plain inserts that PointUndo accepts become the undo target, recorded in the same
        // edit so row and target are written together.
        boolean zeroUndo = old == null
            && PointUndo.eligible(next);
        if (zeroUndo) UndoControl.record(edit, next, false);
        else if (old != null && old.equals(UndoControl.target(prefs(context))))
            UndoControl.record(edit, "", false);
        // commit reports a failed write to the caller; apply writes in the background and the
        // method returns true regardless.
        if (sync) {
            if (!edit.commit()) return false;
        } else edit.apply();
        // The signal fires only after the write; its last argument is true when the new row parses
        // with source 2, the value list shows as automatic.
        if (zeroUndo) PointSignal.post(context, next, false,
            new Mark(next).source == 2);
        return true;
    }

    /**
     * Builds the raw row from semicolon-separated fields and parses it back; source 1 is listed as
     * the user's own mark. A negative direction means unknown and becomes NaN for the road search,
     * whose radius is at least 5 m, so an error of 3 searches 5 m.
     */
    static void add(Main main, double lat, double lon, int direction, String message, float error) {
        var mark = new Mark(System.currentTimeMillis() + ";" + lat + ";" + lon + ";" + direction + ";" + message + ";" + error);
        mark.source = 1;
        mark.screen = Scan.reading();
        var current = Trip.current;
        if (current != null) {
            mark.car = current.s.speed;
            if (current.roads != null)
                mark.osm = current.roads.nearest(lon, lat, direction < 0 ? Double.NaN : direction,
                    Math.max(5f, error));
        }
        // Not synchronous and the result is ignored, so with no active trip the new mark is
        // silently dropped.
        change(main, null, mark.encode(), false);
    }

    /**
     * Sets the new state, re-encodes and replaces the old raw row; the toast names the state or
     * reports that the row changed meanwhile.
     */
    static void save(Context context, Mark mark, int state) {
        mark.state = state;
        Account.toast(context,
            change(context, mark.raw, mark.encode(), false) ? Mark.states[state] : "Метка уже изменена");
    }

    static void detect(Trip trip, Location fix, double bearing) {
        // Local detection needs the auto15 preference and an open track file.
        boolean local = trip.p.getBoolean("auto15", false) && trip.tracks.file != null;
        var screen = Scan.reading(); var seen = Scan.stamp;
        // Retraction also needs loaded roads and the retract18 preference, which defaults to true;
        // a non-null pause asks UndoControl to move a mark.
        var pause = trip.watch.sample(local && trip.roads != null && trip.p.getBoolean("retract18", true),
            trip.lastFix, seen, screen, trip.s.limit,
            fix.getLatitude(), fix.getLongitude(), bearing, fix.getAccuracy());
        // The move's note is toasted only when it reports success with a leading check mark.
        if (pause != null) { var note = UndoControl.move(trip, pause, false, true);
            if (note.startsWith("✓")) Account.toast(trip, note); }
        // Bearing is normalised to 0..359 or -1 when unknown: -10.4 rounds to -10 and gives 350;
        // 359.6 rounds to 360 and gives 0.
        var mark = trip.detector.fix(local, trip.roads != null, trip.lastFix, fix.getTime(), fix.getLatitude(), fix.getLongitude(),
            Double.isNaN(bearing) ? -1 : ((int) Math.round(bearing) + 360) % 360, fix.getAccuracy(), trip.s.limit,
            screen);
        var stance = trip.detector.first;
        // Only when the detector's first stance was set by this very fix.
        if (stance != null && stance.time == fix.getTime()) {
            stance.car = trip.s.speed;
            long frame = Scan.firstFrame, confirmed = Scan.confirmedFrame;
            // Requires a first camera frame after the track started, a confirmation no earlier
            // than it and within 5 s of it, and that confirmation less than 1.4 s ago.
            if (frame >= trip.tracks.started && confirmed >= frame && confirmed - frame < 5000
                && trip.now() - confirmed < 1400) {
                // move the detection to the accurate GPS fix closest to the first camera frame
                long best = 1001;
                for (var sample : trip.history) {
                    long skew = Math.abs(frame - sample.getElapsedRealtimeNanos() / 1000000);
                    // Elapsed-realtime nanoseconds are cut to milliseconds to compare with the
                    // frame; samples worse than 15 m or from before the track are skipped.
                    if (skew >= best || sample.getAccuracy() > 15 || sample.getElapsedRealtimeNanos() / 1000000 < trip.tracks.started)
                        continue;
                    best = skew; stance.time = sample.getTime();
                    stance.lat = sample.getLatitude();
                    stance.lon = sample.getLongitude();
                    stance.error = sample.getAccuracy();
                    // Direction is replaced only with a reported bearing above 2 m/s; otherwise
                    // the stance keeps its earlier direction.
                    if (sample.hasBearing() && sample.getSpeed() > 2)
                        stance.dir = Math.round(sample.getBearing()) % 360;
                }
            }
        }
        // Without a new mark the stance changes above still stand.
        if (mark == null) return;
        // Only history from the current track feeds compensation.
        var elapsed = new ArrayList<Mark.Point>();
        for (var sample : trip.history)
            if (sample.getElapsedRealtimeNanos() / 1000000 >= trip.tracks.started)
                elapsed.add(new Mark.Point(sample.getTime(), sample.getLatitude(), sample.getLongitude(),
                    sample.getAccuracy()));
        // The wazeTenths setting defaults to 10.
        mark.compensate(trip.get("wazeTenths", 10), elapsed);
        // Re-encoded after compensation and alignment so the stored row carries the final fields.
        LocalData.align(trip, mark); mark.raw = mark.encode();
        // A nearby stored mark of source 2 suppresses this one; manual marks never block it.
        for (var old : all(trip)) {
            var saved = new Mark(old); if (saved.source != 2 || !mark.nearby(saved)) continue;
            return;
        }
        // Synchronous write: if it fails or the row already exists, nothing is armed or prompted.
        if (!change(trip, null, mark.raw, true)) return;
        trip.watch.arm(mark, trip.lastFix, fix.getLatitude(), fix.getLongitude(), bearing);
        if (!trip.p.getBoolean("askNow", false)) return;
        // Uses the trip overlay when no main screen is visible, the trip is attached and no menu
        // is open; otherwise it prompts only in a focused main screen.
        if (Main.visibleMain == null && trip.attached() && trip.menu == null) prompt(trip, mark);
        else if (Main.visibleMain != null && Main.visibleMain.hasWindowFocus()) prompt(Main.visibleMain, mark);
    }

    static void prompt(Context context, Mark mark) {
        // Only one prompt at a time, and none without a current trip.
        var current = Trip.current; if (current == null || current.ask != null) return;
        var dialog = new AlertDialog.Builder(context,
            android.R.style.Theme_Material_Dialog_Alert).setTitle(mark.comparison())
            .setItems(new String[]{"Да · видел знак " + mark.screen, "Нет · выбрать скорость", "Позже",
                "Пропустить"}, (ignored, row) -> {
                // Choice 2 does nothing, leaving the mark pending; choice 3 deletes the row.
                if (row == 0) { mark.label = mark.screen + " км/ч"; save(context, mark, Mark.CHECKED); }
                if (row == 1) choose(context, mark);
                if (row == 3) change(context, mark.raw, null, false);
            }).create();
        // Clears the slot only if it still holds this dialog, so a newer prompt isn't forgotten.
        dialog.setOnDismissListener(ignored -> { if (current.ask == dialog) current.ask = null; });
        // Tracked only once shown; it closes itself after 12 s unless replaced or dismissed first.
        if (display(context, dialog)) {
            current.askRow = mark.raw; current.ask = dialog;
            current.h.postDelayed(() -> { if (current.ask == dialog) dialog.dismiss(); }, 12000);
        }
    }

    /**
     * Any runtime exception from show is reported as false, and callers then skip tracking the
     * dialog.
     */
    static boolean display(Context context, AlertDialog dialog) {
        // TYPE_APPLICATION_OVERLAY
        if (context instanceof Trip) dialog.getWindow().setType(2038);
        dialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        try { dialog.show(); return true; }
        catch (RuntimeException e) { return false; }
    }

    static void choose(Context context, Mark mark) {
        // The last entry means the limit ends, so it gets no unit suffix.
        String[] speeds = {"5","10","20","30","40","50","60","70","80","90","100","110","120","Отмена ограничения"};
        var dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Какой знак вы видели?").setItems(speeds, (ignored, row) -> {
                mark.label = speeds[row] + (row == speeds.length - 1 ? "" : " км/ч");
                save(context, mark, Mark.CHECKED);
            }).setNegativeButton("Позже", null).create();
        // Only a trip context records the dialog as its pending question.
        if (!display(context, dialog) || !(context instanceof Trip)) return;
        var trip = (Trip) context; trip.askRow = mark.raw; trip.ask = dialog;
        dialog.setOnDismissListener(ignored -> { if (trip.ask == dialog) trip.ask = null; });
    }

    /**
     * Parses every stored row and keeps those in the given state, in the order of all.
     */
    static ArrayList<Mark> group(Main main, int state) {
        var result = new ArrayList<Mark>();
        for (var old : all(main)) {
            var mark = new Mark(old);
            if (state == mark.state) result.add(mark);
        }
        return result;
    }

    static void open(Main main) {
        // Mark states index the counts directly, five slots for states 0 to 4.
        var counts = new int[5];
        for (var old : all(main)) counts[new Mark(old).state]++;
        var rows = new ArrayList<String>();
        // States 0 to 3 are listed even at zero; state 4 only when present, so groups is 4 or 5
        // and the action rows shift.
        for (int queue = 0; queue < 4; queue++) rows.add(Mark.states[queue] + "   ·   " + counts[queue]);
        if (counts[4] > 0) rows.add(Mark.states[4] + "   ·   " + counts[4]);
        var groups = rows.size();
        rows.add("Все метки на карте"); rows.add("Записанные поездки"); rows.add("Экспорт базы LIMIT");
        rows.add("Импорт базы LIMIT");
        var dialog = new AlertDialog.Builder(main).setTitle("Треки и метки")
            .setItems(rows.toArray(new String[0]), (ignored, row) -> {
                // With groups 4, row 4 opens the map, 5 trips, 6 export (row equals groups+2) and
                // 7 import; lower rows equal a state index.
                if (row == groups) Atlas.open(main, true); else if (row == groups + 1) Tracks.trips(main);
                else if (row > groups) LocalData.file(main, row == groups + 2);
                else list(main, row);
            }).setNegativeButton("Закрыть", null)
            .setNeutralButton(main.p.contains("token") ? "Выйти из OSM" : "Войти в OSM",
                (ignored, ignoredIndex) -> { if (!Account.busy) Account.setup(main); });
        // The count includes local-only marks, which batch then removes.
        if (counts[2] > 0)
            dialog.setPositiveButton("В OSM (" + counts[2] + ")", (ignored, row) -> batch(main));
        dialog.show();
    }

    static void list(Main main, int state) { list(main, state, 0); }
    static void list(Main main, int state, int filter) {
        var matches = group(main, state);
        // Categories: 1 is speed ("?" or km/h labels), 3 pothole, 2 anything else; filter 0 keeps
        // all, matching the filter menu order.
        if (filter > 0) matches.removeIf(mark -> (mark.label.equals("?") || mark.label.endsWith("км/ч") ? 1
            : mark.label.equals("Выбоина") ? 3 : 2) != filter);
        // An empty result toasts and returns to the main menu.
        if (matches.isEmpty()) { Account.toast(main, "Здесь пока нет меток"); open(main); return; }
        var labels = new String[matches.size()]; int row = 0;
        for (var mark : matches) labels[row++] = mark.title() + " · "
            + (mark.source == 2 ? "Авто" : "Моя") + "\n" + mark.date()
            + (mark.dir < 0 ? "" : " · " + mark.dir + "°");
        new AlertDialog.Builder(main).setTitle(Mark.states[state])
            .setItems(labels, (ignored, selected) -> review(main, matches.get(selected)))
            .setNeutralButton("Фильтр", (ignored, ignoredIndex) -> new AlertDialog.Builder(main).setItems(
                new String[]{"Все", "Скорость", "Знаки", "Выбоины"},
                (filterDialog, selected) -> list(main, state, selected)).show())
            .setNegativeButton("Назад", (ignored, ignoredIndex) -> open(main)).show();
    }

    static Button button(Main main, LinearLayout root, String label, Runnable action) {
        var button = new Button(main); button.setText(label); button.setAllCaps(false);
        button.setOnClickListener(view -> action.run()); root.addView(button); return button;
    }

    static void review(Main main, Mark mark) {
        var scroll = new ScrollView(main); var root = new LinearLayout(main);
        root.setOrientation(LinearLayout.VERTICAL); scroll.addView(root);
        var map = new Atlas(main); map.follow = false; map.lat = mark.lat; map.lon = mark.lon; map.zoom = 3;
        map.caption = new TextView(main); root.addView(map.caption);
        // Map height is the smaller of 205 dp and a third of the screen.
        root.addView(map, -1, Math.min(main.dp(205),
            main.getResources().getDisplayMetrics().heightPixels / 3));
        if (mark.section != null) { map.review = mark.section;
            // Posted so the section is fitted after the map has been laid out.
            map.post(() -> SectionUI.fit(map, mark.section)); }
        var info = new TextView(main); info.setPadding(24, 12, 24, 12); root.addView(info);
        var text = mark.details() + "\n" + mark.date() + " · "
            + (mark.dir < 0 ? "курс неизвестен" : mark.dir + "°") + "\n"
            + mark.lat + ", " + mark.lon + (mark.error < 0 ? " · вручную" : " ±" + Math.round(mark.error) + " м");
        if (mark.lag > 0) text += "\n"
            + (mark.missed ? ("Сдвиг не применён · мало надёжных точек GPS")
            : (mark.lag == 0 ? "" : ("Задержка " + mark.lag / 10.0 + " с · сдвиг " + mark.offset + " м")));
        text += mark.state == Mark.SENT
            ? ("\nOSM №" + mark.note)
            : mark.state == Mark.UNCERTAIN
            ? "\nСначала проверьте, не создана ли уже заметка в OSM."
            : mark.state == Mark.READY ? ("\n" + mark.message())
            : "\nПодтверждайте только то, что видели на месте.";
        info.setText(text);
        var dialog = new AlertDialog.Builder(main).setTitle(mark.title()).setView(scroll)
            .setNegativeButton("Назад", (ignored, ignoredIndex) -> list(main, mark.state)).create();
        var siblings = group(main, mark.state);
        // Finds this mark among its state siblings; paging wraps, so from index 0 of 3 the back
        // step goes to (0-1+3)%3 = 2.
        for (int index = 0; index < siblings.size(); index++) { if (!siblings.get(index).raw.equals(mark.raw)
            || siblings.size() <= 1) continue; var paging = new LinearLayout(main);
            root.addView(paging); int current = index;
            for (int step : new int[]{-1, 1}) { var page = new Button(main);
                page.setText(step < 0 ? "◀ Назад" : "Далее ▶"); page.setAllCaps(false); page.setTextSize(12);
                page.setOnClickListener(view -> { dialog.dismiss();
                    review(main, siblings.get((current + step + siblings.size()) % siblings.size())); });
                paging.addView(page, new LinearLayout.LayoutParams(0, -2, 1));
            } break;
        }
        // With no active trip, only the details and paging are offered.
        if (!Trip.active()) { info.append("\n" + locked); dialog.show(); return; }
        if (mark.state == Mark.WAIT) { button(main, root, mark.label.equals("?")
            ? ("Да · видел знак " + mark.screen) : "✓ Подтвердить в LIMIT", () -> {
            if (mark.label.equals("?")) mark.label = mark.screen + " км/ч";
            save(main, mark, Mark.CHECKED); dialog.dismiss();
            // After confirming, review moves to the first remaining unconfirmed mark, or back to
            // the menu when none remain.
            var unseen = group(main, 0); if (unseen.isEmpty()) open(main); else review(main, unseen.get(0)); });
            button(main, root, "Позже", dialog::dismiss); }
        // State moves: 1 to 2 queues for OSM, 2 to 1 removes from the queue, 4 to 1 after checking
        // OSM by hand.
        if (mark.state == Mark.CHECKED && !mark.localOnly())
            button(main, root, "Подготовить заметку для OSM", () -> { save(main, mark, Mark.READY); dialog.dismiss(); open(main); });
        if (mark.state == Mark.READY) button(main, root, "Убрать из очереди", () -> { save(main, mark, Mark.CHECKED); dialog.dismiss(); open(main); });
        if (mark.state == Mark.UNCERTAIN || mark.state == Mark.SENT)
            button(main, root, "Посмотреть в OSM", () -> { var address = "https://www.openstreetmap.org/" + (mark.note > 0
                ? ("note/" + mark.note) : ("?layers=N#map=19/" + mark.lat + "/" + mark.lon));
                try { main.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(address))); }
                catch (android.content.ActivityNotFoundException e) { Account.toast(main, "Нет браузера"); } });
        if (mark.state == Mark.UNCERTAIN && !Account.busy) button(main, root,
            "Проверил OSM · заметки нет", () -> { save(main, mark, Mark.CHECKED); dialog.dismiss(); });
        if (mark.state <= Mark.READY && mark.section != null) button(main, root, "Скорость и направление",
            () -> SectionUI.configure(main, mark.section, mark, dialog::dismiss));
        if (mark.state <= Mark.READY && mark.section == null) {
            if (mark.label.equals("?") || mark.label.endsWith("км/ч"))
                button(main, root, mark.label.equals("?") ? "Нет · выбрать скорость"
                    : "Изменить скорость по знаку",
                    () -> { dialog.dismiss(); choose(main, mark); });
            // Moving to the map centre marks the position manual (error -1), drops the time shift
            // and sends the mark back to state 0.
            button(main, root, "Перенести в центр карты", () -> { mark.lat = map.lat;
                mark.lon = map.lon; mark.error = -1; mark.offset = 0; mark.lag = 0; mark.missed = false;
                save(main, mark, Mark.WAIT); dialog.dismiss(); }); }
        // Deletion is hidden for state 4 while an upload is running.
        if (mark.state != Mark.UNCERTAIN || !Account.busy)
            button(main, root, "Удалить с устройства", () -> new AlertDialog.Builder(main)
                .setMessage("Удалить локальную метку?").setNegativeButton("Назад", null)
                .setPositiveButton("Удалить", (ignored, ignoredIndex) -> { change(main, mark.raw, null, false);
                    dialog.dismiss(); }).show());
        dialog.show();
    }

    /**
     * Checks run in order: active trip, no upload running, then a token, otherwise login starts
     * instead.
     */
    static void batch(Main main) {
        if (!writable(main)) return;
        if (Account.busy) { Account.toast(main, "Отправка уже идёт"); return; }
        if (!main.p.contains("token")) { Account.setup(main); return; }
        // Local-only marks never leave the device.
        var queue = group(main, 2); queue.removeIf(Mark::localOnly);
        if (queue.isEmpty()) { Account.toast(main, "Нет личных наблюдений в очереди"); return; }
        var text = new StringBuilder("Публичные заметки OSM с координатами. Отправляйте только собственные наблюдения.\n");
        for (var item : queue) text.append("\n").append(item.message()).append("\n")
            .append(item.lat).append(", ").append(item.lon).append("\n");
        // The confirmation lists each message with its coordinates before publishing the whole
        // queue.
        new AlertDialog.Builder(main).setTitle("Отправить " + queue.size() + " в OSM?")
            .setMessage(text.toString()).setNegativeButton("Отмена", null)
            .setPositiveButton("Отправить", (ignored, ignoredIndex) -> Account.publish(main, queue)).show();
    }

}
