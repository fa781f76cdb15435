/*
 * Decides when a point just placed from the screen reading can be withdrawn automatically. sample
 * is fed every GPS fix and counts how long the screen limit has agreed with the OSM limit (the
 * baseline). arm, called when a mark is made, stores it as a candidate. A later sample returns
 * that candidate once the screen settles back on the OSM value.
 */
package ee.elnonor.limit;

final class PointUndo {
    static boolean eligible(String note) {
        if (note == null || note.isEmpty()) return false;
        Mark mark = new Mark(note);
        // Only marks with no section, state 0, note 0 and source 1 or 2 qualify. A null or empty
        // note never does.
        return mark.section == null && mark.state == Mark.WAIT && mark.note == 0
            && (mark.source == 1 || mark.source == 2);
    }

    static String label(String note) {
        Mark mark = new Mark(note);
        // An unknown "?" label falls back to the screen value with a km/h suffix.
        return mark.label.equals("?") ? mark.screen + " км/ч" : mark.label;
    }

    static final class Watch {
        int count;
        int baseline;
        long baselineAt;
        int returnCount;
        long lastFrame;
        long lastGPS;
        String pending;
        long created;
        double startLat;
        double startLon;
        double course;

        void reset() {
            pending = null;
            created = 0;
            count = baseline = returnCount = 0;
            baselineAt = 0;
            lastFrame = 0;
            lastGPS = 0;
        }

        void arm(Mark mark, long now, double latitude, double longitude, double bearingDegrees) {
            pending = null;
            // Arming needs all of the following: a source-2 mark whose OSM value equals the
            // current baseline; at least two agreeing frames, the latest within 6.5 s; a screen
            // value that differs from the baseline; and a valid bearing. For example, with a
            // baseline of 60 matched twice recently, a mark reading 90 on screen and 60 in OSM is
            // armed.
            if (!eligible(mark.raw) || mark.source != 2 || mark.osm <= 0
                || mark.osm != baseline || count < 2 || mark.screen <= 0
                || mark.screen == baseline || now - baselineAt > 6500
                || Double.isNaN(bearingDegrees)) return;
            created = now;
            pending = mark.raw;
            startLat = latitude;
            startLon = longitude;
            course = bearingDegrees;
            returnCount = 0;
        }

        /** @return the pending note once the screen has returned to the OSM limit twice, else null */
        String sample(boolean tripping, long now, long opticalFrame, int screen, int osm,
                      double latitude, double longitude, double bearingDegrees, float gpsAccuracy) {
            // No trip, no OSM limit, accuracy worse than 15 m or an unknown bearing wipes all
            // tracking.
            if (!tripping || osm <= 0 || gpsAccuracy > 15 || Double.isNaN(bearingDegrees)) {
                reset();
                return null;
            }
            // A fix more than 2.5 s after the last one, or not later than it, restarts tracking.
            if (lastGPS != 0 && (now - lastGPS > 2500 || now <= lastGPS)) reset();
            lastGPS = now;
            // A new OSM value starts a fresh baseline and drops any candidate.
            if (baseline != osm) {
                pending = null;
                baseline = osm;
                count = 0;
                baselineAt = 0;
            }
            // Drop the candidate when it is too old, the course turned or the car moved more than 100 m.
            if (pending != null && (now - created > 10000
                || Math.abs(Math.IEEEremainder(bearingDegrees - course, 360)) > 35
                || Math.hypot((latitude - startLat) * 111320,
                    (longitude - startLon) * 111320 * Math.cos(Math.toRadians(latitude))) > 100)) {
                pending = null;
            }
            // Only a new optical frame counts, so several fixes during one camera frame are
            // tallied once.
            if (opticalFrame <= lastFrame) return null;
            lastFrame = opticalFrame;
            if (screen == osm) {
                // An agreement more than 2.5 s after the previous one restarts the count at one.
                if (now - baselineAt > 2500) count = 0;
                baselineAt = now;
                count++;
                if (pending != null && ++returnCount >= 2) {
                    String result = pending;
                    pending = null;
                    return result;
                }
            } else {
                returnCount = 0;
                // A screen showing some third value cancels the candidate. A zero reading only
                // breaks the return streak.
                if (pending != null && screen > 0 && screen != new Mark(pending).screen) pending = null;
            }
            return null;
        }
    }
}
