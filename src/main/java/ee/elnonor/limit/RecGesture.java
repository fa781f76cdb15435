/*
 * Sizes a panel so that the panel, a gap and a key scaled from the panel all fit on the screen.
 */
package ee.elnonor.limit;

final class RecGesture {
    static int keyWidth(int panel, int min) {
        return Math.max(min, Math.round(panel * 156f / 448f));
    }

    /** Largest panel width that still leaves room for the gap and the key on the screen. */
    static int maxPanel(int screen, int gap, int min) {
        int width = Math.max(1, screen - gap - min);
        // Example: screen 1000, gap 20, min 100: width starts at 880 and steps down to 727, where
        // the key is 253 and the total is exactly 1000.
        while (width > 1 && width + gap + keyWidth(width, min) > screen) {
            width--;
        }
        return width;
    }
}
