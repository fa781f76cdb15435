/*
 * Thins a recorded section down to the points needed to keep its shape within 1.4 scaled units. It
 * works through a stack of index ranges instead of recursion. It returns a new section built from
 * the kept points, with dir and allowed set to 1, passed through its own encoding.
 */
package ee.elnonor.limit;

import java.util.ArrayDeque;
import java.util.ArrayList;

final class Trace {
    // Keeps, part by part, the point farthest from the chord while it lies more than 1.4 away.
    static Section simplify(Section raw) {
        if (raw.length < Section.MIN_ZONE_LEN || raw.length > Section.MAX_ZONE_LEN)
            throw new IllegalArgumentException("Участок должен быть от 5 м до 5 км");
        ArrayList<Long> points = raw.pts;
        boolean[] keep = new boolean[points.size()];
        keep[keep.length - 1] = true;
        keep[0] = true;
        ArrayDeque<int[]> pending = new ArrayDeque<>();
        pending.push(new int[]{0, points.size() - 1});
        int planned = 2;
        while (!pending.isEmpty()) {
            int[] part = pending.pop();
            int from = part[0], to = part[1];
            long first = points.get(from), last = points.get(to);
            // x gaps use Section.scale at the first point's latitude, and y gaps use a fixed
            // 1.1132.
            double scale = Section.scale(Section.lat(first));
            double x = (Section.x(last) - Section.x(first)) * scale;
            double y = (Section.y(last) - Section.y(first)) * 1.1132;
            double length = x * x + y * y;
            double far = 1.4;
            int bend = -1;
            for (int i = from + 1; i < to; i++) {
                long point = points.get(i);
                double px = (Section.x(point) - Section.x(first)) * scale;
                double py = (Section.y(point) - Section.y(first)) * 1.1132;
                // The projection is clamped to the chord, so points past either end are measured
                // to that end; equal endpoints make every distance a distance from the first
                // point.
                double amount = length == 0 ? 0
                        : Math.min(1, Math.max(0, (px * x + py * y) / length));
                double distance = Math.hypot(px - amount * x, py - amount * y);
                if (distance > far) { far = distance; bend = i; }
            }
            if (bend >= 0) {
                // planned starts at 2 for the endpoints, so a 101st kept point throws.
                if (++planned > 100)
                    throw new IllegalArgumentException("Сложный трек · разделите участок");
                keep[bend] = true;
                pending.push(new int[]{from, bend});
                pending.push(new int[]{bend, to});
            }
        }
        Section result = new Section();
        result.dir = Section.FWD;
        result.allowed = Section.FWD;
        for (int i = 0; i < keep.length; i++) if (keep[i]) result.add(points.get(i));
        if (result.length < Section.MIN_ZONE_LEN) throw new IllegalArgumentException("Точки A и B слишком близко");
        // Returning decode of encode gives the caller the section as read back from its encoded
        // form.
        return Section.decode(result.encode());
    }
}
