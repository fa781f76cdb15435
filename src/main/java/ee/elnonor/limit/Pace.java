/*
 * Estimates the ratio of GPS distance to OBD-reported distance over steady stretches, and smooths
 * successive ratios exponentially.
 */
package ee.elnonor.limit;

final class Pace {
	long last = -1, start;
	double obd, gps, obdPrior, gpsPrior, anchor;

	void reset() { last = -1; obd = gps = 0; }

	// Accumulates GPS and OBD distance over a steady stretch and returns their ratio once enough
	// has been collected; returns 0 otherwise.
	double fix(long now, long fixTime, double speedKmh, double shownKmh, double accuracy,
		double speedAccuracy) {
		// Accepts only a fix within 1 s of now, with accuracy up to 10, speed accuracy up to 0.6,
		// GPS speed of 50–150 km/h, and the two speeds within 15% of each other.
		if (!(fixTime > 0 && Math.abs(fixTime - now) <= 1000 && accuracy > 0 &&
			accuracy <= 10 && speedAccuracy >= 0 && speedAccuracy <= 0.6 &&
			speedKmh >= 50 && speedKmh <= 150 &&
			shownKmh > 0 && speedKmh / shownKmh >= 0.85 &&
			speedKmh / shownKmh <= 1.15))
			{ reset(); return 0; }
		long dt = last < 0 ? 0 : now - last;
		// Start over when the segment since the previous sample was not steady.
		if (last >= 0 && (dt < 400 || dt > 2000 ||
			Math.abs(speedKmh - anchor) > 6 || Math.abs(speedKmh - gpsPrior) > dt * 2 / 1000. ||
			Math.abs(shownKmh - obdPrior) > dt * 3 / 1000. ||
			Math.abs(speedKmh / shownKmh - gpsPrior / obdPrior) > .035)) reset();
		if (last < 0) { start = now; anchor = speedKmh; }
		else {
			// Trapezoidal distance of the segment in metres.
			gps += (gpsPrior + speedKmh) * dt / 7200.;
			obd += (obdPrior + shownKmh) * dt / 7200.;
		}
		obdPrior = shownKmh; gpsPrior = speedKmh; last = now;
		// A ratio is returned only after at least 1000 m of GPS distance and 40 s of steady
		// driving.
		if (gps < 1000 || now - start < 40000) return 0;
		speedKmh = gps / obd;
		reset();
		return speedKmh;
	}

	static float update(float old, double next) {
		// Seed with the first ratio, then smooth exponentially.
		return (float)(old == 0 ? next : old * .75 + next * .25);
	}
}
