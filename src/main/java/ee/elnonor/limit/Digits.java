/*
 * Matches a speed-limit sign number against reference glyphs. decode crops the input and returns 0
 * if cropping fails; otherwise it returns the result of Match.match. Synchronisation lets the
 * reference set be built safely on the first call.
 */
package ee.elnonor.limit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

// Recognises speed-limit numbers (5, 10 ... 130) against reference glyphs rendered from system fonts.
class Digits extends Match {
    static synchronized int decode(int[] src, boolean light) {
        boolean[] b = crop(src, light, 9);
        if (b == null) return 0;
        if (samples.isEmpty()) {
            Bitmap bm = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(40);
            p.setTextAlign(Paint.Align.CENTER);
            for (String family : new String[]{"sans-serif", "sans-serif-condensed"})
                for (int style : new int[]{Typeface.NORMAL, Typeface.BOLD}) {
                    p.setTypeface(Typeface.create(family, style));
                    for (int size : new int[]{16, 22, 40}) {
                        p.setTextSize(size);
                        // 2 families x 2 styles x 3 sizes x 14 values give 168 renderings. d 0
                        // maps to 5 and d 1..13 to 10..130. Renderings that crop identically share
                        // one key, keeping the last speed.
                        for (int d = 0; d <= 13; d++) {
                            int speed = d == 0 ? 5 : d * 10;
                            bm.eraseColor(-1);
                            // Black text is centred at x 48 on a white 96 x 96 canvas, with its
                            // baseline at 62.
                            c.drawText(String.valueOf(speed), 48, 62, p);
                            int[] tmp = new int[96 * 96];
                            bm.getPixels(tmp, 0, 96, 0, 0, 96, 96);
                            // Keeping the low byte leaves the blue channel, which for
                            // black-on-white text serves as brightness for crop's light mode.
                            for (int i = 0; i < tmp.length; i++) tmp[i] &= 255;
                            samples.put(crop(tmp, true, 0), speed);
                        }
                    }
                }
            bm.recycle();
        }
        return match(b);
    }
}
