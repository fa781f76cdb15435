/*
 * Named action codes and small pure checks used when routing commands.
 */
package ee.elnonor.limit;

final class CommandMode {
    static final int WINDOW = 0;
    static final int DRIVE = 1;
    static final int FLOAT = 2;
    static final int CAPTURE = 104;
    static final int RESET = 103;
    static final int NONE = -1;

    /**
     * True only for the listed codes, named or numeric; every other value, NONE included, is
     * false.
     */
    static boolean ui(int action) {
        switch (action) {
            case WINDOW: case DRIVE: case FLOAT: case 3: case 9: case 11:
            case 20: case 21: case 22: case 99: case 100: case 101:
            case RESET: case CAPTURE: return true;
            default: return false;
        }
    }

    static boolean directGps(boolean granted, boolean enabled,
                             boolean activityPresent, boolean serviceOwned) {
        // Direct GPS needs permission and enabled location, plus either a present activity or a
        // service owner.
        return granted && enabled && (activityPresent || serviceOwned);
    }

    static boolean hideOverlay(boolean hasView, boolean showing) {
        return hasView && !showing;
    }

    static boolean matching(long expected, long actual, long elapsed) {
        // An expected value of zero or below never matches; elapsed must lie between 0 and 59 999
        // ms.
        return expected > 0 && expected == actual && elapsed >= 0 && elapsed < 60_000L;
    }
}
