/*
 * Runs a timed diagnostics test from a validated JSON task. open() shows a dialog with load,
 * example, start/stop and export buttons, plus a label refreshed every 350 ms. Loading and
 * exporting go through the system document picker; its answers come back through result() under
 * request codes 291 and 292. Starting truncates the log with a header line, then tick appends one
 * JSON row per interval until the duration runs out. stop() appends an end record. All state is
 * static and every callback runs on the main-looper Handler.
 */
package ee.elnonor.limit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// Timed diagnostics run driven by a small, validated JSON task; samples go to a JSONL file that can be exported as ZIP.
final class Diagnostics {
    /**
     * Built-in task that parse() accepts: 5 keys, version 1, and duration and interval within
     * limits.
     */
    static final String example = "{\"version\":1,\"id\":\"OBDLink-LX-01\",\"durationSec\":1200,\"intervalSec\":1,\"modules\":[\"gps\",\"obd\",\"bluetooth\",\"system\",\"ui\"]}";
    /**
     * The application context is used for files, toasts and the battery broadcast. It is set in
     * both open() and result().
     */
    static Context ctx;
    static WeakReference<Activity> owner;
    static JSONObject task;
    static volatile String poll = "";
    /**
     * Start time on the elapsedRealtime clock, so wall-clock changes do not shift the duration
     * check.
     */
    static long start;
    static boolean running;
    static final Handler h = new Handler(Looper.getMainLooper());
    static final Runnable tick = new Runnable() {
        public void run() {
            if (!running) return;
            // Example: durationSec 1200 gives a budget of 1,200,000 ms. The run stops with
            // "timeout" once elapsed reaches it.
            long elapsed = SystemClock.elapsedRealtime() - start, left = task.optInt("durationSec") * 1000L - elapsed;
            if (left <= 0) {
                stop("timeout");
                return;
            }
            try {
                JSONObject row = new JSONObject().put("time", System.currentTimeMillis()).put("elapsed", elapsed);
                JSONArray modules = task.getJSONArray("modules");
                for (int i = 0; i < modules.length(); i++) {
                    String n = modules.getString(i);
                    JSONObject part = new JSONObject();
                    row.put(n, part);
                    if (n.equals("system")) {
                        // Registering a null receiver returns the last sticky battery intent
                        // without subscribing. -1 marks a missing intent or level.
                        Intent b = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        part.put("battery", b == null ? -1 : b.getIntExtra("level", -1))
                                .put("heap", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                                .put("cpuMs", android.os.Process.getElapsedCpuTime());
                    } else Probe.read(n, part);
                }
                write(row.toString(), true);
                // The next delay is capped by the time left, so the last sample lands at the
                // deadline. Example: 400 ms left with a 1 s interval waits 400 ms, then the next
                // run stops with "timeout".
                h.postDelayed(this, Math.min(left, task.optInt("intervalSec") * 1000L));
            } catch (Exception e) {
                // Any failure while sampling or writing ends the run with an "error" end record.
                stop("error");
                msg("\u0422\u0435\u0441\u0442 \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u0438\u0437-\u0437\u0430 \u043e\u0448\u0438\u0431\u043a\u0438");
            }
        }
    };

    /**
     * The task must have exactly five keys: version, an id of 1 to 48 letters, digits, "_" or "-",
     * durationSec, intervalSec and modules. A missing or wrongly typed key throws too. modules
     * needs 1 to 5 entries from the fixed list; repeats pass and then write the same key of a row
     * again.
     */
    static JSONObject parse(String text) throws Exception {
        JSONObject o = new JSONObject(text);
        if (o.length() != 5 || !(o.get("version") instanceof Integer) || o.getInt("version") != 1 ||
                !(o.get("id") instanceof String) || !o.getString("id").matches("[A-Za-z0-9_-]{1,48}"))
            throw new IOException();
        // durationSec must be 1..3600 and intervalSec 1..60.
        String[][] lim = {{"durationSec", "3600"}, {"intervalSec", "60"}};
        for (String[] l : lim) {
            String n = l[0];
            int max = Integer.parseInt(l[1]);
            // Exact integers only: JSONObject.getInt() silently truncates 5.7 to 5.
            if (!(o.get(n) instanceof Integer) || o.getInt(n) < 1 || o.getInt(n) > max) throw new IOException();
        }
        JSONArray a = o.getJSONArray("modules");
        if (a.length() < 1 || a.length() > 5) throw new IOException();
        for (int i = 0; i < a.length(); i++)
            if (!a.getString(i).matches("gps|obd|bluetooth|system|ui"))
                throw new IOException();
        return o;
    }

    /**
     * Before a task is chosen, returns the prompt text. During a run, shows elapsed seconds capped
     * at the duration. Otherwise shows id, duration, interval and the module list.
     */
    static String status() {
        if (task == null) return "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 JSON \u0438\u043b\u0438 \u043f\u0440\u0438\u043c\u0435\u0440";
        int sec = task.optInt("durationSec");
        return (running ? "TEST \u00b7 " + Math.min(sec, (SystemClock.elapsedRealtime() - start) / 1000) + " / " + sec + " \u0441" :
                task.optString("id") + " \u00b7 " + sec + " \u0441 \u00b7 \u0448\u0430\u0433 " + task.optInt("intervalSec") + " \u0441\n" +
                        task.optJSONArray("modules"));
    }

    static File log() {
        // One fixed file in app storage; every new run replaces it.
        return new File(ctx.getFilesDir(), "test29.jsonl");
    }

    /**
     * The file is opened and closed for each row, so each line is on disk once write returns.
     * append false truncates.
     */
    static void write(String row, boolean append) throws Exception {
        FileOutputStream out = new FileOutputStream(log(), append);
        try {
            out.write((row + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static void stop(String reason) {
        // The running check makes repeated stops harmless. The pending tick is removed before the
        // end record, so no sample follows it.
        if (!running) return;
        running = false;
        h.removeCallbacks(tick);
        try {
            write("{\"end\":\"" + reason + "\",\"time\":" + System.currentTimeMillis() + "}", true);
        } catch (Exception e) {
            msg("\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u043f\u0438\u0441\u0438");
        }
    }

    static void msg(String s) {
        Toast.makeText(ctx, s, Toast.LENGTH_LONG).show();
    }

    static void open(final Activity a) {
        ctx = a.getApplicationContext();
        // Stores the application context plus a weak reference to the activity.
        owner = new WeakReference<Activity>(a);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a);
        sv.addView(box);
        final TextView text = new TextView(a);
        text.setPadding(20, 16, 20, 16);
        box.addView(text);
        final AlertDialog dialog = new AlertDialog.Builder(a).setTitle("\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0430").setView(sv).setNegativeButton("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", null).create();
        // Button order is load JSON, example, start/stop and export ZIP; the refresher indexes
        // them in this order.
        final Button[] b = new Button[4];
        String[] names = {"\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c JSON", "\u041f\u0440\u0438\u043c\u0435\u0440 \u00b7 OBDLink LX", "\u041d\u0430\u0447\u0430\u0442\u044c \u0442\u0435\u0441\u0442", "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c ZIP"};
        for (int i = 0; i < 4; i++) {
            b[i] = new Button(a);
            b[i].setText(names[i]);
            box.addView(b[i]);
        }
        b[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Request code 291 brings the chosen file back through result() as a task
                    // load.
                    a.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 291);
                } catch (Exception e) {
                    msg("\u041d\u0435\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043b\u044f \u0432\u044b\u0431\u043e\u0440\u0430 \u0444\u0430\u0439\u043b\u0430");
                }
            }
        });
        b[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    task = parse(example);
                } catch (Exception e) {
                    msg("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438\u043c\u0435\u0440\u0430");
                }
            }
        });
        b[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While running the button stops the test; otherwise it asks for confirmation
                // before starting.
                if (running) stop("manual");
                else if (task != null)
                    new AlertDialog.Builder(a).setMessage(status() + "\n\u041d\u0430\u0447\u0430\u0442\u044c \u0442\u0435\u0441\u0442? \u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0439 \u043e\u0442\u0447\u0451\u0442 \u0431\u0443\u0434\u0435\u0442 \u0437\u0430\u043c\u0435\u043d\u0451\u043d. \u0412\u043e\u0437\u043c\u043e\u0436\u043d\u0430 \u0437\u0430\u043f\u0438\u0441\u044c \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u0438 \u0438 \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0431\u0435\u0437 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442.")
                            .setPositiveButton("\u041d\u0430\u0447\u0430\u0442\u044c", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    // Re-checked because the confirmation may be accepted after a
                                    // run has already begun.
                                    if (running) return;
                                    try {
                                        // The header write with append false truncates the old
                                        // report. start and running are set only after it
                                        // succeeds, and tick.run() takes the first sample at once.
                                        write(new JSONObject().put("task", task).put("app", ctx.getPackageName()).put("build", "36").toString(), false);
                                        start = SystemClock.elapsedRealtime();
                                        running = true;
                                        tick.run();
                                    } catch (Exception e) {
                                        msg("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u043e\u0442\u0447\u0451\u0442");
                                    }
                                }
                            }).setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", null).show();
            }
        });
        b[3].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Request code 292 brings the created document back through result() as a ZIP
                    // export.
                    a.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip")
                            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, ctx.getPackageName() + "-test.zip"), 292);
                } catch (Exception e) {
                    msg("\u041e\u0448\u0438\u0431\u043a\u0430 \u044d\u043a\u0441\u043f\u043e\u0440\u0442\u0430");
                }
            }
        });
        dialog.show();
        // Reposts itself every 350 ms until it finds the dialog closed. Load and example are
        // locked during a run; export needs a finished report.
        new Runnable() {
            public void run() {
                if (!dialog.isShowing()) return;
                text.setText(status() + (running ? "" : "\n" + (log().exists() ? "\u0415\u0441\u0442\u044c \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0439 \u043e\u0442\u0447\u0451\u0442" : "\u041d\u0435\u0442 \u043e\u0442\u0447\u0451\u0442\u0430")));
                b[0].setEnabled(!running);
                b[1].setEnabled(!running);
                b[2].setEnabled(task != null);
                b[2].setText(running ? "\u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c \u0442\u0435\u0441\u0442" : "\u041d\u0430\u0447\u0430\u0442\u044c \u0442\u0435\u0441\u0442");
                b[3].setEnabled(!running && log().exists());
                h.postDelayed(this, 350);
            }
        }.run();
    }

    static void save(OutputStream raw) throws Exception {
        // Packs the log as a single samples.jsonl entry. Closing the ZipOutputStream writes the
        // archive end and closes the raw stream as well.
        ZipOutputStream z = new ZipOutputStream(raw);
        try {
            z.putNextEntry(new ZipEntry("samples.jsonl"));
            FileInputStream in = new FileInputStream(log());
            try {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) != -1; ) z.write(b, 0, n);
            } finally {
                in.close();
            }
        } finally {
            z.close();
        }
    }

    static void result(Activity a, int request, int result, Intent data) {
        // -1 is Activity.RESULT_OK. Picker results are ignored during a run so the live log and
        // task stay untouched.
        if ((request != 291 && request != 292) || result != -1 || data == null || running) return;
        ctx = a.getApplicationContext();
        try {
            // Only content URIs are accepted; other schemes jump to the error toast.
            if (!"content".equals(data.getData().getScheme())) throw new IOException();
            if (request == 292) {
                // Mode "wt" truncates an existing document before the archive is written.
                save(a.getContentResolver().openOutputStream(data.getData(), "wt"));
                msg("ZIP \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d");
            } else {
                // The task is cleared first, so a failed read or parse leaves no task selected.
                task = null;
                InputStream in = a.getContentResolver().openInputStream(data.getData());
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[1024];
                    for (int n; (n = in.read(b)) != -1; ) {
                        // Task files are capped at 16 KiB.
                        if (out.size() + n > 16 * 1024) throw new IOException();
                        out.write(b, 0, n);
                    }
                    // A task is stored only if its decoded UTF-8 text passes parse().
                    task = parse(out.toString("UTF-8"));
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            msg(request == 291 ? "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0444\u0430\u0439\u043b \u0437\u0430\u0434\u0430\u043d\u0438\u044f JSON" : "\u041e\u0448\u0438\u0431\u043a\u0430 \u044d\u043a\u0441\u043f\u043e\u0440\u0442\u0430 ZIP");
        }
    }
}
