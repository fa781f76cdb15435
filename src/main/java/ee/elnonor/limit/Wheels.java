/*
 * Decodes hex frames into either one speed value or four wheel speeds, and watches each wheel's
 * ratio to the median for drift above a learned baseline. A learning window of 120 accepted
 * samples sets base; later 30-sample windows are compared to it, and warning is set once three
 * windows in a row agree.
 */
package ee.elnonor.limit;

import java.util.Arrays;
import java.util.Locale;

final class Wheels {
	double[] sum = new double[4], base;
	int count, streak, suspect = -1, warning = -1;

	static double[] parse(String line, boolean four) {
		String text = line.replace(" ", "").trim().toUpperCase(Locale.US);
		// After spaces are removed, a frame is a 3-character prefix plus 16 hex digits, which give
		// 8 bytes.
		if (text.length() != 19 || !text.startsWith(four ? "0AA" : "0B4")) return null;
		int[] raw = new int[8];
		for (int i = 0; i < raw.length; i++) {
			int high = Character.digit(text.charAt(3 + i * 2), 16);
			int low = Character.digit(text.charAt(4 + i * 2), 16);
			if (high < 0 || low < 0) return null;
			raw[i] = high * 16 + low;
		}
		if (!four) {
			// The eighth byte is a checksum over the first seven
			int sum = 0xbc;
			for (int i = 0; i < 7; i++) sum += raw[i];
			double speed = (raw[5] * 256 + raw[6]) * .01;
			return (sum & 0xff) == raw[7] && speed <= 250 ? new double[]{speed} : null;
		}
		double[] wheels = new double[4];
		for (int i = 0; i < 4; i++) {
			// i ^ 1 swaps each pair of wheels, so wheel 0 reads bytes 2-3 and wheel 1 reads bytes
			// 0-1; an rpm of 16767 gives 100.0.
			int offset = (i ^ 1) * 2;
			int rpm = raw[offset] * 256 + raw[offset + 1];
			if (rpm < 6767 || rpm > 31767) return null;
			wheels[i] = (rpm - 6767) * .01;
		}
		return wheels;
	}

	/**
	 * For four wheels, the median is the mean of the two middle values; a one-element array is
	 * returned unchanged.
	 */
	static double speed(double[] wheels) {
		if (wheels.length == 1) return wheels[0];
		double[] sorted = wheels.clone();
		Arrays.sort(sorted);
		return (sorted[1] + sorted[2]) * .5;
	}

	void clear() {
		streak = count = 0;
		suspect = warning = -1;
		Arrays.fill(sum, 0);
	}

	/**
	 * Samples are kept only when speed is 40 to 130, each wheel is within 5% of it and the
	 * diagonal sums nearly match. Three clean windows in a row set warning back to -1.
	 */
	void add(double[] wheels, boolean learning) {
		double speed = speed(wheels);
		if (speed < 40 || speed > 130) return;
		for (double wheel : wheels)
			if (Math.abs(wheel / speed - 1) > .05) return;
		if (Math.abs(wheels[0] - wheels[1] + (wheels[2] - wheels[3])) > .025 * speed) return;
		for (int i = 0; i < 4; i++) sum[i] += wheels[i] / speed;
		if (++count < (learning ? 120 : 30)) return;
		for (int i = 0; i < 4; i++) sum[i] /= count;
		if (learning) {
			base = sum.clone();
			clear();
			return;
		}
		if (base != null) {
			int worst = -1;
			double score = .012;
			for (int i = 0; i < 4; i++) {
				double difference = sum[i] / base[i] - 1;
				if (difference > score) {
					worst = i;
					score = difference;
				}
			}
			// Warn once the same wheel stands out in three windows in a row
			streak = worst == suspect ? streak + 1 : 1;
			suspect = worst;
			if (streak >= 3) warning = worst;
		}
		count = 0;
		Arrays.fill(sum, 0);
	}
}
