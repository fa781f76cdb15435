/*
 * Handles JSON commands sent by B and answers each one with a status snapshot. `reply` runs one
 * command through `action` and records its feedback. It then reads the trip, preferences, bus, OBD
 * and signal counters into the same result. Setting writes in `apply` are checked against a field
 * table rebuilt by `Menu`, and against the `old` value B last saw. Publishing takes two calls:
 * `preview` or `route` picks a batch or a track and asks `gate` for a ticket, and `send` must
 * present that ticket. `drawMap` turns nearby marks and cell-indexed road segments into metre
 * offsets around a centre point.
 */
package ee.elnonor.limit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Виртуальный hub между A и B: JSON-команды с проверкой old, карта A, предпросмотр GPX/OSM.
final class Remote {
    final Link host;
    final SharedPreferences p;
    /**
     * Reported to B as "rev" in the reply snapshot.
     */
    int revision;
    /**
     * Last `PointSignal.serial` seen when a reply finished; a mismatch makes "flash18" true for
     * one reply, then this catches up.
     */
    int eventSeen = PointSignal.serial;
    /**
     * Last `PointSignal.sequence` seen; "edge25" is sent only in the first reply after the
     * sequence moves.
     */
    int edgeSeen = PointSignal.sequence;
    /**
     * Track chosen by `prepareRoute`, or null when the name or file was rejected; read by the
     * "route" preview and by "send".
     */
    Route route;
    /**
     * Marks picked by "preview"; "route" sets it to null, and `send` uses that null to upload the
     * route instead of notes.
     */
    ArrayList<Mark> batch;
    /**
     * Holds the publish ticket; cleared on every new preview and after each send attempt, so a
     * ticket works at most once.
     */
    final PublishGate gate = new PublishGate();
    /**
     * Local road data for "detail" when no trip has roads; reloaded only when `MapUpdate.date`
     * differs from `mapTime`.
     */
    Roads cached;
    long mapTime;

    Remote(Link host) {
        this.host = host;
        this.p = host.prefs;
    }

    /**
     * Each field array is [key, title, current, min, max, category] as built by `Menu` at call
     * time. Example: "quick0" is currently 1; B sends v=0 with old=1; the range 0..1 and the old
     * value both match, so false is stored.
     */
    String apply(JSONObject request, Trip trip) throws Exception {
        String key = request.getString("key");
        int value = request.getInt("v");
        JSONArray description = new Menu(host).fields.get(key);
        // A fresh `Menu` is built per call, so unknown keys and out-of-range values are refused
        // against the current preferences.
        if (description == null || value < description.getInt(3) || value > description.getInt(4)) return "Недоступно";
        // A request without "old" compares against -999, so it passes only if the current value
        // happens to equal -999.
        if (description.getInt(2) != request.optInt("old", -999)) return "Параметр изменился на A";
        // Any field whose max is 1 is stored as a boolean (non-zero means true); all others are
        // stored as ints.
        if (description.getInt(4) == 1) p.edit().putBoolean(key, value != 0).apply();
        else p.edit().putInt(key, value).apply();
        if (key.equals("keep26")) Obd.sync(host);
        if (key.equals("transparency")) Scan.refreshOpacity();
        if (trip != null) {
            if (key.equals("frameBoot") && value == 0) trip.hidePending();
            // The pattern matches only the four keys Hw, Hh, Vw and Vh. A trailing w sets width,
            // otherwise height. The window is then repositioned, updated and remembered in that
            // order.
            if (key.matches("[HV][wh]") && trip.lp != null) {
                if (key.endsWith("w")) trip.lp.width = value;
                else trip.lp.height = value;
                trip.position();
                trip.updateWindows();
                trip.remember();
            }
            // Every accepted key re-renders an existing trip, not only the layout keys.
            trip.render();
        }
        if (QuickBar.active != null) QuickBar.active.update();
        Main menu = Main.visibleMain;
        // The menu on A is redrawn only while it has focus and no quick bar is open.
        if (menu != null && menu.hasWindowFocus() && QuickBar.active == null) menu.show();
        return "✓ Сохранено на A";
    }

    void prepareRoute(String name) {
        // Cleared first, so a rejected name never leaves an older track selected.
        route = null;
        // Only 10 to 16 digits plus ".csv" are accepted; no separators can reach the `File` path.
        if (!name.matches("[0-9]{10,16}[.]csv")) return;
        File file = new File(Tracks.dir(host), name);
        // A track still being recorded, or one of 12,000,000 bytes or more, is skipped, and a
        // parse failure also leaves `route` null.
        if (!Tracks.active(file) && file.length() < 12_000_000) {
            try {
                route = new Route(file);
            } catch (Exception ignored) {}
        }
    }

    /**
     * The checks run in order: publish permission, stored token, no upload in progress. Only when
     * all pass is a ticket, bound to the token and the current `elapsedRealtime`, put into
     * `result` with the preview text. The empty return then means no error message.
     */
    String authorize(JSONObject result, String preview) throws Exception {
        if (!p.getBoolean("publish16", false))
            return "На A повторно выберите B и разрешите публикацию";
        if (!p.contains("token"))
            return "На A войдите в OSM через «Треки и метки»";
        if (Account.busy) return "Уже идёт отправка";
        result.put("ticket", gate.issue(p.getString("token", ""),
                SystemClock.elapsedRealtime())).put("preview", preview);
        return "";
    }

    String action(JSONObject request, JSONObject result) throws Exception {
        String operation = request.optString("op");
        // Only op names of 1 to 24 letters or digits are journaled, and routine "poll" and "state"
        // requests are skipped.
        if (!operation.isEmpty() && !operation.equals("poll") && !operation.equals("state")
                && operation.matches("[a-zA-Z0-9]{1,24}")) Journal.log("B command=" + operation);
        // -1 when absent; most branches treat it as an unknown code.
        int value = request.optInt("v", -1);
        Trip trip = Trip.current;
        Main menu = Main.visibleMain;
        // Placed after the logging step, so an empty op is a plain status poll with no side
        // effects.
        if (operation.isEmpty()) return "";
        // While no trip is active, these changing commands are refused and B stays read-only.
        if (!Trip.active() && operation.matches("approve|edit|queue|remove|send|undo|mark|ab33"))
            return "Только просмотр. Нажмите шестерёнки, чтобы включить работу";
        switch (operation) {
            case "settings":
                // Entries come out in `Menu` insertion order: quick entries first, then whatever
                // the option callbacks added.
                result.put("settings", new JSONArray(new Menu(host).fields.values()));
                return "";
            case "model27":
                return ObdPicker.choose(host, value);
            case "cal281":
                return Obd.engine.calibrate(host);
            case "obd26":
                return ObdPicker.act(host, value, request.optString("key", ""));
            case "lock":
                if (trip == null || trip.panel == null)
                    return "Включите флоат на A";
                trip.editPosition(p.getBoolean("lock", true));
                return "✓";
            case "frame": {
                // Values 0, 11 and 12 work whatever the frame state. 1 locks, 2 centres, and 3..10
                // nudge; these need an existing unlocked frame.
                Scan live = Scan.live;
                if (value == 0) {
                    if (live != null && !live.locked) return "Редактирование уже включено";
                    if (!Settings.canDrawOverlays(host)) return "На A разрешите показ поверх приложений";
                    host.startService(new Intent(host, Scan.class).setAction("edit"));
                    return "✓ Настройка рамки";
                }
                if (value == 11) {
                    if (live != null) live.stopSelf();
                    if (trip != null) trip.hidePending();
                    return "✓ Рамка скрыта";
                }
                if (value == 12) {
                    if (trip == null) return "Начните поездку";
                    if (live != null && live.proj != null)
                        return "Захват уже активен";
                    // An open frame is saved before `Scan.saved` is checked, so unsaved edits
                    // count.
                    if (live != null) live.save();
                    if (!Scan.saved(host)) return "Сначала настройте рамку";
                    return host.window.request(104);
                }
                if (live == null || live.locked) return "Сначала разблокируйте рамку";
                if (value == 1) {
                    live.lock(true);
                    // With no capture running, the locked frame shows its saved state and the
                    // service stops.
                    if (live.proj == null) {
                        live.showSaved = true;
                        live.stopSelf();
                    }
                    return "✓ Рамка закреплена";
                }
                if (value == 2) {
                    host.startService(new Intent(host, Scan.class).setAction("center"));
                    return "✓";
                }
                // Nudge size is four density units with a floor of 2 px. Example: density 2.75
                // gives round(11.0) = 11 px; density 0.25 gives 1, raised to 2.
                int step = Math.max(2, Math.round(live.displayMetrics.density * 4));
                WindowManager.LayoutParams lp = live.layoutParams;
                if (value == 3) lp.x -= step;
                if (value == 4) lp.x += step;
                if (value == 5) lp.y -= step;
                if (value == 6) lp.y += step;
                if (value == 7) lp.width -= step;
                if (value == 8) lp.width += step;
                if (value == 9) lp.height -= step;
                if (value == 10) lp.height += step;
                // Size is clamped to 32..screen first and position second, so the box stays fully
                // on screen. Example: width 1100 on a 1080 screen becomes 1080 and x becomes 0.
                // Codes outside 3..10 still clamp and update.
                lp.width = Math.min(live.displayMetrics.widthPixels, Math.max(32, lp.width));
                lp.height = Math.min(live.displayMetrics.heightPixels, Math.max(32, lp.height));
                lp.x = Math.max(0, Math.min(live.displayMetrics.widthPixels - lp.width, lp.x));
                lp.y = Math.max(0, Math.min(live.displayMetrics.heightPixels - lp.height, lp.y));
                live.windowManager.updateViewLayout(live.box, lp);
                return "✓ " + lp.x + ", " + lp.y + "  ·  " + lp.width + "×" + lp.height;
            }
            case "bias":
                if (trip == null || trip.motion == null)
                    return "Начните поездку";
                trip.motion.clearBias();
                return "✓ Сброшено";
            case "mark":
                if (value < 0 || value >= QuickChoice.names.length)
                    return "Нет знака";
                // "lag23" defaults to 0 when B does not send it.
                return LocalData.write(host, value, request.optInt("lag23", 0));
            case "undo":
                if (!request.has("key")) return "Обновите Console до Beta 18";
                return UndoControl.change(host, request.optString("key"));
            case "drive":
                if (value == 1) return host.window.start();
                if (value == 0) return host.window.stop();
                return "Недоступно";
            case "rec":
                if (!Trip.active()) return "Начните поездку";
                // Toggles only when the recording state differs from the one asked for (v=1 means
                // on), so repeating the command does nothing.
                if ((trip.tracks.file != null) != (value == 1)) trip.tracks.toggle();
                return trip.tracks.file == null ? "✓ REC остановлена" : "✓ Запись включена";
            case "ab33": {
                String abMessage = AB.command(host, value, request.optString("key", ""));
                // A successful v=1 also tells B to show its chooser.
                if (value == 1 && abMessage.startsWith("✓")) result.put("abChoose", true);
                return abMessage;
            }
            case "source31":
                return Bus.apply(p, value);
            case "open":
                // Value 2 flips the stored overlay flag; 103 forces `mode(true, true)`; other
                // unmatched values go to `window.request`.
                if (value == 2) return host.window.mode(!p.getBoolean("overlay", true), false);
                if (value == 103) return host.window.mode(true, true);
                if (value == 6) {
                    MapUpdate.start(host, p.getBoolean("et", false));
                    return "Проверка базы на A";
                }
                if (value == 10) {
                    if (!Trip.active()) return "Начните поездку";
                    Main.calibrate(host);
                    return "Проверка калибровки на A";
                }
                return host.window.request(value);
            case "surface":
                // Only 0 and 1 are valid; 1 selects the true mode.
                return value == 0 || value == 1 ? host.window.mode(value == 1, false) : "Недоступно";
            case "set":
                return apply(request, trip);
            case "marks": {
                JSONArray marks = new JSONArray();
                ArrayList<Mark> all = LocalData.marks(host);
                // `v` is a start index, not a page number, and negatives become 0. Example: v=50
                // returns items 50..74 along with the total count.
                int page = Math.max(0, value);
                for (int i = page; i < all.size() && i < page + 25; i++) {
                    Mark item = all.get(i);
                    // Row layout is [raw, title, date, text, state, localOnly]; the raw string is
                    // what later commands send back as "key".
                    marks.put(new JSONArray().put(item.raw)
                            .put(item.title()).put(item.date())
                            .put(item.details() + "\n" + item.lat + ", " + item.lon
                                    + "  ·  " + (item.dir < 0 ? "—" : item.dir + "°")
                                    + "\n" + Mark.states[item.state])
                            .put(item.state).put(item.localOnly()));
                }
                result.put("marks", marks).put("total", all.size()).put("page", page);
                return "";
            }
            case "detail": {
                String raw = request.getString("key");
                // The raw string must still be in the stored "notes" set; otherwise B's list is
                // out of date.
                if (!p.getStringSet("notes", Collections.emptySet()).contains(raw))
                    return "Обновите список";
                Mark exact = new Mark(raw);
                result.put("detail", new JSONArray().put(raw).put(exact.title()).put(exact.date())
                        .put(exact.details() + "\n" + exact.lat + ", " + exact.lon + "  ·  "
                                + (exact.dir < 0 ? "—" : exact.dir + "°")
                                + "\n" + (exact.error >= 0 ? "GPS ±" + Math.round(exact.error) + " м · " : "")
                                + Mark.states[exact.state]
                                + (exact.note > 0 ? " · OSM №" + exact.note : "")
                                + (exact.missed ? "\nНет сдвига"
                                : exact.lag > 0 ? "\nСдвиг " + exact.offset + " м" : ""))
                        .put(exact.state).put(exact.localOnly()));
                if (mapTime != MapUpdate.date(host)) {
                    mapTime = MapUpdate.date(host);
                    cached = MapUpdate.local(host);
                }
                if (exact.section != null) {
                    JSONArray outline = new JSONArray();
                    // Points are packed longs unpacked by `Section.x` and `Section.y` into a flat
                    // x,y list.
                    for (long point : exact.section.pts)
                        outline.put(Section.x(point)).put(Section.y(point));
                    result.put("section", outline).put("way", exact.section.dir);
                }
                // Trip roads are preferred over the cached local data; a detail map has no
                // heading, so course is 0.
                drawMap(result, exact.lon, exact.lat, 0,
                        trip != null && trip.roads != null ? trip.roads : cached);
                return "";
            }
            case "count":
            case "zero":
            case "distance": {
                // Without a trip, the saved home `State` is changed and then refreshed.
                State state = trip == null ? Home.load(host) : trip.s;
                if (operation.equals("distance")) {
                    // Clearing `prev` also makes the reply report "lost" until a new position
                    // arrives.
                    state.millimetres = 0;
                    if (trip != null)
                        trip.prev = null;
                }
                else if (operation.equals("zero"))
                    state.count = 0;
                else if (value == 1 || value == -1)
                    state.count = Math.max(0, state.count + value);
                else
                    return "Команда отклонена";
                // Both fields are written whichever one changed.
                p.edit().putInt("count", state.count)
                        .putLong("distance", state.millimetres).apply();
                if (trip != null) trip.render();
                Home.refresh(host, state);
                return "✓";
            }
            case "sense21":
                // A reply counts only with a trip, v of 0 or 1, and an `answer` that accepts the
                // key; anything else is reported as a withdrawn question.
                if (trip != null && (value == 0 || value == 1))
                    if (trip.sense.answer(request.optString("key"), value == 1))
                        return value == 1 ? "✓ RoadSense · сохранено" : "✓ Пропущено";
                return "Вопрос снят";
            case "approve": {
                String approved = request.getString("key");
                if (!p.getStringSet("notes", Collections.emptySet()).contains(approved))
                    return "Метка изменилась";
                Mark exactMark = new Mark(approved);
                // Only state 0 can be approved. A "?" label is replaced by the screen reading in
                // km/h before the mark moves to state 1.
                if (exactMark.state != Mark.WAIT) return "Уже проверена";
                if (exactMark.label.equals("?")) exactMark.label = exactMark.screen + " км/ч";
                exactMark.state = Mark.CHECKED;
                return Drafts.change(host, approved, exactMark.encode(), true)
                        ? "✓ Подтверждено в LIMIT" : "Ошибка";
            }
            case "edit":
            case "queue":
            case "remove": {
                String editKey = request.getString("key");
                // The mark must still be listed and no upload may be running, so a note being sent
                // is not changed under it.
                if (!p.getStringSet("notes", Collections.emptySet()).contains(editKey) || Account.busy)
                    return "Обновите список";
                Mark editing = new Mark(editKey);
                // Marks in states above 2 can be neither edited nor removed.
                if (editing.state > Mark.READY) return "Запись защищена";
                if (operation.equals("remove"))
                    return Drafts.change(host, editKey, null, true)
                            ? "✓ Удалено с A" : "Ошибка";
                // Marks with a section accept only choice indexes below 12.
                if (operation.equals("edit") && editing.section != null && value >= QuickChoice.SPEEDS)
                    return "Выберите скорость";
                if (operation.equals("edit") && value >= 0 && value < QuickChoice.names.length) {
                    editing.label = QuickChoice.label(value);
                    editing.state = Mark.WAIT;
                } else if (operation.equals("queue") && ((editing.state == Mark.CHECKED && !editing.localOnly()) || editing.state == Mark.READY)) {
                    editing.state = 3 - editing.state;
                } else {
                    return "Проверьте метку";
                }
                return Drafts.change(host, editKey, editing.encode(), true)
                        ? "✓ " + Mark.states[editing.state] : "Ошибка";
            }
            case "preview": {
                // The old ticket is dropped before building, so it cannot send this new batch.
                gate.clear();
                batch = new ArrayList<>();
                StringBuilder body = new StringBuilder(
                        "Публичные заметки OSM. Подтверждаю собственные наблюдения на месте.\n");
                for (Mark item : LocalData.marks(host)) {
                    // Takes at most 10 queued (state 2), non-local marks in `LocalData` order, and
                    // lists each message with its coordinates in the preview.
                    if (item.state == Mark.READY && !item.localOnly()) {
                        batch.add(new Mark(item.raw));
                        body.append("\n").append(item.message()).append("\n")
                                .append(item.lat).append(", ").append(item.lon).append("\n");
                        if (batch.size() == 10) break;
                    }
                }
                if (batch.isEmpty())
                    return "Очередь пуста · добавьте проверенные метки";
                return authorize(result, "Отправить " + batch.size() + "?\n" + body);
            }
            case "route": {
                gate.clear();
                batch = null;
                if (route == null) return "Выберите завершённый трек до 12 МБ";
                JSONArray geometry = new JSONArray();
                // Stride is ceil(size/250), so at most 250 points are sent. Example: 1000 fixes
                // give stride 4 and 250 points; 1001 give stride 5 and 201 points. Coordinates are
                // sent as truncated ints of degrees × 100000.
                int stride = Math.max(1, (route.size() + 249) / 250);
                for (int i = 0; i < route.size(); i += stride) {
                    Route.Fix point = route.get(i);
                    geometry.put((int) (point.lon * 100000)).put((int) (point.lat * 100000));
                }
                result.put("path", geometry)
                        .put("description", Tracks.date(route.file) + " · " + route.summary());
                // A preference named after the file marks it as already uploaded; the path is
                // still returned for display.
                if (p.contains(route.file.getName())) return "Трек уже отправлен";
                return authorize(result, "Загрузить GPX в OSM с видимостью private? "
                        + "Точки могут использоваться в обезличенном виде. Проверьте маршрут и адреса.\n"
                        + Tracks.date(route.file) + " · " + route.summary());
            }
            case "send":
                // The ticket must match the current time window, publish flag and token; otherwise
                // B must open the preview again.
                if (!gate.consume(request.optString("key"), SystemClock.elapsedRealtime(),
                        p.getBoolean("publish16", false),
                        p.getString("token", ""))) return "Откройте предпросмотр заново";
                gate.clear();
                if (Account.busy || !p.getBoolean("publish16", false))
                    return "Проверьте доступ OSM";
                // Every batched mark is rechecked against the current notes set, and the route is
                // rechecked for upload state and recording, because things may have changed since
                // the preview.
                if (batch != null) {
                    for (Mark item : batch)
                        if (!p.getStringSet("notes", Collections.emptySet()).contains(item.raw))
                            return "Очередь изменилась";
                    Account.publish(host, batch);
                } else {
                    if (route == null || p.contains(route.file.getName())
                            || Tracks.active(route.file)) return "Обновите треки";
                    Account.upload(host, route);
                }
                return "Отправка через A…";
            case "tracks": {
                // Only all-digit ".csv" names are listed. Reverse `File` ordering is lexicographic
                // by path, so among equal-length names the larger numbers come first. The list is
                // capped at 100 rows.
                File[] files = Tracks.dir(host).listFiles((folder, name) -> name.matches("[0-9]+[.]csv"));
                JSONArray rows = new JSONArray();
                if (files != null) {
                    Arrays.sort(files, Collections.reverseOrder());
                    for (File file : files) {
                        rows.put(new JSONArray().put(file.getName()).put((Tracks.active(file) ? "REC · " : "")
                                + Tracks.date(file) + " · " + file.length() / 1024 + " КБ"
                                + (p.contains(file.getName()) ? " ✓" : "")));
                        if (rows.length() == 100) break;
                    }
                }
                result.put("tracks", rows);
                return "";
            }
        }
        return "Неизвестная команда";
    }

    JSONObject reply(JSONObject request) throws Exception {
        JSONObject result = new JSONObject();
        // The sequence is captured before `action`, so `Feedback.command` learns whether the
        // command changed `PointSignal.sequence`.
        int command = PointSignal.sequence;
        try {
            String message = action(request, result);
            result.put("msg", message);
            PointSignal.flash(Feedback.command(request.optString("op", ""), message,
                    command != PointSignal.sequence));
        } catch (Exception error) {
            // Only the exception class name is logged, and the status snapshot below is still
            // built.
            Journal.log("B error=" + error.getClass().getSimpleName());
            result.put("msg", "Ошибка на A · проверьте состояние");
        }
        Trip trip = Trip.current;
        State state = trip == null ? Home.load(host) : trip.s;
        result.put("abState", AB.state(host))
                .put("abKey", AB.token(host))
                .put("abTitle", AB.title(host));
        result.put("origin23", state.personal ? "LIMIT" : state.frame > 0 ? "Экран" : "OSM");
        result.put("sessions32", Obd.engine.sessions).put("timeouts32", Obd.engine.timeouts)
                .put("softProbes32", Obd.engine.probes)
                .put("lastCycle32", Obd.engine.latency);
        result.put("report31", Bus.report(p)).put("tyre31", Bus.warning());
        // Source precedence: empty for a negative speed, then the bus name, then OBD, IMU, and
        // last GPS.
        result.put("source27", state.speed < 0 ? "" : !state.bus.isEmpty() ? state.bus
                : state.obd ? "OBD" : state.estimated ? "IMU" : "GPS")
                .put("speed", state.speed).put("limit", state.limit).put("screen", Scan.reading())
                .put("count", state.count).put("km", state.millimetres / 1_000_000d)
                .put("drive", Trip.active()).put("rec", trip != null && trip.tracks.file != null)
                .put("gap", p.getInt("gap", 10)).put("estimated", state.estimated)
                .put("battery", host.getSystemService(BatteryManager.class)
                        .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                .put("notice", state.noticeEnd > SystemClock.elapsedRealtime() ? state.notice : "")
                .put("auto", trip != null && trip.recording()
                        && p.getBoolean("auto15", false))
                .put("osm", Account.report).put("rev", revision).put("float", p.getBoolean("overlay", true))
                .put("frame", Scan.status());
        // A question is sent only while its deadline is ahead; ttl21 is the time remaining.
        if (trip != null && trip.sense.id != null && trip.sense.deadline > trip.now())
            result.put("sense21", trip.sense.id).put("type21", trip.sense.kind)
                    .put("ttl21", trip.sense.deadline - trip.now());
        // Bus modes 4 and up count as live; mode 5 is labelled ABS, the others CAN.
        boolean live = Bus.mode(p) >= 4;
        String stream = Bus.mode(p) == 5 ? "ABS" : "CAN";
        boolean fresh = Bus.fresh(SystemClock.elapsedRealtime());
        // Level 2 is verified, 1 has a pace value but no verification, and 3 covers stale or
        // absent data. The cal281 text follows the level when live, else the OBD engine's
        // progress.
        int level = !fresh ? 3 : Bus.verified ? 2 : Bus.pace.last >= 0 ? 1 : 3;
        result.put("obdStatus26", ObdPicker.summary(host))
                .put("stream31", live ? stream : "OBD")
                .put("phase281", live ? level : Obd.engine.phase(p))
                .put("cal281", live ? level == 2 ? "GPS ↔ " + stream
                        : level == 1 ? (int) Bus.pace.gps + " м"
                        : stream + " · ожидание GPS и данных"
                        : Obd.engine.progress(p));
        // The device and model lists are heavy, so they are sent only on request or for "obd26".
        if (request.optBoolean("list26") || "obd26".equals(request.optString("op")))
            result.put("devices26", ObdPicker.rows()).put("models27", new JSONArray(Arrays.asList(Profiles.models)));
        if (Obd.live != null && p.getBoolean("obdInfo", false))
            result.put("obd21", Obd.engine.line(Obd.live));
        result.put("surface19", RemoteWindow.surface()).put("result19", host.window.feedback)
                .put("seq19", host.window.revision);
        result.put("event18", p.getString("lastEvent18", ""))
                .put("color18", p.getInt("lastColor18", 0xff52caff))
                .put("flash18", eventSeen != PointSignal.serial)
                .put("undo18", UndoControl.id(p))
                .put("canUndo18", !UndoControl.target(p).isEmpty())
                .put("restore18", UndoControl.restoring(p));
        if (edgeSeen != PointSignal.sequence) result.put("edge25", PointSignal.edge);
        // Updated after both checks, so each change is reported once.
        edgeSeen = PointSignal.sequence;
        eventSeen = PointSignal.serial;
        if (trip == null || trip.prev == null) result.put("lost", true);
        // A map is attached only to op-less polls that ask for one and have a position.
        if (!request.has("op") && request.optBoolean("map") && trip != null && trip.prev != null)
            map(result, trip);
        return result;
    }

    void map(JSONObject result, Trip trip) throws Exception {
        // Uses the snapped position when the trip is snapped, and a heading of 0 when the fix has
        // no bearing.
        Location point = trip.prev;
        drawMap(result, trip.snapped ? trip.snap.lon : point.getLongitude(),
                trip.snapped ? trip.snap.lat : point.getLatitude(),
                point.hasBearing() ? point.getBearing() : 0, trip.roads);
    }

    void drawMap(JSONObject result, double lon, double lat, float course, Roads data) throws Exception {
        // 111,320 m per degree of latitude is scaled by cos(lat) for longitude. Example: at 60° a
        // degree east is about 55,660 m.
        double east = 111_320 * Math.cos(Math.toRadians(lat));
        JSONArray lines = new JSONArray(), dots = new JSONArray();
        result.put("lat", lat).put("lon", lon).put("course", course)
                .put("lines", lines).put("dots", dots);
        for (Mark item : LocalData.marks(host)) {
            // Marks within ±450 m in both axes become dots, with titles cut to 16 characters; at
            // most 25 are kept.
            int x = (int) ((item.lon - lon) * east), y = (int) ((item.lat - lat) * 111_320);
            if (Math.abs(x) < 450 && Math.abs(y) < 450)
                dots.put(new JSONArray().put(x).put(y)
                        .put(item.title().substring(0, Math.min(16, item.title().length()))));
            if (dots.length() >= 25) break;
        }
        if (data == null) return;
        // A duplicate gives an independent position, so the shared road buffer is not moved.
        ByteBuffer copy = data.data.duplicate();
        // Cells are whole hundredths of a degree, with the key cellX*10000+cellY. The loop scans
        // the 3×3 cells around the centre, and `offset[index]..offset[index+1]` is each cell's
        // byte range.
        for (int cellX = (int) (lon * 100) - 1; cellX <= (int) (lon * 100) + 1; cellX++)
            for (int cellY = (int) (lat * 100) - 1; cellY <= (int) (lat * 100) + 1; cellY++) {
                int index = Arrays.binarySearch(data.keys, cellX * 10000 + cellY);
                if (index < 0) continue;
                ((Buffer) copy).position(data.offset[index]);
                while (copy.position() < data.offset[index + 1]) {
                    // Each segment is four shorts and two bytes (10 bytes). The shorts are 1e-5
                    // degree offsets from the cell corner at cell*1000. Example: lon 24.75 gives
                    // cell 2475, with base 2,475,000 × 1e-5 = 24.75°. Y uses 1.1132 m per 1e-5
                    // degree.
                    int x1 = (int) ((copy.getShort() + cellX * Section.TILE_E5 - lon * 100_000)
                            * east / 100_000);
                    int y1 = (int) ((copy.getShort() + cellY * Section.TILE_E5 - lat * 100_000)
                            * 1.1132);
                    int x2 = (int) ((copy.getShort() + cellX * Section.TILE_E5 - lon * 100_000)
                            * east / 100_000);
                    int y2 = (int) ((copy.getShort() + cellY * Section.TILE_E5 - lat * 100_000)
                            * 1.1132);
                    int forward = copy.get() & 255, backward = copy.get() & 255;
                    // A segment is skipped only when its bounding box lies wholly outside ±370 m.
                    if (Math.min(x1, x2) > 370 || Math.max(x1, x2) < -370 ||
                            Math.min(y1, y2) > 370 || Math.max(y1, y2) < -370) continue;
                    // Five numbers are written per segment; the last is the forward byte, or the
                    // backward byte when forward is 255. The cap of 2600 numbers is 520 segments.
                    lines.put(x1).put(y1).put(x2).put(y2).put(forward == 255 ? backward : forward);
                    if (lines.length() >= 2600) return;
                }
            }
    }

    /**
     * Collects option entries as field arrays instead of views; `check` and `bar` store entries
     * under the current category, and buttons add nothing.
     */
    static class Menu extends Options {
        LinkedHashMap<String, JSONArray> fields = new LinkedHashMap<>();

        Menu(Link host) {
            make(new ContextThemeWrapper(host, android.R.style.Theme_Material), Trip.current);
            category = "Быстрые кнопки и предупреждения";
            // The master switch defaults to on; each quick entry defaults to
            // `QuickChoice.defaultOn(i)`.
            fields.put("quickOn", new JSONArray().put("quickOn").put("Быстрые отметки на A")
                    .put(prefs.getBoolean("quickOn", true) ? 1 : 0).put(0).put(1).put(category));
            for (int i = 0; i < QuickChoice.names.length; i++) {
                String key = "quick" + i;
                fields.put(key, new JSONArray().put(key).put("A · " + QuickChoice.label(i))
                        .put(prefs.getBoolean(key, QuickChoice.defaultOn(i)) ? 1 : 0)
                        .put(0).put(1).put(category));
            }
        }

        @Override
        void check(String title, String key) {
            // Only the listed keys, plus any key starting with "warn15", default to true; all
            // other checkboxes default to false.
            boolean fallback = key.equals("retract18") || key.equals("mapHeader")
                    || key.equals("snap") || key.equals("local15")
                    || key.equals("frameBoot") || key.startsWith("warn15");
            fields.put(key, new JSONArray().put(key).put(title)
                    .put(prefs.getBoolean(key, fallback) ? 1 : 0).put(0).put(1).put(category));
        }

        @Override
        void bar(String title, String key, int value, int min, int max) {
            // The value is stored as given, with the caller's range, for `apply` to check against.
            fields.put(key, new JSONArray().put(key).put(title)
                    .put(value).put(min).put(max).put(category));
        }

        @Override
        void button(String title, View.OnClickListener action) {}
    }
}
