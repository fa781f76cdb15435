/*
 * Keeps wheel-speed state in static fields that all methods share. listen parses adapter lines
 * with Wheels and posts each sample into values and stamp. gps checks fresh samples against
 * location fixes, derives factor through pace, sets verified and feeds steady samples to wheels.
 * read, warning and report expose the result, and apply stores user choices and resets the state.
 */
package ee.elnonor.limit;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

// Wheel speed read from the CAN bus, checked against GPS and used for tyre warnings.
final class Bus {
    static double bearing;
    static long fix;
    static boolean learning;
    static double previous;
    static long stamp;
    static double[] values;
    static boolean verified;
    static final Pace pace = new Pace();
    static Wheels wheels = new Wheels();
    static float factor = 1f;

    static int mode(SharedPreferences settings) {
        return settings.getInt("source31", 0);
    }

    static String key(SharedPreferences settings) {
        // Prefix for the stored per-wheel base values; gps appends the wheel index, so car 2 in
        // season 1 stores wheel 3 under wheel31.2.13.
        return "wheel31." + settings.getInt("car31", 0) + "." + settings.getInt("season31", 0);
    }

    static void reset() {
        verified = false;
        fix = 0;
        stamp = 0;
        values = null;
        pace.reset();
        wheels = new Wheels();
        learning = false;
        factor = 1f;
    }

    static boolean fresh(long elapsedMs) {
        // A sample stays fresh for under one second after stamp: with stamp 5000, 5999 passes and
        // 6000 does not, and a time before stamp also fails.
        return values != null && elapsedMs >= stamp && elapsedMs - stamp < 1_000;
    }

    static int read(long elapsedMs) {
        // Yields -1 until GPS has verified the source or once the sample is stale; otherwise the
        // wheel speed is scaled by factor, so 50.0 at 1.02 gives 51.
        return verified && fresh(elapsedMs)
                ? (int) Math.round(Wheels.speed(values) * factor) : -1;
    }

    static String warning() {
        if (wheels.warning < 0) return "";
        String[] labels = {"ПЛ", "ПП", "ЗЛ", "ЗП"};
        return "Проверьте шину · " + labels[wheels.warning];
    }

    static void gps(SharedPreferences settings, Location location) {
        long utc = location.getElapsedRealtimeNanos() / 1_000_000L;
        // Only CAN and ABS modes (4 and 5) qualify. The sample must be fresh and no more than 900
        // ms from the fix time, which comes from the fix's elapsed-realtime nanoseconds. Any
        // failed condition restarts pace.
        if (mode(settings) < 4 || !fresh(SystemClock.elapsedRealtime())
                || Math.abs(utc - stamp) > 900 || !location.hasSpeedAccuracy()
                || !location.hasSpeed() || location.isFromMockProvider()) {
            pace.reset();
            return;
        }
        double gps = location.getSpeed() * 3.6;
        double abs = Wheels.speed(values);
        // Fixes coarser than 10 m, or with speed uncertainty above 0.6 m/s, would skew the ratio,
        // so they also restart pace.
        if (location.getAccuracy() > 10 || location.getSpeedAccuracyMetersPerSecond() > .6) {
            pace.reset();
            return;
        }
        if (!verified && pace.last >= 0 && utc - pace.last < 400) return;
        // The tolerance is 12% of GPS speed but at least 8 km/h: at 100 km/h the wheels may differ
        // by 12, at 50 by 8. A larger gap also revokes an earlier verification.
        if (Math.abs(gps - abs) > Math.max(8, gps * .12)) {
            verified = false;
            pace.reset();
            return;
        }
        if (!verified) {
            double ratio = pace.fix(utc, stamp, gps, abs, location.getAccuracy(),
                    location.getSpeedAccuracyMetersPerSecond());
            if (ratio <= 0) return;
            factor = (float) ratio;
            verified = true;
            // On verification, a stored base for this car and season is loaded unless learning
            // runs; only the index 0 entry is checked before all four are read, with 1 as the
            // default.
            if (values.length == 4 && !learning && settings.contains(key(settings) + "0")) {
                wheels.base = new double[4];
                for (int i = 0; i < 4; i++) wheels.base[i] = settings.getFloat(key(settings) + i, 1f);
            }
        }
        // Needs four wheel values and at least 900 ms since the previous fix that got this far.
        // The sample counts only if that fix was at most 1.8 s earlier, with speed within 1.5 km/h
        // and bearing within 1.5 degrees. IEEEremainder wraps the bearing gap, so 359.5 to 0.5
        // counts as 1, and a stored NaN bearing fails.
        if (values.length != 4 || utc - fix < 900) return;
        // Wheel samples only count at steady speed on a straight course.
        if (utc - fix <= 1_800 && Math.abs(gps - previous) < 1.5
                && location.hasBearing()
                && Math.abs(Math.IEEEremainder(location.getBearing() - bearing, 360)) < 1.5
                && (learning || wheels.base != null)) {
            wheels.add(values, learning);
            // Once learning has produced a base, it is saved under key plus the wheel index and
            // learning ends, so a later verification loads it.
            if (learning && wheels.base != null) {
                SharedPreferences.Editor editor = settings.edit();
                for (int i = 0; i < 4; i++) {
                    editor.putFloat(key(settings) + i, (float) wheels.base[i]);
                }
                editor.apply();
                learning = false;
            }
        }
        previous = gps;
        bearing = location.hasBearing() ? location.getBearing() : Double.NaN;
        fix = utc;
    }

    /**
     * Commands 0 to 5 pick the source, 10 onward a car, 20 and 21 the season, 22 starts learning,
     * 24 and 25 toggle IMU, and 23 and 26 restart the GPS check. Early returns leave editor
     * unapplied, so nothing is stored.
     */
    static String apply(SharedPreferences settings, int command) {
        int old = mode(settings);
        int car = settings.getInt("car31", 0);
        SharedPreferences.Editor editor = settings.edit();
        if (command >= 0 && command < 6) {
            // CAN and ABS need car code 1 to 4, a chosen adapter and a profile that Profiles.ble
            // does not flag, since listen requires a Classic socket.
            if (command >= 4 && (car < 1 || car > 4)) return "Выберите автомобиль Toyota или Lexus";
            if (command >= 4) {
                if (settings.getString("oilDevice", "").isEmpty())
                    return "Сначала выберите адаптер";
                if (Profiles.ble(ObdPicker.model(settings),
                        settings.getBoolean("ble21", false))) {
                    return "Нужен Bluetooth Classic";
                }
            }
            if (command == old) return "Уже выбран";
            editor.putInt("source31", command);
        } else if (command >= 10 && command < 10 + Sources.cars.length) {
            int target = command - 10;
            editor.putInt("car31", target).putInt("source31", 0);
        } else if (command == 20 || command == 21) {
            editor.putInt("season31", command - 20);
            reset();
        } else if (command == 22) {
            if (old != 5) return "Сначала выберите ABS → GPS";
            wheels = new Wheels();
            learning = true;
            return "Обучение · после GPS-проверки";
        } else if (command == 24 || command == 25) {
            editor.putBoolean("imu31", command == 24);
        } else if (command == 23 || command == 26) {
            reset();
            return "GPS-проверка с начала";
        } else {
            return "Недоступно";
        }
        editor.apply();
        // Source and car changes clear the samples and stop the engine if CAN or ABS was or
        // becomes active; apply has already updated the in-memory value that mode reads.
        if (command < 20) {
            reset();
            if (old >= 4 || mode(settings) >= 4) Obd.engine.stop();
        }
        return "✓ " + Sources.modes[mode(settings)];
    }

    static String report(SharedPreferences settings) {
        int mode = mode(settings);
        long elapsed = SystemClock.elapsedRealtime();
        StringBuilder text = new StringBuilder()
                .append(Sources.cars[settings.getInt("car31", 0)]).append('\n')
                .append(Sources.modes[mode]).append(" · IMU ")
                .append(mode == 2 || mode == 3 ? "—" : settings.getBoolean("imu31", true)
                ? "вкл" : "выкл");
        Trip trip = Trip.current;
        Oil engine = Obd.engine;
        text.append("\nGPS ").append(trip != null && trip.s.gpsReady ? trip.gpsSpeed : "—")
                .append(" · OBD ").append(Profiles.fresh(engine.speed, elapsed - engine.last)
                        ? engine.speed : "—");
        if (mode < 4) {
            text.append("\nКаналы ").append(engine.sessions)
                    .append(" · повторы ").append(engine.misses)
                    .append(" · проверки ").append(engine.probes)
                    .append("\nТайм-ауты ").append(engine.timeouts)
                    .append(" · цикл ").append(engine.latency).append(" мс");
            text.append("\nCAN и ABS · экспериментальные профили");
            return text.toString();
        }
        // Shows stale data, the verified factor as a percentage (1.0234 gives 102.34%), or
        // pace.gps toward 1000 m.
        text.append("\n").append(mode == 4 ? "CAN" : "ABS").append(" · ")
                .append(!fresh(elapsed) ? "нет свежих данных"
                        : verified ? String.format(Locale.US, "GPS ↔ %.2f%%", factor * 100f)
                        : "GPS → " + (int) pace.gps + " / 1000 м");
        if (mode == 5) {
            if (fresh(elapsed) && values.length == 4) {
                text.append(String.format(Locale.US,
                        "\nПЛ %.1f  ПП %.1f\nЗЛ %.1f  ЗП %.1f",
                        values[0], values[1], values[2], values[3]));
            }
            text.append("\nTyreSense · ").append(settings.getInt("season31", 0) == 0 ? "лето" : "зима")
                    .append(" · ");
            if (learning) text.append("обучение ").append(wheels.count).append("/120");
            else if (!verified || !fresh(elapsed)) text.append("нет оценки");
            else if (wheels.base == null) text.append("нужно обучение");
            else text.append(warning().isEmpty() ? "анализ" : warning());
        }
        return text.toString();
    }

    static void listen(Obd engine, Elm low, int mode) throws Exception {
        if (low.socket == null) throw new IOException("Classic only");
        String[] setup = {"ATE0", "ATL0", "ATS0", "ATH1", "ATSP6", "ATCSM1",
                "ATCRA" + (mode == 5 ? "0AA" : "0B4")};
        for (String command : setup) {
            if (!low.query(command).contains("OK")) throw new IOException("unsupported");
        }
        low.command = "monitor";
        low.deadline = engine.now() + 6_000;
        InputStream input = low.socket.getInputStream();
        low.socket.getOutputStream().write("ATMA\r".getBytes(StandardCharsets.US_ASCII));
        StringBuilder line = new StringBuilder();
        long last = 0;
        while (!low.closed) {
            int value = input.read();
            if (value < 0 || value == '>') throw new IOException();
            if (value != '\r' && value != '\n') {
                if (line.length() < 80) line.append((char) value);
                continue;
            }
            long now = engine.now();
            // Parses at most once per 100 ms; last advances only on a successful parse, so a
            // failed line doesn't use up the slot.
            if (now - last >= 100) {
                double[] parsed = Wheels.parse(line.toString(), mode == 5);
                if (parsed != null) {
                    low.deadline = now + 6_000;
                    // Shared fields are written inside the posted task, and only while this
                    // adapter is still active and the mode equals the one listen started with.
                    engine.h.post(() -> {
                        if (Obd.engine.active == low && mode(engine.p) == mode) {
                            Bus.stamp = now;
                            values = parsed;
                            Obd.engine.attempt = 0;
                            Obd.engine.status = "CAN · приём";
                        }
                    });
                    last = now;
                }
            }
            line.setLength(0);
        }
    }
}
