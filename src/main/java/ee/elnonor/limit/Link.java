/*
 * Runs a foreground Bluetooth Classic RFCOMM server that accepts only the bonded phone whose
 * address is stored under "peer16". It answers that phone's JSON requests through a Remote. setup
 * lets the user pick that phone from the bonded list, stores the choice and starts the service.
 * onStartCommand launches a listener thread tagged with the current generation. listen accepts a
 * connection, and serve runs a handshake and then a request loop that hands each reply to the main
 * thread. stopLink bumps generation, sets off and closes the sockets, which makes every thread,
 * watchdog and pending task of the old session give up.
 */
package ee.elnonor.limit;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.CheckBox;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Foreground A-side Bluetooth Classic server for a bonded B phone. */
public class Link extends Service {
    /**
     * The B side must connect with this same service UUID for accept() to receive it.
     */
    static final UUID ID = UUID.fromString("ad937943-a5d4-4021-9960-bdf5c0da3a16");
    /**
     * The running instance, set in onStartCommand and cleared in onDestroy; setup reads its status
     * and stops its link before a restart.
     */
    static Link host;
    final RemoteWindow window = new RemoteWindow(this);
    SharedPreferences prefs;
    Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Written by the listener thread but closed from the main thread in stopLink, hence volatile.
     */
    volatile BluetoothServerSocket server;
    volatile BluetoothSocket client;
    /**
     * Set by stopLink and cleared on each start; it also keeps state() from reposting the
     * notification after a stop.
     */
    volatile boolean off;
    // Bumped on every (re)start or stop so stale listener threads exit.
    volatile int generation;
    /**
     * Last text given to state(); the setup dialog shows it as its title.
     */
    volatile String status = "Подготовка";
    /**
     * Peer currently served; compared with prefs so a repeated start for the same peer does not
     * spawn a second listener.
     */
    String address;
    /**
     * Receive time of the last request; both the watchdog and each queued reply check how old it
     * is.
     */
    volatile long heartbeat;

    /**
     * On API 31+ without BLUETOOTH_CONNECT this only asks for the permission and returns, so the
     * dialog must be opened again after the grant.
     */
    static void setup(Main a) {
        if (Build.VERSION.SDK_INT >= 31
            && a.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
               != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(
                new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 160);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Account.toast(a, "Нет Bluetooth");
            return;
        }
        final ArrayList<BluetoothDevice> paired = new ArrayList<>();
        // With Bluetooth off, no bonded devices are listed, leaving only the settings and forget
        // entries.
        if (adapter.isEnabled()) paired.addAll(adapter.getBondedDevices());
        ArrayList<String> labels = new ArrayList<>();
        labels.add("1   Сопряжение · настройки Android");
        for (BluetoothDevice d : paired)
            labels.add((d.getAddress().equals(a.p.getString("peer16", "")) ? "✓  " : "")
                + d.getName() + "  ·  " + d.getAddress());
        labels.add("Отключить и забыть B");
        new AlertDialog.Builder(a)
            .setTitle("A  /  " + (host == null ? "выберите телефон B" : host.status))
            .setItems(labels.toArray(new String[0]), (p, i) -> {
                if (i == 0) {
                    a.startActivity(new Intent(
                        Settings.ACTION_BLUETOOTH_SETTINGS));
                    return;
                }
                // Item 0 is settings, 1..n are bonded devices and n+1 is forget; with 2 devices, i
                // = 3 exceeds paired.size() and forgets B.
                if (i > paired.size()) {
                    a.p.edit().remove("peer16")
                          .remove("publish16").apply();
                    a.stopService(new Intent(a, Link.class));
                    return;
                }
                BluetoothDevice d = paired.get(i - 1);
                CheckBox share = new CheckBox(a);
                share.setText("Разрешить B публикацию заметок и загрузку GPS-треков через аккаунт OSM на A");
                new AlertDialog.Builder(a).setView(share)
                    .setTitle("Доверять " + d.getName() + "?")
                    .setMessage("Телефон B получит данные о поездке, GPS, метках и доступ к управлению LIMIT. "
                        + "Сверьте адрес " + d.getAddress())
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Разрешить", (dialog, which) -> {
                        a.p.edit()
                            .putString("peer16", d.getAddress())
                            .putBoolean("publish16", share.isChecked())
                            .apply();
                        // stopLink sets off, so the following start reinitialises even when the
                        // address is unchanged.
                        if (host != null) host.stopLink();
                        a.startForegroundService(
                            new Intent(a, Link.class));
                        Account.toast(a, "На B выберите этот планшет");
                    }).show();
            }).setNegativeButton("Закрыть", null).show();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int f, int s) {
        // Sent by the notification's action; clears the stored peer before stopping.
        if (i != null && "stop".equals(i.getAction())) {
            Drafts.prefs(this).edit()
                .remove("peer16").remove("publish16").apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        prefs = Drafts.prefs(this);
        String wanted = prefs.getString("peer16", "");
        if (wanted.length() == 0) { stopSelf(); return START_NOT_STICKY; }
        if (host == this && !off && wanted.equals(address))
            return START_STICKY;
        address = wanted;
        host = this;
        off = false;
        NotificationChannel c = new NotificationChannel("bt16",
            "LIMIT Console", NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(c);
        startForeground(160, notification("Ожидание B"));
        // The listener keeps this id and stops once generation moves past it.
        int id = ++generation;
        new Thread(() -> listen(id), "LIMIT A").start();
        return START_STICKY;
    }

    Notification notification(String text) {
        return new Notification.Builder(this, "bt16")
            .setSmallIcon(R.drawable.icon).setContentTitle("LIMIT  /  A")
            .setContentText(text).setOngoing(true)
            .setContentIntent(Home.launch(this))
            .addAction(0, "Забыть B", PendingIntent.getService(this, 160,
                new Intent(this, Link.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE)).build();
    }

    void state(String text) {
        // Skips identical text; the update is posted because callers run on the listener thread.
        if (status.equals(text)) return;
        status = text;
        ui.post(() -> {
            if (!off) getSystemService(NotificationManager.class)
                .notify(160, notification(text));
        });
    }
    void stopLink() {
        window.close();
        off = true;
        // Closing server unblocks accept() and closing client unblocks readUTF(), so the old
        // thread reaches its generation checks.
        generation++;
        close(server);
        close(client);
    }
    @Override public void onDestroy() {
        stopLink();
        if (host == this) host = null;
        super.onDestroy();
    }
    /**
     * Close failures are ignored.
     */
    static void close(Closeable c) {
        try {if (c != null) c.close();} catch (Exception x) {}
    }

    void listen(int id) {
        // Opens a fresh server socket after every session or failure.
        while (id == generation && !off) {
            try (BluetoothServerSocket ears = BluetoothAdapter.getDefaultAdapter()
                .listenUsingRfcommWithServiceRecord("LIMIT A", ID)) {
                // Generation is checked again after each blocking call, since a stop may have
                // happened while it waited.
                if (id != generation) return;
                server = ears;
                state("Ожидание B");
                try (BluetoothSocket ear = ears.accept()) {
                    if (id != generation) return;
                    // Other or unbonded devices are closed by try-with-resources without being
                    // served, then listening resumes.
                    if (ear.getRemoteDevice().getAddress().equals(address)
                        && ear.getRemoteDevice().getBondState()
                           == BluetoothDevice.BOND_BONDED) {
                        client = ear;
                        serve(ear, id);
                    }
                }
            } catch (Exception x) {
                if (id != generation) return;
                // Any failure, including a dropped session, shows a retry status and waits 2.5 s
                // before listening again.
                state("Проверьте Bluetooth · повтор");
                SystemClock.sleep(2500);
            }
        }
    }

    void serve(BluetoothSocket ear, int id) throws Exception {
        DataInputStream in = new DataInputStream(ear.getInputStream());
        DataOutputStream out = new DataOutputStream(ear.getOutputStream());
        heartbeat = SystemClock.elapsedRealtime();
        // Runs on the main thread every 2 s and closes the socket after more than 10 s without a
        // request, which makes readUTF throw; it stops rescheduling once the session is replaced
        // or stopped.
        Runnable watchdog = new Runnable() {
            @Override public void run() {
                if (client != ear || id != generation) return;
                if (SystemClock.elapsedRealtime() - heartbeat > 10_000)
                    close(ear);
                else ui.postDelayed(this, 2000);
            }
        };
        ui.postDelayed(watchdog, 2000);
        try {
            String hello = in.readUTF();
            // A wrong greeting ends the session quietly; the caller's try closes the socket.
            if (!"LIMIT-B-16".equals(hello)) return;
            out.writeUTF("LIMIT-A-16");
            out.flush();
        state("B подключено");
        Journal.log("B connected");
        Remote remote = new Remote(this);
        // Any preference change other than count or distance bumps remote.revision, and only while
        // this session is registered.
        SharedPreferences.OnSharedPreferenceChangeListener watch =
            (p, key) -> { if (key != null
                && !key.equals("count")
                && !key.equals("distance")) remote.revision++; };
        prefs.registerOnSharedPreferenceChangeListener(watch);
        try {
            while (id == generation) {
                String line = in.readUTF();
                // A request longer than 4096 characters ends the session.
                if (line.length() > 4096) return;
                heartbeat = SystemClock.elapsedRealtime();
                JSONObject q = new JSONObject(line);
                // prepareRoute runs here on the listener thread, before the reply is queued on the
                // main thread.
                if ("route".equals(q.optString("op")))
                    remote.prepareRoute(q.optString("key"));
                // If the main thread reaches the task more than 2.5 s after the request arrived,
                // or the session changed, it throws. work.get then fails, as it does after 5 s
                // without a result, and listen's retry path handles it.
                FutureTask<String> work = new FutureTask<>(
                    () -> {
                        if (id != generation || client != ear
                            || SystemClock.elapsedRealtime() - heartbeat > 2500)
                            throw new IOException();
                        return remote.reply(q).toString();
                    });
                ui.post(work);
                out.writeUTF(work.get(5, TimeUnit.SECONDS));
                out.flush();
            }
        } finally {
            // Unregistered on every exit so a dead session stops bumping revision.
            prefs.unregisterOnSharedPreferenceChangeListener(watch);
        }
        } finally {
            // Removing the watchdog keeps it from closing a later session's socket.
            ui.removeCallbacks(watchdog);
            Journal.log("B disconnected");
        }
    }
}
