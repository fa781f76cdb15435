/*
 * Draws one of several pictograms, chosen by type, centred on the canvas origin inside a blue
 * rounded square spanning -18 to 18 units, at scale/20 pixels per unit.
 */
package ee.elnonor.limit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

final class Symbols {
    static void draw(Canvas canvas, Paint paint, int type, float scale) {
        // save and restore keep the scale from leaking to the caller, but the paint's colour and
        // stroke width are left as last set.
        canvas.save();
        // For example, scale 40 gives 2 pixels per unit, so the square is 72 pixels wide.
        canvas.scale(scale / 20f, scale / 20f);
        paint.setColor(0xFF145CA2);
        canvas.drawRoundRect(-18, -18, 18, 18, 2, 2, paint);
        paint.setColor(0xFFFFFFFF);
        if (type == 16 || type == 17) {
            canvas.drawRect(-15, -12, -6, 5, paint);
            paint.setColor(0xFF145CA2); canvas.drawRect(-13, -10, -10, -6, paint);
            paint.setColor(0xFFFFFFFF); canvas.drawCircle(2, -9, 3, paint);
            paint.setStrokeWidth(2);
            canvas.drawLine(2, -6, 1, 1, paint); canvas.drawLine(2, -5, 9, -2, paint);
            canvas.drawLine(2, -5, -4, -1, paint); canvas.drawLine(1, 1, -2, 8, paint);
            canvas.drawLine(1, 1, 6, 7, paint); canvas.drawCircle(12, 4, 2, paint);
            canvas.drawRect(-14, 10, 14, 13, paint); canvas.drawRect(-10, 7, -4, 11, paint);
            // Type 17 adds a red diagonal slash across the same figure that type 16 draws.
            if (type == 17) {
                paint.setStrokeWidth(4); paint.setColor(0xFFFF414B);
                canvas.drawLine(-17, 17, 17, -17, paint);
            }
        } else if (type == 14) {
            paint.setColor(0xFF0A1725); canvas.drawRoundRect(-7, -17, 7, 17, 4, 4, paint);
            paint.setColor(0xFFFF4343); canvas.drawCircle(0, -10, 4, paint);
            paint.setColor(0xFFFFCE31); canvas.drawCircle(0, 0, 4, paint);
            paint.setColor(0xFF40EF98); canvas.drawCircle(0, 10, 4, paint);
        } else {
            // Every other type starts from a white triangle; for types other than 12 and 13, this
            // path is stroked again at the end as a red border.
            Path sign = new Path();
            sign.moveTo(0, -19); sign.lineTo(19, 15); sign.lineTo(-19, 15); sign.close();
            canvas.drawPath(sign, paint);
            paint.setColor(0xFF13202B);
            if (type == 13) {
                canvas.drawCircle(1, -6, 2, paint); paint.setStrokeWidth(2);
                canvas.drawLine(1, -4, -1, 2, paint); canvas.drawLine(-1, 2, 4, 8, paint);
                canvas.drawLine(-1, 2, -5, 8, paint); canvas.drawLine(0, -2, 5, 1, paint);
                // Draws five short dashes below the figure, starting at x = -10, -5, 0, 5 and 10,
                // each 3 units wide.
                for (int i = -10; i < 12; i += 5) canvas.drawRect(i, 10, i + 3, 12, paint);
            } else {
                canvas.drawRect(-12, 7, 12, 10, paint);
                if (type == 12) canvas.drawOval(-8, 1, 8, 10, paint);
                else {
                    paint.setColor(0xFFFFFFFF); canvas.drawOval(-5, 3, 5, 10, paint);
                    paint.setColor(0xFFF03544); paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3); canvas.drawPath(sign, paint);
                    // Fill style is put back so the caller's later draws with this paint are not
                    // outlines.
                    paint.setStyle(Paint.Style.FILL);
                }
            }
        }
        canvas.restore();
    }
}
