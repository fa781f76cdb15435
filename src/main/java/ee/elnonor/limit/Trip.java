/*
 * Runs the speedometer as a foreground service: it receives GPS fixes, chooses a speed among GPS,
 * OBD, a vehicle bus and an inertial estimate, matches the position to a road speed limit, and
 * drives a floating overlay panel with two keys beside it. The static field current exposes the
 * live instance to other code. onStartCommand requests location updates and starts a half-second
 * timer that re-renders and expires stale fixes, while onLocationChanged filters each fix, updates
 * odometer, history and limit, then saves and renders. Drive state (driving) is kept apart from
 * GPS state (gpsOn): activateDrive needs gpsOn, endDrive leaves GPS running, and releaseGps tears
 * both down. Overlay windows are built by setup from per-orientation preferences and are moved or
 * pinch-resized through Touch.
 */
package ee.elnonor.limit;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayDeque;

public class Trip extends Service implements LocationListener {
    /**
     * Set by the first onStartCommand and cleared in onDestroy; volatile so every thread sees the
     * change.
     */
    static volatile Trip current;
    public IBinder onBind(Intent i) { return null; }
    /**
     * Both watch and detector are reset whenever a drive ends, GPS is released or the fix state is
     * cleared.
     */
    final PointUndo.Watch watch = new PointUndo.Watch();
    final Mark.Detector detector = new Mark.Detector();
    /**
     * Assigned in onCreate, so get, tr and every preference read must run after it.
     */
    SharedPreferences p;
    LocationManager gps;
    boolean gpsOn;
    WindowManager wm;
    Panel panel;
    Deck modeKey;
    // RecKey is the recording key next to the panel; ask is its chooser dialog.
    RecKey recKey;
    AlertDialog ask;
    String askRow;
    View menu, pending;
    int width, height;
    WindowManager.LayoutParams lp, keyParams;
    WindowManager.LayoutParams modeParams;
    /**
     * Created with the service, so the timer, relock and delayed checks run on the service's
     * thread.
     */
    Handler h = new Handler();
    ToneGenerator beep;
    /**
     * Speed in km/h from the last accepted fix, or -1 when that fix had no usable speed.
     */
    int gpsSpeed = -1;
    Location prev;
    long homeTime;
    final Tracks tracks = new Tracks(this);
    /**
     * Keeps the limit matched on the last fix; unlike s.limit, the timer does not zero it when the
     * fix goes stale.
     */
    int osmLimit;
    boolean snapped;
    State s;
    final Oil oil = Obd.engine;
    final Sense sense = new Sense(this);
    Motion motion;
    volatile boolean driving;
    /**
     * Copies of fixes taken while driving, trimmed to a 30 s window and cleared on drive start,
     * drive end and stale fixes.
     */
    final ArrayDeque<Location> history = new ArrayDeque<>();
    final Snap snap = new Snap();
    Roads roads;
    int get(String key, int value) { return p.getInt(key, value); }
    /**
     * Returns the second text when the "et" preference is on, the first otherwise.
     */
    String tr(String ru, String et) {
        return p.getBoolean("et", false) ? et : ru;
    }
    /**
     * Converts dp to pixels; with density 2.75, dp(70) gives round(192.5) = 193.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    @Override public void onCreate() {
        super.onCreate();
        // State is loaded first; the preferences and system services fetched next are used by
        // almost every other method.
        s = Home.load(this);
        p = getSharedPreferences("limit", MODE_PRIVATE);
        gps = getSystemService(LocationManager.class);
        wm = getSystemService(WindowManager.class);
    }
    /**
     * Recording needs both an active drive and an open track file.
     */
    boolean recording() { return driving && tracks.file != null; }
    static boolean active() { return current != null && current.driving; }
    // The floating panel is shown only with overlay permission and while the
    // user has not switched it off.
    static boolean floating(Context context) {
        return FloatMode.overlay(context.getSharedPreferences("limit",
                MODE_PRIVATE).getBoolean("overlay", true),
                Settings.canDrawOverlays(context));
    }
    /**
     * With a live instance it repaints and starts the service again only when GPS is off and the
     * caller is Main reporting granted(); without one it starts only for Main or when the floating
     * panel is enabled. A refused start is reported with a toast instead of crashing.
     */
    static void syncFloat(Context context) {
        if (current != null) { // already alive: just repaint.
            current.ensureVisible();
            if (current.gpsOn || !(context instanceof Main && ((Main)context).granted()))
                return;
        } else if (!(context instanceof Main) && !floating(context))
            return;
        try {
            context.startForegroundService(new Intent(context, Trip.class)
                    .setAction("idle"));
        } catch (RuntimeException ignored) {
            Toast.makeText(context, "Откройте LIMIT для запуска спидометра",
                    Toast.LENGTH_LONG).show();
        }
    }
    // One foreground service carries GPS and OBD; its type flags follow
    // the granted permissions.
    void foreground(boolean gps) {
        // Re-creating an existing channel changes nothing, so this is called on every rebuild of
        // the notification.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("drive", "LIMIT",
                        NotificationManager.IMPORTANCE_LOW));
        // Delivers the "end" action back to onStartCommand, which calls endDrive.
        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, Trip.class).setAction("end"),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent menu = PendingIntent.getActivity(this, 41,
                new Intent(this, Main.class).setAction("resumeScan"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Title and text reflect gps and driving at build time, so the notification is rebuilt
        // whenever either changes.
        Notification.Builder note = new Notification.Builder(this, "drive")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(gps ? "LIMIT • GPS" : "LIMIT • Спидометр")
                .setContentText(driving ? "Поездка" :
                        gps ? "Спидометр · GPS и OBD" :
                              "Спидометр · GPS недоступен")
                .setOngoing(true).setContentIntent(Home.launch(this))
                .addAction(0, "Рамка", menu);
        // A running drive gets an action to end it; otherwise the action opens the app.
        if (driving) note.addAction(0, "Завершить поездку", stop);
        else note.addAction(0, "Открыть LIMIT", Home.launch(this));
        if (Build.VERSION.SDK_INT >= 29) {
            int type = 0;
            if (gps) type |= 8;// location
            else if (Build.VERSION.SDK_INT >= 34) type |= 0x40000000;// special use
            // Connected-device use is added only with GPS, a saved OBD device and, from API 31,
            // the Bluetooth connect permission.
            if (gps && !p.getString("oilDevice", "").isEmpty()
                    && (Build.VERSION.SDK_INT < 31
                    || checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                    == PackageManager.PERMISSION_GRANTED)) type |= 16;// connected device
            startForeground(1, note.build(), type);
        } else startForeground(1, note.build());
    }
    // Stops the GPS owner and resets all drive state.
    void releaseGps() {
        Journal.log("TRIP GPS released");
        // With monitoring false the timer stops reposting and onLocationChanged ignores every fix.
        monitoring = false;
        gpsOn = false;
        oil.flush(p);
        oil.pace.reset();
        oil.warned = -1;
        sense.stop();
        s.personal = false;
        s.resolve(0, 0);
        driving = false;
        Obd.sync(this);
        tracks.file = null;
        detector.reset();
        watch.reset();
        if (recKey != null) recKey.cancel();
        if (ask != null) ask.dismiss();
        if (motion != null) { motion.stop(); motion = null; }
        // The timer is removed before location updates stop, so no tick runs against the cleared
        // state below.
        h.removeCallbacks(timer);
        gps.removeUpdates(this);
        clear();
        roads = null;
        s.bright = true;
        s.since = -1; s.excess = -1; s.beeped = false;
        s.flash = -5000;
        if (beep != null) { beep.release(); beep = null; }
    }
    // End the current drive: stop recording so the next start asks again.
    void endDrive() {
        // Does nothing when no drive runs, so a repeated end request is harmless.
        if (!driving) return;
        // An A-B section without B is cancelled; the GPS track stays.
        if (AB.path != null) {
            AB.cancel();
            Account.toast(this, "Участок без B · оставлен GPS-трек");
        }
        // driving is cleared before the track is toggled, so recording() is already false for any
        // tick that follows.
        driving = false;
        Journal.log("TRIP ended, speed active");
        if (tracks.file != null) tracks.toggle();
        if (recKey != null) recKey.cancel();
        if (ask != null) ask.dismiss();
        if (QuickBar.active != null) QuickBar.active.update();
        sense.stop();
        history.clear();
        watch.reset();
        detector.reset();
        // Persists the odometer and the counter before the panel and home screen are refreshed.
        save();
        // GPS keeps the speedometer running after the drive ends.
        try { foreground(gpsOn); } catch (RuntimeException ignored) {}
        ensureVisible();
        render();
        Home.refresh(this, s);
    }
    /**
     * After setup the panel stays fully opaque until revealUntil, which is now plus this many
     * milliseconds.
     */
    static final long REVEAL_MS = 12000;
    long revealUntil;
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent, as on a sticky restart, is handled as "idle".
        String action = intent == null ? "idle" : intent.getAction();
        boolean boot = "boot".equals(action);
        // The first instance registers itself and locks the float position.
        if (current == null) { current = this; p.edit().putBoolean("lock",
                true).apply(); }
        boolean granted = checkSelfPermission(android.Manifest.permission
                .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean startDrive = !driving && FloatMode.startGps(action, granted);
        // GPS is wanted only with fine location granted and when the main screen is visible,
        // background location is allowed, a drive is starting or GPS is already on.
        boolean wantGps = granted && (Main.visibleMain != null
                || Boot.location(this) || startDrive || gpsOn);
        try {
            foreground(wantGps);
            if (wantGps && !gpsOn) {
                // Updates come from the GPS provider about every 950 ms with no minimum distance;
                // motion and road data are created once per GPS start.
                gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 950, 0, this);
                gpsOn = true;
                motion = new Motion(this);
                motion.sense = sense;
                roads = MapUpdate.local(this);
            }
        } catch (RuntimeException exception) {
            // Without GPS the service still runs with a plain foreground type.
            Journal.log("GPS unavailable " + exception.getClass().getSimpleName());
            if (boot) Boot.fallback(this);
            // If even a plain foreground start fails, the service stops itself and asks not to be
            // restarted.
            try { foreground(false); } catch (RuntimeException again) {
                stopSelf(); return START_NOT_STICKY;
            }
        }
        // The monitoring flag keeps a single timer chain; a second post would double the tick
        // rate.
        if (!monitoring) { monitoring = true; h.post(timer); }
        Obd.sync(this);
        if ("end".equals(action)) endDrive();
        // A drive starts here only when GPS actually came on.
        if (startDrive && gpsOn) activateDrive();
        ensureVisible();
        // The saved frame is restored at boot only when none is shown yet.
        if ((boot || "idleBoot".equals(action)) && pending == null)
            restoreFrame();
        render();
        // START_STICKY makes the system restart the service with a null intent.
        return START_STICKY;
    }
    void hidePending() {
        if (pending == null) return;
        try { wm.removeViewImmediate(pending); }
        catch (Exception ignored) {}
        pending = null;
    }
    // Draws the saved OCR frame outline, automatically only with frameBoot on.
    void restoreFrame() { restoreFrame(false); }
    /**
     * Skipped without overlay permission, while Scan.live exists, or on an automatic call with
     * frameBoot off.
     */
    void restoreFrame(boolean manual) {
        if (!android.provider.Settings.canDrawOverlays(this)
                || Scan.live != null
                || (!manual && !p.getBoolean("frameBoot", true))) return;
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        // The key is built from the real display size, so each size and orientation keeps its own
        // frame, and only a frame marked fixed is drawn.
        String orientation = "scan" + metrics.widthPixels + "x" +
                metrics.heightPixels;
        if (!p.getBoolean(orientation + "fixed", false)) return;
        android.view.WindowManager.LayoutParams params = params(
                get(orientation + "w", dp(70)),
                get(orientation + "h", dp(70)));
        params.x = get(orientation + "x", 0);
        params.y = get(orientation + "y", 0);
        // The outline lets touches pass through to the apps beneath.
        params.flags |= WindowManager.LayoutParams
                .FLAG_NOT_TOUCHABLE;
        params.alpha = Scan.opacity(this);
        android.graphics.drawable.GradientDrawable stroke = new android.graphics
                .drawable.GradientDrawable();
        stroke.setStroke(dp(1.5f), 0xffffb435);
        pending = new View(this);
        pending.setBackground(stroke);
        // If the window cannot be added, pending stays null so hidePending and restoreFrame stay
        // consistent.
        try { wm.addView(pending, params); }
        catch (Exception ignored) { pending = null; }
    }
    /**
     * Resets fix and speed state but not the drive; lastFix -1 turns off the stale-fix check in
     * the timer until the next fix.
     */
    void clear() {
        watch.reset();
        history.clear();
        s.obd = false;
        s.obdReady = false;
        s.gpsReady = false;
        s.estimated = false;
        if (motion != null) motion.estimator.reset();
        lastFix = -1;
        prev = null;
        s.speed = -1;
        s.personal = false;
        s.limit = 0;
        if (roads != null) roads.previous = 0;
    }
    void activateDrive() {
        // A drive needs GPS sampling; a second call while driving does nothing.
        if (driving || !gpsOn) return;
        driving = true;
        history.clear();
        Journal.log("TRIP started");
        if (QuickBar.active != null) QuickBar.active.update();
        // The notification is rebuilt so it offers the end-drive action.
        try { foreground(true); } catch (RuntimeException ignored) {}
    }
    /**
     * Returns the message to show the caller. Checks run in order: already driving, fine-location
     * permission, GPS provider enabled, GPS already on (start at once), then a service start when
     * background location is allowed or the main screen is visible.
     */
    String beginFromFloat() {
        if (driving) return "✓ Поездка уже идёт";
        String reason = "Проверьте разрешение GPS для LIMIT";
        try {
            if (checkSelfPermission(android.Manifest.permission
                    .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                reason = "Разрешите точную геолокацию LIMIT";
            else if (!gps.isProviderEnabled(LocationManager.GPS_PROVIDER))
                reason = "Включите GPS";
            else if (gpsOn) {
                activateDrive();// already sampling
                render();
                Home.refresh(this, this.s);
                return "✓ Поездка начата";
            } else if (Boot.location(this) || Main.visibleMain != null) {
                // The start is asynchronous; after 1.8 s, if this instance is still current and
                // GPS is still off, an error is shown.
                startService(new Intent(this, Trip.class).setAction("begin"));
                h.postDelayed(() -> {
                    if (current == this && !gpsOn) floatError(
                            "Не удалось запустить GPS");
                }, 1800);
                return "Запускаю GPS…";
            } else reason = "Разрешите геолокацию в фоне или откройте LIMIT";
        } catch (RuntimeException ignored) {}
        // Both a failed check and any RuntimeException end here with the last reason set.
        floatError(reason);
        return reason;
    }
    void floatError(String reason) {
        Journal.log("FLOAT " + reason);
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
    }
    /**
     * Elapsed-realtime milliseconds of the last accepted fix, or -1 when there is none.
     */
    long lastFix = -1;
    static final long FIX_MAX = 2000; // ms; a fix older than this is stale
    /**
     * Locks the float again once the 30 s editing window runs out.
     */
    final Runnable relock = () -> {
        p.edit().putBoolean("lock", true).apply();
        Toast.makeText(this, "Флоат зафиксирован", Toast.LENGTH_SHORT).show();
    };
    /**
     * Elapsed-clock times before which the diagnostic line and the tyre notice are not repeated.
     */
    long nextDiagnostic, nextTyre;
    String lastSource = "";
    boolean monitoring;
    Runnable timer = new Runnable() {
        // Runs every 500 ms while monitoring; the early return ends the chain once monitoring is
        // cleared.
        public void run() {
            if (!monitoring) return;
            // Location permission was revoked: drop GPS, keep the service.
            if (gpsOn && checkSelfPermission(android.Manifest
                    .permission.ACCESS_FINE_LOCATION) != PackageManager
                    .PERMISSION_GRANTED) {
                // The drive ends before GPS is marked off, since endDrive rebuilds the
                // notification from gpsOn.
                endDrive();
                gpsOn = false;
                clear();
                try { gps.removeUpdates(Trip.this); foreground(false); }
                catch (RuntimeException ignored) {}
                if (motion != null) { motion.stop(); motion = null; }
            }
            // Sensors tick only while recording.
            if (recording()) sense.tick();
            oil.tick(Trip.this);
            // The IMU calibration stops itself after 10.5 s.
            if (motion != null && motion.cal.start >= 0 &&
                    now() - motion.cal.start > 10500)
                motion.cal.stop();
            // Example: with the last fix 10 s old, the limit is dropped and s.seconds shows 10;
            // once it is 60 s old clear() sets lastFix to -1 and this block stops running.
            if (lastFix >= 0 && now() - lastFix >= FIX_MAX) {
                s.limit = 0;// a stale limit must not linger.
                s.personal = false;
                prev = null;
                history.clear();
                if (roads != null) roads.previous = 0;
                s.seconds = (int)((now() - lastFix) / 1000);
                // After a minute without fixes the GPS state is reset.
                if (now() - lastFix >= 60000) clear();
            }
            render();
            h.postDelayed(this, 500);
        }
    };
    String orientation;
    /**
     * Elapsed realtime matches the clock of the fix timestamps and ignores wall-clock changes.
     */
    long now() { return SystemClock.elapsedRealtime(); }
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    public void onProviderEnabled(String provider) {}
    /**
     * A disabled provider drops the speed and fix state at once.
     */
    public void onProviderDisabled(String provider) { clear(); render(); }
    /**
     * Rejects fixes older than 2 s, without accuracy or worse than 30 m, and any not newer than
     * the last accepted one.
     */
    @Override public void onLocationChanged(Location l) {
        if (!gpsOn || !monitoring) return;
        // Sample age is measured on the elapsed-realtime clock.
        long sampleTime = l.getElapsedRealtimeNanos() / 1000000;
        if (now() - sampleTime > FIX_MAX) return;
        if (!l.hasAccuracy() || l.getAccuracy() > 30) return;
        // Equal or older timestamps repeat a previous reading.
        if (sampleTime <= lastFix) return;
        // Converts m/s to km/h: 13.9 m/s gives round(50.04) = 50. A speed accuracy of 3 m/s or
        // worse yields -1.
        int readingSpeed = l.hasSpeed() && (!l.hasSpeedAccuracy() ||
                l.getSpeedAccuracyMetersPerSecond() < 3f)
                ? Math.round(l.getSpeed() * 3.6f) : -1;
        s.speed = readingSpeed;
        gpsSpeed = readingSpeed;
        // The reported bearing is trusted only from 8 km/h; otherwise it is taken from the
        // displacement when the move exceeds both 10 m and twice the accuracy.
        double bearing = l.hasBearing() && s.speed >= 8 ? l.getBearing() : Double.NaN;
        // Displacement is used only when the previous accepted fix is at most 5 s old.
        if (prev != null && sampleTime - lastFix <= 5000) {
            float moved = prev.distanceTo(l);
            if (moved > Math.max(10f, l.getAccuracy() * 2)
                    && Double.isNaN(bearing))
                bearing = prev.bearingTo(l);
            // The odometer counts distance only when the mean reported
            // speed agrees with the actual displacement.
            if (s.speed >= 3 && prev.hasSpeed()
                    && l.getAccuracy() <= 20 && prev.getAccuracy() <= 20) {
                // Example: speeds 10 and 12 m/s over 1000 ms give 11 m; the tolerance is max(12,
                // 6.6) = 12, so a measured move strictly between -1 and 23 m adds 11000 to
                // millimetres, which counts thousandths of a metre.
                double derivedMeters = (l.getSpeed() + prev.getSpeed())
                        * .5 * (sampleTime - lastFix) / 1000.;
                if (Math.abs(moved - derivedMeters)
                        < Math.max(12, derivedMeters * .6))
                    s.millimetres += Math.round(derivedMeters * 1000);
            }
        }
        oil.gps(this, l);
        Bus.gps(p, l);
        s.obd = false;
        s.estimated = false;// measured fix replaces inertial output
        // motion is created together with gpsOn = true and dropped when gpsOn clears, so the guard
        // at the top keeps it non-null here.
        motion.gps(l, gpsSpeed);
        // prev and lastFix are updated before selectSpeed, so gpsReady sees this fix as fresh.
        prev = l; lastFix = sampleTime;
        selectSpeed();
        // A copy is stored, not the listener's object.
        if (driving) history.addLast(new Location(l));
        // History keeps the last 30 s of fixes.
        while (!history.isEmpty() && sampleTime -
                history.peekFirst().getElapsedRealtimeNanos() / 1000000 > 30000)
            history.removeFirst();
        // The limit is 0 when no local road data was loaded.
        s.limit = roads == null ? 0 : roads.match(
                l.getLongitude(), l.getLatitude(), bearing, l.getAccuracy());
        osmLimit = s.limit;// raw map value for the OCR comparison
        // Snapping runs only while the "snap" preference is on, and it is on by default.
        snapped = p.getBoolean("snap", true) && snap.find(roads,l.getLatitude(),
                l.getLongitude(), s.speed, l.getAccuracy(), bearing, sampleTime);
        if (driving && AB.path != null)
            AB.point(this, l, false);
        if (recording()) {
            Drafts.detect(this, l, bearing);
            tracks.point(l);
        }
        LocalData.approach(this, l, bearing);
        // The odometer is persisted on every accepted fix.
        save();
        render();
    }
    void save() {
        p.edit().putLong("distance", s.millimetres).putInt("count",
                s.count).apply();
    }
    boolean attached() { return panel != null && panel.isAttachedToWindow(); }
    /**
     * Re-enables the overlay and rebuilds it, centering a default-size panel when the float is
     * unlocked.
     */
    void restore() {
        p.edit().putBoolean("overlay", true).apply();
        setup(true);
    }
    void ensureVisible() {
        // Recreate only when the panel is enabled but has no live window.
        if (!floating(this)) { detach(); return; }
        // Only rebuilds when the overlay preference is on and no attached panel exists, so
        // repeated calls do not recreate windows.
        if (p.getBoolean("overlay", true) && !attached())
            setup();
    }
    void selectSpeed() {
        long now = now();
        // GPS counts only with a fix under 2 s old and a speed of 0 or more; now >= lastFix
        // rejects a fix timestamped ahead of the clock.
        s.gpsReady = monitoring && lastFix >= 0 &&
                now >= lastFix && now - lastFix < FIX_MAX && gpsSpeed >= 0;
        s.obdReady = monitoring && Profiles.fresh(oil.speed, now - oil.last);
        int mode = Bus.mode(p);
        // The bus is read only in modes 4 and up while monitoring.
        int bus = monitoring && mode >= 4 ? Bus.read(now) : -1;
        // Unavailable sources are passed as -1; a pick of 1, 2 or 3 selects GPS, OBD or bus speed,
        // any other value leaves -1.
        int pick = Sources.pick(mode, s.obdReady ? oil.speed : -1,
                s.gpsReady ? gpsSpeed : -1, bus);
        s.obd = pick == 2;
        s.estimated = false;
        // Mode 5 labels the bus speed "ABS", other bus modes "CAN".
        s.bus = pick == 3 ? mode == 5 ? "ABS" : "CAN" : "";
        s.speed = pick == 1 ? gpsSpeed : pick == 2 ? oil.speed
                : pick == 3 ? bus : -1;
        // Without any live source and with a stale fix, fall back to the IMU estimate.
        if (pick == 0 && monitoring && mode != 2 && mode != 3 &&
                p.getBoolean("imu31", true) && lastFix >= 0 &&
                now - lastFix >= FIX_MAX) {
            s.speed = motion.estimator.read(now);
            s.estimated = s.speed >= 0;
        }
        String tyre = Bus.warning();
        // In mode 5 a tyre warning shows for 5 s.
        if (mode == 5 && !tyre.isEmpty() && now >= nextTyre) {
            s.notice = tyre;
            s.noticeEnd = now + 5000;
            s.noticeColor = 0xffffad47;
            nextTyre = now + 60000;// the warning repeats no faster.
        }
    }
    void render() {
        // Every render picks the speed again, so callers need not call selectSpeed first.
        selectSpeed();
        // Throttled diagnostic line: on source change or every 2 s.
        if (monitoring && Journal.enabled) {
            // The label follows the same priority as the display: none, bus, OBD, IMU, then GPS.
            String line = s.speed < 0 ? "NONE" : !s.bus.isEmpty() ? s.bus : s.obd ? "OBD" : s.estimated ? "IMU" : "GPS";
            if (!line.equals(lastSource) || now() >= nextDiagnostic) {
                nextDiagnostic = now() + 2000; lastSource = line;
                Journal.log((recording() ? "speed=" + s.speed +
                        " gps=" + gpsSpeed : "monitor") + " source=" +
                        line + " gpsAgeMs=" + (lastFix < 0 ? -1 : now() -
                        lastFix) + " obdAgeMs=" + (oil.last == 0 ? -1 :
                        now() - oil.last) + (recording() ? " OCR=" +
                        Scan.reading() + " limit=" + s.limit : "") +
                        " float=" + attached());
            }
        }
        // The map limit counts only while monitoring with a previous fix, which the timer clears
        // once the fix is stale.
        s.resolve(monitoring && prev != null ? osmLimit : 0,
                monitoring ? Scan.reading() : 0);
        int gap = get("gap", 10);
        s.warn = get("warn", 10);
        // s.tick takes the gap, threshold, band and delay preferences (defaults 10, 20, 10, 10)
        // and returns true when a warning beep is due.
        boolean beep = s.tick(now(), gap, get("threshold", 20),
                get("band", 10), get("delay", 10));
        if (beep && p.getBoolean("sound", false)) { // opt-in
            try {
                Journal.log("speed warning");
                // The tone generator is created lazily at volume 65 and reused; releaseGps and
                // onDestroy release it.
                if (this.beep == null)
                    this.beep = new ToneGenerator(AudioManager.STREAM_MUSIC, 65);
                this.beep.startTone(ToneGenerator.TONE_PROP_BEEP, 240);
            } catch (Exception ignored) {}
        }
        if (panel != null) {
            if (modeKey != null) modeKey.mode(driving);
            if (recKey != null) recKey.sync();
            panel.invalidate();
            // The panel dims to the high/low preference unless it is being
            // revealed, the menu is open or the warning level is 3.
            float target = !monitoring || now() < revealUntil
                    || menu != null || s.level(gap) == 3
                    ? 1f : (s.bright ? get("high", 90) :
                    get("low", 15)) / 100f;
            // Animations start only when the target changes; alpha -1 after detach forces the
            // first one.
            if (target != alpha) {
                alpha = target;
                // The keys dim with the panel, but not below their floors.
                if (modeKey != null) modeKey.animate().alpha(
                        Math.max(target, 0.65f)).setDuration(350).start();
                if (recKey != null) recKey.animate().alpha(
                        Math.max(target, 0.55f)).setDuration(350).start();
                // Fading in takes 100 ms, fading out 900 ms.
                panel.animate().alpha(target).setDuration(
                        target == 1f ? 100 : 900).start();
            }
        }
        // Home is refreshed at most once a second.
        if (now() - homeTime >= 1000) {
            homeTime = now(); Home.refresh(this, s);
        }
    }
    float alpha = -1f;
    int maxPanel() {
        return RecGesture.maxPanel(width, dp(9), dp(78));
    }
    void positionKey() {
        // The key height keeps a 156:80 ratio with a 40 dp minimum, and the keys sit 9 dp right of
        // the panel, level with its top.
        keyParams.width = RecGesture.keyWidth(lp.width,
                dp(78));
        keyParams.height = Math.max(dp(40), Math.round(
                keyParams.width * 80f / 156f));
        keyParams.x = lp.x + lp.width + dp(9);
        keyParams.y = lp.y;
        // Both keys share one column beside the panel, at most half its height each.
        int half = Math.min(lp.height / 2, keyParams.height
                + dp(4));
        keyParams.height = half - dp(4);
        modeParams.width = keyParams.width;
        modeParams.height = keyParams.height;
        modeParams.x = keyParams.x;
        modeParams.y = lp.y + half;
    }
    void updateWindows() {
        // The keys follow the panel only when they exist, since setup may have failed after adding
        // the panel.
        wm.updateViewLayout(panel, lp);
        if (modeKey != null) {
            positionKey();
            wm.updateViewLayout(modeKey, modeParams);
            if (recKey != null) wm.updateViewLayout(recKey, keyParams);
        }
    }
    void detach() {
        Journal.log("float detach");
        if (modeKey != null) {
            try { wm.removeViewImmediate(modeKey); }
            catch (IllegalArgumentException ignored) {}
            modeKey = null;
        }
        if (recKey != null) {
            try { wm.removeViewImmediate(recKey); }
            catch (IllegalArgumentException ignored) {}
            recKey = null;
        }
        if (menu != null) {
            wm.removeViewImmediate(menu);
            menu = null;
        }
        if (panel != null) {
            try { wm.removeViewImmediate(panel); }
            catch (IllegalArgumentException ignored) {}
            panel = null;
        }
        // Reset so the next panel's first render animates to its target alpha.
        alpha = -1f;
    }
    @Override public void onDestroy() {
        // Teardown order: section and scan stop first, then GPS, frame, pending callbacks and
        // windows, and the final state is saved before current is cleared.
        AB.cancel();
        stopService(new Intent(this, Scan.class));
        releaseGps();
        hidePending();
        h.removeCallbacksAndMessages(null);
        detach();
        save();
        Home.refresh(this, s);
        current = null;
        if (beep != null) beep.release();
        super.onDestroy();
    }
    // Rotation or display changes alter the window coordinates: rebuild the overlays.
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // setup recomputes width, height and orientation, so the panel takes the geometry saved
        // for the new orientation.
        super.onConfigurationChanged(configuration);
        setup();
        // The frame's key includes the display size, so it is redrawn from the new size's
        // settings.
        if (pending != null) { hidePending(); restoreFrame(); }
    }
    void position() {
        // Width lies between 144 dp and maxPanel (maxPanel wins if smaller), height between 81 dp
        // and the screen height.
        lp.width = Math.min(maxPanel(), Math.max(dp(144),
                lp.width));
        lp.height = Math.min(height,
                Math.max(dp(81), lp.height));
        // x leaves room for the 9 dp gap and the key column at the right edge; y keeps the panel
        // on screen.
        lp.x = Math.max(0, Math.min(width - lp.width -
                dp(9) - RecGesture.keyWidth(lp.width,
                dp(78)), lp.x));
        lp.y = Math.max(0, Math.min(height - lp.height,
                lp.y));
    }
    /**
     * Any pending relock is cancelled first, so locking takes effect at once and unlocking
     * restarts the 30 s window.
     */
    void editPosition(boolean editing) {
        h.removeCallbacks(relock);
        p.edit().putBoolean("lock", !editing).apply();
        if (editing) {
            // The panel stays opaque during the whole edit window.
            revealUntil = now() + 30000;
            h.postDelayed(relock, 30000);
            Toast.makeText(this, "Переместите флоат или измените размер двумя пальцами. Фиксация через 30 с.",
                    Toast.LENGTH_LONG).show();
        }
        render();
    }
    void remember() {
        // While unlocked, the relock timeout restarts at the end of each gesture.
        if (!p.getBoolean("lock", true)) {
            h.removeCallbacks(relock);
            h.postDelayed(relock, 30000);
        }
        // Saved under the orientation prefix, such as "Vx" or "Hw", which setup reads back.
        p.edit().putInt(orientation + "x", lp.x)
                .putInt(orientation + "y", lp.y)
                .putInt(orientation + "w", lp.width)
                .putInt(orientation + "h", lp.height).apply();
    }
    WindowManager.LayoutParams params(int width, int height) {
        // Overlay windows are not focusable, so key input stays with the app beneath.
        WindowManager.LayoutParams wanted = new WindowManager.LayoutParams(width,
                height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y offsets from the screen's top-left corner.
        wanted.gravity = Gravity.TOP | Gravity.LEFT;
        return wanted;
    }
    String windowError = "";
    void setup() { setup(false); }
    void setup(boolean centerNewFrame) {
        Journal.log("float setup");
        windowError = "";
        // Any old windows are removed first, so setup can be called again at any time.
        detach();
        if (!Settings.canDrawOverlays(this) ||
                !p.getBoolean("overlay", true)) return;
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        width = size.x;
        height = size.y;
        // Geometry is remembered for each orientation separately.
        orientation = width > height ? "H" : "V";
        // Defaults are 224 × 126 dp at (14, 80) dp.
        lp = params(get(orientation + "w", dp(224)),
                get(orientation + "h", dp(126)));
        lp.x = get(orientation + "x", dp(14));
        lp.y = get(orientation + "y", dp(80));
        position();
        // A new frame is centered only while unlocked, counting the key column in its width, and
        // then saved.
        if (centerNewFrame && !p.getBoolean("lock", true)) {
            lp.width = dp(224);
            lp.height = dp(126);
            lp.x = (width - lp.width - dp(9) -
                    RecGesture.keyWidth(lp.width,
                    dp(78))) / 2;
            lp.y = (height - lp.height) / 2;
            position(); remember();
        }
        // A fresh panel starts opaque for REVEAL_MS.
        revealUntil = now() + REVEAL_MS;
        panel = new Panel(this, s);
        panel.setOnTouchListener(new Touch());
        try {
            wm.addView(panel, lp);
            modeKey = new Deck(this);
            modeKey.mode(driving);
            modeKey.setOnClickListener(view -> {
                if (driving) endDrive();
                else beginFromFloat();
            });
            // Key windows start at 1×1; positionKey then gives them their real size and place.
            keyParams = params(1, 1);
            modeParams = params(1, 1);
            positionKey();
            recKey = new RecKey(this, this);
            wm.addView(recKey, keyParams);
            wm.addView(modeKey, modeParams);
            MapHeader.syncOverlay();
        } catch (RuntimeException cause) {
            detach(); // either the complete panel or none.
            windowError = cause.getClass().getSimpleName();
            Toast.makeText(this, tr(
                    "Окно не открыто • ", "Akent ei avatud • ") +
                    windowError, Toast.LENGTH_LONG).show();
        }
        render();
    }
    // Opens or closes the options window above or below the panel.
    void toggle() {
        if (menu != null) {
            wm.removeViewImmediate(menu);
            menu = null;
            render();
            return;
        }
        int menuWidth = Math.min(dp(314), width);
        int below = height - lp.y - lp.height;
        int above = lp.y;
        WindowManager.LayoutParams params = params(menuWidth,
                Math.min(dp(435), Math.max(above, below)));
        params.x = Math.min(lp.x, width - menuWidth);
        // Example: on a 2000 px screen with the panel at y 100 and 350 high, below is 1550 and
        // above 100, so the menu opens at y 450.
        params.y = below >= above ? lp.y + lp.height
                : lp.y - params.height;
        // Under 125 dp of room, a menu up to 385 dp high is centered instead.
        if (params.height < dp(125)) { // too little room: center it instead.
            params.height = Math.min(dp(385), height);
            params.y = (height - params.height) / 2;
        }
        menu = Options.create(this, this);
        wm.addView(menu, params);
        render();
    }
    /**
     * Handles one touch sequence: a drag moves the panel, a second finger resizes it, the counter
     * area handles taps and holds, and quick repeated taps elsewhere toggle the menu.
     */
    class Touch implements View.OnTouchListener {
        float x, y, span;// touch origin; span: two-finger distance
        int ox, oy, ow, oh;// panel geometry at touch start
        /**
         * taps counts quick taps; time is when the last one ended.
         */
        int taps;
        long time;
        boolean moved;
        boolean pinch;
        boolean counter;// the touch started on the counter area
        // Holding the counter resets it; a tap changes it.
        final Hold counterKey = new Hold(Trip.this.panel, () -> {
            Trip.this.s.count = 0;
            Trip.this.save();
            Trip.this.render();
            Pulse.done(Trip.this);
        }, polarity -> {
            s.tap(polarity); save();
            panel.performHapticFeedback(HapticFeedbackConstants
                    .VIRTUAL_KEY);
            render();
        }, false);
        /**
         * Needs at least two pointers in the event.
         */
        float span(MotionEvent event) {
            return (float)Math.hypot(event.getX(1) - event.getX(0),
                    event.getY(1) - event.getY(0));
        }
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Locking depends on both the lock preference and whether the menu is open.
            boolean locked = FloatMode.locked(p.getBoolean("lock",
                    true), menu != null);
            float deltaX = event.getRawX() - x;
            float deltaY = event.getRawY() - y;
            // After the down event, every event of a counter touch reaches the hold handler; the
            // down itself is forwarded below.
            if (counter && event.getActionMasked() != MotionEvent.ACTION_DOWN)
                counterKey.onTouch(view, event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // recKey.cancel runs at the start of each touch on the panel.
                    if (recKey != null) recKey.cancel();
                    x = event.getRawX();
                    y = event.getRawY();
                    ox = lp.x;
                    oy = lp.y;
                    ow = lp.width;
                    oh = lp.height;
                    pinch = moved = false;
                    // The counter area is the right 59% and bottom 36%: on a 224 × 126 dp panel, x
                    // beyond 91.8 and y beyond 80.6 dp.
                    counter = menu == null &&
                            event.getX() > ow * .41 &&
                            event.getY() > oh * .64;
                    if (counter) counterKey.onTouch(view, event);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger starts a pinch resize.
                    moved = true;
                    pinch = true;
                    // The span is at least 1 so the resize ratio never divides by zero.
                    span = Math.max(1, span(event));
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Movement under 8 dp still counts as a tap.
                    if (Math.hypot(deltaX, deltaY) > dp(8))
                        moved = true;
                    if (!locked && moved) {
                        if (pinch && event.getPointerCount() > 1) {
                            // Example: fingers starting 100 px apart and now 150 give ratio 1.5,
                            // so 224 grows to 336 before position() clamps it.
                            float ratio = span(event) / span;
                            lp.width = Math.round(ow * ratio);
                            lp.height = Math.round(oh * ratio);
                        } else if (!pinch) {
                            // The drag is measured from the touch origin, not the last move, so
                            // rounding does not accumulate.
                            lp.x = ox + (int)deltaX;
                            lp.y = oy + (int)deltaY;
                        }
                        // Clamping comes before the window update, so the panel and keys never
                        // leave the limits.
                        position();
                        updateWindows();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Geometry is saved when the gesture ends; repeated taps open the menu.
                    if (moved) {
                        if (!locked) remember();
                        taps = 0;
                    } else if (counter) {
                        taps = 0;
                    } else {
                        // A gap over 600 ms restarts the count; ten quick taps open the menu and
                        // three close it.
                        if (now() - time > 600) taps = 0;
                        time = now();
                        if (++taps >= (menu == null ? 10 : 3)) {
                            taps = 0;
                            toggle();
                        }
                    }
                    break;
                default: break;
            }
            // Every event is consumed, so the panel gets the whole gesture.
            return true;
        }
    }
}
