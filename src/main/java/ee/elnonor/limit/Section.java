/*
 * Models a road section that carries a speed limit, and builds such sections from a tiled road
 * network. Points are packed into longs in 1e-5 degree units. A section comes either from a text
 * string via decode, or from two road picks: pick and near snap a position onto edges read by
 * edges, then path and trace search those edges while tracking which travel directions stay open.
 * Distances use a flat local approximation in which longitude is scaled by the cosine of latitude.
 * A finished section is matched against a position and course by applies, or rendered as text by
 * encode, info and note.
 */
package ee.elnonor.limit;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;

/** Участок с ограничением скорости в одну или обе стороны. Кодируется в короткую строку. */
final class Section {
    /** Точка из двух int в единицах 1e-5 градуса (по широте 0.00001 градуса ≈ 1,1 м). */
    static long point(int lonE5, int latE5) { return ((long) lonE5 << 32) | (latE5 & 0xffffffffL); }

    /**
     * Arithmetic shift of the high 32 bits recovers the signed longitude; point masks latitude to
     * its low 32 bits so a negative latitude cannot overwrite the longitude half.
     */
    static int x(long p) { return (int) (p >> 32); }

    /**
     * Casting keeps only the low 32 bits, which is the signed latitude.
     */
    static int y(long p) { return (int) p; }

    static double lon(long p) { return x(p) / 100000.0; }

    static double lat(long p) { return y(p) / 100000.0; }

    /**
     * Meters per 1e-5 degree of longitude at this latitude: 1.1132 m at the equator, about 0.573 m
     * at latitude 59.
     */
    static double scale(double lat) { return 1.1132 * Math.cos(Math.toRadians(lat)); }

    static double dist(long a, long b) {
        // Uses the scale at a's latitude for the east-west leg, which is accurate for the short
        // spans used here.
        return Math.hypot((x(b) - x(a)) * scale(lat(a)), (y(b) - y(a)) * 1.1132);
    }

    /** Направление A → B как бит маски. */
    static final int FWD = 1;
    /** Обратное направление. */
    static final int BACK = 2;
    /** Оба направления. */
    static final int BOTH = FWD | BACK;

    /** Противоположное направление: меняются местами биты FWD/BACK. */
    static int flip(int dir) { return (dir & 1) * 2 + (dir >> 1); }

    /** Допустимая длина участка в метрах. */
    static final double MIN_ZONE_LEN = 5;
    static final double MAX_ZONE_LEN = 5000;

    /** Направления, в которых участок проходим по дорожной сети. */
    int allowed = BOTH;
    /** Направление действия ограничения. */
    int dir = BOTH;

    /** Точки участка от A к B. */
    final ArrayList<Long> pts = new ArrayList<>();
    /** Фактическая длина в метрах. */
    double length;

    /** Добавляет точку, не дублируя последнюю. */
    void add(long p) {
        // A repeated consecutive point is dropped without changing length, so zero-length segments
        // never enter pts.
        if (!pts.isEmpty()) {
            long q = pts.get(pts.size() - 1);
            if (q == p) return;
            length += dist(q, p);
        }
        pts.add(p);
    }

    /** Строка вида "allowed,dir,x1,y1,x2,y2,...". */
    String encode() {
        StringBuilder sb = new StringBuilder(allowed + "," + dir);
        for (long p : pts) sb.append(",").append(x(p)).append(",").append(y(p));
        return sb.toString();
    }

    static Section decode(String s) {
        String[] parts = s.split(",");
        Section section = new Section();
        // Two header fields plus 2 to 100 coordinate pairs; an odd count would leave a half pair.
        if (parts.length < 6 || parts.length > 202 || parts.length % 2 != 0)
            throw new IllegalArgumentException();
        section.allowed = Integer.parseInt(parts[0]);
        section.dir = Integer.parseInt(parts[1]);
        // dir must be non-zero and a subset of allowed, e.g. allowed 1 with dir 3 is rejected.
        if (section.allowed < 1 || section.allowed > BOTH || section.dir <= 0
                || (section.allowed & section.dir) != section.dir)
            throw new IllegalArgumentException();
        for (int i = 2; i < parts.length; i += 2) {
            long p = point(Integer.parseInt(parts[i]), Integer.parseInt(parts[i + 1]));
            // Every point must fall inside this fixed longitude and latitude box.
            if (lon(p) < 21 || lon(p) > 29 || lat(p) < 57 || lat(p) > 60)
                throw new IllegalArgumentException();
            section.add(p);
        }
        // Length is summed by add while parsing, so points that collapse as duplicates count for
        // nothing.
        if (section.length < MIN_ZONE_LEN || section.length > MAX_ZONE_LEN)
            throw new IllegalArgumentException();
        return section;
    }

    String way() {
        return dir == FWD ? "A → B" : dir == BACK ? "B → A" : "A ↔ B";
    }

    String coord(int i) {
        long p = pts.get(i);
        return lat(p) + ", " + lon(p);
    }

    String info() {
        return way() + " · " + Math.round(length) + " м\nA  " + coord(0) + "\nB  " + coord(pts.size() - 1);
    }

    /** Текст сообщения об ограничении с точками заметных поворотов по ходу движения. */
    String note(String speed) {
        // For a BACK limit the walk runs from the last point to the first, so the text follows the
        // direction of travel.
        int start = dir == BACK ? pts.size() - 1 : 0;
        int step = dir == BACK ? -1 : 1;
        StringBuilder turns = new StringBuilder();
        int prev = start;
        // Only interior points can be turns; the bounds stop i before it reaches either endpoint.
        for (int i = start + step; i > 0 && i < pts.size() - 1; i += step) {
            long a = pts.get(prev), b = pts.get(i), c = pts.get(i + step);
            // A point is listed when the course changes by at least 22 degrees and the leg from
            // the previous listed point exceeds 8 m; output stops growing once the turn text
            // reaches 260 characters. IEEEremainder folds the difference into -180..180, so 350
            // versus 10 gives 20.
            if (Math.abs(Math.IEEEremainder(course(a, b) - course(b, c), 360)) >= 22
                    && dist(a, b) > 8 && turns.length() < 260) {
                turns.append(" → ").append(coord(i));
                prev = i;
            }
        }
        // coord(pts.size() - 1 - start) is the far end: the last point for FWD or BOTH, the first
        // for BACK.
        return "Проверено на месте. Ограничение " + speed
                + (dir == BOTH ? " в обоих направлениях" : " по направлению движения")
                + " на участке " + coord(start) + turns + " → " + coord(pts.size() - 1 - start)
                + " (" + Math.round(length) + " м). Просьба проверить участок.";
    }

    /** Курс от a к b в градусах, 0 — на север. */
    static double course(long a, long b) {
        // atan2 takes east as its first argument and north as its second, so 0 is north and 90 is
        // east.
        return Math.toDegrees(Math.atan2((x(b) - x(a)) * scale(lat(a)), (y(b) - y(a)) * 1.1132));
    }

    /** Действует ли ограничение для положения и курса: берётся ближайший подходящий отрезок. */
    boolean applies(Snap s, double course) {
        if (Double.isNaN(course)) return false;
        double k = scale(s.lat);
        // Only segments within 2.2 m of the position count, and each accepted segment narrows this
        // bound.
        double best = 2.2;
        boolean hit = false;
        for (int i = 1; i < pts.size(); i++) {
            long a = pts.get(i - 1), b = pts.get(i);
            double px = (s.lon * 100000.0 - x(a)) * k, py = (s.lat * 100000.0 - y(a)) * 1.1132;
            double vx = (x(b) - x(a)) * k, vy = (y(b) - y(a)) * 1.1132;
            // t is the projection of the position onto segment a-b as a fraction of its length.
            double t = (px * vx + py * vy) / (vx * vx + vy * vy);
            // Positions projecting beyond either end are skipped, with a tiny tolerance for
            // rounding at joints.
            if (t < -1e-5 || t > 1.00001) continue;
            double dist = Math.hypot(px - vx * t, py - vy * t);
            // Ties pass this check, so a later segment at an equal distance replaces the earlier
            // result.
            if (dist > best || !s.onSegment((lat(a) + lat(b)) / 2, (lon(a) + lon(b)) / 2)) continue;
            double diff = Math.abs(Math.IEEEremainder(course - course(a, b), 360));
            // почти поперечное движение не относится к участку
            if (diff > 55 && diff < 125) continue;
            // hit is overwritten on each closer segment, so the result reflects only the nearest
            // qualifying one.
            hit = ((diff < 90 ? FWD : BACK) & dir) != 0;
            best = dist;
        }
        return hit;
    }

    /** Размер тайла дорожной сети в единицах 1e-5 градуса. */
    static final int TILE_E5 = 1000;

    /** Абстракция обхода рёбер дорожной сети. */
    interface Visitor {
        void edge(long a, long b, int mask);
    }

    static void edges(Roads r, int tx, int ty, Visitor v) {
        // The tile key is tx * 10000 + ty; r.keys must be sorted for binarySearch, and offset[idx
        // + 1] marks where the tile's bytes end.
        int idx = Arrays.binarySearch(r.keys, tx * 10000 + ty);
        if (idx < 0) return;
        // The duplicate has its own position, so reading does not move the position of the shared
        // r.data.
        ByteBuffer b = r.data.duplicate();
        ((Buffer) b).position(r.offset[idx]);
        while (b.position() < r.offset[idx + 1]) {
            // Each record is 10 bytes: four shorts giving endpoint offsets from the tile origin,
            // then one byte per direction.
            long a = point(tx * TILE_E5 + b.getShort(), ty * TILE_E5 + b.getShort());
            long c = point(tx * TILE_E5 + b.getShort(), ty * TILE_E5 + b.getShort());
            // A direction byte of 255 closes that direction; records closed both ways or of zero
            // length are not reported.
            int dir = (b.get() & 0xff) == 255 ? 0 : FWD;
            dir |= (b.get() & 0xff) == 255 ? 0 : BACK;
            if (dir != 0 && a != c) v.edge(a, c, dir);
        }
    }

    /** Walks the edges of every tile within maxMeters of the point. */
    static void edgesNear(Roads r, double lon, double lat, double maxMeters, Visitor v) {
        // Tile index = degrees * 100, which matches TILE_E5 = 1000 units of 1e-5 degree. dLat and
        // dLon are the radius in degrees; at latitude 59, k ≈ 0.573, so 50 m gives dLon ≈
        // 50 / 0.573 / 1e5 ≈ 0.00087 degrees.
        double k = scale(lat), dLat = maxMeters / 111320, dLon = maxMeters / k / 1e5;
        int tx0 = (int) ((lon - dLon) * 100), tx1 = (int) ((lon + dLon) * 100);
        int ty0 = (int) ((lat - dLat) * 100), ty1 = (int) ((lat + dLat) * 100);
        for (int tx = tx0; tx <= tx1; tx++) {
            for (int ty = ty0; ty <= ty1; ty++) edges(r, tx, ty, v);
        }
    }

    /** Ближайшая дорога возле точки. */
    static Pick pick(Roads r, double lon, double lat, double maxMeters) {
        if (r == null) return null;
        double k = scale(lat);
        double[] bestDist = {maxMeters};
        Pick[] best = {null};
        // Every tile within maxMeters of the point is scanned.
        edgesNear(r, lon, lat, maxMeters, (a, c, d) -> {
            double px = (lon * 100000.0 - x(a)) * k, py = (lat * 100000.0 - y(a)) * 1.1132;
            double vx = (x(c) - x(a)) * k, vy = (y(c) - y(a)) * 1.1132;
            // Clamping t to 0..1 measures the distance to the nearest point of the segment, not of
            // the infinite line.
            double t = Math.min(1, Math.max(0, (px * vx + py * vy) / (vx * vx + vy * vy)));
            double dist = Math.hypot(px - t * vx, py - t * vy);
            if (dist < bestDist[0]) {
                bestDist[0] = dist;
                best[0] = new Pick(a, c, d, t);
            }
        });
        return best[0];
    }

    /** Рёбра дорог в радиусе от точки, по возрастанию расстояния. */
    static ArrayList<Pick> near(Roads r, double lon, double lat, double maxMeters) {
        ArrayList<Pick> out = new ArrayList<>();
        if (r == null) return out;
        HashSet<String> seen = new HashSet<>();
        double k = scale(lat);
        Visitor v = (a, c, d) -> {
            if (a == c || d == 0) return;
            double px = (lon * 100000.0 - x(a)) * k, py = (lat * 100000.0 - y(a)) * 1.1132;
            double vx = (x(c) - x(a)) * k, vy = (y(c) - y(a)) * 1.1132;
            double t = Math.min(1, Math.max(0, (px * vx + py * vy) / (vx * vx + vy * vy)));
            double dist = Math.hypot(px - t * vx, py - t * vy);
            // Written as !(dist <= maxMeters) so a NaN distance is also rejected; the seen key
            // ignores edge orientation, so an edge repeated in the data is kept once.
            if (!(dist <= maxMeters) || !seen.add(Math.min(a, c) + ":" + Math.max(a, c))) return;
            Pick p = new Pick(a, c, d, t);
            p.distance = dist;
            out.add(p);
        };
        edgesNear(r, lon, lat, maxMeters, v);
        out.sort(Comparator.comparingDouble(p -> p.distance));
        return out;
    }

    /** Ребро дороги и доля вдоль него, где лежит проекция точки. */
    static class Pick {
        /**
         * p is the projection point rounded to the 1e-5 grid; it becomes a new graph node when the
         * pick is split into its edge.
         */
        long a, b, p;
        int mask;
        double frac, distance;

        Pick(long a, long b, int d, double t) {
            this.a = a;
            this.b = b;
            mask = d;
            frac = t;
            p = point((int) Math.round(x(a) + (x(b) - x(a)) * t), (int) Math.round(y(a) + (y(b) - y(a)) * t));
        }
    }

    /** Кратчайший путь от A к B по разрешённым направлениям. */
    static Section path(Roads roads, Pick from, Pick to) {
        Section section = trace(roads, from, to);
        if (section.length < MIN_ZONE_LEN)
            throw new IllegalArgumentException("Минимум " + (int) MIN_ZONE_LEN + " м");
        return section;
    }

    /** Поиск пути по рёбрам тайлов вокруг обеих точек. */
    static Section trace(Roads roads, Pick from, Pick to) {
        double direct = dist(from.p, to.p);
        if (direct > 2000)
            throw new IllegalArgumentException("До 2 км за один выбор. Добавьте промежуточную точку.");
        Graph g = new Graph();
        // Covers every tile spanned by the two points plus a one-tile margin on each side.
        for (int tx = Math.min(x(from.p), x(to.p)) / TILE_E5 - 1;
             tx <= Math.max(x(from.p), x(to.p)) / TILE_E5 + 1; tx++)
            for (int ty = Math.min(y(from.p), y(to.p)) / TILE_E5 - 1;
                 ty <= Math.max(y(from.p), y(to.p)) / TILE_E5 + 1; ty++)
                edges(roads, tx, ty, g::connect);
        g.split(from);
        g.split(to);
        // When both picks lie on the same edge, they are joined directly; if to comes before from
        // along the edge, the mask is flipped to match the reversed travel.
        if (from.a == to.a && from.b == to.b)
            g.connect(from.p, to.p, from.frac < to.frac ? from.mask : flip(from.mask));
        PriorityQueue<Step> open = new PriorityQueue<>(Comparator.comparingDouble(s -> s.cost));
        // BOTH at the start means the search tracks FWD (drivable from → to) and BACK (drivable to
        // → from) together; each edge drops the bits it does not permit.
        open.add(new Step(from.p, BOTH, null));
        // closed records which direction bits are already settled per node, so a node may be
        // expanded a second time for a bit not yet reached.
        HashMap<Long, Integer> closed = new HashMap<>();
        // Caps the detour: for a 400 m gap the search stops past 1060 m of path.
        double limit = Math.min(4000, direct * 2.5 + 60);
        while (!open.isEmpty()) {
            Step step = open.poll();
            if (step.cost > limit) break;
            int done = closed.getOrDefault(step.p, 0);
            int need = step.mask & ~done;
            if (need == 0) continue;
            closed.put(step.p, done | step.mask);
            if (step.p == to.p) {
                Section s = new Section();
                // The arriving mask holds the directions open along the whole path, so it is both
                // allowed and dir.
                s.allowed = s.dir = step.mask;
                while (step != null) {
                    s.add(step.p);
                    step = step.prev;
                }
                // The chain is walked from the goal back to the start, so it is reversed to run
                // from A to B.
                Collections.reverse(s.pts);
                return s;
            }
            if (!g.containsKey(step.p)) continue;
            for (Map.Entry<Long, Integer> edge : g.get(step.p).entrySet()) {
                int dir = step.mask & edge.getValue();
                if (dir != 0) open.add(new Step(edge.getKey(), dir, step));
            }
        }
        throw new IllegalArgumentException("Связный путь не найден. Укажите точку ближе по этой дороге.");
    }

    static class Step {
        long p;
        int mask;
        double cost;
        Step prev;

        Step(long p, int mask, Step prev) {
            this.p = p;
            this.mask = mask;
            this.prev = prev;
            // cost is the cumulative path length from the start, which orders the priority queue.
            cost = prev == null ? 0 : prev.cost + dist(prev.p, p);
        }
    }

    static class Graph extends HashMap<Long, HashMap<Long, Integer>> {
        void connect(long a, long b, int dir) {
            if (a == b) return;
            // Storing flip(dir) for the reverse entry keeps each entry's mask relative to its own
            // key, so FWD always means travel from the key to the neighbour.
            computeIfAbsent(a, __ -> new HashMap<>()).put(b, dir);
            computeIfAbsent(b, __ -> new HashMap<>()).put(a, flip(dir));
        }

        void split(Pick s) {
            // The original a-b edge stays in the graph; the split adds the projection point as an
            // extra node that routes can enter.
            connect(s.a, s.p, s.mask);
            connect(s.p, s.b, s.mask);
        }
    }
}
