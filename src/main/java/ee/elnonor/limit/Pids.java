/*
 * Parses ELM327-style mode-01 replies and turns them into display text and travelled distance.
 * read pulls one PID value out of a raw reply, detail picks the byte count and a unit format for
 * each PID, and millimetres integrates two speed samples over an interval.
 */
package ee.elnonor.limit;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Pids {
    static int read(String response, String pid, int bytes) {
        String upper = response.toUpperCase(Locale.US);
        // The reply is split on line breaks and the ">" prompt. Each piece has its whitespace
        // removed and any leading "SEARCHING..." stripped before matching "41" plus the PID.
        String[] lines = upper.split("[\r\n>]");
        int value = -1;
        for (String line : lines) {
            line = line.replaceAll("\\s", "").replaceFirst("^SEARCHING\\.*", "");
            if (line.startsWith("41" + pid) && line.length() == 4 + bytes * 2) {
                try {
                    int parsed = Integer.parseInt(line.substring(4), 16);
                    // Repeated identical lines are accepted, but two lines with different values,
                    // such as two ECUs disagreeing, give -1. No matching line also leaves -1.
                    if (value != -1 && parsed != value) return -1;
                    value = parsed;
                } catch (NumberFormatException ignored) {}
            }
        }
        return value;
    }

    static String detail(String command, String response) {
        if (command.equals("ATRV")) {
            Matcher matcher = Pattern.compile("(\\d{1,2}[.,]\\d{1,2})\\s*V").matcher(response);
            return matcher.find() ? matcher.group(1) + " В" : "";
        }
        String pid = command.substring(2);
        // 0C and 5E carry two data bytes, and the others one. This fixes the exact line length
        // read() requires.
        int bytes = pid.equals("0C") || pid.equals("5E") ? 2 : 1;
        int value = read(response, pid, bytes);
        if (value < 0) return "";
        switch (pid) {
            // For example, 0C with 0x1AF8 = 6904 gives 6904 / 4 = 1726 rpm.
            case "0C": return value / 4 + " об/мин";
            case "05": return value - 40 + " °C";
            case "5E": return String.format(Locale.US, "%.1f л/ч", value * 0.05);
            case "04": return "Нагрузка " + Math.round(value * 100f / 255) + "%";
            default: return "";
        }
    }

    // Distance at the mean of two speeds in km/h over the given milliseconds.
    static long millimetres(int left, int right, long elapsed) {
        if (left < 0 || right < 0 || elapsed <= 0 || elapsed > 3000) return 0;
        // 1 km/h is 1/3.6 mm per ms, and averaging halves the sum, hence dividing by 7.2. Two
        // readings of 60 over 1000 ms give 120 × 1000 / 7.2 ≈ 16667 mm. Negative speeds and gaps
        // outside 0–3000 ms count as zero.
        return Math.round((left + right) * elapsed / 7.2);
    }
}
