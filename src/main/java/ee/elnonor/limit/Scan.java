/*
 * Runs an overlay and screen-capture service that lets the user place a frame over part of the
 * screen, lock it, and then repeatedly read a number from the pixels inside it. The draggable,
 * resizable overlay stores its geometry in preferences under a key built from the real screen
 * size; lock(true) saves that geometry, makes the overlay untouchable and lets updateArea compute
 * the capture rectangle. With a projection result, onStartCommand starts a foreground
 * notification, mirrors the screen into an ImageReader and decodes frames on a background thread
 * in read. A value is published through the static fields only after three equal consecutive
 * decodes, and reading() and status() expose it to other classes.
 */
package ee.elnonor.limit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.input.InputManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

public class Scan extends Service {

    /**
     * The running instance, or null; set in onCreate, cleared in onDestroy, and read by static
     * helpers on other threads, hence volatile.
     */
    static volatile Scan live;
    /**
     * Published by read only once a value is confirmed; otherwise 0.
     */
    static volatile int speed;
    /**
     * Elapsed-realtime of the last processed frame; 0 means no frame since the last lock.
     */
    static volatile long stamp;
    static volatile String hint = "Поиск знака…";
    /**
     * Times at which the current run of equal values began and reached its third frame.
     */
    static volatile long firstFrame;
    static volatile long confirmedFrame;

    DisplayMetrics displayMetrics = new DisplayMetrics();
    WindowManager windowManager; View box; LayoutParams layoutParams;
    /**
     * area is the capture rectangle in screen pixels; it is written on the main thread by
     * updateArea and read on the reader thread.
     */
    SharedPreferences prefs; String key; volatile Rect area; volatile boolean locked;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    MediaProjection proj; VirtualDisplay display; ImageReader reader; HandlerThread thread;
    int stroke; boolean showSaved;
    /**
     * Reader-thread state: the rectangle used last, the time of the last processed frame, the last
     * decoded value and how many consecutive frames produced it.
     */
    Rect old; long last; int prev; volatile int count;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Returns speed only while a locked instance exists and the last frame is under 3500 ms old;
     * with stamp 4 s old it returns 0 even if speed is still 60.
     */
    static int reading() { return live != null && live.locked && SystemClock.elapsedRealtime() - stamp < 3500 ? speed : 0; }

    static String status() {
        if (live == null) return "Экран  ·  выключен";
        if (!live.locked) return "Настройка · чтение приостановлено";
        int osm = Trip.current != null ? Trip.current.osmLimit : 0;
        int reading = reading();
        // With no reading, a stamp older than 3500 ms gets the stale-frames text; a stamp of 0
        // means nothing processed yet, so the hint is shown instead. A differing positive OSM
        // limit is appended.
        String value = reading == 0 ? (stamp > 0 && SystemClock.elapsedRealtime() - stamp > 3500 ?
                "Нет свежих кадров" : hint) : reading + " км/ч" + (osm > 0 && osm != reading ? "  ≠  OSM " + osm : "");
        return "Экран  " + value;
    }

    static boolean saved(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
        // Same per-resolution key as onCreate, so a frame saved at 1080x2400 is not reused at
        // 2400x1080.
        String key = "scan" + metrics.widthPixels + "x" + metrics.heightPixels;
        return context.getSharedPreferences("limit", MODE_PRIVATE).getBoolean(key + "fixed", false);
    }

    /**
     * Builds a menu whose entries depend on whether the service runs; the click handler maps
     * indexes by the same condition.
     */
    static void options(Main activity) {
        SharedPreferences prefs = activity.p;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        String key = "scan" + metrics.widthPixels + "x" + metrics.heightPixels;
        boolean fixed = prefs.getBoolean(key + "fixed", false);
        String[] actions = live == null ? new String[] {
                fixed ? "Разблокировать рамку" : "Настроить рамку",
                "Читать сохранённую область"
        } : new String[] {
                live.locked ? "Разблокировать рамку" : live.proj == null ? "Сохранить без запуска" : "Зафиксировать и продолжить",
                live.proj == null ? "Зафиксировать и читать" : "Остановить чтение",
                "Закрыть рамку и захват"
        };
        new AlertDialog.Builder(activity).setTitle("Экран · только локально").setItems(actions, (dialog, which) -> {
            // Index 2 exists only while live, so it is checked first; index 0 always opens
            // editing; index 1 stops a running capture, refuses when nothing is saved, and
            // otherwise asks for capture permission.
            if (live != null && which == 2) live.stopSelf();
            else if (which == 0) activity.startService(new Intent(activity, Scan.class).setAction("edit"));
            else if (live != null && live.proj != null) live.stopSelf();
            else if (live == null && !fixed) {
                Toast.makeText(activity, "Сначала настройте и зафиксируйте рамку для этого экрана", Toast.LENGTH_LONG).show();
            } else {
                new AlertDialog.Builder(activity).setMessage("Выберите весь экран. Android передаёт кадр целиком. " +
                        "LIMIT анализирует цифры внутри рамки, не сохраняет и не отправляет изображения. " +
                        "Перед изменением окон остановите захват.").setPositiveButton("Продолжить", (d, w) -> {
                    MediaProjectionManager manager = activity.getSystemService(MediaProjectionManager.class);
                    // On API 34 and later the intent is built for the default display; the result
                    // reaches the activity with request code 88.
                    activity.startActivityForResult(Build.VERSION.SDK_INT >= 34 ? manager.createScreenCaptureIntent(
                            MediaProjectionConfig.createConfigForDefaultDisplay()) :
                            manager.createScreenCaptureIntent(), 88);
                }).setNegativeButton("Отмена", null).show();
            }
        }).show();
    }

    /**
     * Prepares the overlay but does not add it; lock adds it on first use.
     */
    @Override public void onCreate() {
        super.onCreate();
        Journal.log("OCR start");
        if (Trip.current != null) Trip.current.hidePending();
        live = this; windowManager = getSystemService(WindowManager.class);
        prefs = getSharedPreferences("limit", MODE_PRIVATE); windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        key = "scan" + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
        // Default frame side is 70 dp, e.g. 192 px at density 2.75, centred horizontally at one
        // third of the height when nothing is saved.
        int side = (int) (70 * displayMetrics.density);
        layoutParams = new LayoutParams(prefs.getInt(key + "w", side), prefs.getInt(key + "h", side),
            LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = prefs.getInt(key + "x", displayMetrics.widthPixels / 2 - side / 2);
        layoutParams.y = prefs.getInt(key + "y", displayMetrics.heightPixels / 3);
        box = new View(this) {
            final Paint grip = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The resize grip is drawn only while unlocked, in a 48-unit space scaled to the
            // handle size and placed in the bottom-right corner.
            @Override protected void onDraw(Canvas canvas) {
                if (locked) return;
                float visual = handle(getWidth(), getHeight());
                float factor = visual / 48f;
                canvas.save();
                canvas.translate(getWidth() - visual, getHeight() - visual);
                canvas.scale(factor, factor);
                grip.setColor(0xE5101722); canvas.drawRoundRect(3, 3, 45, 45, 6, 6, grip);
                grip.setColor(0xFFFFB455); grip.setStrokeWidth(3); grip.setStrokeCap(Paint.Cap.ROUND);
                for (int i = 10; i <= 30; i += 10) canvas.drawLine(39 - i, 39, 39, 39 - i, grip);
                canvas.restore();
            }
        };
        android.graphics.drawable.GradientDrawable outline = new android.graphics.drawable.GradientDrawable();
        outline.setStroke(4, 0xFF38E2FF); box.setBackground(outline);
        // Re-runs updateArea after layout so area follows the frame's final position; updateArea
        // ignores calls while unlocked.
        box.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateArea());
        box.setOnTouchListener(new View.OnTouchListener() {
            int x, y, w, h; float sx, sy; boolean resize;
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (locked) return true;
                // On DOWN the window geometry and raw pointer are snapshotted; later events apply
                // the total delta to that snapshot instead of accumulating.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    x = layoutParams.x; y = layoutParams.y; w = layoutParams.width; h = layoutParams.height;
                    sx = event.getRawX(); sy = event.getRawY(); float size = handle(v.getWidth(), v.getHeight());
                    // A press inside the bottom-right handle square resizes; anywhere else moves.
                    resize = event.getX() >= v.getWidth() - size && event.getY() >= v.getHeight() - size;
                }
                int dx = (int) (event.getRawX() - sx), dy = (int) (event.getRawY() - sy);
                if (resize) {
                    // Size is held at 32 px or more and cut at the screen edge from the starting
                    // corner; with x 900 on a 1080-wide screen, width caps at 180.
                    layoutParams.width = Math.min(displayMetrics.widthPixels - x, Math.max(32, w + dx));
                    layoutParams.height = Math.min(displayMetrics.heightPixels - y, Math.max(32, h + dy));
                } else {
                    // Moving keeps the whole frame on screen using the size snapshotted at DOWN.
                    layoutParams.x = Math.max(0, Math.min(displayMetrics.widthPixels - w, x + dx));
                    layoutParams.y = Math.max(0, Math.min(displayMetrics.heightPixels - h, y + dy));
                }
                windowManager.updateViewLayout(box, layoutParams); return true;
            }
        });
    }
    /**
     * Grip size is the smaller of 48 dp and 44% of the shorter side; 192x192 at density 2.75 gives
     * min(132, 84.48) = 84.48.
     */
    float handle(int w, int h) { return Math.min(48 * displayMetrics.density, Math.min(w, h) * .44f); }

    /**
     * Writes the saved-flag and geometry under the per-resolution key; apply commits
     * asynchronously.
     */
    void save() {
        prefs.edit().putBoolean(key + "fixed", true).putInt(key + "w", layoutParams.width)
                .putInt(key + "h", layoutParams.height).putInt(key + "x", layoutParams.x)
                .putInt(key + "y", layoutParams.y).apply();
    }

    void updateArea() {
        // Skipped while unlocked or before layout, when the on-screen location is not yet valid.
        if (!locked || !box.isAttachedToWindow() || box.getWidth() == 0) return;
        int[] point = new int[2]; box.getLocationOnScreen(point);
        Rect next = new Rect(point[0], point[1], point[0] + box.getWidth(), point[1] + box.getHeight());
        // Insetting by stroke + 1 keeps the border out of the sample; stroke 4 turns a 192 px box
        // into 182 px.
        next.inset(stroke + 1, stroke + 1);
        // A new object is assigned only on change, because read compares area by reference to
        // detect a frame moved during decoding; a frame fully off screen leaves area unchanged.
        if (next.intersect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels) && !next.equals(area)) area = next;
    }
    /**
     * On API 31 and later caps the user's transparency at the system maximum obscuring opacity for
     * touch; transparency 50 gives 0.5, and a system limit of 0.8 leaves 0.5.
     */
    static float opacity(android.content.Context context) {
        float official = Build.VERSION.SDK_INT >= 31 ?
                context.getSystemService(InputManager.class).getMaximumObscuringOpacityForTouch() : 1f;
        int value = Drafts.prefs(context).getInt("transparency", 50);
        return Math.min(official, (100 - value) / 100f);
    }

    static void refreshOpacity() {
        // Static references are read once into locals, because either may be cleared on another
        // path meanwhile.
        Scan live = Scan.live; Trip trip = Trip.current;
        if (live != null && live.locked && live.box != null && live.box.isAttachedToWindow()) {
            live.layoutParams.alpha = opacity(live);
            live.windowManager.updateViewLayout(live.box, live.layoutParams);
        }
        if (trip != null && trip.pending != null && trip.pending.isAttachedToWindow()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) trip.pending.getLayoutParams();
            params.alpha = opacity(trip); trip.wm.updateViewLayout(trip.pending, params);
        }
    }

    void lock(boolean value) {
        // Clearing area and the recognition state keeps results from the previous frame from being
        // reported for the new one.
        area = null;
        locked = value; box.invalidate(); speed = count = 0; stamp = 0; hint = "Поиск знака…";
        // Stroke width scales with density, e.g. round(2.75 × 1.35) = 4, never below 2.
        stroke = Math.max(2, Math.round(displayMetrics.density * 1.35f));
        ((android.graphics.drawable.GradientDrawable) box.getBackground())
                .setStroke(stroke, value ? 0xFFFF3038 : 0xFF38E2FF);
        if (value) {
            // A locked frame is saved and made untouchable so touches reach apps beneath it, with
            // reduced opacity.
            save(); layoutParams.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;
            layoutParams.alpha = opacity(this);
        } else {
            layoutParams.flags &= ~LayoutParams.FLAG_NOT_TOUCHABLE;
            layoutParams.alpha = 1f;
        }
        if (box.isAttachedToWindow()) windowManager.updateViewLayout(box, layoutParams);
        else windowManager.addView(box, layoutParams);
        // Posted so updateArea runs after the window is laid out and its screen location is valid.
        box.post(this::updateArea);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Resets the frame to a centred 70 dp square and unlocks it for editing.
            if ("center".equals(intent.getAction())) {
                int side = (int) (70 * displayMetrics.density);
                layoutParams.width = layoutParams.height = side;
                layoutParams.x = (displayMetrics.widthPixels - side) / 2;
                layoutParams.y = (displayMetrics.heightPixels - side) / 2;
                lock(false);
            } else if ("stop".equals(intent.getAction())) {
                stopSelf();
            } else if ("edit".equals(intent.getAction())) {
                // Locks only when the frame is shown and unlocked; otherwise opens it for editing.
                // Locking without capture saves, then stops with showSaved set so onDestroy asks
                // the trip to restore its frame.
                boolean value = box.isAttachedToWindow() && !locked; lock(value);
                Toast.makeText(this, value ? "Зафиксировано" : "Обведите знак и выберите «Зафиксировать и читать» в меню рамки.",
                        Toast.LENGTH_LONG).show();
                if (value && proj == null) { showSaved = true; stopSelf(); }
            } else if (proj == null) {
                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(new NotificationChannel("scan", "LIMIT Screen", NotificationManager.IMPORTANCE_LOW));
                PendingIntent stop = PendingIntent.getService(this, 33, new Intent(this, Scan.class).setAction("stop"),
                        PendingIntent.FLAG_IMMUTABLE);
                // The foreground notification is started before getMediaProjection, which recent
                // Android versions require for a projection service.
                startForeground(33, new Notification.Builder(this, "scan").setSmallIcon(R.drawable.icon)
                        .setContentTitle("LIMIT · чтение экрана").setContentIntent(Home.launch(this))
                        .addAction(0, "Остановить", stop).build());
                // Locking first makes area available before frames start arriving.
                lock(true);
                proj = getSystemService(MediaProjectionManager.class).getMediaProjection(
                        Activity.RESULT_OK, (Intent) intent.getParcelableExtra("data"));
                proj.registerCallback(new MediaProjection.Callback() {
                    // Ends the service when the projection is stopped from outside.
                    @Override public void onStop() { stopSelf(); }
                }, mainHandler);
                thread = new HandlerThread("Signs"); thread.start(); int width = displayMetrics.widthPixels,
                        height = displayMetrics.heightPixels;
                // Full-screen RGBA reader with two buffers; read takes only the latest image,
                // dropping older ones.
                reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                // Frames are delivered on the "Signs" thread so decoding stays off the main
                // thread.
                reader.setOnImageAvailableListener(this::read, new Handler(thread.getLooper()));
                display = proj.createVirtualDisplay("LIMIT", width, height, displayMetrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
            } else {
                // A second start while capture runs stops the service.
                stopSelf();
            }
        } catch (Exception ignored) {
            // Any failure during setup is reported and the service stops.
            Toast.makeText(this, "Захват недоступен. Проверьте разрешения.", Toast.LENGTH_LONG).show();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    void read(ImageReader source) {
        // try-with-resources closes the image even on the early returns below.
        try (Image image = source.acquireLatestImage()) {
            long now = SystemClock.elapsedRealtime(); Rect target = area;
            // At most one frame is processed per 920 ms.
            if (image == null || !locked || target == null || now - last < 920) return;
            // The consecutive count restarts when the rectangle changes or after a gap over 3500
            // ms.
            if (!target.equals(old) || now - last > 3500) count = 0; old = target; last = now;
            Image.Plane plane = image.getPlanes()[0];
            // Byte offset of the rectangle's top-left pixel; top 500, left 100, row stride 4352,
            // pixel stride 4 gives 2,176,400.
            int[] pixels = Sign.extract(plane.getBuffer(), target.top * plane.getRowStride() +
                    target.left * plane.getPixelStride(), plane.getRowStride(), plane.getPixelStride(),
                    target.width(), target.height());
            int value = pixels == null ? 0 : Digits.decode(pixels, true);
            // Results are discarded if the frame moved, was unlocked or the service was replaced
            // while decoding.
            if (area != target || !locked || live != this) return;
            // Values 60, 60, 60 give counts 1, 2, 3 and speed 60 on the third; a following 50
            // resets count to 1 and speed to 0.
            count = value == prev ? count + 1 : 1; prev = value; if (count == 1) firstFrame = now;
            if (count == 3) confirmedFrame = now; Scan.speed = count >= 3 ? value : 0; stamp = now;
            hint = pixels == null ? "Не вижу красный круг" : value == 0 ? "Цифры неясны" :
                    value + " · " + Math.min(3, count) + "/3";
            // Redraws the trip panel on the main thread.
            mainHandler.post(Scan::refreshIdle);
        } catch (RuntimeException ignored) {
            // Runtime failures, such as a rectangle outside the buffer, reset the count and
            // published speed.
            Scan.speed = count = 0; hint = "Проверьте границы рамки";
        }
    }
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration); DisplayMetrics current = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(current);
        // A change in real resolution, e.g. rotation, stops capture, since reader, frame and key
        // match the old size.
        if (current.widthPixels != displayMetrics.widthPixels ||
                current.heightPixels != displayMetrics.heightPixels) stopSelf();
    }
    /**
     * Redraws the trip panel only when the trip is not driving.
     */
    static void refreshIdle() { Trip trip = Trip.current; if (trip != null && !trip.driving && trip.panel != null) trip.panel.invalidate(); }
    @Override public void onDestroy() {
        // Static state is cleared first so other threads and reading() stop seeing a live instance
        // before teardown.
        Journal.log("OCR stop"); locked = false; area = null; live = null;
        if (display != null) display.release(); if (proj != null) proj.stop();
        if (reader != null) reader.close(); if (thread != null) thread.quitSafely();
        if (box != null && box.isAttachedToWindow()) windowManager.removeViewImmediate(box);
        // Publishing speed 0 and redrawing lets the panel drop the last value.
        speed = 0; refreshIdle(); if (showSaved && Trip.current != null) Trip.current.restoreFrame(true);
        super.onDestroy();
    }
}
