/*
 * Rotates a 2D vector by an angle in degrees; east and down return the rotated components, the
 * identity before any turn.
 */
package ee.elnonor.limit;

final class Course {
    double cos = 1;
    double sin;
    float angle;

    void turn(float degrees) {
        angle = degrees;
        cos = Math.cos(Math.toRadians(degrees));
        sin = Math.sin(Math.toRadians(degrees));
    }

    double east(double x, double y) {
        return x * cos - y * sin;
    }

    double down(double x, double y) {
        return x * sin + y * cos;
    }
}
