/*
 * Starts LIMIT after a reboot: the drive with the "boot" preference, otherwise the idle float when
 * it is enabled, and the console link with "linkBoot23". location tells whether GPS may run while
 * no LIMIT screen is in front.
 */
package ee.elnonor.limit;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class Boot extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        SharedPreferences p = Drafts.prefs(context);
        Journal.log("BOOT");
        try {
            if (p.getBoolean("boot", false))
                context.startForegroundService(new Intent(context, Trip.class).setAction("boot"));
            else if (Trip.floating(context))
                context.startForegroundService(new Intent(context, Trip.class).setAction("idleBoot"));
            if (p.getBoolean("linkBoot23", false) && !p.getString("peer16", "").isEmpty())
                context.startForegroundService(new Intent(context, Link.class));
        } catch (RuntimeException refused) {
            Journal.log("BOOT refused " + refused.getClass().getSimpleName());
        }
    }

    static boolean location(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * GPS could not start at boot: a notification asks to open LIMIT, which starts it.
     */
    static void fallback(Trip trip) {
        NotificationManager manager = trip.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("boot", "LIMIT",
                NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(3, new Notification.Builder(trip, "boot").setSmallIcon(R.drawable.icon)
                .setContentTitle("LIMIT · автозапуск").setContentText("GPS не запущен · откройте LIMIT")
                .setContentIntent(Home.launch(trip)).setAutoCancel(true).build());
    }
}
