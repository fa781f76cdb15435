/*
 * Boolean rules for the floating overlay and GPS start. The overlay needs both selection and
 * permission, and it is shown only when not already alive. GPS starts only with permission and a
 * launch of "drive", "begin" or "boot".
 */
package ee.elnonor.limit;

final class FloatMode {
    static boolean overlay(boolean selected, boolean allowed) {
        return selected && allowed;
    }

    static boolean showOverlay(boolean selected, boolean allowed, boolean alive) {
        return overlay(selected, allowed) && !alive;
    }

    static boolean startGps(String launch, boolean permission) {
        return permission && ("drive".equals(launch) || "begin".equals(launch)
                || "boot".equals(launch));
    }

    static boolean locked(boolean hinted, boolean persisted) {
        return hinted || persisted;
    }
}
