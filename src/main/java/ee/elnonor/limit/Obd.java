/*
 * Runs a foreground service that polls the shared Oil engine every 500 ms on the main looper while
 * the service is wanted and Bluetooth is permitted. sync starts the service or shuts it down to
 * match those conditions, and each loop tick checks them again. The static live field marks the
 * single instance that owns the engine. issue carries the last start error into the status line.
 */
package ee.elnonor.limit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

public final class Obd extends Service {
    static final Oil engine = new Oil();
    static Obd live;
    static String issue = "";
    final Handler h = new Handler(Looper.getMainLooper());
    final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // An instance that was replaced as live, or has already shut down, lets its loop lapse
            // without rescheduling.
            if (live != Obd.this) return;
            if (wanted(Obd.this) && permitted(Obd.this)) {
                engine.poll(Obd.this);
                h.postDelayed(this, 500);
            } else {
                shutdown();
            }
        }
    };
    SharedPreferences p;

    long now() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static boolean permitted(Context ctx) {
        // Before API 31 there is no runtime BLUETOOTH_CONNECT permission, so the check passes.
        return Build.VERSION.SDK_INT < 31 || ctx.checkSelfPermission(
                android.Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean wanted(Context ctx) {
        SharedPreferences prefs = Drafts.prefs(ctx);
        return ObdPolicy.enabled(
                !prefs.getString("oilDevice", "").isEmpty(),
                prefs.getBoolean("pause26", false));
    }

    static void sync(Context ctx) {
        if (wanted(ctx) && permitted(ctx)) {
            // A running instance is left alone; only a fresh start goes through
            // startForegroundService.
            if (live != null) return;
            try {
                ctx.startForegroundService(new Intent(ctx, Obd.class));
            } catch (RuntimeException e) {
                issue = "Для запуска OBD откройте LIMIT на A";
            }
        } else if (live != null) {
            live.shutdown();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        p = Drafts.prefs(this);
        // Claimed before startForeground, so the failure path's shutdown still flushes and stops
        // the engine.
        live = this;
        try {
            NotificationChannel channel = new NotificationChannel("obd26", "Связь OBD",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            startForeground(261, new Notification.Builder(this, "obd26")
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("LIMIT · OBD")
                    .setContentText("Поддержание связи с адаптером")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(Home.launch(this))
                    .build());
        } catch (RuntimeException e) {
            issue = "Проверьте разрешения Bluetooth на A";
            shutdown();
            // Not sticky, so the system does not restart a service that could not go to the
            // foreground.
            return START_NOT_STICKY;
        }
        issue = "";
        // Removing any pending tick before running keeps repeated start commands from stacking
        // parallel loops.
        h.removeCallbacks(loop);
        loop.run();
        return START_STICKY;
    }

    void shutdown() {
        h.removeCallbacks(loop);
        // Only the owning instance flushes and stops the shared engine, so a stale instance cannot
        // stop the one that replaced it.
        if (live == this) {
            live = null;
            engine.flush(p);
            engine.stop();
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Skips a second flush when shutdown has already run.
        if (live == this) shutdown();
        super.onDestroy();
    }

    static String status(Context ctx) {
        SharedPreferences prefs = Drafts.prefs(ctx);
        String address = prefs.getString("oilDevice", "");
        if (address.isEmpty()) return "OBD · не выбран";
        String result = prefs.getString("name26", address) + " · ";
        if (prefs.getBoolean("pause26", false)) return result + "пауза";
        if (!permitted(ctx)) return result + "разрешите Bluetooth на A";
        // With no live service, a stored issue takes precedence over the starting message;
        // otherwise the engine reports its own line.
        return result + (live == null ? issue.isEmpty() ? "запуск" : issue : engine.line(live));
    }
}
