/*
 * Shows a coloured border as confirmation when a point is set or removed. post stores the result
 * text and colour in preferences and bumps serial, then flash hands drawing to the main thread.
 * draw picks the visible view: settings, then Atlas.visible, then the live Main window. It also
 * lights the trip panel.
 */
package ee.elnonor.limit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

final class PointSignal {
    static final int GREEN = 0xFF36FFA4;
    static final int RED = 0xFFFF3547;
    static final int BLUE = 0xFF168CFF;

    static int color;
    static int edge;
    static int sequence;
    static int serial;
    static View settings;

    static void post(Context context, String note, boolean removed, boolean auto) {
        color = Feedback.point(removed, auto);
        String result = (removed ? auto ? "Авто · снято" : "Отменено"
            : auto ? "Авто" : "Установлено")
            + " · " + PointUndo.label(note);
        Drafts.prefs(context).edit().putString("lastEvent18", result)
            .putInt("lastColor18", color).apply();
        serial++;
        flash(color);
    }

    static void flash(int color) {
        // A colour of zero means no flash at all.
        if (color == 0) return;
        edge = color;
        // Each flash takes a new sequence id, and draw returns early once a newer flash has bumped
        // the counter, so only the latest colour is painted.
        int id = ++sequence;
        new Handler(Looper.getMainLooper()).post(() -> draw(id, color, 0));
    }

    /**
     * A view counts only if it is attached, shown and has a non-zero size.
     */
    static boolean shown(View view) {
        return view != null && view.isAttachedToWindow() && view.isShown()
            && view.getWidth() > 0 && view.getHeight() > 0;
    }

    static void draw(int id, int color, int retry) {
        if (id != sequence) return;
        Trip trip = Trip.current;
        Main live = Main.visibleMain;
        View target = shown(settings) ? settings
            : shown(Atlas.visible) ? Atlas.visible
            : live != null && !live.isFinishing() && !live.isDestroyed() ? live.getWindow().getDecorView() : null;
        if (shown(target)) LocalData.border(target, color);
        // The trip panel is forced opaque and kept revealed for at least another 950 ms, so the
        // border is visible.
        if (trip != null && shown(trip.panel)) {
            trip.revealUntil = Math.max(trip.revealUntil, trip.now() + 950);
            trip.panel.animate().cancel();
            trip.panel.setAlpha(1f);
            trip.alpha = -1f;
            trip.render();
            LocalData.border(trip.panel, color);
        } else if (!shown(target) && retry < 4) new Handler(Looper.getMainLooper())
            .postDelayed(() -> draw(id, color, retry + 1), 90);
    }
}
