/*
 * Draws a custom button whose background is the nested Skin drawable and whose face shows either
 * two gears (gear mode) or one line of squeezed text. mode() and offline() switch between the two
 * states and set the accessibility description. onDraw adds the gears over the text layer. While
 * engaged, onDraw keeps reposting itself so the gears spin. onDraw borrows the Skin's Paint, so
 * both sides set style and colour before every draw, and box() always clears the shader after use.
 */
package ee.elnonor.limit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

// Main button drawn as a metal deck; in gear mode it shows two gears, otherwise a single line of text.
final class Deck extends Button {
    // Ten-tooth gear outline with a round hole in the middle.
    static final Path wheel = wheelPath();
    /**
     * One instance serves as the background and also lends its Paint to onDraw, so gear drawing
     * creates no extra Paint.
     */
    final Skin skin = new Skin();
    /**
     * gears false means text mode. engaged picks the orange colour, the closer spacing and the
     * rotation.
     */
    boolean gears, engaged;

    /**
     * Padding and every minimum size are cleared so the caller's layout alone decides the size. A
     * single unscrolled line lets onMeasure shrink the text instead of wrapping it.
     */
    Deck(Context c) {
        super(c);
        setBackgroundDrawable(skin);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFF4F7FA);
        setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        setPadding(0, 0, 0, 0);
        setMinimumWidth(0);
        setMinimumHeight(0);
        setMinWidth(0);
        setMinHeight(0);
        setIncludeFontPadding(false);
        setMaxLines(1);
        setHorizontallyScrolling(false);
        setEllipsize(null);
        setAllCaps(false);
    }

    /**
     * Each of the 10 teeth spans PI/5 (36 degrees) and uses four points: inner radius 16 at
     * offsets ±0.32 and outer radius 23.5 at ±0.15. For tooth 0, the first point is at -0.064*PI
     * (about -11.5 degrees) on radius 16.
     */
    static Path wheelPath() {
        Path p = new Path();
        float[] s = {-0.32f, -0.15f, 0.15f, 0.32f},
                r = {16f, 23.5f, 23.5f, 16f};
        for (int k = 0; k < 10; k++) {
            for (int i = 0; i < 4; i++) {
                double a = Math.PI * (k + s[i]) / 5;
                float x = (float) (r[i] * Math.cos(a)), y = (float) (r[i] * Math.sin(a));
                // Only the very first point (k and i both 0) starts the contour; every later point
                // joins it.
                if (k + i == 0) p.moveTo(x, y);
                else p.lineTo(x, y);
            }
        }
        p.close();
        p.addCircle(0, 0, 9, Path.Direction.CCW);
        // Even-odd filling leaves the radius-9 circle as a hole whatever its winding direction.
        p.setFillType(Path.FillType.EVEN_ODD);
        return p;
    }

    /**
     * The early return skips redundant text, description and redraw work when already showing
     * gears in the same state. Clearing the text leaves only the gears visible.
     */
    void mode(boolean e) {
        if (gears && engaged == e) return;
        gears = true;
        engaged = e;
        setText("");
        setContentDescription(e ?
                "\u0412 \u0440\u0430\u0431\u043e\u0442\u0435 \u00b7 \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c \u043f\u043e\u0435\u0437\u0434\u043a\u0443" :
                "\u041d\u0430\u0431\u043b\u044e\u0434\u0435\u043d\u0438\u0435 \u00b7 \u043d\u0430\u0447\u0430\u0442\u044c \u043f\u043e\u0435\u0437\u0434\u043a\u0443");
        invalidate();
    }

    /**
     * Returns early only when already in text mode with this exact label, so repeated calls cost
     * nothing.
     */
    void offline() {
        if (!gears && "\u041d\u0415\u0422 \u0421\u0412\u042f\u0417\u0418".contentEquals(getText()))
            return;
        // With gears false, onDraw returns right after super. The animation loop then ends,
        // because it only reposts while engaged.
        gears = false;
        engaged = false;
        setText("\u041d\u0415\u0422 \u0421\u0412\u042f\u0417\u0418");
        setContentDescription("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 A");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (!gears) return;
        // Gears are laid out in a 142 x 74 design box scaled to fit the view.
        float k = Math.min(getWidth() / 142f, getHeight() / 74f);
        c.save();
        // When pressed, the whole gear pair drops by 2 design units.
        c.translate(getWidth() * .5f, getHeight() * .5f + (isPressed() ? 2f * k : 0));
        c.scale(k, k);
        // One full turn every 12 s while engaged.
        float z = engaged ? SystemClock.uptimeMillis() % 12000 * .03f : 0;
        Paint p = skin.p;
        p.setStyle(Paint.Style.FILL);
        p.setColor(engaged ? 0xFFFF9228 : 0xFF9CAAB9);
        // Left gear is side -1 and right gear is side +1. Engaged centres sit 42 units apart, less
        // than the two outer radii (47), so the teeth overlap. Idle centres sit 64 apart and do
        // not touch. The right gear turns opposite with an 18-degree offset, half of the 36-degree
        // tooth pitch, so teeth fall into gaps.
        for (int side = -1; side <= 1; side += 2) {
            c.save();
            c.translate(side * (engaged ? 21 : 32), 0);
            c.rotate(side < 0 ? z : -z + 18f);
            c.drawPath(wheel, p);
            c.drawCircle(0, 0, 4, p);
            c.restore();
        }
        c.restore();
        // Redraws every 50 ms only while engaged and on screen. Any switch out of engaged ends the
        // loop on the next frame.
        if (engaged && isShown() && getWindowVisibility() == View.VISIBLE)
            postInvalidateDelayed(50);
    }

    @Override
    protected void onMeasure(int w, int h) {
        // Text may use 82% of the offered width. Example: width 200 gives 164 allowed; text
        // measuring 328 gives scale 0.5, never below 0.35. Width 0 keeps scale 1.
        int width = MeasureSpec.getSize(w);
        float allowed = Math.max(1, width * .82f);
        String text = getText().toString();
        // The measurement uses a copy with scale reset to 1, so the current squeeze does not
        // shrink the measured width.
        TextPaint test = new TextPaint(getPaint());
        test.setTextScaleX(1f);
        float measured = test.measureText(text);
        float scale = width == 0 || measured <= allowed ? 1f : Math.max(.35f, allowed / measured);
        // Squeeze the text horizontally to fit; only touch the scale when it actually changes.
        if (Math.abs(getTextScaleX() - scale) > .001f)
            setTextScaleX(scale);
        // Runs after the scale update so the text layout is measured with the new scale.
        super.onMeasure(w, h);
    }

    static final class Skin extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF rect = new RectF();
        /**
         * pressed and off come from view state. A nonzero accent takes precedence over sign.
         */
        boolean pressed, off, sign;
        int accent;
        Shader metal, cap;

        @Override
        public boolean isStateful() {
            return true;
        }

        /**
         * off stays true unless the enabled state is present. Always returning true makes the
         * framework treat every state change as visible.
         */
        @Override
        protected boolean onStateChange(int[] states) {
            pressed = false;
            off = true;
            for (int s : states) {
                if (s == android.R.attr.state_pressed) pressed = true;
                if (s == android.R.attr.state_enabled) off = false;
            }
            invalidateSelf();
            return true;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // The height is at least 1 so a zero-height bounds still yields a valid gradient. Both
            // shaders are rebuilt on each bounds change because they span the full height.
            float h = Math.max(1, bounds.height());
            metal = new LinearGradient(0, 0, 0, h, new int[]
                    {0xFFA4AFBA, 0xFF444D58, 0xFF222832, 0xFF505760},
                    new float[]{0, .12f, .85f, 1}, Shader.TileMode.CLAMP);
            cap = new LinearGradient(0, 0, 0, h, new int[]
                    {0xFF434B55, 0xFF212833, 0xFF11151B, 0xFF090C11},
                    null, Shader.TileMode.CLAMP);
        }

        /**
         * Insets the rounded rect from the current bounds. A colour of -1 (opaque white) lets the
         * shader show at full strength. The shader is cleared afterwards so later solid boxes, and
         * onDraw's gears, draw unshaded.
         */
        void box(Canvas c, float inset, float radius, int color, Shader shader) {
            rect.set(getBounds());
            rect.inset(inset, inset);
            p.setColor(color);
            p.setShader(shader);
            c.drawRoundRect(rect, radius, radius, p);
            p.setShader(null);
        }

        @Override
        public void draw(Canvas c) {
            // u is one hundredth of the shorter side. For 200 x 120 bounds, u = 1.2 and the outer
            // corner radius is 12 px.
            float u = Math.min(getBounds().height(), getBounds().width()) / 100f;
            if (u <= 0) return;
            p.setStyle(Paint.Style.FILL);
            // Layers go from outside in: metal frame, dark bezel, black well, then the cap at
            // inset 7u.
            box(c, 0, u * 10, -1, metal);
            box(c, u * 2, u * 9, 0xFF222731, null);
            box(c, u * 5, u * 7, 0xFF040508, null);
            c.save();
            // The translate applies to the cap, glow, outline and dim overlay until the restore.
            if (pressed) c.translate(0, u * 2);
            box(c, u * 7, u * 6, -1, cap);
            if (accent != 0) {
                box(c, u * 7, u * 7, 0xFF0A0C10, null);
                // Accent glow: faint filled layers, then stroked halo rings and a solid outline.
                for (int i = 0; i < 24; i++) {
                    // Each later box is smaller (the last one is inset 25.86u), so the cap edge
                    // gets few faint layers and the centre gets all 24. The first four use alpha
                    // 10 and the rest alpha 1.
                    float x = u * (7 + .82f * i);
                    box(c, x, u * 6, accent & 0x00FFFFFF | (i < 4 ? 10 : 1) << 24, null);
                }
                p.setStyle(Paint.Style.STROKE);
                // Rings run from the widest (17.5u stroke, inset 15.84u) to the narrowest (1.25u,
                // inset 8.56u), each at alpha 12 except the last at 140.
                for (int i = 14; i >= 1; i--) {
                    p.setStrokeWidth(i * 1.25f * u);
                    box(c, u * (8 + .56f * i), u * 6, accent & 0x00FFFFFF | (i == 1 ? 140 : 12) << 24, null);
                }
                p.setStrokeWidth(1.3f * u);
                // The final outline keeps the accent's own alpha.
                box(c, u * 8, u * 6, accent, null);
            } else if (sign) {
                // Plain outline when no accent is set; dimmed while disabled.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.4f * u);
                box(c, u * 8, u * 6, off ? 0xFF554A4B : 0xFFDE4452, null);
            }
            p.setStyle(Paint.Style.FILL);
            // The dim overlay uses alpha 0x80 when disabled and 0x55 when only pressed.
            if (off || pressed)
                box(c, u * 6, u * 6, off ? 0x80000000 : 0x55000000, null);
            c.restore();
        }

        /**
         * Alpha and colour filters are ignored; opacity is always reported as translucent.
         */
        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(ColorFilter f) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
