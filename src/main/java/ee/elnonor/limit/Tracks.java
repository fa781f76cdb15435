/*
 * Records the GPS track of a drive as "<millis>.csv" in the tracks folder, one Route row per fix,
 * and lists the recorded tracks. File and database work of the app runs on the single io thread,
 * so rows of one track are written in order.
 */
package ee.elnonor.limit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance belongs to a Trip, and active() reaches it as trip.tracks; the static members serve
 * Main's track list and GPX export and need no recording.
 */
final class Tracks {
    /**
     * A single thread runs the tasks one at a time in submit order, so appends from point() reach
     * a file in fix order and a GPX export never runs alongside them.
     */
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Track chosen for GPX export while the document picker is open.
     */
    static Route exporting;
    /**
     * Used as the Context for the tracks folder and as the source of the speed, the OSM limit, the
     * handler for error toasts and the render after a toggle.
     */
    final Trip trip;
    /**
     * The open track, or null when not recording.
     */
    File file;
    /**
     * Elapsed-realtime ms at which the recording started.
     */
    long started;

    Tracks(Trip trip) { this.trip = trip; }

    /**
     * mkdirs is called on every lookup and does nothing once the folder exists, so callers can
     * list or create files without checking first.
     */
    static File dir(Context context) {
        File folder = new File(context.getFilesDir(), "tracks");
        folder.mkdirs();
        return folder;
    }

    /**
     * The ".csv" suffix is stripped and the rest is read as epoch millis, formatted in the
     * device's default time zone; a name such as "notes.csv" fails to parse and is shown
     * unchanged.
     */
    static String date(File file) {
        try {
            long time = Long.parseLong(file.getName().replace(".csv", ""));
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(time));
        } catch (NumberFormatException e) {
            return file.getName();
        }
    }

    /**
     * This is true only while the current trip is recording into exactly this file. When no trip
     * exists or it is not recording, equals gets null and the result is false.
     */
    static boolean active(File file) {
        Trip t = Trip.current;
        return t != null && file.equals(t.tracks.file);
    }

    /**
     * Stopping only drops the reference: point() opens and closes the writer for each row, so
     * there is nothing to close.
     */
    void toggle() {
        if (file != null) {
            Journal.log("REC off");
            file = null;
        } else {
            // The id comes from the wall clock and is bumped past names already in the folder, so
            // a start within the same millisecond as an existing 1000.csv gets 1001.csv. The file
            // itself appears with the first append in point().
            long id = System.currentTimeMillis();
            File folder = dir(trip);
            while (new File(folder, id + ".csv").exists()) id++;
            // Elapsed realtime keeps the recording's duration unaffected if the wall clock is
            // changed during the drive.
            started = SystemClock.elapsedRealtime();
            file = new File(folder, id + ".csv");
            Journal.log("REC on");
        }
        // The quick bar and the trip screen are refreshed after both branches, so the REC state
        // shows at once.
        if (QuickBar.active != null) QuickBar.active.update();
        trip.render();
    }

    /**
     * Columns as Route reads them: time, lat, lon, speed, limit, accuracy, observed, bearing and
     * the start of the observed run.
     */
    void point(Location l) {
        // The local copy makes the queued write go to the file that was open when this fix
        // arrived, even if recording stops before the io thread runs it.
        File out = file;
        if (out == null) return;
        // The last column carries Scan.firstFrame only while a reading is present and 0 otherwise,
        // so rows without an observed limit end in 0.
        int observed = Scan.reading();
        // The row is built on the caller's thread, fixing speed, limit and scan values as they are
        // now. Accuracy and bearing are rounded to whole numbers, and a fix without a bearing
        // writes -1.
        String line = l.getTime() + "," + l.getLatitude() + "," + l.getLongitude() + "," + trip.s.speed + ","
                + trip.osmLimit + "," + Math.round(l.getAccuracy()) + "," + observed + ","
                + (l.hasBearing() ? Math.round(l.getBearing()) : -1) + "," + (observed > 0 ? Scan.firstFrame : 0) + "\n";
        io.execute(() -> {
            // Append mode adds one row per task. A failed write loses only that row, and the toast
            // is posted through the trip's handler because this runs on the io thread.
            try (FileWriter w = new FileWriter(out, true)) { w.write(line); }
            catch (IOException e) { trip.h.post(() -> Account.toast(trip, "Ошибка записи трека")); }
        });
    }

    static void open(Main main) { Drafts.open(main); }

    static void trips(Main main) {
        // Only names made of digits plus ".csv" are listed, matching the names toggle() creates.
        File[] files = dir(main).listFiles((folder, name) -> name.matches("[0-9]+[.]csv"));
        if (files == null || files.length == 0) { Account.toast(main, "Записанных поездок нет"); return; }
        // Reverse name order puts later millis first while the names have the same number of
        // digits.
        Arrays.sort(files, (x, y) -> y.getName().compareTo(x.getName()));
        String[] labels = new String[files.length];
        // Sizes are whole KB by integer division, so a 1500-byte track shows as 1 КБ.
        for (int i = 0; i < files.length; i++)
            labels[i] = (active(files[i]) ? "REC · " : "") + date(files[i]) + " · " + files[i].length() / 1024 + " КБ";
        new AlertDialog.Builder(main).setTitle("Записанные поездки").setItems(labels, (d, which) -> {
            // The track still being recorded is refused, since rows are still being appended to
            // it.
            if (active(files[which])) { Account.toast(main, "Идёт запись"); return; }
            // An IOException from reading the file into a Route is reported as an empty or damaged
            // track.
            try { show(main, new Route(files[which])); }
            catch (IOException e) { Account.toast(main, "Трек пуст или повреждён"); }
        }).setNegativeButton("Закрыть", null).show();
    }

    /**
     * The seek bar moves a cursor along the route's points, and each move updates the caption from
     * that point and redraws the map.
     */
    static void show(Main main, Route route) {
        Atlas map = new Atlas(main);
        map.route = route; map.follow = false;
        LinearLayout root = new LinearLayout(main);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView caption = new TextView(main);
        caption.setPadding(24, 8, 24, 8);
        caption.setText(route.get(0).label());
        map.caption = new TextView(main);
        root.addView(caption);
        // Width -1 is MATCH_PARENT, and the height is 300 dp.
        root.addView(map, -1, main.dp(300));
        SeekBar cursor = new SeekBar(main);
        // Seek values run from 0 to size-1, so every value is a valid index for route.get.
        cursor.setMax(route.size() - 1);
        cursor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                map.cursor = value; caption.setText(route.get(value).label()); map.invalidate();
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        root.addView(cursor);
        // fit is posted so it runs after layout, once the map has its size.
        map.post(map::fit);
        new AlertDialog.Builder(main).setTitle(date(route.file) + " · " + route.summary()).setView(root)
            .setPositiveButton("GPX", (d, w) -> {
                // The route is stored before the picker opens, and gpx() later writes the stored
                // route to the document the user chose.
                exporting = route;
                main.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/gpx+xml")
                    .putExtra(Intent.EXTRA_TITLE, route.file.getName().replace(".csv", ".gpx")), 273);
            }).setNegativeButton("Закрыть", null).show();
    }

    static void gpx(Main main, Uri uri) {
        // The route is taken and cleared first, so one picker result is used once. A null uri or a
        // missing route writes nothing.
        Route route = exporting;
        exporting = null;
        if (route == null || uri == null) return;
        io.execute(() -> {
            // Mode "wt" truncates an existing document, and the text is encoded as UTF-8. Any
            // exception is reported with a toast on the UI thread.
            try (Writer out = new OutputStreamWriter(main.getContentResolver().openOutputStream(uri, "wt"), "UTF-8")) {
                route.write(out);
                main.runOnUiThread(() -> Account.toast(main, "GPX сохранён"));
            } catch (Exception e) {
                main.runOnUiThread(() -> Account.toast(main, "Ошибка экспорта GPX"));
            }
        });
    }
}
