/*
 * Matches a position to road segments stored in one binary tile buffer and returns the byte value
 * of the best-fitting segment, or 0. The constructor reads a header of cell keys and record
 * lengths into lookup arrays. nearest then walks one cell's records, scoring each segment by
 * distance and heading. match wraps nearest with the one piece of mutable state, the last raw
 * result.
 */
package ee.elnonor.limit;

import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class Roads {
    final int[] keys, offset;
    final ByteBuffer data;
    int previous;

    Roads(ByteBuffer tile) {
        data = tile;
        int count = tile.getInt();
        keys = new int[count];
        offset = new int[count + 1];
        // The header is a 4-byte count plus an 8-byte key and length pair per cell, so the first
        // record starts at count*8+4. Each offset is the running sum of the lengths, and the last
        // must equal the buffer size.
        offset[0] = count * 8 + 4;
        for (int a = 0; a < count; a++) {
            keys[a] = tile.getInt();
            offset[a + 1] = offset[a] + tile.getInt();
        }
        if (offset[count] != tile.capacity()) throw new IllegalArgumentException();
    }

    // Reports a value only once the same one has been found twice in a row.
    int match(double x, double y, double bearing, double accuracy) {
        int value = nearest(x, y, bearing, accuracy);
        // previous starts at 0 and is overwritten on every call, so a 0 in between breaks a
        // streak.
        int result = value == previous ? value : 0;
        previous = value;
        return result;
    }

    int nearest(double x, double y, double bearing, double accuracy) {
        double ax, ay, vx, vy, along, turn, dist, closest = 1_000_000, other = 1_000_000;
        double px = x * 100, py = y * 100;
        // keys must be sorted ascending for binarySearch. For x=24.7536, y=59.437: tileX=2475,
        // tileY=5943, key=24755943.
        int tileX = (int) px, tileY = (int) py, best = 0, index = Arrays.binarySearch(keys, tileX * 10_000 + tileY);
        if (index < 0 || accuracy > 30) return 0;
        // Offsets inside the cell in units of 1/100000: 2475360 - 2475000 = 360. x is then reused
        // as the east scale, shrunk by cos(y).
        px = x * 100_000 - tileX * Section.TILE_E5;
        py = y * 100_000 - tileY * Section.TILE_E5;
        x = cos(toRadians(y)) * 1.1132;
        ((Buffer) data).position(offset[index]);
        while (data.position() < offset[index + 1]) {
            ax = (data.getShort() - px) * x;
            ay = (data.getShort() - py) * 1.1132;
            vx = (data.getShort() - px) * x - ax;
            vy = (data.getShort() - py) * 1.1132 - ay;
            // Each record is 10 bytes: two endpoints as shorts, then an unsigned value for each
            // travel direction.
            int here = data.get() & 0xFF;
            int opposite = data.get() & 0xFF;
            // Position of the closest point along the segment, clamped to its ends.
            along = max(0, min(1, -(ax * vx + ay * vy) / (vx * vx + vy * vy)));
            dist = hypot(ax + vx * along, ay + vy * along);
            if (dist > min(28.0, accuracy + 12)) continue;
            // Without a bearing, a segment counts only if both directions agree or one is 255; two
            // different known values give 0.
            if (Double.isNaN(bearing)) {
                if (here != opposite) {
                    if (here == 255) here = opposite;
                    else if (opposite != 255) here = 0;
                }
            } else {
                // turn is the angle, from 0 to 180, between the segment direction and the bearing.
                // For segment 10° and bearing 200°, -190 wraps to 170, which folds to 10 with the
                // opposite byte.
                turn = abs(Math.IEEEremainder(toDegrees(atan2(vx, vy)) - bearing, 360));
                if (turn > 90) {
                    turn = 180 - turn;
                    here = opposite;
                }
                if (turn > 65 || here == 255) continue;
                // Each degree of heading mismatch costs 0.22 of distance, so 30° adds 6.6.
                dist += turn * 0.22;
            }
            if (dist < closest) {
                if (here != best) other = closest;
                best = here;
                closest = dist;
            } else if (here != best) {
                other = min(other, dist);
            }
        }
        // other holds the closest candidate with a different value. At accuracy 10 the lead must
        // be at least 6, or 0 is returned. With no candidates both stay 1,000,000 and 0 is
        // returned.
        return best == 255 || other - closest < max(4, accuracy * 0.6) ? 0 : best;
    }
}
