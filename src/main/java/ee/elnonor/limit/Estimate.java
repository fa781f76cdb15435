/*
 * Estimates speed between position fixes by integrating the acceleration along a travel direction.
 * anchor sets that direction and the starting speed, add accumulates acceleration samples, and
 * read reports the result. A gap between samples longer than 450 ms, or an anchor older than 60
 * seconds, invalidates the estimate.
 */
package ee.elnonor.limit;

final class Estimate {
    double x, y, z;
    double speed;
    long fix = -1, sample;

    void reset() {
        fix = -1;
    }

    /**
     * The direction is the first matrix triple weighted by the sine of the bearing (in radians)
     * plus the second triple weighted by its cosine. For bearing 0 it is simply matrix[3..5].
     */
    void anchor(long now, double start, double bearing, float[] matrix) {
        double right = Math.sin(bearing), forward = Math.cos(bearing);
        x = matrix[0] * right + matrix[3] * forward;
        y = matrix[1] * right + matrix[4] * forward;
        z = matrix[2] * right + matrix[5] * forward;
        speed = start;
        fix = now;
        sample = now;
    }

    void add(long now, double ax, double ay, double az) {
        if (fix < 0 || now <= sample) return;
        double along = ax * x + ay * y + az * z;
        // Resets on a stale anchor or gap, on a non-finite value, on more than 10 along the
        // direction, or on a total magnitude above 15.
        if (now - sample > 450 || now - fix >= 60000 || Double.isNaN(along)
                || Double.isInfinite(along) || Math.abs(along) > 10
                || ax * ax + ay * ay + az * az > 225) {
            reset();
            return;
        }
        // Values within 0.06 are treated as noise. For example, 0.5 over 100 ms adds 0.05, and the
        // speed is never allowed below 0.
        if (Math.abs(along) > .06) speed = Math.max(0, speed + along * (now - sample) * .001);
        sample = now;
    }

    int read(long now) {
        if (fix < 0 || now - fix >= 60000 || now - sample > 450) return -1;
        // Multiplies by 3.6, so a speed of 10 reads as 36.
        return (int) Math.round(speed * 3.6);
    }
}
