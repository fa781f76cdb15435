/*
 * Draws a speed-limit dashboard onto a canvas. Drawing uses a fixed 320×180 coordinate space that
 * is scaled to the view's real size. Each frame, drawFace reads the shared State object and the
 * "limit" preferences, then draws every label through text(), which centres and shrinks it, and
 * the data-source tags through source(). The view schedules its own next redraw only while
 * something is moving: the level-3 flash, the engine arrow, or a fading notice. Outside those
 * cases it relies on being invalidated from elsewhere.
 */
package ee.elnonor.limit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Locale;

class Panel extends View {
    State state;
    SharedPreferences prefs;
    final Morning morning = new Morning();
    /**
     * One Paint is shared and reconfigured by every drawing step, so each step sets the colour,
     * size and style it needs. After a stroke pass the style has to be put back to FILL.
     */
    Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    Panel(Context context, State state) {
        super(context);
        this.state = state;
        prefs = context.getSharedPreferences("limit", 0);
        // Software rendering keeps setShadowLayer working on the rounded-rectangle outline as well
        // as on text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void text(Canvas canvas, String value, float cx, float cy, float size, float width, int color) {
        pen.setColor(color);
        pen.setTextSize(size);
        pen.setTextAlign(Paint.Align.CENTER);
        pen.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Text width scales roughly linearly with size, so an overlong label is shrunk in
        // proportion. For example, size 65 text measuring 130 in a 111-wide slot becomes about 65
        // × 111 / 130 ≈ 55.5.
        if (pen.measureText(value) > width) pen.setTextSize(size * width / pen.measureText(value));
        // ascent is negative, so subtracting half of ascent + descent puts the glyph box's middle
        // on cy instead of the baseline.
        canvas.drawText(value, cx, cy - (pen.ascent() + pen.descent()) / 2, pen);
    }

    void source(Canvas canvas, String name, float cx, boolean live, boolean selected, boolean day) {
        int background = live
            ? (day ? 0xFF006739 : 0xFF51EFA6)
            : (day ? 0xFF68737E : 0xFF87919D);
        if (name.equals("IMU")) background = day ? 0xFF895200 : 0xFFFFC36A;
        // The outline is drawn only when the source is both selected and live. A selected but
        // offline source shows just its coloured name.
        if (selected && live) {
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(1.6f);
            pen.setColor(background);
            canvas.drawRoundRect(new RectF(cx - 24, 85, cx + 24, 109), 5, 5, pen);
            pen.setStyle(Paint.Style.FILL);
        }
        text(canvas, name, cx, 97, 16, 41, background);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawFace(canvas, getWidth(), getHeight());
    }

    void drawFace(Canvas canvas, int width, int height) {
        State state = this.state;
        canvas.save();
        // Both axes are scaled independently, so a view without a 16:9 shape stretches the face.
        canvas.scale(width / 320f, height / 180f);
        int level = state.level(prefs.getInt("gap", 10));
        // The level returned by state.level must be 0–3, because it indexes this array and the
        // day-mode array below.
        int alert = new int[]{0xFFCED6DF, 0xFF27BAFF, 0xFF3FDF9C, 0xFFFF535C}[level];
        long flashElapsed = SystemClock.elapsedRealtime() - state.flash;
        float flash = flashElapsed / 800f;
        // Elapsed time over 800 gives 0–1 across the flash window, and the sine makes the pulse
        // rise and fall. At 400 ms, flash is 0.5 and the pulse is 1.
        float flashPulse = level == 3 && flash >= 0 && flash < 1
            ? (float) Math.sin(flash * Math.PI)
            : 0;
        // Frame-by-frame redraws are requested only during the 800 ms window at level 3, so the
        // animation stops on its own.
        if (flash >= 0 && flash < 1 && level == 3) postInvalidateOnAnimation();
        boolean day = prefs.getBoolean("day", false);
        int textColor = day ? 0xFF152333 : 0xFFF3F6FA;
        int levelText = day ? new int[]{textColor, 0xFF006AA9, 0xFF007446, 0xFFC31229}[level] : alert;

        RectF card = new RectF(4, 4, 316, 176);
        pen.setColor(day ? 0xFFEFF3F8 : 0xFF191F27);
        canvas.drawRoundRect(card, 15, 15, pen);

        pen.setColor(day ? 0xFFC0C6CE : 0xFF39424D);
        pen.setStrokeWidth(1f);
        canvas.drawLine(130, 4, 130, 176, pen);
        canvas.drawLine(4, 115, 316, 115, pen);

        pen.setColor(0xFFE72536);
        canvas.drawCircle(67, 60, 45, pen);
        pen.setColor(0xFFFFFFFF);
        canvas.drawCircle(67, 60, 36, pen);
        int screenLimit = state.frame;
        if (state.personal) text(canvas, "LIMIT", 67, 109, 10, 90, textColor);
        // A limit of zero or less shows "?" inside the sign.
        text(canvas, state.limit > 0 ? String.valueOf(state.limit) : "?", 67, 59, 46, 61, 0xFF090B0E);

        // A negative speed shows a dash. An estimated speed gets a "≈" prefix.
        text(canvas, state.speed < 0 ? "—" : (state.estimated ? "≈" : "") + state.speed, 195, 48, 65, 111, levelText);

        boolean kph = prefs.getBoolean("et", false);
        text(canvas, kph ? "km/h" : "км/ч", 279, 72, 21, 56, textColor);

        // GPS counts as the selected source only when it is ready and no bus, OBD or estimated
        // speed takes priority.
        source(canvas, "GPS", 160, state.gpsReady, state.gpsReady && state.bus.isEmpty() && !state.obd && !state.estimated, day);
        int busMode = Bus.mode(prefs);
        // Bus modes 4 and above replace the OBD tag. Mode 5 is labelled ABS and mode 4 CAN, and
        // liveness comes from Bus.fresh.
        if (busMode >= 4) {
            source(canvas, busMode == 5 ? "ABS" : "CAN", 244,
                Bus.fresh(SystemClock.elapsedRealtime()), !state.bus.isEmpty(), day);
        } else {
            source(canvas, "OBD", 244, state.obdReady, state.obd, day);
        }
        // 1 = waiting for verification, 2 = verified, 3 = no fresh data
        int engine;
        // In bus modes the phase comes from bus freshness and verification. Stale data gives 3,
        // and fresh data gives 2 when verified, 1 while a pace reading exists, and 3 otherwise.
        // Other modes ask Obd.engine.
        if (busMode >= 4) {
            if (!Bus.fresh(SystemClock.elapsedRealtime())) {
                engine = 3;
            } else engine = Bus.verified ? 2
                : Bus.pace.last >= 0 ? 1 : 3;
        } else engine = Obd.engine.phase(prefs);
        if (engine == 1) {
            // The arrow slides 16 units over each 900 ms cycle; at 450 ms into a cycle it sits at
            // x = 202. It is redrawn every 65 ms while waiting.
            text(canvas, "→", 194 + SystemClock.elapsedRealtime() % 900 / 900f * 16, 96, 21, 19,
                day ? 0xFF006792 : 0xFF54CDFF);
            postInvalidateDelayed(65);
        } else if (engine == 2) text(canvas, "↔", 202, 96, 24, 31, day ? 0xFF006739 : 0xFF51EFA6);
        else if (engine == 3) text(canvas, "···", 202, 96, 19, 26, textColor);
        if (state.estimated) source(canvas, "IMU", 291, true, true, day);

        if (state.estimated)
            text(canvas, state.seconds + (kph ? " s" : " с"), 279, 43, 16, 52, textColor);
        if (screenLimit > 0) {
            text(canvas, "ЭКРАН", 67, 109, 10, 90, textColor);
            // Because this is skipped while estimated, the OSM value never overlaps the seconds
            // counter drawn in nearly the same spot.
            if (!state.estimated && state.osm > 0 && state.osm != state.limit)
                text(canvas, "OSM " + state.osm, 279, 39, 16, 66, textColor);
        }
        // Dividing by 1e6 and formatting with the German locale gives one decimal with a comma, so
        // 12345678 shows as "12,3".
        text(canvas, String.format(Locale.GERMANY, "%.1f", state.millimetres / 1e6) + (kph ? " km" : " км"), 67, 145, 23, 111, textColor);

        pen.setStyle(Paint.Style.STROKE);
        // A count of 20 or more gets a thicker outline with a glow. The shadow is cleared right
        // after so it does not spread to later strokes.
        pen.setStrokeWidth(state.count >= 20 ? 2 : 1);
        pen.setColor(state.count >= 20 ? 0xFFDC83FF : 0xFF677482);
        if (state.count >= 20) {
            pen.setShadowLayer(7, 0, 0, 0xFFBD19FF);
        }
        canvas.drawRoundRect(new RectF(141, 120, 308, 170), 9, 9, pen);
        pen.clearShadowLayer();

        // At level 3 the card border widens from 3 to 8 and brightens with the pulse. At a pulse
        // of 1 its colour is rgb(255, 109, 110).
        pen.setStrokeWidth(level == 3 ? 3 + flashPulse * 5 : 1.2f);
        pen.setColor(level == 3 ? Color.rgb(220 + (int) (35 * flashPulse), 44 + (int) (65 * flashPulse), 60 + (int) (50 * flashPulse)) : 0xFF76808B);
        canvas.drawRoundRect(card, 15, 15, pen);
        pen.setStyle(Paint.Style.FILL);
        // A count of zero shows the Morning graphic instead of a number.
        if (state.count == 0) morning.draw(canvas, 224, 145, 20);
        else text(canvas, String.valueOf(state.count), 224, 144, 42, 154, textColor);

        pen.setStyle(Paint.Style.FILL);
        if (state.notice != null && SystemClock.elapsedRealtime() < state.noticeEnd) {
            long remaining = state.noticeEnd - SystemClock.elapsedRealtime();
            // While more than 3.5 s of the notice remain, and not at level 3, the border fades
            // out. Its alpha is (remaining − 3500) / 2, capped at 255, so 3700 ms remaining gives
            // alpha 100.
            if (remaining > 3500 && level != 3) {
                pen.setStyle(Paint.Style.STROKE);
                pen.setColor(state.noticeColor);
                pen.setAlpha((int) Math.min(255, (remaining - 3500) / 2));
                pen.setStrokeWidth(5);
                canvas.drawRoundRect(card, 15, 15, pen);
                pen.setStyle(Paint.Style.FILL);
                postInvalidateOnAnimation();
            }
            pen.setColor(0xFF102134);
            canvas.drawRoundRect(new RectF(132, 88, 314, 114), 6, 6, pen);
            text(canvas, state.notice, 223, 101, 17, 172, state.noticeColor);
            // A redraw just after expiry removes the notice without needing an outside
            // invalidation.
            postInvalidateDelayed(state.noticeEnd - SystemClock.elapsedRealtime() + 10);
        }
        canvas.restore();
    }
}
