/*
 * Draws a round cartoon-face badge centred at (cx, cy). The shapes use a 20-unit radius that is
 * scaled to radius and tilted -9°. One shared Paint is switched between fill and stroke, colours,
 * widths and a radial gradient. Each draw call therefore sets the style it needs first, and the
 * canvas is restored so the caller's transform is unchanged.
 */
package ee.elnonor.limit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

final class Morning {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path mouth = new Path();
    /**
     * The gradient is defined in the face's local units, so it scales and rotates with the canvas.
     */
    private final Shader gold = new RadialGradient(-5, -8, 27,
            0xFFFFE578, 0xFFDB8025, Shader.TileMode.CLAMP);

    Morning() {
        // Round caps apply to every line and to the stroked mouth path.
        paint.setStrokeCap(Paint.Cap.ROUND);
        mouth.moveTo(-8,8); mouth.cubicTo(-1,2,1,13,9,6);
    }

    void draw(Canvas c, float cx, float cy, float radius) {
        c.save(); c.translate(cx,cy); float s=radius/20f; c.scale(s,s); c.rotate(-9);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF402532); c.drawCircle(0,0,20,paint);
        // The shader is cleared right away, because later fills would otherwise keep the gradient
        // instead of their flat colour.
        paint.setShader(gold); c.drawCircle(0,0,19,paint); paint.setShader(null);
        paint.setColor(0xFF864460); rect.set(-15,-9,-1,4); c.drawOval(rect,paint);
        paint.setColor(0xFF512D58); c.drawCircle(-8,-3,5,paint);
        paint.setColor(0xFF27192A); paint.setStrokeWidth(2.4f); c.drawLine(-12,-4,-4,-2,paint);
        paint.setColor(0xFFEFB7C8); paint.setStrokeWidth(1.2f); c.drawLine(-11,-1,-6,0,paint);
        paint.setColor(0xFFFFF1CB); rect.set(3,-7,14,1); c.drawOval(rect,paint);
        paint.setColor(0xFF361C21); c.drawCircle(8,-2,2.4f,paint);
        paint.setStrokeWidth(2.5f); c.drawLine(3,-6,14,-4,paint); c.drawLine(5,-11,11,-10,paint);
        paint.setColor(0xFFDB5729); c.drawCircle(0,3,2.7f,paint);
        // Switches to stroke mode for the rest of the drawing. The next draw call resets it to
        // fill at its start.
        paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFF4A221C); paint.setStrokeWidth(2.5f); c.drawPath(mouth,paint);
        // Five short strokes along the mouth line, each raised by 1 unit per step from the centre:
        // i=±2 draws from y 10 to 12.
        paint.setStrokeWidth(1.3f); for (int i=-2;i<=2;i++) { int x=4*i; c.drawLine(x,12-Math.abs(i),x-1,14-Math.abs(i),paint); }
        paint.setStrokeWidth(2.5f); c.drawLine(-6,-17,-10,-20,paint); c.drawLine(-5,-17,-4,-21,paint); c.drawLine(-2,-17,1,-20,paint);
        c.restore();
    }
}
