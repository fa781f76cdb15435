/*
 * Turns a view into a hold-to-confirm button. The action runs only after the finger stays down and
 * within touch slop for 3000 ms. A delayed callback fires at that moment even if the finger is
 * still down. Earlier releases report to Release instead, flagged as not accidental once held for
 * at least 1000 ms.
 */
package ee.elnonor.limit;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class Hold implements View.OnTouchListener, Runnable {
    static final long REQUIRED = 3000, ACCIDENTAL = 1000;

    interface Release {
        void shortPress(boolean accidental);
    }

    final View view;
    final Runnable action;
    final Release release;
    long start;
    float x, y;
    boolean pressed;

    Hold(View view, Runnable action) {
        this(view, action, null, true);
    }

    /**
     * With ownTouch false no listener is set, so onTouch must be called by whoever owns the view's
     * touches.
     */
    Hold(View view, Runnable action, Release release, boolean ownTouch) {
        this.view = view;
        this.action = action;
        this.release = release;
        if (ownTouch) view.setOnTouchListener(this);
    }

    void cancel() {
        pressed = false;
        view.removeCallbacks(this);
        view.setPressed(false);
        view.invalidate();
    }

    @Override
    public boolean onTouch(View item, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Clears any pending callback from an earlier press so only one timer is ever queued.
            cancel();
            start = event.getEventTime();
            x = event.getX();
            y = event.getY();
            pressed = true;
            item.setPressed(true);
            item.postDelayed(this, REQUIRED);
            return true;
        }
        if (!pressed) return true;
        // Moving farther than the touch slop from the down point abandons the press.
        if (Math.hypot(event.getX() - x, event.getY() - y)
                > ViewConfiguration.get(item.getContext()).getScaledTouchSlop()) {
            cancel();
        } else if (action == MotionEvent.ACTION_UP) {
            long held = event.getEventTime() - start;
            // run rechecks the state itself, so a release exactly at the limit cannot trigger the
            // action twice.
            if (held >= REQUIRED) run();
            else {
                cancel();
                if (release != null) release.shortPress(held >= ACCIDENTAL);
            }
        } else if (action != MotionEvent.ACTION_MOVE) cancel();
        return true;
    }

    @Override
    public void run() {
        // Event times share the uptimeMillis clock. For a down at 1000, the action needs uptime of
        // at least 4000 and the view still shown and pressed.
        boolean ready = pressed && view.isShown() && view.isPressed()
                && SystemClock.uptimeMillis() - start >= REQUIRED;
        cancel();
        if (ready) action.run();
    }
}
