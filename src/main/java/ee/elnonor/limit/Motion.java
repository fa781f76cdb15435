/*
 * Turns rotation-vector and accelerometer events into bias-corrected device-axis accelerations for
 * an Estimate and, when one is set, a vertical component for a Sense. Each rotation event caches
 * an orientation matrix and its time. An acceleration event is used only if that matrix is under
 * 300 ms old. While Calibration is running, samples go to it instead, and its result becomes the
 * stored bias. GPS fixes reset the estimator, take a snapshot of the current gravity direction,
 * and anchor the estimator when the fix is fast and precise enough.
 */
package ee.elnonor.limit;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;

final class Motion implements SensorEventListener {
    final Calibration cal = new Calibration();
    final Estimate estimator = new Estimate();
    final SharedPreferences prefs;
    final SensorManager sensors;
    /**
     * Row three of the rotation matrix, saved at the last GPS fix; later events compare against it
     * to detect tilt.
     */
    float gravityX, gravityY, gravityZ;
    boolean linear, supported;
    Sense sense;
    double biasX, biasY, biasZ;
    final float[] matrix = new float[9];
    /**
     * Millisecond timestamp of the last usable rotation event, or -1 when none is usable;
     * acceleration events are dropped while it is negative.
     */
    long rotation = -1;
    long recent;

    Motion(Context ctx) {
        prefs = ctx.getSharedPreferences("limit", Context.MODE_PRIVATE);
        sensors = ctx.getSystemService(SensorManager.class);
        Sensor rot = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor acc = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        linear = acc != null;
        if (!linear) acc = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (acc == null || rot == null) return;
        // Both sensors are sampled every 40000 µs; if the rotation sensor fails to register, the
        // accelerometer is not tried and supported stays false.
        supported = sensors.registerListener(this, rot, 40000)
                && sensors.registerListener(this, acc, 40000);
        biasX = prefs.getFloat(key() + "x", 0f);
        biasY = prefs.getFloat(key() + "y", 0f);
        biasZ = prefs.getFloat(key() + "z", 0f);
    }

    /**
     * Prefix for stored bias keys, so linear-acceleration and raw-accelerometer biases are kept
     * apart, e.g. linearx versus rawx.
     */
    String key() {
        return linear ? "linear" : "raw";
    }

    void begin() {
        cal.begin(SystemClock.elapsedRealtime());
        estimator.reset();
    }

    void clearBias() {
        // A negative start ends any calibration in progress, so onSensorChanged resumes feeding
        // the estimator.
        cal.start = -1;
        cal.failed = false;
        biasX = biasY = biasZ = 0;
        prefs.edit().remove(key() + "date").remove(key() + "x")
                .remove(key() + "y").remove(key() + "z").apply();
    }

    void stop() {
        sensors.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int value) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = event.timestamp / 1_000_000;
        float[] raw = event.values;
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Index 4 of a rotation vector, when present, is the estimated heading accuracy in
            // radians; an unreliable or too uncertain reading invalidates the matrix rather than
            // keeping the old one.
            if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ||
                    (raw.length >= 5 && raw[4] > 0.65f)) {
                rotation = -1;
                return;
            }
            SensorManager.getRotationMatrixFromVector(matrix, raw);
            rotation = now;
            return;
        }
        if (rotation < 0 || Math.abs(now - rotation) >= 300) return;
        // Raw accelerometer readings still contain gravity; remove it along the device axes.
        double gravity = linear ? 0 : 9.806650161743164;
        // Despite the names, these are components along the device axes: row three of the matrix
        // is world up in device coordinates, so scaling it by gravity gives the gravity part that
        // a raw accelerometer reports.
        double eastAdj = raw[0] - matrix[6] * gravity;
        double northAdj = raw[1] - matrix[7] * gravity;
        double upAdj = raw[2] - matrix[8] * gravity;
        recent = now;
        if (cal.start >= 0) {
            if (cal.sample(now, eastAdj, northAdj, upAdj)) {
                biasX = cal.x;
                biasY = cal.y;
                biasZ = cal.z;
                // Only a finished calibration is persisted, under the prefix for the current
                // sensor type along with a wall-clock stamp.
                prefs.edit().putFloat(key() + "x", (float) biasX)
                        .putFloat(key() + "y", (float) biasY)
                        .putFloat(key() + "z", (float) biasZ)
                        .putLong(key() + "date", System.currentTimeMillis())
                        .apply();
            }
            return;
        }
        // The device has tilted away from its orientation at the last GPS anchor.
        if (estimator.fix >= 0 && matrix[6] * gravityX + matrix[7] * gravityY
                + matrix[8] * gravityZ < 0.966) {
            estimator.reset();
            return;
        }
        if (sense != null) {
            // Projecting the corrected vector onto world up gives the vertical acceleration.
            sense.sample(now, (eastAdj - biasX) * matrix[6]
                    + (northAdj - biasY) * matrix[7]
                    + (upAdj - biasZ) * matrix[8]);
        }
        estimator.add(now, eastAdj - biasX, northAdj - biasY, upAdj - biasZ);
    }

    void gps(Location fix, int kmh) {
        long now = fix.getElapsedRealtimeNanos() / 1_000_000;
        // Every fix discards the running integration; an active calibration ends once speed
        // exceeds 2 km/h.
        estimator.reset();
        if (cal.start >= 0) {
            if (kmh > 2) cal.stop();
            return;
        }
        // The snapshot is taken even when the fix is too poor to anchor, so tilt is always
        // measured against the latest fix.
        gravityX = matrix[6];
        gravityY = matrix[7];
        gravityZ = matrix[8];
        // Anchoring needs at least 10 km/h, a bearing, position accuracy within 20 m, a rotation
        // matrix within 350 ms of the fix, and bearing accuracy within 25 degrees when reported; a
        // fix at 8 km/h only resets and takes the snapshot.
        if (kmh < 10 || !fix.hasBearing() || fix.getAccuracy() > 20f ||
                rotation < 0 || Math.abs(rotation - now) > 350 ||
                fix.hasBearingAccuracy() && fix.getBearingAccuracyDegrees() > 25f) {
            return;
        }
        // North in the rotation vector's frame is magnetic, so subtracting declination turns the
        // GPS true bearing into that frame.
        GeomagneticField field = new GeomagneticField((float) fix.getLatitude(),
                (float) fix.getLongitude(), (float) fix.getAltitude(),
                System.currentTimeMillis());
        estimator.anchor(now, fix.getSpeed(), Math.toRadians(fix.getBearing()
                - field.getDeclination()), matrix);
    }
}
