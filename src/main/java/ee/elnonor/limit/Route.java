/*
 * Loads a recorded trip from comma-separated rows, skipping rows that fail to parse. While
 * loading, it tracks the coordinate bounds and a running distance. It then marks runs where the
 * observed limit differs from the map limit, and it can export the fixes as GPX 1.1. indexSpans
 * relies on the fixes being in file order and runs once, from the constructor.
 */
package ee.elnonor.limit;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.round;
import static java.lang.Math.toRadians;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class Route extends ArrayList<Route.Fix> {
    /**
     * Number of spans accepted by indexSpans; summary shows it only when it is positive.
     */
    int spans;
    double minX = 180, maxX = -180, minY = 90, maxY = -90, km;
    File file;

    // Groups consecutive fixes where the observed limit differs from the map limit.
    void indexSpans() {
        Span span;
        Fix first, previous, current;
        for (int a = 0; a < size(); ) {
            int begin = a;
            first = get(a++);
            // A run starts only at a fix with start and observed set and observed unequal to
            // limit. a is already past it, so a rejected start just moves on.
            if (first.start <= 0 || first.limit == first.observed || first.observed <= 0) continue;
            span = new Span();
            while (a < size()) {
                current = get(a);
                previous = get(a - 1);
                long pause = current.t - previous.t;
                // The run ends on any change of start, limit or observed. It also ends on a time
                // step outside 1 to 2500 ms, or on a heading swing over 90° when both bearings are
                // known.
                if (current.start != first.start || current.limit != first.limit || current.observed != first.observed ||
                        pause <= 0 || pause > 2500 || current.bearing >= 0 && previous.bearing >= 0 &&
                        abs(Math.IEEEremainder(current.bearing - previous.bearing, 360)) > 90) break;
                double dx = (previous.lon - current.lon) * cos(toRadians(current.lat));
                double dy = previous.lat - current.lat;
                double dist = hypot(dx, dy) * 111_320;
                // A step may cover at most pause*0.06+4, for example 64 after 1000 ms, or the run
                // breaks.
                if (dist > pause * 0.06 + 4) break;
                span.metres += dist;
                a++;
            }
            // A run needs 2 fixes, or 4 when the map limit is unknown (0). The fix that broke it
            // becomes the next candidate start.
            if (a - begin < (first.limit == 0 ? 4 : 2)) continue;
            spans++;
            // Every fix in the run shares one Span object, so its metres total shows from any of
            // them.
            for (int b = begin; b < a; b++) get(b).span = span;
        }
    }

    Route(File source) throws IOException {
        file = source;
        try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
            for (String line; (line = reader.readLine()) != null; ) {
                Fix fix;
                try {
                    fix = new Fix(line);
                } catch (RuntimeException e) {
                    continue;
                }
                minX = Math.min(minX, fix.lon);
                maxX = Math.max(maxX, fix.lon);
                minY = Math.min(minY, fix.lat);
                maxY = Math.max(maxY, fix.lat);
                if (!isEmpty()) {
                    Fix last = get(size() - 1);
                    // Distance is added only when the gap to the last fix is under 6000 ms, and a
                    // negative gap also counts. The bounds above take in every parsed fix.
                    if (fix.t - last.t < 6000) {
                        double dx = (last.lon - fix.lon) * cos(toRadians(fix.lat));
                        double dy = last.lat - fix.lat;
                        km += hypot(dx, dy) * 111.32;
                    }
                }
                add(fix);
            }
        }
        // A file with no usable row is rejected.
        if (isEmpty()) throw new IOException();
        indexSpans();
    }

    String summary() {
        // km is shown with two decimals in the default locale.
        return String.format(Locale.getDefault(), "%.2f км · %d точек", km, size()) + (spans > 0 ? " · расхождений: " + spans : "");
    }

    void write(Writer out) throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"LIMIT\" " +
                "xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>");
        long last = 0;
        for (Fix fix : this) {
            // A gap of six seconds or more starts a new track segment.
            if (last > 0 && fix.t - last >= 6000) out.write("</trkseg><trkseg>");
            out.write("<trkpt lat=\"" + fix.lat + "\" lon=\"" + fix.lon + "\"><time>"
                    + Instant.ofEpochMilli(fix.t) + "</time></trkpt>\n");
            last = fix.t;
        }
        out.write("</trkseg></trk></gpx>");
    }

    static class Fix {
        Span span;
        double lat, lon;
        long t, start;
        int speed, limit, observed, bearing = -1;

        /**
         * Columns are time, lat, lon, speed, limit, then observed, bearing and start from index 6.
         * Index 5 is skipped. Rows with fewer than 9 fields keep observed 0, bearing -1 and start
         * 0, so they never begin a span.
         */
        Fix(String row) {
            String[] value = row.split(",");
            t = Long.parseLong(value[0]);
            lat = Double.parseDouble(value[1]);
            lon = Double.parseDouble(value[2]);
            speed = Integer.parseInt(value[3]);
            limit = Integer.parseInt(value[4]);
            if (value.length >= 9) {
                observed = Integer.parseInt(value[6]);
                bearing = Integer.parseInt(value[7]);
                start = Long.parseLong(value[8]);
            }
        }

        String label() {
            // The time uses the default time zone. A negative speed shows a dash and a limit of 0
            // shows a question mark.
            return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(t)) +
                    " · GPS " + (speed < 0 ? "—" : speed) + " · OSM " + (limit == 0 ? "?" : limit) +
                    (observed > 0 ? " · Рамка " + observed : "") + (bearing >= 0 ? " · " + bearing + "°" : "") +
                    (span != null ? " · участок " + round(span.metres) + " м" : "");
        }
    }

    static class Span {
        /**
         * Summed step distances of the run, converted with 111,320 per degree.
         */
        double metres;
    }
}
