/*
 * Pure decisions for Sense (naming a bump, scoring a stretch and gating answers) plus an odometer
 * parser for text replies.
 */
package ee.elnonor.limit;

import java.util.Locale;

final class SenseLogic {
    static String kind(double down, double up, double firstWave, double length) {
        // A mark counts as a pothole when the first swing is negative and the dip exceeds 80% of
        // the peak: down −5 and up 4 give 5 > 3.2.
        if (firstWave < 0 && -down > up * .80) return "Выбоина";
        if (firstWave > 0 && down < -1.2) return length >= 2.8 ? "Большой лежачий" : "Короткий лежачий";
        return "Кочка";
    }

    static int score(double energy, int samples) {
        return Math.max(0, 100 - (int) Math.round(Math.sqrt(energy / samples) * 25));
    }

    static boolean accept(String pending, String answer, long now, long deadline, int mode) {
        return mode == 1 && pending != null && pending.equals(answer) && now < deadline;
    }

    static int odometer(String raw) {
        int value = -1;
        // Lines are split at CR, LF or '>'; a spaced reply 41 A6 00 00 03 E8 gives 0x3E8 = 1000,
        // and 1000/10 = 100. The result is −1 when no line matches, a value exceeds 3,000,000, or
        // lines disagree.
        for (String line : raw.toUpperCase(Locale.US).split("[\r\n>]")) {
            String cleared = line.replaceAll("\\s", "");
            if (!cleared.matches("41A6[0-9A-F]{8}")) continue;
            long km = (Long.parseLong(cleared.substring(4), 16)) / 10;
            if (km > 3_000_000 || value != -1 && km != value) return -1;
            value = (int) km;
        }
        return value;
    }
}
