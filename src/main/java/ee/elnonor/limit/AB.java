/*
 * Records a road section between two user-chosen points A and B during an active trip, then turns
 * it into a speed-limit draft. Button taps drive a cycle. The first tap starts recording. GPS
 * fixes then pass through point into an in-memory Section and are appended to a CSV track. The
 * second tap simplifies the section and stores it in preferences, and a speed choice then saves it
 * as a Mark through Drafts. Static fields hold the recording in progress. Each command carries a
 * token taken when its dialog or tap began, so stale actions are refused.
 */
package ee.elnonor.limit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

final class AB {
	static final String[] speeds = {"5","10","20","30","40","50","60","70","80","90","100","110","120"};
	/**
	 * A non-null path means recording. last is the newest accepted fix time in elapsed
	 * milliseconds. gap marks a pause over 7 s or a failed track write, and finishing then
	 * discards the section.
	 */
	static Section path; static File file; static String id = ""; static long last, startTime; static boolean gap;
	static String pending(Context c) { return Drafts.prefs(c).getString("ab33", ""); }
	// 0: idle, 1: recording, 2: finished section waiting for a speed
	static int state(Context c) { return path != null ? 1 : (pending(c).isEmpty() ? 0 : 2); }
	static String token(Context c) { return path != null ? id : Drafts.prefs(c).getString("abId33", ""); }
	static String title(Context c) {
		if (path != null) return "B · " + Math.round(path.length) + " м";
		return state(c) == 2 ? "A → B · скорость" : "A · начать участок";
	}
	static void point(Trip t, Location l, boolean endpoint) {
		// Fixes worse than 20 m are ignored, while a fix outside the bounding box cancels the
		// whole recording.
		if (path == null || l == null || l.getAccuracy() > 20) return;
		if (l.getLongitude() < 21 || l.getLongitude() > 29 || l.getLatitude() < 57 || l.getLatitude() > 60) {
			cancel(); Account.toast(t, "Участок за пределами карты Эстонии"); return;
		}
		long time = l.getElapsedRealtimeNanos() / 1_000_000;
		if (time <= last) return;
		if (last != 0 && time - last > 7_000) gap = true;
		last = time;
		// Snapped coordinates are used when available and stored as integers in units of 1e-5
		// degrees, so 24.75 becomes 2475000.
		double x = t.snapped ? t.snap.lon : l.getLongitude(), y = t.snapped ? t.snap.lat : l.getLatitude();
		long p = Section.point((int)Math.round(x * 100000), (int)Math.round(y * 100000));
		// A point is added if it is the first, an endpoint, or the device is moving faster than
		// 0.6 or reports no speed and the point is at least 3 from the previous one, which keeps
		// standstill jitter out.
		if (path.pts.isEmpty() || endpoint || ((!l.hasSpeed() || l.getSpeed() > .6) && Section.dist(path.pts.get(path.pts.size() - 1), p) >= 3)) path.add(p);
		// Capturing the file ties the background append and its error handler to this recording,
		// even if cancel or a new start replaces the field.
		File out = file;
		String line = l.getTime() + "," + l.getLatitude() + "," + l.getLongitude() + "," + t.s.speed + "," + t.osmLimit + "," +
			Math.round(l.getAccuracy()) + ",0," + (l.hasBearing() ? Math.round(l.getBearing()) : -1) + ",0\n";
		Tracks.io.execute(() -> { try (FileWriter w = new FileWriter(out, true)) { w.write(line); } catch (IOException e) {
			t.h.post(() -> { if (file == out) gap = true; Account.toast(t, "Ошибка записи трека A → B"); }); } });
		// Recording is capped at length 5000 and one hour from A. Cancelling leaves the CSV track
		// on disk.
		if (path.length > Section.MAX_ZONE_LEN || time - startTime > 3_600_000L) { cancel(); Account.toast(t, "Лимит участка · оставлен только GPS-трек"); }
	}
	static void cancel() { path = null; file = null; id = ""; last = 0; gap = false; }
	// action: -1 cancel, 0 start at A, 1 finish at B, 10 and up pick speeds[action - 10]
	static String command(Context c, int action, String expected) {
		// The token is the live recording id or the stored pending id, so a mismatch means the
		// state changed after the caller read it.
		if (!token(c).equals(expected)) return "Участок уже изменён";
		Trip t = Trip.current; SharedPreferences p = Drafts.prefs(c);
		if (action == -1) { cancel(); p.edit().remove("ab33").remove("abId33").apply(); return "✓ Участок отменён · трек остаётся"; }
		if (!Trip.active()) return "Включите режим работы";
		if (action == 0 || action == 1) {
			if (state(c) != action) return "Проверьте состояние участка";
			if (t.prev == null || t.now() - t.lastFix > 2000 || t.prev.getAccuracy() > 20) return "Нужна свежая точка GPS с точностью до 20 м";
			if (action == 0) {
				if (t.prev.getLongitude() < 21 || t.prev.getLongitude() > 29 || t.prev.getLatitude() < 57 || t.prev.getLatitude() > 60) return "За пределами карты Эстонии";
				long stamp = System.currentTimeMillis(); File folder = Tracks.dir(c);
				while (new File(folder, stamp + ".csv").exists() || (t.tracks.file != null && t.tracks.file.getName().equals(stamp + ".csv"))) stamp++;
				id = Long.toString(stamp); file = new File(folder, id + ".csv"); path = new Section(); startTime = t.now(); point(t, t.prev, true);
				return "✓ A · запись участка";
			}
			// The final fix goes through point so bounds and limits are checked. If that cancelled
			// the recording, path is null.
			point(t, t.prev, true); if (path == null) return "Лимит участка";
			long end = Section.point((int)Math.round((t.snapped ? t.snap.lon : t.prev.getLongitude()) * 100000), (int)Math.round((t.snapped ? t.snap.lat : t.prev.getLatitude()) * 100000));
			path.add(end); if (gap) { cancel(); return "Разрыв GPS · сохранён только трек"; }
			try {
				Section selected = Trace.simplify(path);
				// commit is synchronous, so the state check in tap already sees the stored
				// section.
				if (!p.edit().putString("ab33", selected.encode()).putString("abId33", id).commit()) return "Ошибка сохранения";
				cancel(); return "✓ B · выберите скорость";
			} catch (IllegalArgumentException e) {
				// Sections shorter than 5 stay recording so B can be tried again. Longer ones are
				// dropped.
				if (path.length >= 5) { cancel(); return "Оставлен только трек · " + e.getMessage(); }
				return e.getMessage();
			}
		}
		// Action 13 picks speeds[3], which is 30.
		if (state(c) != 2 || action < 10 || action >= 10 + speeds.length) return "Нет завершённого участка";
		Section selected = Section.decode(pending(c));
		long start = selected.pts.get(0);
		Mark m = new Mark(expected + ";" + Section.lat(start) + ";" + Section.lon(start) + ";-1;" + speeds[action - 10] + " км/ч;-1");
		m.section = selected; m.source = 1; m.state = Mark.WAIT;
		if (!Drafts.change(c, null, m.encode(), true)) return "Не удалось сохранить черновик";
		p.edit().remove("ab33").remove("abId33").apply();
		return "✓ Черновик A → B · " + m.label;
	}
	static void choose(Main m) {
		String token = token(m);
		// The dialog index is offset by 10 to match the speed actions of command.
		new AlertDialog.Builder(m).setTitle("Ограничение A → B · км/ч").setItems(speeds, (d, which) -> Account.toast(m, command(m, which + 10, token)))
			.setNegativeButton("Позже", null).show();
	}
	static void tap(Main m) {
		int s = state(m); if (s == 2) { choose(m); return; }
		// When a finishing tap reaches state 2, the speed dialog opens at once.
		Account.toast(m, command(m, s, token(m))); if (state(m) == 2) choose(m);
	}
	static void bind(Main m, Button button) {
		button.setOnClickListener(v -> tap(m));
		button.setOnLongClickListener(v -> {
			if (state(m) != 0) {
				String token = token(m);
				new AlertDialog.Builder(m).setTitle("Отменить участок? Трек останется.").setPositiveButton("Отменить участок",
					(d, x) -> Account.toast(m, command(m, -1, token))).setNegativeButton("Назад", null).show();
			}
			return true;
		});
		button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			// The title is polled every 500 ms while the button is attached, and the text is set
			// only when it changes. Detaching stops the loop.
			final Runnable tick = new Runnable() { public void run() {
				String now = title(m);
				if (!now.contentEquals(button.getText())) button.setText(now);
				button.postDelayed(this, 500);
			} };
			public void onViewAttachedToWindow(View v) { v.post(tick); }
			public void onViewDetachedFromWindow(View v) { v.removeCallbacks(tick); }
		});
		button.setText(title(m));
	}
}
