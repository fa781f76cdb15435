/*
 * Builds a settings screen as a scrolling column of collapsible groups, checkboxes, seek bars and
 * buttons, all bound to the "limit" SharedPreferences. make() fills the builder's fields first,
 * then appends widgets in order. Each group() call redirects the shared `list` target, so every
 * label, check, bar and button added afterwards lands inside that group's body until the next
 * group() call. Bound widgets register a re-reader in `refresh` keyed by preference name, and
 * while the column is attached a preference listener runs the matching re-reader so changes made
 * elsewhere appear on screen. The same builder serves the full screen (create) and an OBD-only
 * screen (obdSettings), and it branches on whether the context is a Main or a Trip and whether the
 * trip has a panel.
 */
package ee.elnonor.limit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

/**
 * Each instance builds exactly one view, because its fields hold per-build state: the current
 * target container, the refresh map and the bound trip.
 */
class Options {
    /**
     * A fresh instance is needed per view, because `list` and `refresh` are mutated while building
     * and are captured by the widgets' listeners.
     */
    static View create(Context c, Trip t) {
        Options make = new Options();
        return make.make(c, t);
    }

    Context context;
    SharedPreferences prefs;
    /**
     * Top-level column; group buttons and group bodies are always appended here, never to a group
     * body.
     */
    LinearLayout root;
    /**
     * Current append target for label/check/bar/button. It starts equal to root, is replaced by
     * each group() call, and is briefly swapped to the quick-button list inside make().
     */
    LinearLayout list;
    Trip trip;
    /**
     * Read once from the "et" preference in make(); later changes take effect only when the screen
     * is rebuilt.
     */
    boolean estonian;
    String category = "";
    /**
     * Set by obdSettings before make() so that make() stops right after the OBD fields.
     */
    boolean onlyObd;

    /**
     * Returned so callers can recolor the label or keep updating its text, as the live status
     * labels in make() do.
     */
    TextView label(String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(0xffe6edf7);
        label.setTextSize(16);
        label.setPadding(16, 14, 16, 6);
        list.addView(label);
        return label;
    }

    /**
     * The body starts hidden; the header button flips it between GONE and VISIBLE and swaps the
     * "＋"/"−" prefix to match.
     */
    void group(String title) {
        category = title;
        final LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setVisibility(View.GONE);
        final Button button = new Button(context);
        button.setAllCaps(false);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setText("＋  " + title);
        button.setTextColor(0xffabe2ff);
        button.setBackgroundColor(0xff24364a);
        button.setPadding(24, 0, 8, 0);
        button.setOnClickListener(v -> {
            // When the body is GONE, open becomes true, so the body turns VISIBLE and the prefix
            // becomes "−"; a second click reverses both.
            boolean open = body.getVisibility() != View.VISIBLE;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            button.setText((open ? "−  " : "＋  ") + title);
        });
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = 5;
        root.addView(button, p);
        root.addView(body);
        // From here on, every helper adds into this body, which is how later widgets end up inside
        // the group.
        list = body;
    }

    String localize(String ru, String et) { return estonian ? et : ru; }

    void button(String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        list.addView(button);
    }

    /**
     * The listener is not set as the button's click handler. Hold receives a runnable that calls
     * it with this button, so the action runs only when Hold triggers it, as the " · 3 с" suffix
     * on the label indicates.
     */
    void resetButton(String title, View.OnClickListener listener) {
        final Button button = new Button(context);
        final View.OnClickListener click = listener;
        button.setAllCaps(false);
        button.setText(title + " · 3 с");
        list.addView(button);
        new Hold(button, () -> click.onClick(button));
    }

    /**
     * Maps a preference key to a runnable that reloads that preference into its widget. If two
     * widgets use the same key, the later put replaces the earlier one, and only the last widget
     * is refreshed.
     */
    final HashMap<String, Runnable> refresh = new HashMap<>();

    void check(String title, final String key) {
        final CheckBox box = new CheckBox(context);
        box.setText(title);
        box.setTextColor(0xffffffff);
        // Default is checked for the listed keys and for every key starting with "warn15"; every
        // other key defaults to unchecked.
        box.setChecked(prefs.getBoolean(key, key.equals("journal272") || key.equals("frameBoot") || key.equals("retract18") || key.equals("mapHeader") || key.equals("snap") || key.equals("local15") || key.startsWith("warn15")));
        list.addView(box);
        // If the key has been removed, the box keeps its current state instead of falling back to
        // a default.
        refresh.put(key, () -> box.setChecked(prefs.getBoolean(key, box.isChecked())));
        box.setOnCheckedChangeListener((button, checked) -> {
            // When the stored value already equals the new state, nothing is written and no side
            // effects run. This stops a refresh-driven setChecked from re-saving the value and
            // re-triggering renders.
            if (prefs.contains(key) && prefs.getBoolean(key, false) == checked) return;
            prefs.edit().putBoolean(key, checked).apply();
            // Only "keep26" re-syncs OBD, only "frameBoot" going off hides the pending frame, and
            // any change re-renders the trip when one is bound.
            if (key.equals("keep26")) Obd.sync(context);
            if (trip != null) {
                if (key.equals("frameBoot") && !checked) trip.hidePending();
                trip.render();
            }
            // A language change restarts Main when the screen belongs to it. Otherwise the trip
            // menu is toggled twice, which closes and reopens it.
            if (key.equals("et")) {
                if (context instanceof Main) ((Main) context).recreate();
                else { trip.toggle(); trip.toggle(); }
            }
        });
    }

    /**
     * Turns a stored int into label text. For example, roadMode 1 gives the second mode name,
     * delay15 keys with 3 give "1.5 с", wazeTenths 12 gives "1.2 с", and transparency 40 gives
     * "40%". roadMode must stay within 0..2, which its bar's range guarantees.
     */
    String display(String key, int value) {
        if (key.equals("roadMode"))
            return new String[]{"Выкл", "Спросить", "Авто"}[value];
        if (key.startsWith("delay15"))
            return value / 2.0 + " с";
        if (key.equals("transparency"))
            return value + "%";
        if (key.equals("wazeTenths"))
            return String.format(Locale.getDefault(), "%.1f с", value / 10.0);
        return String.valueOf(value);
    }

    /**
     * SeekBar progress always starts at 0, so the range is shifted by min. For obdFactor with
     * range 85..115 and value 100, the bar has max 30 and progress 15. SeekBar clamps a value
     * outside the range to its ends.
     */
    void bar(final String title, final String key, int value, final int min, int max) {
        final TextView label = label(title + "   " + display(key, value));
        final SeekBar bar = new SeekBar(context);
        bar.setMax(max - min);
        bar.setProgress(value - min);
        // The bar's height is 44dp, converted to pixels with the screen density.
        list.addView(bar, -1, (int) (44 * context.getResources().getDisplayMetrics().density));
        // The reload falls back to the value the bar was built with when the key is missing.
        refresh.put(key, () -> bar.setProgress(prefs.getInt(key, value) - min));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seek) {}
            @Override public void onStopTrackingTouch(SeekBar seek) {}

            @Override public void onProgressChanged(SeekBar seek, int progress, boolean user) {
                // Panel size bars only apply while the widget is unlocked and shown in this orientation
                if (key.matches("[HV][wh]") && (prefs.getBoolean("lock", true) || trip == null || trip.panel == null || !key.startsWith(trip.orientation))) return;
                // Converts progress back to the stored scale; progress 15 on the obdFactor bar
                // gives 100.
                int current = progress + min;
                label.setText(title + "   " + display(key, current));
                // Programmatic changes, such as those from a refresh, only update the label; only
                // a user drag is saved and applied.
                if (!user) return;
                prefs.edit().putInt(key, current).apply();
                if (key.equals("transparency")) Scan.refreshOpacity();
                if (trip != null) {
                    // The live panel is resized only while it is unlocked and the key belongs to
                    // the current orientation. The key's last letter picks width or height, and
                    // the panel is then repositioned, its windows updated and the size saved.
                    if (trip.lp != null && !prefs.getBoolean("lock", true) && key.startsWith(trip.orientation)) {
                        if (key.endsWith("w")) trip.lp.width = current;
                        else trip.lp.height = current;
                        trip.position();
                        trip.updateWindows();
                        trip.remember();
                    }
                    trip.render();
                }
            }
        });
    }

    /**
     * Closes the floating menu if it is open, so button actions run with the menu out of the way.
     */
    void closeFloat() { if (trip.menu != null) trip.toggle(); }

    void frameButtons() {
        // Scan.live is read once here. Each button captures this snapshot, and its handler
        // re-checks Scan.live against it so a menu built earlier never acts on a newer or stopped
        // scan.
        Scan activeScan = Scan.live;
        boolean activeCapture = activeScan != null && activeScan.proj != null;
        boolean activeEdit = activeScan != null && !activeScan.locked;
        boolean saved = Scan.saved(context);
        // The state label follows this priority: editing, then capturing, then a pending frame,
        // then a saved frame, then not configured.
        label("РАМКА  ·  " + (activeEdit ? "настройка"
                : activeCapture ? "захват активен"
                : trip.pending != null ? "ожидание"
                : saved ? "сохранена" : "не настроена"))
                .setTextColor(0xff70d4ff);
        if (activeEdit) {
            button(activeCapture ? "Зафиксировать и продолжить"
                    : "Зафиксировать и читать", c -> {
                // The handler does nothing if the scan was replaced or is already locked. With
                // capture running, it locks and continues; otherwise it saves, marks the frame as
                // saved, stops the service and asks for capture consent.
                if (Scan.live != activeScan || activeScan.locked) return;
                closeFloat();
                if (activeCapture) activeScan.lock(true);
                else {
                    activeScan.save();
                    activeScan.showSaved = true;
                    activeScan.stopSelf();
                    CaptureConsent.request(trip);
                }
            });
            if (!activeCapture) button("Сохранить без захвата", c -> {
                closeFloat();
                if (Scan.live == activeScan) {
                    activeScan.save();
                    activeScan.showSaved = true;
                    activeScan.stopSelf();
                }
            });
            button("Вернуть рамку в центр", c -> {
                closeFloat();
                if (Scan.live == activeScan)
                    context.startService(new Intent(context, Scan.class)
                            .setAction("center"));
            });
        } else {
            if (!activeCapture && saved)
                button("Начать чтение", c -> {
                    closeFloat();
                    if (Scan.live == null) CaptureConsent.request(trip);
                });
            button(saved || activeCapture ? "Разблокировать рамку"
                    : "Настроить рамку", c -> {
                closeFloat();
                if (Scan.live == activeScan)
                    context.startService(new Intent(context, Scan.class)
                            .setAction("edit"));
            });
        }
        // The same button stops capture, cancels editing or hides the frame, depending on the
        // state, and is shown whenever a scan or a pending frame exists.
        if (activeScan != null || trip.pending != null)
            button(activeCapture ? "Остановить захват"
                            : activeEdit ? "Отменить настройку" : "Скрыть рамку",
                    c -> {
                        closeFloat();
                        trip.hidePending();
                        if (activeScan != null && Scan.live == activeScan)
                            activeScan.stopSelf();
                    });
        if (!activeCapture)
            label("Android передаёт весь экран. LIMIT распознаёт знак "
                    + "внутри рамки локально, без сохранения и отправки "
                    + "изображений.");
    }

    /**
     * Placed in the current target: root when onlyObd is set, otherwise the OBD group body. The
     * calibration button needs a Main or Trip context, and the reset needs Main.
     */
    void obdFields() {
        label("Опрос OBD работает независимо от поездки. На длительной "
                + "стоянке нажмите «Приостановить» в меню подключения.");
        check("Дополнительные датчики OBD", "obdInfo");
        if (context instanceof Main || context instanceof Trip)
            button("Запустить калибровку GPS → OBD",
                    c -> Account.toast(context, Obd.engine.calibrate(context)));
        check("Автокалибровка OBD по GPS", "gpsCal22");
        label("От 50 км/ч · ровная скорость ≥ 1 км и ≥ 40 с. До первого "
                + "замера действует ручная поправка.");
        if (context instanceof Main)
            resetButton("Сбросить калибровку этого адаптера", c -> {
                // Calibration keys are stored per adapter, suffixed with the stored "oilDevice",
                // so resetting one adapter leaves the others intact.
                String key = "gpsRatio22." + prefs.getString("oilDevice", "");
                prefs.edit().remove(key)
                        .remove("use281." + prefs.getString("oilDevice", ""))
                        .apply();
                // The engine's in-memory calibration state is cleared as well, so that removing
                // the preferences alone does not leave an old ratio in use.
                Obd.engine.once = "";
                Obd.engine.resumeAt = 0;
                Obd.engine.pace.reset();
                done();
            });
        // Manual OBD correction, from 85 to 115 percent, with a default of 100.
        bar("Ручная поправка OBD, %", "obdFactor",
                prefs.getInt("obdFactor", 100), 85, 115);
    }

    /**
     * Binds to Trip.current, which may be null; bar and check then skip every trip-dependent step.
     */
    static View obdSettings(Context c) {
        Options o = new Options();
        o.onlyObd = true;
        return o.make(c, Trip.current);
    }

    /**
     * context, trip and prefs must be set before any helper runs, because every helper reads them;
     * list starts as root.
     */
    View make(Context c, Trip t) {
        context = c;
        trip = t;
        prefs = context.getSharedPreferences("limit", 0);
        estonian = prefs.getBoolean("et", false);
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(0xff19212c);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(24, 16, 24, 28);
        scroll.addView(list);
        root = list;
        // While the column is attached, it is published as PointSignal.settings and the observer
        // is registered; on detach both are undone. PointSignal.settings is cleared only if it
        // still points to this view. The observer is kept in a field because SharedPreferences
        // holds its listeners only weakly.
        list.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            final SharedPreferences.OnSharedPreferenceChangeListener observer = (sp, key) -> {
                Runnable update = refresh.get(key);
                if (update != null) update.run();
            };

            @Override public void onViewAttachedToWindow(View v) {
                PointSignal.settings = v;
                prefs.registerOnSharedPreferenceChangeListener(observer);
            }

            @Override public void onViewDetachedFromWindow(View v) {
                if (PointSignal.settings == v) PointSignal.settings = null;
                prefs.unregisterOnSharedPreferenceChangeListener(observer);
            }
        });
        // The OBD-only screen has no groups, so its widgets go straight into root.
        if (onlyObd) {
            obdFields();
            return scroll;
        }
        label("LIMIT    /    " + localize("Настройки", "Seaded"))
                .setTextColor(0xff3abaff);
        // The label is fixed at build time from trip.driving; the handler re-reads the flag, so a
        // stale label still triggers the correct action.
        if (context instanceof Trip) button(trip.driving
                ? "Завершить поездку" : "Начать поездку", b -> {
            closeFloat();
            if (trip.driving) trip.endDrive();
            else trip.beginFromFloat();
        });
        if (context instanceof Trip) button("Перейти в окно LIMIT", b -> {
            closeFloat();
            // If a linked host exists, only its window mode is switched. Otherwise Main is opened,
            // the overlay is turned off and the float state is re-synced; a RuntimeException from
            // starting the activity ends in a short toast instead.
            if (Link.host != null) { Link.host.window.mode(false, false); return; }
            try {
                context.startActivity(new Intent(context, Main.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                RemoteWindow.forceFloat = false;
                prefs.edit().putBoolean("overlay", false).apply();
                Trip.syncFloat(context);
            } catch (RuntimeException e) {
                Toast.makeText(context, "Откройте LIMIT", Toast.LENGTH_SHORT).show();
            }
        });
        if (context instanceof Trip)
            button("Закрыть меню", b -> closeFloat());
        group("Источник скорости и TyreSense");
        if (context instanceof Main || context instanceof Trip) {
            // The bus report is re-read every 800 ms while attached. Text is only set when the
            // label is visible, and the self-posting loop stops when removeCallbacks runs on
            // detach.
            final TextView live = label(Bus.report(prefs));
            live.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                final Runnable tick = new Runnable() {
                    @Override public void run() {
                        if (live.isShown()) live.setText(Bus.report(prefs));
                        live.postDelayed(this, 800);
                    }
                };

                @Override public void onViewAttachedToWindow(View v) {
                    v.post(tick);
                }

                @Override public void onViewDetachedFromWindow(View v) {
                    v.removeCallbacks(tick);
                }
            });
            label("Источник и резерв · CAN и ABS экспериментальные, "
                    + "только Bluetooth Classic. До сверки по GPS "
                    + "используется резерв.");
            // Six source modes, two buttons per row
            for (int start = 0; start < 6; start += 2) {
                LinearLayout row = new LinearLayout(context);
                list.addView(row, -1, -2);
                for (int i = start; i < start + 2; i++) {
                    Button b = new Button(context);
                    b.setAllCaps(false);
                    b.setText(Sources.modes[i]);
                    final int mode = i;
                    b.setOnClickListener(v -> select(mode));
                    // A width of 0 with weight 1 splits each row evenly between its two buttons.
                    row.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
                }
            }
            // Created inside the Main/Trip branch, so the car and tyre groups exist only on those
            // screens.
            group("Марка и модель · выбор вернёт OBD → GPS");
            for (int i = 0; i < Sources.cars.length; i++) {
                final int car = i;
                // select tells the lists apart by offset: source modes use 0–5, cars 10 and up,
                // and tyre tools 20 and up. For example, the third car sends 12.
                button(Sources.cars[i], v -> select(car + 10));
            }
            group("TyreSense · шины и резерв IMU");
            label("Для обучения выберите ABS и проверьте давление "
                    + "манометром. Сравнение колёс не заменяет TPMS. "
                    + "IMU отключён в режимах «Только».");
            for (int i = 0; i < Sources.tools.length; i++) {
                final int tool = i;
                button(Sources.tools[i], v -> select(tool + 20));
            }
        }
        group("OBD · связь и калибровка");
        if (context instanceof Main || context instanceof Trip) {
            Button picker = new Button(context);
            picker.setAllCaps(false);
            picker.setText("Поиск и подключение ›");
            picker.setTextColor(0xff8ad9ff);
            picker.setOnClickListener(v -> ObdPicker.open(context));
            list.addView(picker, -1, -2);
            TextView status = label(ObdPicker.summary(context));
            status.setSingleLine(false);
            status.setEllipsize(null);
            status.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            status.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                final Runnable tick = new Runnable() {
                    @Override public void run() {
                        // The loop ends for good once the label is detached. Text is replaced only
                        // when it differs, and the color turns green when the engine's speed
                        // counts as fresh for the time since its last sample.
                        if (!status.isAttachedToWindow()) return;
                        if (status.isShown()) {
                            String text = ObdPicker.summary(context);
                            if (!text.contentEquals(status.getText()))
                                status.setText(text);
                            boolean alive = Profiles.fresh(Obd.engine.speed,
                                    SystemClock.elapsedRealtime()
                                            - Obd.engine.last);
                            status.setTextColor(alive ? 0xff61edb3
                                    : 0xffe6edf7);
                        }
                        status.postDelayed(this, 1000);
                    }
                };

                @Override public void onViewAttachedToWindow(View ignored) {
                    status.post(tick);
                }

                @Override public void onViewDetachedFromWindow(View ignored) {
                    status.removeCallbacks(tick);
                }
            });
        }
        // In full mode the OBD fields follow the connection controls inside the OBD group.
        obdFields();
        if (context instanceof Main) {
            group("Диагностика");
            button("Тест по заданию", b -> Diagnostics.open((Main) context));
            check("Журнал приложения", "journal272");
            label("События LIMIT, скорость и время. До 2 МБ на планшете. "
                    + "Перед отправкой проверьте файл.");
            button("Сохранить журнал TXT", b -> Journal.pick((Main) context));
            resetButton("Очистить журнал", b -> Journal.clear(context));
        }
        group("Поездка и сигналы");
        check(localize("Звуковой сигнал", "Helisignaal"), "sound");
        check(localize("Светлая тема", "Hele teema"), "day");
        if (context instanceof Main) button(
                "Eesti · Русский · English", b -> RoadPanel.language((Main) context));
        bar(localize("Гэп, км/ч", "Varu, km/h"), "gap",
                prefs.getInt("gap", 10), 0, 15);
        bar("Мигание через, с", "warn", prefs.getInt("warn", 10), 0, 30);
        // Zeroes the stored distance and the bound trip's running distance, then runs the shared
        // post-reset steps.
        resetButton(localize("Сброс пробега", "Nulli teekond"), new View.OnClickListener() {
            public void onClick(View view) {
                prefs.edit().putLong("distance", 0).apply();
                if (trip != null) { trip.s.millimetres = 0; trip.prev = null; }
                done();
            }
        });
        resetButton(localize("Сброс счётчика", "Nulli loendur"), new View.OnClickListener() {
            public void onClick(View view) {
                prefs.edit().putInt("count", 0).apply();
                if (trip != null) trip.s.count = 0;
                done();
            }
        });
        group("Рамка и положение виджета");
        if (t != null && t.panel != null) {
            // The lock state is captured at build time, so both the label and the argument to
            // editPosition stay fixed until the screen is rebuilt.
            final boolean lock = prefs.getBoolean("lock", true);
            button(lock ? "Настроить положение · 30 с" : "Зафиксировать сейчас", b -> {
                if (context instanceof Trip) closeFloat();
                t.editPosition(lock);
            });
        }
        // Frame controls are built inline only in the floating Trip menu; Main hands them off
        // through act(22).
        if (context instanceof Trip) frameButtons();
        else if (context instanceof Main)
            button("Управление рамкой", b -> ((Main) context).act(22));
        bar("Прозрачность рамки", "transparency", prefs.getInt("transparency", 50), 0, 100);
        group("Виджет · размер и прозрачность");
        // Size bars appear only when the panel is unlocked. Keys are the orientation plus "w" or
        // "h", with a minimum of 144 by 81 dp and a maximum of maxPanel() or the trip height.
        if (t != null && t.panel != null && !prefs.getBoolean("lock", true)) {
            bar(localize("Ширина, px", "Laius, px"), t.orientation + "w", t.lp.width,
                    t.dp(144), t.maxPanel());
            bar(localize("Высота, px", "Kõrgus, px"), t.orientation + "h", t.lp.height,
                    t.dp(81), t.height);
        }
        bar(localize("Видимость в движении, %", "Nähtavus sõites, %"), "high",
                prefs.getInt("high", 90), 10, 100);
        bar(localize("Видимость на стоянке, %", "Nähtavus seistes, %"), "low",
                prefs.getInt("low", 15), 5, 100);
        bar(localize("Порог, км/ч", "Lävi, km/h"), "threshold",
                prefs.getInt("threshold", 20), 10, 60);
        bar(localize("Зазор, км/ч", "Vahemik, km/h"), "band",
                prefs.getInt("band", 10), 0, 18);
        bar(localize("Задержка прозрачности, с", "Viivitus, s"), "delay",
                prefs.getInt("delay", 10), 0, 30);
        group("Метки скорости");
        check("Авто при REC · выключено = вручную", "auto15");
        label("Вручную · начало действия знака по ходу движения. "
                + "Авто · участок расхождения рамки с OSM для личной проверки.");
        check("Спрашивать о расхождениях сразу", "askNow");
        check("Снимать кратковременные ошибки автометок", "retract18");
        bar("Задержка Waze", "wazeTenths", prefs.getInt("wazeTenths", 10), 0, 50);
        label("Сдвиг по GPS зависит от скорости. За 1 с при 36 км/ч "
                + "— 10 м, при 90 км/ч — 25 м. 0 отключает поправку. "
                + "Только для автоматических меток.");
        label("В режиме Авто REC сохраняет расхождения при активной "
                + "рамке и загруженной карте. По умолчанию проверяйте "
                + "их после поездки.");
        group("Быстрые кнопки и предупреждения");
        check("Шапка на карте", "mapHeader");
        // Built by hand rather than with check() because it defaults to on and also enables or
        // disables the picker button. Its listener writes on every change.
        final CheckBox quickEnabled = new CheckBox(context);
        quickEnabled.setText("Быстрые отметки · перетаскивание");
        quickEnabled.setTextColor(0xffffffff);
        quickEnabled.setChecked(prefs.getBoolean("quickOn", true));
        list.addView(quickEnabled);
        final LinearLayout quickList = new LinearLayout(context);
        quickList.setOrientation(LinearLayout.VERTICAL);
        quickList.setVisibility(View.GONE);
        final Button quickPick = new Button(context);
        quickPick.setText("Выбрать быстрые кнопки");
        quickPick.setAllCaps(false);
        list.addView(quickPick);
        list.addView(quickList);
        refresh.put("quickOn", () -> quickEnabled.setChecked(prefs.getBoolean("quickOn", true)));
        // Without this, the picker's enabled state would not match a saved "quickOn" of false
        // until the box was toggled.
        quickPick.setEnabled(quickEnabled.isChecked());
        quickEnabled.setOnCheckedChangeListener((b, checked) -> {
            prefs.edit().putBoolean("quickOn", checked).apply();
            quickPick.setEnabled(checked);
            if (!checked) quickList.setVisibility(View.GONE);
        });
        quickPick.setOnClickListener(v -> quickList.setVisibility(
                quickList.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
        // One checkbox per quick choice, all inside the hidden picker list. Each default comes
        // from QuickChoice.defaultOn.
        for (int i = 0; i < QuickChoice.names.length; i++) {
            final int index = i;
            final CheckBox available = new CheckBox(context);
            available.setText(QuickChoice.label(i));
            available.setTextColor(0xffffffff);
            available.setChecked(prefs.getBoolean(
                    "quick" + i, QuickChoice.defaultOn(i)));
            refresh.put("quick" + i, () -> available.setChecked(prefs.getBoolean(
                    "quick" + index, QuickChoice.defaultOn(index))));
            available.setOnCheckedChangeListener((b, on) ->
                    prefs.edit().putBoolean("quick" + index, on).apply());
            quickList.addView(available);
            // Index 0 and indices 12 and up also get a shift bar and a warning check. These are
            // placed in quickList by swapping the target, and list must be restored afterwards or
            // later groups would land in the picker.
            if (i >= QuickChoice.SPEEDS || i == 0) {
                // Temporarily route bar/check into the quick list
                String delay = "delay15" + i;
                LinearLayout saved = list;
                list = quickList;
                String name = i == 0 ? "Скорость" : QuickChoice.label(i);
                bar("Сдвиг назад · " + name, delay,
                        prefs.getInt(delay, i == 15 ? 6 : 0), 0, 20);
                check("Предупреждать · " + name, "warn15" + i);
                list = saved;
            }
        }
        group("Карта и личная база");
        check("Привязка к дороге · 5–40 м", "snap");
        check("Показывать исходную точку GPS", "rawGPS");
        check("Использовать личную базу LIMIT", "local15");
        if (context instanceof Trip || context instanceof Main) {
            list.addView(new UndoControl.Key(context), -1, (int) (52 * context
                    .getResources().getDisplayMetrics().density));
            // Shown only when an undo id is stored. On click the id must still match the stored
            // one, and only a result starting with "✓" clears it and hides the button; the result
            // is shown as a toast either way.
            String undoId = prefs.getString("autoBackup18", "");
            if (!undoId.isEmpty())
                button("Вернуть снятую автометку · " + PointUndo.label(undoId), b -> {
                    if (!undoId.equals(prefs.getString("autoBackup18", ""))) return;
                    String result = UndoControl.move(context, undoId, true, false);
                    if (result.startsWith("✓")) {
                        prefs.edit().remove("autoBackup18").apply();
                        b.setVisibility(View.GONE);
                    }
                    Account.toast(context, result);
                });
        }
        group("Замена масла");
        check("Без одометра · считать км для масла по скорости OBD", "oilCalc");
        check("Напоминать за 500 км и при наступлении срока", "oilWarn");
        if (context instanceof Main) {
            label(Oil.status(prefs));
            button("Пробег и интервал замены", b -> Oil.configure((Main) context));
        }
        group("RoadSense · эксперимент");
        // A three-step bar from 0 to 2; display() shows the mode name instead of the number.
        bar("Режим", "roadMode", prefs.getInt("roadMode", 0), 0, 2);
        label("0 — выкл. Только при включённом REC. 1 — спросить · "
                + "10 секунд, без ответа запись не создаётся. 2 — авто · "
                + "возможные препятствия и оценка покрытия в локальном журнале.");
        if (context instanceof Main)
            button("Журнал RoadSense", b -> Sense.journal((Main) context));
        group("Данные и синхронизация");
        // Main opens tracks directly. Elsewhere the menu is closed and Main is started with the
        // "tracks" action.
        button("Треки и метки", b -> {
            if (context instanceof Main) Tracks.open((Main) context);
            else {
                if (trip != null && trip.menu != null) trip.toggle();
                context.startActivity(new Intent(context, Main.class)
                        .setAction("tracks")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });
        if (context instanceof Main)
            button("OpenStreetMap · Client ID", b -> Account.settings((Main) context));
        button(localize("Загрузить базу • ~125 МБ", "Uuenda kaarti • ~125 MB"), new View.OnClickListener() {
            public void onClick(View view) {
                MapUpdate.start(context, estonian);
                Toast.makeText(context, localize("Ход обновления на главном экране LIMIT",
                        "Uuenduse olek LIMITi avakuval"), Toast.LENGTH_LONG).show();
            }
        });
        if (context instanceof Main)
            button("Acme Server · очередь",
                    b -> Vault.dialog((Main) context, 0));
        group("Система и подключение");
        check(localize("Автозапуск поездки", "Käivita sõit ja aken automaatselt"), "boot");
        check("Восстановить рамку при автозапуске", "frameBoot");
        label("После запуска запись выключена. В поездке удерживайте REC 3 секунды.");
        label(localize("После перезагрузки и разблокировки LIMIT включит GPS до завершения поездки. "
                + "Нужен постоянный доступ к точной геопозиции. Для виджета дополнительно "
                + "разрешите показ поверх приложений.",
                "Pärast taaskäivitust ja avamist töötab GPS sõidu lõpuni. Luba täpne asukoht "
                + "alati ja kuva teiste rakenduste kohal. Asukoht jääb telefoni."));
        button(localize("Калибровка на стоянке • 8 с", "Kalibreeri seistes • 8 s"), new View.OnClickListener() {
            public void onClick(View view) {
                Main.calibrate(context);
            }
        });
        // Offered only if the trip was driving when the screen was built, and it does nothing when
        // the trip has no motion source.
        if (t != null && t.driving)
            resetButton(localize("Сбросить поправку датчика", "Lähtesta kalibreerimine"), new View.OnClickListener() {
                public void onClick(View view) {
                    if (trip.motion != null) { trip.motion.clearBias(); done(); }
                }
            });
        check("Связь с консолью после перезагрузки", "linkBoot23");
        if (context instanceof Main) {
            final Main main = (Main) context;
            button("Bluetooth · LIMIT Console", b -> main.act(160));
            button("Разрешения Android", b -> main.act(11));
            button("О приложении", b -> main.act(9));
        }
        return scroll;
    }

    /**
     * Shared after each reset: pulse, re-render the trip, and refresh Home with the trip's stats,
     * or with stats loaded from storage when no trip is bound.
     */
    void done() {
        Pulse.done(context);
        if (trip != null) trip.render();
        Home.refresh(context, trip == null ? Home.load(context) : trip.s);
        Toast.makeText(context, localize("Сброшено", "Nullitud"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Bus.apply stores the chosen mode and returns the message shown in the toast; Trip.current is
     * re-rendered rather than the bound trip, so the OBD-only screen re-renders it too.
     */
    void select(int mode) {
        String text = Bus.apply(prefs, mode);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        if (Trip.current != null) Trip.current.render();
    }
}
