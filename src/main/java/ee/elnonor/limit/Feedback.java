/*
 * Chooses ARGB colours: red for removals or deleted points, otherwise green or blue.
 */
package ee.elnonor.limit;

final class Feedback {
    static final int RED = 0xffff3547, GREEN = 0xff36ffa4, BLUE = 0xff168cff;

    static int command(String command, String result, boolean waiting) {
        // Returns 0 (no colour) while waiting, for an empty command, or when the result lacks the
        // leading check mark.
        if (waiting || command.isEmpty() || !result.startsWith("\u2713")) return 0;
        return command.equals("remove") ? RED : GREEN;
    }

    static int point(boolean deleted, boolean auto) {
        return deleted ? RED : auto ? BLUE : GREEN;
    }
}
