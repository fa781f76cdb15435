/*
 * Recognises a glyph from a 96×96 grey image. crop thresholds the pixels and resamples their
 * bounding box into a 48×24 boolean pattern. match compares that pattern with every stored sample
 * and returns the sample's class from 1 to 130, or 0 when the result is not clear.
 */
package ee.elnonor.limit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Бинарные шаблоны 48×24 и распознавание по числу несовпадающих пикселей с образцами. */
class Match {
    final static int W = 48, H = 24;
    final static Map<boolean[],Integer> samples = new HashMap<>();

    /** Бинаризует изображение 96×96 (при onset > 0 — только круг радиусом 35) и масштабирует
     *  ограничивающий прямоугольник найденных пикселей в 48×24. */
    static boolean[] crop(int[] px, boolean dark, int onset) {
        boolean[] bin=new boolean[96*96]; int l=96,t=96,r=0,b=0,y=onset;
        // dark selects pixels below 140, otherwise pixels above 170 count. onset 0 scans the whole
        // image without the circle test.
        for (; y<96-onset; y++) for (int x=onset; x<96-onset; x++) if (onset<=0||Math.hypot(x-48,y-48)<=35) { int v=px[y*96+x]; if (dark?v<140:v>170) { bin[y*96+x]=true; l=Math.min(x,l); r=Math.max(x,r); t=Math.min(y,t); b=Math.max(y,b); } }
        // The box must span at least 8 rows and 6 columns, otherwise null is returned.
        if (b-t<7 || r-l<5) return null; boolean[] out=new boolean[W*H];
        // Nearest-pixel sampling at each cell centre: a box 24 rows tall maps output row Y
        // straight to row t+Y.
        for (int Y=0; Y<H; Y++) for (int X=0; X<W; X++) out[Y*W+X]=bin[(t+(int)((b-t+1)*(Y+.5)/H))*96+l+(int)((r-l+1)*(X+.5)/W)];
        return out;
    }
    static int match(boolean[] shape) {
        // d[k] holds the fewest differing pixels among samples of class k. 2000 exceeds the 1152
        // pixels a pattern has, so it marks an unseen class.
        int[] d=new int[131]; Arrays.fill(d,2000);
        Iterator<Map.Entry<boolean[],Integer>> it=samples.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<boolean[],Integer> s=it.next();
            boolean[] o=s.getKey(); if (o==null) continue; int n=0;
            for (int i=0;i<o.length;i++) if (shape[i]!=o[i]) n++;
            d[s.getValue()]=Math.min(d[s.getValue()],n);
        }
        int b=0; for (int i=1;i<=130;i++) if (d[i]<d[b]) b=i;
        // With a best distance of 100, another class at 120 falls under 123, so the result is 0.
        for (int i=1;i<=130;i++) if (i!=b && d[i]<d[b]+23) return 0; // неоднозначно: другой класс почти так же близок
        return d[b]<210 ? b : 0;
    }
}
