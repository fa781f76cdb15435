/*
 * Paces repeated speed requests: accept counts good replies and misses, extra allows additional
 * requests after six good replies outside the quiet time, and waitMs sets the delay.
 */
package ee.elnonor.limit;

final class Session {
    int good, misses;
    long quietUntil, nextProbe;

    /** Учитывает ответ; true — после серии промахов пора сделать пробный запрос. */
    boolean accept(int speed, long age, long now) {
        if (age > 650) { quietUntil = now + 60_000; good = 0; }
        if (speed < 0 || speed >= 255) {
            good = 0; quietUntil = now + 15_000; misses++;
            if (misses < 4 || now < nextProbe) return false;
            nextProbe = now + 30_000; return true;
        }
        misses = 0; good = Math.min(20, good + 1);
        return false;
    }

    boolean extra(long now) { return good >= 6 && now >= quietUntil; }

    /**
     * Each miss adds 250 ms of delay, up to 2 s (3 misses give 750 ms); otherwise older replies
     * wait longer.
     */
    int waitMs(long age) { return misses > 0 ? Math.min(2000, misses * 250) : age > 650 ? 450 : age > 300 ? 200 : 65; }
}
