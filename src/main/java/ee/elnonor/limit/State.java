/*
 * Holds the live limit, speed and alert flags. resolve sets the limit, and level grades speed
 * against it. tick is called repeatedly with the clock: it flips display brightness with
 * hysteresis and reports when an over-limit warning should sound.
 */
package ee.elnonor.limit;

final class State {
    int limit, warn = 10, seconds, speed = -1, frame, osm, count;
    boolean beeped, personal, estimated, bright = true;
    boolean armed = true, obd, gpsReady, obdReady;
    long since = -1, excess = -1, below = -1, flash = -5000, millimetres;
    String bus = "", notice;
    long noticeEnd;
    int noticeColor;

    void resolve(int osm, int recognized) {
        this.osm = osm;
        frame = personal ? 0 : recognized;
        if (!personal) limit = recognized > 0 ? recognized : osm;
    }

    int level(int tolerance) {
        if (limit <= 0 || speed < 0) return 0;
        // With limit 50 and tolerance 5, speed 49 gives 1, 55 gives 2 and 56 gives 3; 0 means
        // there is no limit or no speed.
        return speed < limit ? 1 : speed <= limit + tolerance ? 2 : 3;
    }

    void tap(boolean below) {
        count = below ? Math.max(0, count - 1)
                : count == Integer.MAX_VALUE ? count : count + 1;
    }

    boolean tick(long now, int tolerance, int pivot, int hysteresis, int hold) {
        if (speed >= 0 && (bright ? speed < pivot - hysteresis * .5
                : speed > pivot + hysteresis * .5)) {
            if (since < 0) since = now;
            if (now - since >= hold * 1000L) { bright = !bright; since = -1; }
        } else since = -1;
        if (level(tolerance) == 3) {
            below = -1;
            if (excess < 0) excess = now;
            if (now - excess >= warn * 1000L && now - flash >= 1200) {
                flash = now;
            }
            // Returns true only once per over-limit spell, after warn seconds; dropping to level 2
            // or lower clears beeped and re-arms it.
            if (!beeped && now - excess >= warn * 1000L) { beeped = true; return true; }
        } else { excess = -1; if (below < 0) below = now; beeped = false; flash = -5000; }
        return false;
    }
}
