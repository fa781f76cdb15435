/*
 * Tracks distance to the next oil change in SharedPreferences and runs a Bluetooth OBD polling
 * loop whose speed readings can advance that distance. poll is called repeatedly, reacts to device
 * changes, Bluetooth state, request timeouts and retry delay, and starts a worker thread running
 * connect. connect opens the channel, queries speed in a loop and posts each valid reading through
 * t.h to measurement, which scales it by factor and either stores a real odometer value or
 * accumulates millimetres that flush writes into oilKm and oilPart. gps compares GPS speed with
 * rawSpeed through pace to learn a per-device ratio. The field active marks the current Elm; every
 * posted callback checks active == current, so a replaced or stopped connection's thread cannot
 * change state.
 */
package ee.elnonor.limit;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Locale;

final class Oil {
    static String status(SharedPreferences p) {
        int base = p.getInt("oilBase", -1), km = p.getInt("oilKm", -1);
        if (base < 0 || km < 0)
            return "Укажите пробег при замене и текущий пробег";
        // left is base plus interval minus the current reading, e.g. base 50000, interval 10000,
        // km 59700 gives left 300 and "до замены 300 км"; a negative left is shown as overdue by
        // its absolute value, and left 0 drops the " км" suffix.
        int interval = p.getInt("oilInterval", 10_000), left = base + interval - km;
        return (p.getBoolean("oilEstimate", false) ? "Расчёт ≈ " : "Одометр ") + km
                + " км · " + (left < 0 ? "замена просрочена на " + (-left)
                : left == 0 ? "замена сейчас" : "до замены " + left) + (left == 0 ? "" : " км");
    }

    static void configure(Main a) {
        SharedPreferences p = a.p;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText[] values = new EditText[3];
        String[] keys = {"oilKm", "oilBase", "oilInterval"};
        String[] labels = {"Текущий одометр, км", "При последней замене, км", "Интервал по регламенту, км"};
        for (int i = 0; i < labels.length; i++) {
            TextView label = new TextView(a);
            label.setText(labels[i]);
            box.addView(label);
            EditText input = new EditText(a);
            values[i] = input;
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Index 2 is the interval and defaults to 10000 like status; the other two default to
            // -1, so unset odometer values leave their fields empty.
            int value = p.getInt(keys[i], i == 2 ? 10_000 : -1);
            if (value >= 0) input.setText("" + value);
            box.addView(input);
        }
        ScrollView scroll = new ScrollView(a);
        scroll.addView(box);
        new AlertDialog.Builder(a).setTitle("Масло · " + status(p)).setView(scroll)
                .setNegativeButton("Отмена", null).setPositiveButton("Сохранить", (d, w) -> {
            try {
                // An empty or non-numeric field throws NumberFormatException here, which lands in
                // the same catch as a failed range check and only shows a toast, leaving
                // preferences untouched.
                int km = Integer.parseInt(values[0].getText().toString());
                int base = Integer.parseInt(values[1].getText().toString());
                int interval = Integer.parseInt(values[2].getText().toString());
                if (base < 0 || km < base || km > 3_000_000 || interval < 1 || interval > 100_000)
                    throw new IllegalArgumentException();
                Obd.engine.pendingMm = 0; // ручная коррекция одометра обнуляет старый дрейф
                // Clearing oilEstimate and oilPart marks oilKm as an entered value with no
                // leftover fraction of a kilometre.
                p.edit().putBoolean("oilEstimate", false).putLong("oilPart", 0)
                        .putInt(keys[0], km).putInt(keys[1], base).putInt(keys[2], interval).apply();
                Account.toast(a, status(p));
            } catch (Exception e) {
                Account.toast(a, "Проверьте пробеги и интервал");
            }
        }).show();
    }

    final Pace pace = new Pace();
    // Пробег в мм, ещё не записанный в настройки: целые километры переносятся
    // в oilKm, остаток хранится в oilPart.
    long pendingMm;

    /**
     * Adds pendingMm to the stored remainder, moves whole kilometres into oilKm and keeps the
     * rest, e.g. oilPart 400000 plus pendingMm 750000 gives 1150000, so oilKm grows by 1 and
     * oilPart becomes 150000; the result is flagged as an estimate.
     */
    void flush(SharedPreferences p) {
        if (pendingMm <= 0) return;
        long total = p.getLong("oilPart", 0) + pendingMm;
        pendingMm = 0;
        p.edit().putInt("oilKm", p.getInt("oilKm", 0) + (int) (total / 1_000_000))
                .putLong("oilPart", total % 1_000_000).putBoolean("oilEstimate", true).apply();
    }

    boolean ble;
    /**
     * active and the counters below are volatile because the worker thread started in poll reads
     * or writes them while the handler side does too.
     */
    volatile Elm active;
    String device = "", status = "Отключено", details = "";
    int speed = -1, rawSpeed, warned = -1;
    /**
     * next is when poll may reconnect, last the time of the last accepted reading, resumeAt the
     * time before which gps ignores fixes, saved the time of the last flush from measurement.
     */
    long next, last, resumeAt, saved;
    volatile int attempt, sessions, probes, timeouts, misses;
    volatile long latency;
    volatile String event = "—";
    String once = ""; // устройство, для которого запрошен ручной замер
    /**
     * True only while a manual measurement is pending for the selected device; poll clears once on
     * any device change.
     */
    boolean once() { return !device.isEmpty() && once.equals(device); }

    /**
     * Checks run in order and the first failure returns its message; on success pace and resumeAt
     * are reset so the manual measurement can start with the next GPS fix.
     */
    String calibrate(Context context) {
        if (Bus.mode(Drafts.prefs(context)) >= 4)
            return "Для CAN и ABS используется автоматическая GPS-проверка";
        if (device.isEmpty() || active == null)
            return "Сначала подключите OBD";
        if (Trip.current == null || !Trip.current.gpsOn)
            return "Разрешите GPS на A";
        pace.reset();
        resumeAt = 0;
        once = device;
        Journal.log("calibration requested");
        return "✓ Ожидание ровного движения от 50 км/ч";
    }

    // 0 недоступно · 1 идёт замер · 2 коэффициент применён · 3 ожидание 50 км/ч
    int phase(SharedPreferences p) {
        if (device.isEmpty()) return 0;
        // Reported as measuring only if pace recorded a fix within the last 2 seconds.
        if ((once() || p.getBoolean("gpsCal22", false)) && pace.last >= 0
                && SystemClock.elapsedRealtime() - pace.last < 2_000) return 1;
        if (once()) return 3;
        // A stored ratio counts as applied only when automatic calibration is on or a manual
        // measurement enabled it for this device.
        if (p.contains(factorKey()) && (p.getBoolean("gpsCal22", false) || p.getBoolean("use281." + device, false))) return 2;
        return p.getBoolean("gpsCal22", false) ? 3 : 0;
    }

    String progress(SharedPreferences p) {
        int value = phase(p);
        if (value == 1) {
            long seconds = (pace.last - pace.start) / 1_000;
            return (once() ? "Ручной замер" : "Автозамер") + " · " + (int) pace.gps + " м · " + seconds + " с";
        }
        // The factor is shown as a percentage, e.g. 1.03 becomes "103.00%".
        if (value == 2) return String.format(Locale.US, "GPS ↔ OBD · %.2f%%", factor(p) * 100f);
        if (value == 3) return (once() ? "Ручной" : "Авто") + " · ожидание от 50 км/ч";
        return "GPS → OBD · замер выключен";
    }

    String factorKey() { return "gpsRatio22." + device; }

    float factor(SharedPreferences p) {
        // obdFactor is an integer percentage, e.g. 98 gives 0.98; it is also used when the learned
        // ratio is not enabled or not yet stored.
        float fallback = p.getInt("obdFactor", 100) / 100f;
        return p.getBoolean("gpsCal22", false) || p.getBoolean("use281." + device, false)
                ? p.getFloat(factorKey(), fallback) : fallback;
    }

    void gps(Trip t, Location l) {
        SharedPreferences p = t.p;
        // Any failed condition resets pace, so a measurement is only built from an unbroken run of
        // usable non-mock fixes with speed accuracy.
        if (!(once() || p.getBoolean("gpsCal22", false)) || t.now() < resumeAt || device.isEmpty() || active == null
                || !l.hasSpeed() || !l.hasSpeedAccuracy() || l.isFromMockProvider()) {
            pace.reset(); return;
        }
        boolean first = pace.last < 0;
        // GPS speed is converted from m/s to km/h and compared with the unscaled rawSpeed and the
        // time of the last OBD reading, both on the elapsed-realtime clock in ms.
        double ratio = pace.fix(l.getElapsedRealtimeNanos() / 1_000_000, last, l.getSpeed() * 3.6, rawSpeed,
                l.getAccuracy(), l.getSpeedAccuracyMetersPerSecond());
        if (first && pace.last >= 0) {
            // Логируем только начало измерения, а не строку на каждом fix.
            Journal.log("calibration measuring");
        }
        // A positive ratio means pace finished a measurement.
        if (ratio > 0) {
            // A manual result replaces the stored ratio; an automatic one is passed with the
            // stored value, 0 if none, to Pace.update.
            float learned = once() ? (float) ratio : Pace.update(p.getFloat(factorKey(), 0f), ratio);
            SharedPreferences.Editor edit = p.edit().putFloat(factorKey(), learned);
            if (once()) edit.putBoolean("use281." + device, true);
            edit.apply();
            once = "";
            // Blocks further measurements for 60 s after storing a ratio.
            resumeAt = t.now() + 60_000;
            Journal.log("calibration complete");
        }
    }

    void stop() {
        pace.reset();
        // active is cleared before closing so callbacks already posted by the worker see a
        // mismatch; close runs on its own thread so this caller does not wait for it.
        Elm closing = active; if (closing != null) Journal.log("OBD stop requested"); active = null;
        if (closing != null) new Thread(closing::close).start();
        next = last = 0; speed = -1; status = "Отключено"; details = "";
    }

    void measurement(Obd t, Elm closing, int reading, long read, int odometer) {
        // Drops readings from a connection that is no longer active or that reach the handler more
        // than 2.5 s after being read.
        if (active != closing || t.now() - read > 2500) return;
        SharedPreferences p = t.p;
        // A gap over 2.3 s between readings restarts the GPS measurement.
        if (read - last > 2300) pace.reset();
        rawSpeed = reading;
        int adjusted = Math.round(reading * factor(p));
        long step = Pids.millimetres(speed, adjusted, read - last);
        speed = adjusted; last = read;
        // The local saved is the stored odometer, not the field this.saved, which holds the last
        // flush time.
        int base = p.getInt("oilBase", 0), saved = p.getInt("oilKm", -1);
        // A real odometer is accepted when not below the change point and either nothing is
        // stored, it is not lower, or the stored value is an estimate within 10 km, e.g. estimated
        // 52010 and odometer 52004.
        if (odometer >= 0 && odometer >= base && (saved < 0 || odometer >= saved
                || p.getBoolean("oilEstimate", false) && Math.abs(odometer - saved) < 10)) {
            pendingMm = 0;
            p.edit().putInt("oilKm", odometer).putBoolean("oilEstimate", false)
                    .putLong("oilPart", 0).apply();
        } else if (step > 0 && saved >= 0 && odometer == -1 && p.getBoolean("oilCalc", false)) {
            pendingMm += step;
            // Writes at each full kilometre, every 15 s, or when the scaled speed drops to 0.
            if (pendingMm + p.getLong("oilPart", 0) >= 1_000_000 || read - this.saved >= 15_000 || adjusted == 0) {
                flush(p);
                this.saved = read;
            }
        }
    }

    // Предупреждает один раз на каждый уровень: осталось 500 км или меньше, замена просрочена.
    void tick(Trip t) {
        SharedPreferences p = t.p;
        int km = p.getInt("oilKm", -1), base = p.getInt("oilBase", -1);
        if (base < 0 || km < base || !p.getBoolean("oilWarn", false)) return;
        int left = base + p.getInt("oilInterval", 10_000) - km;
        // Level 2 is overdue, 1 means 500 km or less left, e.g. left 480 gives 1.
        int level = left <= 0 ? 2 : left <= 500 ? 1 : 0;
        if (level > 0 && level != warned) {
            Account.toast(t, "Масло · " + status(p));
            t.s.notice = status(p);
            t.s.noticeEnd = t.now() + 8_000;
            t.s.noticeColor = 0xffffbb42;
        }
        // warned follows the level on every call, so once the level falls back to 0, for example
        // after a new change point, the warnings can fire again.
        warned = level;
    }

    void poll(Obd t) {
        SharedPreferences p = t.p;
        String selected = p.getString("oilDevice", "");
        boolean selectedBle = Profiles.ble(ObdPicker.model(p), p.getBoolean("ble21", false));
        // Switching device or transport flushes pending distance before stopping and resets
        // attempts, manual request and GPS pause.
        if (!selected.equals(device) || ble != selectedBle) {
            if (!device.isEmpty()) Bus.reset();
            flush(p); stop(); attempt = 0; device = selected; ble = selectedBle; once = ""; resumeAt = 0;
        }
        if (selected.isEmpty()) return;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                if (active != null) stop();
                status = "Bluetooth выключен";
                return;
            }
            // Classic connections need a bonded device; BLE skips the bond check.
            if (!ble && adapter.getRemoteDevice(selected).getBondState()
                    != BluetoothDevice.BOND_BONDED) {
                if (active != null) stop();
                status = "Требуется сопряжение на A";
                return;
            }
        } catch (RuntimeException failed) {
            // Android отклоняет устройство с неверным MAC, но ошибка не должна уронить опрос.
            stop();
            status = "Проверьте Bluetooth";
            return;
        }
        Elm running = active;
        if (running != null) {
            long deadline = running.deadline;
            // On an expired deadline the request is closed on another thread, and only if the
            // deadline did not change meanwhile.
            if (deadline > 0 && t.now() > deadline && !running.closed) {
                timeouts++; event = "Тайм-аут " + running.command;
                Journal.log("OBD timeout " + running.command);
                new Thread(() -> {
                    // Закрываем, только если за это время не начался новый запрос.
                    if (running.deadline == deadline) running.close();
                }).start();
            }
            // While a connection exists poll never starts another one.
            return;
        }
        if (ObdPicker.scanning) { status = "Идёт поиск"; return; }
        if (t.now() < next) {
            // Remaining wait is rounded up to whole seconds, e.g. 1500 ms shows 2 s.
            status = "Нет связи · повтор через " + (next - t.now() + 999) / 1_000 + " с";
            return;
        }
        // active is set before the thread starts so the next poll sees a connection in progress.
        Elm current = new Elm(); active = current; status = "Подключение…";
        new Thread(() -> connect(t, current, selected, selectedBle), "LIMIT-OBD").start();
    }

    void connect(Obd t, Elm current, String device, boolean ble) {
        try {
            BluetoothDevice selected = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device);
            // BLE uses mode 2; Classic alternates between 0 and 1 by attempt parity, so a failed
            // first try switches channel type.
            int mode = ble ? 2 : attempt % 2;
            Journal.log("OBD connecting type=" + mode + " attempt=" + attempt);
            current.open(t, selected, mode);
            sessions++; event = "Канал открыт"; Journal.log("OBD channel open");
            int car = Bus.mode(t.p);
            // Modes 4 and above hand the channel to Bus.listen; after it returns, finally still
            // closes current.
            if (car >= 4) {
                // restore31 помечает адаптер, оставленный в режиме прослушивания:
                // при следующем обычном подключении он сбрасывается командой ATD.
                t.p.edit().putBoolean("restore31", true).apply();
                Bus.listen(t, current, car);
                return;
            }
            if (t.p.getBoolean("restore31", false)) {
                current.query("ATD");
                t.p.edit().putBoolean("restore31", false).apply();
            }
            Session session = new Session();
            // Standard ELM327 setup sent once: echo, linefeeds and headers off, adaptive timing,
            // automatic protocol, then a supported-PID request.
            String[] init = {"ATE0", "ATL0", "ATH0", "ATAT1", "ATSP0", "0100"};
            String channel = mode == 2 ? "BLE" : mode == 1 ? "Classic SPP 2" : "Classic SPP";
            String[] extra = {"010C", "0105", "ATRV", "0104", "015E"};
            LinkedHashMap<String, String> details = new LinkedHashMap<>();
            SpeedPoll samples = new SpeedPoll();
            t.h.post(() -> {
                if (active == current) status = "Адаптер подключён · опрос автомобиля";
            });
            for (String command : init) current.query(command);
            // The first odometer request (01A6) is made 15 s after connecting, later ones every 60
            // s.
            long oilRead = t.now() + 15_000;
            int odometer = -1;
            while (active == current && !current.closed) {
                long started = t.now();
                // 010D is the standard vehicle speed PID.
                int reading = samples.read(() -> current.query("010D"));
                latency = t.now() - started;
                boolean health = session.accept(reading, latency, t.now());
                if (samples.retry || reading < 0) {
                    misses++; event = samples.reason;
                }
                Diagnostics.poll = samples.reason + " " + current.duration + "ms";
                Journal.log("OBD 010D" + (Trip.current != null && Trip.current.recording()
                        ? " raw=" + reading : "") + " reply=" + samples.reason + " ms=" + current.duration);
                long read = t.now();
                // A negative result or 255 counts as no speed; the loop waits and retries without
                // posting a reading.
                if (reading < 0 || reading == 255) {
                    t.h.post(() -> {
                        if (active == current)
                            status = "Bluetooth подключён · нет скорости";
                    });
                    samples.auxiliary(-1, read);
                    // Мягкая проверка канала через ATI без разрыва соединения.
                    if (health && active == current) {
                        probes++; event = "Проверка канала без разрыва";
                        Journal.log("OBD soft probe misses=" + session.misses);
                        if (!current.query("ATI").trim().isEmpty()) {
                            current.query("ATE0"); current.query("ATH0"); current.query("0100");
                        }
                    }
                    Thread.sleep(session.waitMs(latency));
                    continue;
                }
                final int sample = reading; final long observed = read; final int miles = odometer;
                t.h.post(() -> {
                    if (active == current) {
                        attempt = 0; status = "Bluetooth подключён · " + channel;
                        measurement(t, current, sample, observed, miles);
                    }
                });
                // After an odometer value is posted once, -2 keeps it out of both branches of
                // measurement, which store only values of 0 or more and integrate only at -1.
                if (odometer >= 0) odometer = -2; // одометр доступен, новое показание ещё не прочитано
                if (samples.auxiliary(reading, read) && session.extra(read)
                        && active == current) {
                    // Auxiliary slots go to the odometer when due, otherwise to one rotating
                    // optional PID when obdInfo is on.
                    if (read >= oilRead) {
                        odometer = SenseLogic.odometer(current.query("01A6"));
                        oilRead = t.now() + 60_000;
                        samples.auxiliaryDone(current.duration, t.now());
                    } else if (t.p.getBoolean("obdInfo", false)) {
                        String command = extra[samples.extraIndex++ % extra.length];
                        String detail = Pids.detail(command, current.query(command));
                        // An empty decoded value removes the entry so stale details disappear from
                        // the summary.
                        if (detail.isEmpty()) details.remove(command); else details.put(command, detail);
                        String summary = String.join(" · ", details.values());
                        t.h.post(() -> { if (active == current) this.details = summary; });
                        samples.auxiliaryDone(current.duration, t.now());
                    }
                }
                // Aims for a cycle of 270 ms below 15 km/h and 380 ms otherwise, e.g. a 100 ms
                // query at 60 km/h sleeps 280 ms unless session.waitMs asks for longer.
                long target = reading < 15 ? 270 : 380;
                Thread.sleep(Math.max(session.waitMs(latency), target - (t.now() - started)));
            }
        } catch (Exception error) {
            if (active == current) event = current.command + " · " + error.getClass().getSimpleName();
            Journal.log("OBD ended " + current.command + " " + error.getClass().getSimpleName());
        } finally {
            // The connection is closed on every exit; the retry state is changed only if current
            // is still active, so a stop or replacement is not overwritten.
            current.close();
            t.h.post(() -> {
                if (active != current) return;
                // The logged delay uses attempt + 1, the same value next uses after the increment.
                flush(t.p); Journal.log("OBD reconnect in " + ObdPolicy.retry(attempt + 1) + "s");
                attempt++; pace.reset(); active = null; last = 0; speed = -1; details = "";
                status = "Нет ответа · повтор";
                next = t.now() + ObdPolicy.retry(attempt) * 1_000L;
            });
        }
    }

    String line(Obd t) {
        String details = t.p.getBoolean("obdInfo", false) && !this.details.isEmpty() ? "\n" + this.details : "";
        // Speed is shown as fresh or stale by Profiles.fresh from the reading and its age since
        // last.
        boolean fresh = Profiles.fresh(speed, t.now() - last);
        String body = fresh ? "\n● Скорость получена · " + rawSpeed + " → " + speed + " км/ч"
                : "\nНет свежей скорости OBD";
        return status + "\n" + progress(t.p) + body + details;
    }
}
