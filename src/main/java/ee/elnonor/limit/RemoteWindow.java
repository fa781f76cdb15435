/*
 * Carries out commands from B on this side, A (as its messages label them). Each command either
 * runs at once in a resumed Main or waits as a pending action with a random token, carried to Main
 * by an intent, then a notification, and dropped after a minute. Drive starts and float displays
 * are checked after a delay. driveOrder and displayOrder act as generation counters, so a newer
 * call makes earlier delayed checks give up. Every outcome goes through report, which stores the
 * text, bumps revision and flashes it through PointSignal.
 */
package ee.elnonor.limit;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.concurrent.ThreadLocalRandom;

final class RemoteWindow {
    /**
     * Serves both as the notification id and as the PendingIntent request code, so cancel removes
     * the fallback notification that request posts.
     */
    static final int ALERT = 1919;

    /**
     * Set when showFloat puts the panel up; cleared when the window is chosen (action 0) or when
     * an in-app float attempt fails.
     */
    static boolean forceFloat;
    final Link host;
    /**
     * pending is -1 when no command waits; revision counts report calls so readers can tell that
     * feedback changed.
     */
    int pending = -1, revision;
    /**
     * token is 0 when nothing waits, otherwise the value drawn in request; created is its
     * elapsedRealtime stamp.
     */
    long created, token, displayOrder, driveOrder;
    /**
     * Read after a confirmed drive start to send the display back to the float; start, stop, mode
     * and that check clear it.
     */
    boolean returnToFloat;
    String feedback = "";

    RemoteWindow(Link host) { this.host = host; }

    void report(String value) {
        feedback = value;
        revision++;
        PointSignal.flash(Feedback.command("window", value, false));
    }

    /**
     * Zeroing the token makes every delayed callback of the last request see a mismatch and do
     * nothing.
     */
    void cancel() {
        pending = -1;
        token = 0;
        host.getSystemService(NotificationManager.class).cancel(ALERT);
    }

    /**
     * Also advances both generation counters, so pending showFloat and checkDrive checks are
     * abandoned.
     */
    void close() {
        cancel();
        displayOrder++;
        driveOrder++;
    }

    String request(int action) {
        if (!CommandMode.ui(action)) return "Недоступно";
        cancel();
        pending = action;
        created = SystemClock.elapsedRealtime();
        // Drawn from 1 upward so a live token never equals the 0 that cancel writes.
        long current = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        token = current;
        Intent intent = new Intent(host, Main.class).setAction("ee.elnonor.limit.SHOW")
                .putExtra("request19", current).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Main visible = Main.visibleMain;
        // A resumed, live activity gets the command directly; the empty result means no waiting
        // message is needed.
        if (visible != null && visible.resumed && !visible.isFinishing() && !visible.isDestroyed()) {
            deliver(visible, current);
            return "";
        }
        try {
            // Launch failures are ignored because the delayed notification below covers that case.
            host.startActivity(intent);
        } catch (RuntimeException ignored) {
        }
        // Fall back to a notification if the activity did not come up in time.
        host.ui.postDelayed(() -> {
            // Does nothing if the command was delivered, cancelled or replaced during the 1800 ms
            // since launch.
            if (token != current) return;
            NotificationManager notifications = host.getSystemService(NotificationManager.class);
            notifications.createNotificationChannel(new NotificationChannel("window19",
                    "Открыть LIMIT", NotificationManager.IMPORTANCE_DEFAULT));
            // If notifications or this channel are blocked, only a text report is left.
            if (!notifications.areNotificationsEnabled()
                    || notifications.getNotificationChannel("window19").getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                report("Android не вывел окно · разрешите уведомления на A");
                return;
            }
            PendingIntent content = PendingIntent.getActivity(host, ALERT, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The notification times out after 58 s, just before the 60 s expiry below clears the
            // request.
            notifications.notify(ALERT, new Notification.Builder(host, "window19")
                    .setSmallIcon(R.drawable.icon).setContentTitle("LIMIT · команда с B")
                    .setContentText("Нажмите, чтобы открыть LIMIT и выполнить команду")
                    .setContentIntent(content).setAutoCancel(true)
                    .setTimeoutAfter(58000).build());
            report("Android не вывел окно · нажмите уведомление LIMIT на A");
        }, 1800);
        host.ui.postDelayed(() -> {
            if (token == current) cancel();
        }, 60000);
        return "Запрошено окно A…";
    }

    /**
     * Runs the pending action only if CommandMode.matching accepts the token, the delivered value
     * and the request's age, and the activity is still resumed and alive; cancel runs first so one
     * token is never acted on twice.
     */
    void deliver(Main activity, long current) {
        if (!CommandMode.matching(token, current,
                SystemClock.elapsedRealtime() - created) || !activity.resumed
                || activity.isFinishing() || activity.isDestroyed()) return;
        int action = pending;
        cancel();
        try {
            // WINDOW selects the window: the overlay preference is turned off and Trip.syncFloat
            // applied before Main is shown.
            if (action == CommandMode.WINDOW) {
                forceFloat = false;
                host.prefs.edit().putBoolean("overlay", false).apply();
                Trip.syncFloat(host);
                activity.show();
                report("✓ Окно A открыто");
                return;
            }
            // FLOAT shows the float and RESET shows it centred; without overlay permission the code
            // is left in Main.returnFloat while the permission is requested.
            if (action == CommandMode.FLOAT || action == CommandMode.RESET) {
                if (!Settings.canDrawOverlays(activity)) {
                    activity.returnFloat = action;
                    activity.requestWindow();
                    report("На A разрешите показ поверх приложений");
                    return;
                }
                showFloat(action == CommandMode.RESET, true);
                return;
            }
            if (action == CommandMode.DRIVE) {
                if (Trip.active()) {
                    report("✓ Поездка идёт");
                    return;
                }
                // act(DRIVE) runs either way, but the follow-up check is scheduled only with
                // permission granted and GPS on.
                boolean exact = activity.granted() && gps();
                activity.act(CommandMode.DRIVE);
                if (exact) {
                    checkDrive(++driveOrder, false);
                } else {
                    report("На A разрешите точную геопозицию и включите GPS");
                }
                return;
            }
            if (action == CommandMode.CAPTURE) {
                if (Trip.current == null) {
                    report("Начните поездку");
                    return;
                }
                CaptureConsent.request(Trip.current);
                report("Подтвердите захват на A");
                return;
            }
            // 99 opens account settings, 100 and 101 both go to LocalData.file with true for 100,
            // and any other code goes to Main.act.
            if (action == 99) Account.settings(activity);
            else if (action == 100 || action == 101) LocalData.file(activity, action == 100);
            else activity.act(action);
            report("✓ Открыто на A");
        } catch (RuntimeException ignored) {
            report("Не удалось выполнить команду на A");
        }
    }

    boolean gps() {
        return host.getSystemService(LocationManager.class).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Tries to resume from an existing float, then to start the drive service directly, and
     * otherwise asks Main to run action 1.
     */
    String start() {
        if (Trip.active()) return "✓ Поездка уже идёт";
        if (Trip.floating(host)) {
            cancel();
            driveOrder++;
            returnToFloat = false;
            if (Trip.current != null) return Trip.current.beginFromFloat();
            if (!Boot.location(host) || !gps()) return "Проверьте GPS и фоновый доступ на A";
            try {
                host.startForegroundService(new Intent(host, Trip.class).setAction("drive"));
                checkDrive(++driveOrder, false);
                return "Запускаю GPS на A…";
            } catch (RuntimeException ignored) {
                return "Android не разрешил фоновый старт на A";
            }
        }
        returnToFloat = false;
        // CommandMode.directGps decides from fine-location permission, GPS, a visible Main and
        // Boot.location whether the service may start without the activity; if the start throws,
        // the code falls through to request(1).
        if (CommandMode.directGps(host.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED, gps(),
                Main.visibleMain != null, Boot.location(host))) {
            try {
                host.startForegroundService(new Intent(host, Trip.class).setAction("drive"));
                checkDrive(++driveOrder, true);
                return "Запускаю GPS на A…";
            } catch (RuntimeException ignored) {
            }
        }
        return request(1);
    }

    /**
     * After 1500 ms, unless a newer call advanced driveOrder, confirms the drive or picks a
     * fallback.
     */
    void checkDrive(long current, boolean retry) {
        host.ui.postDelayed(() -> {
            if (current != driveOrder) return;
            if (Trip.active()) {
                report("✓ Поездка начата");
                // A confirmed drive returns to the float if asked, or opens the window when the
                // overlay is off, no window is visible and nothing is pending.
                if (returnToFloat && Trip.floating(host) && Main.visibleMain != null) mode(true, false);
                else if (!host.prefs.getBoolean("overlay", true) && Main.visibleMain == null && pending == -1)
                    request(0);
                returnToFloat = false;
            } else if (retry && !Trip.floating(host)) request(1);
            else report("Поездка не запущена · проверьте GPS и разрешения A");
        }, 1500);
    }

    String stop() {
        returnToFloat = false;
        driveOrder++;
        // Only a waiting drive request is withdrawn; other pending commands stay.
        if (pending == 1) cancel();
        if (Trip.active()) Trip.current.endDrive();
        return "✓ Поездка завершена";
    }

    String mode(boolean floating, boolean center) {
        returnToFloat = false;
        displayOrder++;
        // The displayOrder bump above abandons any pending showFloat check before switching.
        if (!floating) return request(0);
        cancel();
        // Without overlay permission the float goes through Main as action 103 when centred, else
        // 2.
        if (!Settings.canDrawOverlays(host)) return request(center ? 103 : 2);
        return showFloat(center, Main.visibleMain != null);
    }

    String showFloat(boolean center, boolean inApp) {
        // The captured generation lets a later mode, close or showFloat cancel this check.
        long current = ++displayOrder;
        forceFloat = true;
        host.prefs.edit().putBoolean("overlay", true).apply();
        Trip trip = Trip.current;
        if (trip == null) {
            try {
                // With no Trip yet, the idle service is started; if that fails outside the app,
                // the command goes through Main instead.
                host.startForegroundService(new Intent(host, Trip.class).setAction("idle"));
            } catch (RuntimeException ignored) {
                if (!inApp) return request(center ? 103 : 2);
            }
        } else {
            if (trip.menu != null) trip.toggle();
            trip.ensureVisible();
            MapHeader.syncOverlay();
            trip.revealUntil = trip.now() + Trip.REVEAL_MS;
            trip.render();
        }
        // The check waits 900 ms when a service had to start and 120 ms when a Trip already
        // existed.
        host.ui.postDelayed(() -> {
            // Stops if superseded or if the overlay preference was switched off meanwhile.
            if (displayOrder != current || !host.prefs.getBoolean("overlay", true)) return;
            Trip active = Trip.current;
            if (active == null || !active.attached()) {
                if (!inApp) request(center ? 103 : 2);
                else {
                    forceFloat = false;
                    report("Флоат не появился · проверьте разрешение на A");
                }
                return;
            }
            if (center) {
                // Centring clears the saved lock, restores the panel and leaves position editing.
                active.p.edit().putBoolean("lock", false).apply();
                active.restore();
                active.editPosition(false);
            }
            MapHeader.syncOverlay();
            active.revealUntil = active.now() + Trip.REVEAL_MS;
            active.render();
            if (!active.attached() || !active.panel.isShown()) {
                report("Android скрыл флоат");
                return;
            }
            Main visible = Main.visibleMain;
            // Once the float is confirmed shown, Main is sent back, or finished if that fails, so
            // the float stays in view.
            if (visible != null && !visible.isFinishing() && !visible.isDestroyed()) {
                try {
                    if (!visible.moveTaskToBack(true)) visible.finish();
                } catch (RuntimeException ignored) {
                    visible.finish();
                }
            }
            report("✓ Флоат показан на A");
        }, trip == null ? 900 : 120);
        return "Показываю флоат…";
    }

    /**
     * Names the surface now showing: the float if attached and shown, else the window if Main is
     * visible, else the background.
     */
    static String surface() {
        Trip active = Trip.current;
        if (active != null && active.attached() && active.panel.isShown()) return "Флоат";
        return Main.visibleMain != null ? "Окно" : "Фон";
    }
}
