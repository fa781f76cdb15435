/*
 * Vibrates twice briefly, 65 ms on, 85 ms off and 65 ms on, without repeating, and ignores runtime
 * failures.
 */
package ee.elnonor.limit;

import android.content.Context;
import android.os.Vibrator;

final class Pulse {
    static void done(Context context) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.vibrate(new long[]{0, 65, 85, 65}, -1);
        } catch (RuntimeException ignored) {}
    }
}
