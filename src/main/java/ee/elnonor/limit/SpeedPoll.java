/*
 * Reads speed as PID 0D from a channel and asks once more if the reply is bad, recording why it
 * failed in reason. It also counts steady readings to decide when auxiliary work may run, and
 * auxiliaryDone spaces those runs out.
 */
package ee.elnonor.limit;

import java.util.Locale;

final class SpeedPoll {
    interface Channel { String ask() throws Exception; }

    int previous = -1, stable;
    long last = -1, extrasAfter;
    boolean retry;
    String reason = "";
    int extraIndex;

    int read(Channel channel) throws Exception {
        retry = false;
        int value = parse(channel.ask());
        if (value < 0) {
            String first = reason;
            retry = true;
            stable = 0;
            value = parse(channel.ask());
            reason = first + " retry=" + reason;
        }
        return value;
    }

    int parse(String response) {
        int value = Pids.read(response, "0D", 1);
        if (value >= 0 && value < 255) { reason = "OK"; return value; }
        String clean = response.replace(" ", "").toUpperCase(Locale.US);
        reason = clean.contains("NODATA") ? "NO_DATA"
                : clean.indexOf("410D") != clean.lastIndexOf("410D") ? "MULTIPLE"
                : clean.contains("ERROR") ? "ERROR" : "INVALID";
        return -1;
    }

    boolean auxiliary(int current, long now) {
        // The streak resets on a failed read, a retried read, the first call, a gap over 1200 ms,
        // a jump of more than 1, or a speed under 15; after a reset, five steady calls are needed
        // before this returns true.
        if (current < 0 || retry || last < 0 || now - last > 1200
                || Math.abs(previous - current) > 1 || current < 15) stable = 0;
        else stable++;
        previous = current;
        last = now;
        return stable >= 5 && now >= extrasAfter;
    }

    void auxiliaryDone(long duration, long now) {
        // A run that took over 450 ms delays the next one by a minute; a faster run delays it by
        // 1.6 s.
        extrasAfter = now + (duration > 450 ? 60000 : 1600);
    }
}
