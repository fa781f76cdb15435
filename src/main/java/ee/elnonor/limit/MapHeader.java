/*
 * Builds the map screen's top header: a Panel face, with a column holding the record key and the
 * drive Deck beside it. While the window is visible, run repeats every 450 ms, pulling the current
 * trip's state (or the saved home state) into the face. It recreates the record key when the trip
 * object changes and updates the Deck's mode when the active flag changes. Touches in the face's
 * lower-right area go to a Hold that resets or steps the counter. onMeasure fits the face to 16:9
 * beside a fixed-width column.
 */
package ee.elnonor.limit;

import android.provider.Settings;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

final class MapHeader extends LinearLayout implements Runnable {
	final Main host;
	final Panel face;
	final Deck drive;
	final LinearLayout controls;
	RecKey key;
	/**
	 * Last active flag shown on the Deck.
	 */
	boolean active;

	MapHeader(Main act) {
		super(act);
		host = act;
		setBackgroundColor(0xFF101720);
		setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		int p = act.dp(6);
		setPadding(p, p, p, p);

		face = new Panel(act, Home.load(act));
		addView(face);

		controls = new LinearLayout(act);
		controls.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lp = new LayoutParams(-2, -2);
		lp.leftMargin = p;
		addView(controls, lp);
		drive = new Deck(act);
		controls.addView(drive);
		drive.setOnClickListener(v -> {
			// Acts only when the shown mode matches the real one, sending 4 to stop and 1 to
			// start.
			if(active == Trip.active())
				act.act(active ? 4 : 1);
		});
		final Hold wheelKey = new Hold(face,
				() -> changeCount(true, false),
				minus -> changeCount(false, minus), false);
		face.setOnTouchListener(new OnTouchListener() {
			boolean counter;
			public boolean onTouch(View view, MotionEvent e) {
				if(e.getActionMasked() == MotionEvent.ACTION_DOWN) {
					// The counter area is right of 41% of the width and below 64% of the height,
					// chosen at each press. Every touch is consumed.
					counter = e.getX() > view.getWidth() * 0.41
						&& e.getY() > view.getHeight() * 0.64;
					key.cancel();
				}
				if(counter)
					wheelKey.onTouch(view, e);
				return true;
			}
		});
		update();
	}
	/**
	 * Changes the trip's state, or the loaded home state when there is no trip, and saves the
	 * count. A reset gives Pulse.done; a tap gives haptic feedback.
	 */
	void changeCount(boolean reset, boolean minus) {
		Trip t = Trip.current;
		State state = t == null ? Home.load(host) : t.s;
		if(reset)
			state.count = 0;
		else
			state.tap(minus);
		host.p.edit().putInt("count", state.count).apply();
		face.state = state;
		face.invalidate();
		Home.refresh(host, state);
		if(t != null)
			t.render();
		if(reset)
			Pulse.done(host);
		else
			face.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}
	static void syncOverlay() {
		Trip t = Trip.current;
		if(t == null)
			return;
		boolean has = Settings.canDrawOverlays(t);
		// When the overlay must be hidden, an open menu is toggled shut and a recording key is
		// cancelled before the views become invisible.
		boolean hide = !FloatMode.showOverlay(t.p.getBoolean("overlay", true), has, CommandMode.hideOverlay(Main.visibleMain != null, RemoteWindow.forceFloat));
		if(hide && t.menu != null)
			t.toggle();
		if(hide && t.recKey != null)
			t.recKey.cancel();
		int visibility = hide ? INVISIBLE : VISIBLE;
		if(t.panel != null)
			t.panel.setVisibility(visibility);
		if(t.recKey != null)
			t.recKey.setVisibility(visibility);
		if(t.modeKey != null)
			t.modeKey.setVisibility(visibility);
		if(t.menu != null)
			t.menu.setVisibility(visibility);
	}
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		run();
	}
	protected void onDetachedFromWindow() {
		removeCallbacks(this);
		super.onDetachedFromWindow();
	}
	public void run() {
		// Dropping any pending callback first keeps a single loop. The loop stops when the window
		// is hidden, and onWindowVisibilityChanged restarts it.
		removeCallbacks(this);
		if(getWindowVisibility() != VISIBLE)
			return;
		update();
		postDelayed(this, 450);
	}
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		removeCallbacks(this);
		if(visibility == VISIBLE && isAttachedToWindow())
			post(this);
	}
	void update() {
		Trip t = Trip.current;
		face.state = t == null ? Home.load(host) : t.s;
		face.invalidate();
		if(key == null || key.trip != t) {
			if(key != null)
				controls.removeView(key);
			key = new RecKey(host, t);
			// Index 0 puts the record key above the drive Deck.
			controls.addView(key, 0);
			requestLayout();
		}
		key.sync();
		if(active != Trip.active() || !drive.gears) {
			active = Trip.active();
			drive.mode(active);
		}
	}
	/**
	 * Example with density 1, a 400 width spec and a 600 height spec: width 382, height 155
	 * (capped from 200), stack 95, wide 275, h 154, keyHeight 75.
	 */
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = MeasureSpec.getSize(widthSpec) - host.dp(18);
		int height = Math.max(host.dp(76), Math.min(host.dp(155), MeasureSpec.getSize(heightSpec) / 3));
		int stack = Math.min(host.dp(96), Math.max(host.dp(72), width / 4));
		// face keeps a 16:9 aspect ratio
		int wide = Math.max(1, Math.min(width - stack, height * 16 / 9));
		int h = Math.max(host.dp(76), wide * 9 / 16);
		int keyHeight = (h - host.dp(4)) / 2;
		size(face, wide, h);
		size(controls, stack, h);
		size(key, stack, keyHeight);
		size(drive, stack, keyHeight);
		((LayoutParams) drive.getLayoutParams()).topMargin = host.dp(4);
		super.onMeasure(widthSpec, heightSpec);
	}
	/**
	 * Writes into the existing layout params, so the view must already be added.
	 */
	static void size(View view, int width, int height) {
		view.getLayoutParams().width = width;
		view.getLayoutParams().height = height;
	}
}
