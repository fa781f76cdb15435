/*
 * Turns a stream of signed readings z, taken with the trip's latest location fix, into
 * road-surface marks. tick keeps mode equal to the roadMode setting, which is 0 whenever the trip
 * is not recording, and it also expires open questions. sample projects a strong reading onto the
 * road as hit, follows that hit until it settles, and classifies it with SenseLogic. In mode 2,
 * marks and per-stretch roughness scores are stored directly; in mode 1 each mark is asked about
 * in a dialog and stored only when the answer is yes. store appends one tab-separated line in the
 * background, and journal shows recent lines on a map.
 */
package ee.elnonor.limit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

final class Sense {
    final Trip trip;
    /**
     * time is the last moment within a hit when |z| exceeded 1.1, since is when the hit began,
     * deadline ends the open question, quiet blocks new hits until then, and last is the previous
     * sample time.
     */
    long time, since, deadline, quiet, last;
    int n, mode;
    /**
     * metres, energy and n accumulate the current stretch in mode 2; high, low and first hold the
     * extremes and the first reading of the hit in progress.
     */
    double metres, energy, high, low, first;
    /**
     * hit is the projected spot of the bump being followed, origin starts the current stretch,
     * previous is the last fix counted into it, and pending is where the open question was raised.
     */
    Location hit, origin, previous, pending;
    String id, kind;
    AlertDialog dialog;

    Sense(Trip owner) { trip = owner; }

    int setting() { return trip.recording() ? trip.p.getInt("roadMode", 0) : 0; }

    /**
     * Drops the stretch and any hit in progress but keeps an open question and the quiet period.
     */
    void clear() { n = 0; metres = energy = 0; hit = previous = origin = null; last = 0; }
    void stop() { clear(); dismiss(); mode = 0; }
    void dismiss() { id = null; if (dialog != null) dialog.dismiss(); dialog = null; }

    void tick() {
        // A changed setting discards all state and any dialog before the new mode is adopted;
        // until tick runs, sample ignores input because mode differs from the setting.
        if (mode != setting()) { stop(); mode = setting(); }
        if (id != null && trip.now() >= deadline) dismiss();
    }

    void sample(long now, double z) {
        if (mode == 0 || mode != setting()) return;
        Location loc = trip.prev;
        // All partial state is thrown away when the fix is older than 1.6 s or stamped later than
        // now, has accuracy above 15, or lacks a bearing or a speed.
        if (loc == null || now - trip.lastFix > 1600 || now < trip.lastFix || loc.getAccuracy() > 15
                || trip.s.speed < 10 || !loc.hasBearing() || !loc.hasSpeed()) { clear(); return; }
        // More than 300 ms between samples, or time not moving forward, restarts accumulation.
        if (now - last > 300 || now <= last) clear();
        last = now;
        if (mode == 2) {
            if (origin == null) origin = new Location(loc);
            // The same fix object serves many samples, so distance is added only when a new fix
            // arrives.
            if (previous != null && previous != loc) {
                long dt = loc.getElapsedRealtimeNanos() - previous.getElapsedRealtimeNanos();
                // Distance is the average speed times the interval: fixes 1 s apart at 12 and 14
                // m/s give 13 m.
                double move = dt * 1e-9 * (loc.getSpeed() + previous.getSpeed()) / 2;
                // A gap over 2.2 s, or a GPS distance more than 15 m off that estimate, discards
                // the stretch.
                if (dt > 2200000000L || Math.abs(loc.distanceTo(previous) - move) > 15) { clear(); return; }
                metres += move;
                // n counts samples, not fixes; a mean z² of 2.56 gives RMS 1.6, and 1.6·25 = 40
                // yields a score of 60.
                if (metres >= 20 && n >= 8) {
                    store("Участок " + Math.round(metres) + " м · " + SenseLogic.score(energy, n) + "/100", origin, loc);
                    // The next stretch starts at this fix, so stretches join end to end.
                    origin = new Location(loc); n = 0; metres = energy = 0;
                }
            }
            previous = loc; n++; energy += z * z;
        }
        // Mode 2 accumulation above still runs while a question is open or the quiet period lasts.
        if (id != null || now < quiet) return;
        if (hit == null) {
            if (Math.abs(z) < (mode == 2 ? 4.8 : 3.2)) return;
            hit = new Location(loc);
            hit.setTime(loc.getTime() + now - trip.lastFix);
            // The fix is moved forward along its bearing by the time since it was taken: 500 ms at
            // 20 m/s gives d = 10 m, converted at 111320 m per degree of latitude and at that
            // times cos(latitude) for longitude.
            double d = (now - trip.lastFix) * loc.getSpeed() / 1e3f;
            double radians = Math.toRadians(loc.getBearing());
            hit.setLatitude(loc.getLatitude() + Math.cos(radians) * d / 111320);
            hit.setLongitude(loc.getLongitude() + Math.sin(radians) * d / (111320 * Math.cos(Math.toRadians(loc.getLatitude()))));
            high = low = first = z;
            time = since = now;
            return;
        }
        high = Math.max(high, z); low = Math.min(low, z);
        if (Math.abs(z) > 1.1) time = now;
        // The hit ends after 160 ms without |z| above 1.1, or 1.1 s after it began; until then
        // only the extremes are updated.
        if (now - time < 160 && now - since < 1100) return;
        Location detected = hit;
        hit = null;
        // A swing under 4 is dropped without starting a quiet period.
        if (high - low < 4) return;
        // length is the active span in metres: 200 ms at 15 m/s gives 3 m.
        String text = SenseLogic.kind(low, high, first, (time - since) * detected.getSpeed() / 1e3f);
        // Silence lasts 15 s after a question and 2.5 s after an automatic mark.
        quiet = now + (mode == 1 ? 15000 : 2500);
        if (mode == 2) store("Авто · возможно " + text, detected, null);
        else ask(text, detected);
    }

    void ask(String text, Location at) {
        Journal.log("RoadSense question");
        // The question is registered before a window is looked up, so without a window it still
        // blocks detection until tick expires it 10 s later.
        id = UUID.randomUUID().toString(); kind = text; pending = at; deadline = trip.now() + 10000;
        // Each callback carries its own id, so buttons on an older dialog are rejected by answer.
        String questionId = id;
        ContextWrapper parent = Main.visibleMain != null ? Main.visibleMain : trip.attached() ? trip : null;
        if (parent == null) return;
        dialog = new AlertDialog.Builder(parent, android.R.style.Theme_Material_Dialog_Alert).setTitle(text + "?")
                .setMessage("RoadSense · без ответа метка исчезнет")
                .setPositiveButton("Да", (d, c) -> answer(questionId, true))
                .setNegativeButton("Нет", (d, c) -> answer(questionId, false))
                .setOnCancelListener(d -> answer(questionId, false)).create();
        if (!Drafts.display(parent, dialog)) dialog = null;
    }

    boolean answer(String expectedId, boolean yes) {
        // Only mode 1, the current id and a time before deadline are accepted; anything else
        // returns false and changes nothing. Cancelling counts as a no.
        if (!SenseLogic.accept(id, expectedId, trip.now(), deadline, setting())) return false;
        // Clearing id here makes a repeated click on the same dialog fail the check.
        dismiss();
        if (yes) store("Подтверждено · " + kind, pending, null);
        return true;
    }

    static File file(Context c) { return new File(c.getFilesDir(), "roadsense21.txt"); }

    void store(String text, Location a, Location b) {
        if (!trip.recording()) return;
        Journal.log("RoadSense save");
        if (mode == 2 && setting() == 2 && RoadSync.enabled(trip)) RoadSync.enqueue(trip, text, a, b);
        // After the readable text come four tab-separated numbers (start latitude and longitude,
        // then end latitude and longitude), with a used twice for a point mark; journal expects
        // exactly these five fields.
        String line = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.US).format(new Date(a.getTime())) + "  "
                + text + "  " + a.getLatitude() + ", " + a.getLongitude() + "  " + Math.round(a.getBearing()) + "°"
                + (b == null ? "" : " → " + b.getLatitude() + ", " + b.getLongitude()) + "\t"
                + a.getLatitude() + "\t" + a.getLongitude() + "\t"
                + (b == null ? a : b).getLatitude() + "\t" + (b == null ? a : b).getLongitude() + "\n";
        // The write runs on the io executor, and a failure is shown as a toast instead of
        // propagating.
        Tracks.io.execute(() -> {
            try { Vault.get(trip).record(trip, line); }
            catch (Exception ex) { trip.h.post(() -> Account.toast(trip, "Ошибка сохранения RoadSense")); }
        });
    }

    static void journal(Main main) {
        Tracks.io.execute(() -> {
            LinkedList<String> lines = new LinkedList<>();
            try { Vault.get(main).recent(main, lines); }
            catch (Exception ex) { main.runOnUiThread(() -> Account.toast(main, "Журнал недоступен")); return; }
            main.runOnUiThread(() -> {
                // The activity may have closed while the lines were being read.
                if (main.isDestroyed() || main.isFinishing()) return;
                if (lines.isEmpty()) { Account.toast(main, "Пока нет записей"); return; }
                String[] labels = new String[lines.size()];
                for (int index = 0; index < labels.length; index++) labels[index] = lines.get(index).split("\t")[0];
                new AlertDialog.Builder(main).setTitle("RoadSense · последние 100")
                        .setItems(labels, (dialog, pick) -> {
                    String[] parts = lines.get(pick).split("\t");
                    // Lines without five fields, or with unparsable numbers, do nothing when
                    // picked.
                    if (parts.length != 5) return;
                    double[] coordinates = new double[4];
                    try { for (int coordinate = 0; coordinate < coordinates.length; coordinate++)
                        coordinates[coordinate] = Double.parseDouble(parts[coordinate + 1]); }
                    catch (NumberFormatException ignored) { return; }
                    Atlas atlas = new Atlas(main); atlas.follow = false; atlas.zoom = 3;
                    // senseLine receives both endpoints, and the map centres on the first one.
                    atlas.lat = coordinates[0]; atlas.lon = coordinates[1]; atlas.senseLine = coordinates;
                    LinearLayout mapLayout = new LinearLayout(main); mapLayout.setOrientation(LinearLayout.VERTICAL);
                    atlas.caption = new TextView(main); mapLayout.addView(atlas.caption);
                    mapLayout.addView(atlas, -1, main.dp(255));
                    new AlertDialog.Builder(main).setTitle(labels[pick]).setView(mapLayout)
                            .setPositiveButton("ОК", null).show();
                }).show();
            });
        });
    }
}
