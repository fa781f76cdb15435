/*
 * Snaps a position onto a road segment taken from Roads, a table of tiles keyed by hundredths of a
 * degree. find decodes the tile's segments into metres around the raw position and scores each by
 * distance, heading and jump from the last snap. It succeeds only when the best candidate clearly
 * beats any other choice, and then stores the snapped point and the segment relative to it.
 * onSegment tests later positions against that stored segment.
 */
package ee.elnonor.limit;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Привязка координат к ближайшему подходящему отрезку дороги. */
final class Snap {
    /**
     * startX through endY are the segment ends in metres relative to lat/lon; prevX and prevY are
     * the last best offset.
     */
    double lat, lon; long time; double prevX, prevY, startX, startY, endX, endY;

    boolean onSegment(double latitude, double longitude) {
        double x = endX - startX, y = endY - startY, length = x * x + y * y;
        if (length < 1) return false;
        double px = (longitude - lon) * 111320 * Math.cos(Math.toRadians(lat)) - startX;
        double py = (latitude - lat) * 111320 - startY;
        double progress = (px * x + py * y) / length;
        // progress within 0..1 keeps the point between the ends, and the cross product divided by
        // the length is the perpendicular distance, which must stay under 3 m.
        return progress >= 0 && progress <= 1 && Math.abs(px * y - py * x) < Math.sqrt(length) * 3;
    }

    static double radius(double speed, double accuracy) {
        // Speed 60 with accuracy 10 gives 25 + 2 = 27 m.
        double base = speed < 3 ? 5 : speed < 20 ? 10 : speed < 50 ? 15 : speed < 90 ? 25 : 35;
        return Math.max(5, Math.min(40, base + Math.max(0, accuracy - 6) * .5));
    }

    boolean find(Roads roads, double latitude, double longitude, double speed, double accuracy, double bearing, long now) {
        if (roads == null || accuracy > 30) return false;
        int lat100 = (int) (latitude * 100), lon100 = (int) (longitude * 100);
        // Latitude 59.437 and longitude 24.745 give key 24745943; that tile's records run up to
        // offset[index + 1].
        int index = Arrays.binarySearch(roads.keys, lon100 * 10_000 + lat100);
        if (index < 0) return false;
        double metresLon = Math.cos(Math.toRadians(latitude)) * 1.1132, metresLat = 1.1132;
        boolean continuity = now >= time && now - time < 3500 && time != 0;
        double search = radius(speed, accuracy), bestScore = 1e6, secondScore = 1e6, bestX = 0, bestY = 0;
        double bestStartX = 0, bestStartY = 0, bestEndX = 0, bestEndY = 0;
        // Each record is four shorts, offsets in 1e-5 degree from the tile corner, followed by
        // forward and reverse mask bytes.
        ByteBuffer data = roads.data.duplicate(); ((Buffer) data).position(roads.offset[index]);
        while (data.position() < roads.offset[index + 1]) {
            double x1 = lon100 * Section.TILE_E5 + data.getShort() - longitude * 100_000,
                    y1 = lat100 * Section.TILE_E5 + data.getShort() - latitude * 100_000;
            double x2 = lon100 * Section.TILE_E5 + data.getShort() - longitude * 100_000,
                    y2 = lat100 * Section.TILE_E5 + data.getShort() - latitude * 100_000;
            x1 *= metresLon; y1 *= metresLat; x2 *= metresLon; y2 *= metresLat;
            int forward = data.get() & 255, reverse = data.get() & 255;
            double segmentX = x2 - x1, segmentY = y2 - y1, length = segmentX * segmentX + segmentY * segmentY;
            if (length < 0.01) continue;
            // This finds the point of the segment closest to the raw position at the origin, and
            // score starts as that distance in metres.
            double step = Math.min(1, Math.max(0, -(x1 * segmentX + y1 * segmentY) / length));
            double px = x1 + segmentX * step, py = y1 + segmentY * step, score = Math.hypot(px, py);
            if (score > search) continue;
            if (!Double.isNaN(bearing)) {
                // Travel against the segment uses the reverse mask, and a mask of 255 excludes
                // that direction; each degree of misalignment up to 55 adds 0.22, so 20° adds 4.4.
                double difference = Math.abs(Math.IEEEremainder(Math.toDegrees(Math.atan2(segmentX, segmentY)) - bearing, 360));
                int speedMask = difference > 90 ? reverse : forward;
                if (speedMask == 255) continue;
                double angle = Math.min(difference, 180 - difference);
                if (angle > 55) continue;
                score += angle * .22;
            }
            // Jumping away from the previous snap costs 0.7 per metre, capped at 12.
            if (continuity) score += Math.min(12, Math.hypot(px - prevX, py - prevY) * .7);
            // Candidates within 4 m of the current best count as the same choice and never become
            // the runner-up.
            boolean differentChoice = Math.hypot(px - bestX, py - bestY) > 4;
            if (score < bestScore) {
                if (differentChoice) secondScore = bestScore; bestScore = score; bestX = px; bestY = py;
                bestStartX = x1 - px; bestStartY = y1 - py; bestEndX = bestStartX + segmentX; bestEndY = bestStartY + segmentY;
            } else if (differentChoice) secondScore = Math.min(secondScore, score);
        }
        // With accuracy 10, the runner-up must score at least 3 worse than the best.
        if (bestScore >= 1e6 || secondScore - bestScore < Math.max(2, accuracy * .3)) return false;
        lon = longitude + bestX / metresLon / 100_000; lat = latitude + bestY / 111320; time = now; prevX = bestX; prevY = bestY;
        startX = bestStartX; startY = bestStartY; endX = bestEndX; endY = bestEndY;
        return true;
    }
}
