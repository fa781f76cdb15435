/*
 * Builds and edits a route of Sections between picks. leg links two picks, and join checks the
 * whole route. move re-routes to a new pick by cutting back to where it already lies and searching
 * backward for a start that neither doubles back nor revisits points. Errors are
 * IllegalArgumentException with a user message.
 */
package ee.elnonor.limit;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;

final class Ribbon {
    /**
     * keep is how many parts stay; tail is the new last part, or null when the pick matches a kept
     * point.
     */
    static final class Update {
        final int keep;
        final Section tail;
        Update(int k, Section t) {
            keep = k;
            tail = t;
        }
    }

    /**
     * Holds at most ten entries, dropping the oldest first.
     */
    static final class History<T> extends ArrayDeque<T> {
        void remember(T value) {
            if (size() >= 10) removeFirst();
            addLast(value);
        }
    }

    /**
     * True when both picks share a and b, in either order.
     */
    static boolean same(Section.Pick a, Section.Pick b) {
        return (a.a == b.a && a.b == b.b) || (a.a == b.b && a.b == b.a);
    }

    static Section leg(Roads roads, Section.Pick from, Section.Pick to) {
        if (from.p == to.p) throw new IllegalArgumentException("Продолжайте путь");
        if (same(from, to)) {
            Section out = new Section();
            // left is to.frac measured from from.a's end: from.frac 0.3 with to at 0.7 keeps
            // from.mask, at 0.2 flips it.
            double left = from.a == to.a ? to.frac : 1 - to.frac;
            out.allowed = left > from.frac ? from.mask : Section.flip(from.mask);
            out.dir = out.allowed;
            out.add(from.p);
            out.add(to.p);
            return out;
        }
        return Section.trace(roads, from, to);
    }

    static Section join(List<Section> values, Section last) {
        Section out = new Section();
        for (int i = 0; i < values.size() + (last == null ? 0 : 1); i++) {
            Section part = i < values.size() ? values.get(i) : last;
            out.allowed &= part.allowed;
            for (long p : part.pts) out.add(p);
        }
        out.dir = out.allowed;
        // Rejects routes over 5000 in length or 100 points, with no allowed direction, or
        // repeating any point.
        if (out.length > Section.MAX_ZONE_LEN || out.pts.size() > 100)
            throw new IllegalArgumentException("Слишком длинный участок");
        if (out.allowed == 0 || new HashSet<>(out.pts).size() != out.pts.size())
            throw new IllegalArgumentException("Проверьте направление");
        for (int i = 2; i < out.pts.size(); i++) {
            double a = Section.course(out.pts.get(i - 2), out.pts.get(i - 1));
            double b = Section.course(out.pts.get(i - 1), out.pts.get(i));
            // IEEEremainder wraps the turn into ±180: courses 350 then 10 give 20 and pass; 10
            // then 190 give 180 and throw.
            if (Math.abs(Math.IEEEremainder(a - b, 360)) > 174)
                throw new IllegalArgumentException("Вернитесь на шаг");
        }
        return out;
    }

    /**
     * True for an endpoint, or when p projects strictly inside a–b in latitude-scaled units at a
     * perpendicular distance under 0.78; a zero-length segment fails.
     */
    static boolean contains(long a, long b, long p) {
        if (p == a || p == b) return true;
        double ax = (Section.x(p) - Section.x(a)) * Section.scale(Section.lat(a));
        double ay = (Section.y(p) - Section.y(a)) * 1.1132;
        double bx = (Section.x(b) - Section.x(a)) * Section.scale(Section.lat(a));
        double by = (Section.y(b) - Section.y(a)) * 1.1132;
        double q = bx * bx + by * by;
        double dot = ax * bx + ay * by;
        return q > 0 && dot > 0 && dot < q && Math.abs(ax * by - ay * bx) < Math.sqrt(q) * 0.78;
    }

    static Update move(Roads roads, List<Section.Pick> points, List<Section> parts, Section.Pick to) {
        int limit = parts.size();
        // Finds the first part with a segment holding to.p or lying on to's a–b; limit defaults to
        // parts.size(), so points needs one more entry than parts.
        for (int i = 0; i < parts.size(); i++) {
            List<Long> part = parts.get(i).pts;
            for (int j = 1; j < part.size(); j++) {
                long a = part.get(j - 1);
                long b = part.get(j);
                if (to.p == a || to.p == b || (contains(a, b, to.p)
                        && contains(to.a, to.b, a) && contains(to.a, to.b, b))) {
                    limit = i;
                    i = parts.size();
                    break;
                }
            }
        }
        int start = limit;
        for (; start >= 0; start--) {
            Section.Pick from = points.get(start);
            if (from.p == to.p) return new Update(start, null);
            Section tail = leg(roads, from, to);
            if (start > 0) {
                List<Long> old = parts.get(start - 1).pts;
                long previous = old.get(old.size() - 2);
                long next = tail.pts.get(1);
                // Skips a start whose leg folds back onto the previous part, leaves within 6
                // degrees of it or repeats its points.
                if (contains(from.p, previous, next)
                        || contains(from.p, next, previous)
                        || Math.abs(Math.IEEEremainder(Section.course(from.p, previous)
                        - Section.course(from.p, next), 360)) < 6) continue;
                boolean repeats = false;
                for (int i = 1; i < tail.pts.size(); i++)
                    if (old.contains(tail.pts.get(i))) {
                        repeats = true;
                        break;
                    }
                if (repeats) continue;
            }
            // join's exceptions are not caught, so an invalid whole route ends the search.
            join(parts.subList(0, start), tail);
            return new Update(start, tail);
        }
        throw new IllegalArgumentException("Выберите ветку");
    }
}
