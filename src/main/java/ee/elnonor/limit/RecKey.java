/*
 * A custom-drawn record key that starts or stops track recording for the trip it was built with.
 * Hold receives activate as its callback. sync mirrors whether the trip's track file is open into
 * recording and resets the blink phase and the spoken description. onDraw paints the key in a 156
 * by 80 design space scaled to the view and, while recording, schedules its own next redraw to
 * blink the lamp. activate refuses unless this trip is the current one and is driving, then
 * resyncs.
 */
package ee.elnonor.limit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

final class RecKey extends View {
    final Trip trip;
    final Hold hold;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shader coordinates use the same 156 by 80 design space as onDraw's scaled canvas; glow is
     * centred on the lamp at 37,39.
     */
    final Shader rim = new LinearGradient(0, 0, 0, 80, 0xff909da9, 0xff212834,
            Shader.TileMode.CLAMP);
    final Shader key = new LinearGradient(0, 10, 0, 66, new int[] {0xff242528, 0xff101113, 0xff060708},
            new float[] {0, .25f, 1}, Shader.TileMode.CLAMP);
    final Shader glow = new RadialGradient(37, 39, 28, 0xeeff2436, 0x00ff2536,
            Shader.TileMode.CLAMP);
    boolean recording;
    /**
     * Uptime at the last state change; the blink phase is measured from it, so the lamp starts
     * lit.
     */
    long since;
    final int slop;
    float x;
    float y;
    boolean valid;

    final Runnable blink = this::invalidate;

    RecKey(Context c, Trip t) {
        super(c);
        trip = t;
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
        hold = new Hold(this, this::activate);
        setClickable(true);
        setFocusable(true);
        sync();
    }

    void sync() {
        boolean now = trip != null && trip.tracks.file != null;
        // A null description forces the first call from the constructor through this branch; a
        // state change also cancels any hold in progress.
        if (now != recording || getContentDescription() == null) {
            hold.cancel();
            recording = now;
            since = SystemClock.uptimeMillis();
            setContentDescription((now ? "Остановить запись"
                    : "Начать запись") + " · удерживайте 3 секунды");
            removeCallbacks(blink);
            invalidate();
        }
    }

    void box(Canvas g, float l, float t, float r, float b, float s, int fill,
            Shader shader) {
        paint.setColor(fill);
        paint.setShader(shader);
        g.drawRoundRect(l, t, r, b, s, s, paint);
        // The shader is cleared so later plain fills use only their colour.
        paint.setShader(null);
    }

    @Override
    protected void onDraw(Canvas g) {
        // While recording the lamp is lit for the first 650 ms of every 1100 ms cycle.
        long cycle = 1100;
        // Example: 2500 ms after since, t is 300, so the lamp is lit and the next redraw comes in
        // 350 ms; at t = 700 it is dark and waits 400 ms.
        long t = (SystemClock.uptimeMillis() - since) % cycle;
        boolean lit = recording && t < 650;
        // Removing first keeps a single pending blink, however often onDraw runs.
        removeCallbacks(blink);
        if (recording) {
            postDelayed(blink, lit ? 650 - t : cycle - t);
        }
        g.save();
        g.scale(getWidth() / 156f, getHeight() / 80f);
        box(g, 0, 0, 156, 80, 8, 0xffffffff, rim);
        box(g, 1, 2, 155, 78, 7, 0xff343a41, null);
        box(g, 6, 6, 150, 74, 5, 0xff515962, null);
        box(g, 7, 7, 149, 73, 4, 0xff020304, null);
        // While pressed, the key face and everything drawn after it shift 3 units down.
        if (isPressed()) {
            g.translate(0, 3);
        }
        box(g, 10, 10, 146, 67, 3, 0xffffffff, key);
        paint.setColor(0xff54585b);
        paint.setStrokeWidth(1);
        g.drawLine(13, 11, 143, 11, paint);
        paint.setColor(0xff030305);
        g.drawCircle(37, 39, 13, paint);
        if (lit) {
            paint.setShader(glow);
            paint.setColor(0xffffffff);
            g.drawCircle(37, 39, 28, paint);
            paint.setShader(null);
        }
        paint.setColor(lit ? 0xffff3038 : 0xff651720);
        g.drawCircle(37, 39, 10, paint);
        paint.setColor(0xfff3f4f4);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(32);
        g.drawText("REC", 96, 50, paint);
        g.restore();
    }

    void cancel() {
        hold.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-rescheduling blink once the view leaves the window.
        removeCallbacks(blink);
        cancel();
        super.onDetachedFromWindow();
    }

    void activate() {
        if (trip == null || trip != Trip.current || !trip.driving) {
            Toast.makeText(getContext(), "Сначала начните поездку", Toast.LENGTH_LONG).show();
            return;
        }
        // The track is toggled only when the shown state matches the real file state; if they
        // differ, sync just corrects the display.
        if (recording == (trip.tracks.file != null)) {
            trip.tracks.toggle();
            Pulse.done(getContext());
        }
        sync();
    }

}
