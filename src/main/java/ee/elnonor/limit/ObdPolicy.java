/*
 * Pure helpers: `rank` scores device names by adapter keywords (0 best, 2 other), `retry` maps a
 * failure count to a growing delay step, and `enabled` requires keep without pause.
 */
package ee.elnonor.limit;

import java.util.Locale;

final class ObdPolicy {
	static int rank(String name) {
		String upper = name.toUpperCase(Locale.ROOT);
		return upper.contains("OBDLINK LX") ? 0 :
			upper.contains("OBD") || upper.contains("ELM327") || upper.contains("VLINK") ||
			upper.contains("VEEPEAK") ? 1 : 2;
	}

	static int retry(int failures) {
		return failures <= 1 ? 3 : failures == 2 ? 8 : failures == 3 ? 15 : 30;
	}

	static boolean enabled(boolean keep, boolean pause) { return keep && !pause; }
}
