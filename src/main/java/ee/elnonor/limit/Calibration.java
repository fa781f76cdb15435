/*
 * Collects accelerometer samples from begin until 8 s have passed, then decides whether the
 * averaged reading is acceptable; stop or an out-of-range sample ends a run as failed.
 */
package ee.elnonor.limit;

// Averages accelerometer samples over at least 8 s while the phone lies still.
final class Calibration {
    long start = -1;
    int n;
    double x, y, z, power;
    boolean failed;

    void begin(long elapsedMs) {
        start = elapsedMs;
        n = 0;
        x = y = z = power = 0;
        failed = false;
    }

    void stop() {
        failed = true;
        start = -1;
    }

    boolean sample(long elapsedMs, double ax, double ay, double az) {
        if (start < 0 || elapsedMs < start) return false;
        double norm = ax * ax + ay * ay + az * az;
        if (!Double.isFinite(norm) || norm > 1) {
            stop();
            return false;
        }
        x += ax;
        y += ay;
        z += az;
        power += norm;
        n++;
        if (elapsedMs - start < 8_000) return false;
        x /= n;
        y /= n;
        z /= n;
        start = -1;
        // Fails with fewer than 80 samples, a spread above 0.025 (mean square minus squared mean),
        // or a mean magnitude above 0.3.
        failed = n < 80 || power / n - x * x - y * y - z * z > .025
                || x * x + y * y + z * z > .09;
        return !failed;
    }
}
