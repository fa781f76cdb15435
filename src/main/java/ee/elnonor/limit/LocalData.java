/*
 * Records speed-limit and road-sign marks from the current trip's GPS fixes into the drafts store,
 * moves those marks to and from text files, and checks stored marks against the driving position.
 * write picks a fix (the latest, or a history fix from the given number of milliseconds earlier),
 * builds a Mark, optionally shifts it back along the recent track, snaps it to roads through align
 * and saves it with Drafts.change. approach reads marks through marks(), whose static cache is
 * rebuilt only when the stored string set changes; it sets a personal limit from passed marks and
 * posts a notice for marks ahead. lastWarning is shared static state that keeps notices at least 6
 * s apart.
 */
package ee.elnonor.limit;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class LocalData {
	static ArrayList<Mark> cache = new ArrayList<>();
	static Set<String> snapshot;
	static long lastWarning;
	/**
	 * Outlines the view in one colour for success and another for failure.
	 */
	static void flash(View v, boolean ok) {
		border(v, ok ? Feedback.GREEN : Feedback.RED);
	}

	/**
	 * A Panel gets a rounded outline on itself; any other view outlines its whole root view. The 5
	 * dp stroke stays opaque for 160 ms, fades from alpha 255 to 0 over 540 ms, and is removed
	 * from the overlay at 760 ms, 60 ms after the fade ends.
	 */
	static void border(View v, int color) {
		boolean panel = v instanceof Panel;
		View target = panel ? v : v.getRootView();
		GradientDrawable b = new GradientDrawable();
		b.setStroke((int)(5 * v.getResources().getDisplayMetrics().density), color);
		if(panel)
			b.setCornerRadius(v.getWidth() * 0.047f);
		b.setBounds(0, 0, target.getWidth(), target.getHeight());
		target.getOverlay().add(b);
		ValueAnimator an = ValueAnimator.ofInt(255, 0);
		an.addUpdateListener(a -> b.setAlpha((Integer) a.getAnimatedValue()));
		an.setStartDelay(160);
		an.setDuration(540);
		an.start();
		target.postDelayed(() -> target.getOverlay().remove(b), 760);
	}

	/**
	 * Keeps the raw GPS position in gpsLat/gpsLon before lat/lon may be replaced by the snapped
	 * point. The unknown direction -1 is passed to Snap as NaN, and lat/lon change only when find
	 * succeeds.
	 */
	static void align(Trip t, Mark m) {
		m.gpsLat = m.lat;
		m.gpsLon = m.lon;
		if(!t.p.getBoolean("snap", true))
			return;
		Snap s = new Snap();
		if(s.find(t.roads, m.lat, m.lon, m.car, m.error, m.dir < 0 ? Double.NaN : m.dir, m.time)) {
			m.lat = s.lat;
			m.lon = s.lon;
		}
	}

	static void place(Main act, View v, int k) {
		String msg = write(act, k);
		flash(v, msg.startsWith("✓"));
		Account.toast(act, msg);
	}

	static String write(Context a, int k) {
		return write(a, k, 0);
	}

	/**
	 * compensate is how many milliseconds ago the command was given, from 0 to 2500. The trip must
	 * be active and driving, with a fix under 2 s old and accuracy within 20 m. The returned
	 * message starts with "✓" only on success, which place uses to pick the flash colour.
	 */
	static String write(Context a, int k, int compensate) {
		Trip t = Trip.current;
		if(!Trip.active())
			return "Включите работу шестерёнками";
		if(t == null || !t.driving || t.prev == null
				|| t.now() - t.lastFix > 2000 || t.prev.getAccuracy() > 20)
			return "Нет точного GPS · нужна поездка";
		if(compensate < 0 || compensate > 2500)
			return "Команда устарела";
		Location fix = t.prev;
		if(compensate > 0) {
			long want = t.now() - compensate;
			// Starting at 1501 means only fixes within 1500 ms of the target count. Example:
			// compensate 1200 with accurate fixes 900 and 1600 ms old gives differences of 300 and
			// 400, so the 900 ms fix wins.
			long bestDiff = 1501;
			for(Location h : t.history) {
				long d = Math.abs(want - h.getElapsedRealtimeNanos() / 1000000);
				if(h.getAccuracy() <= 20 && d < bestDiff) {
					bestDiff = d;
					fix = h;
				}
			}
			if(bestDiff > 1500)
				return "Нет GPS на момент нажатия";
		}
		// Bearing counts only above 2 m/s; otherwise -1. Rounding 359.6 gives 360, which % 360
		// turns into 0.
		int dir = fix.hasBearing() && fix.getSpeed() > 2 ? Math.round(fix.getBearing()) % 360 : -1;
		Mark m = new Mark(fix.getTime()
				+ ";" + fix.getLatitude()
				+ ";" + fix.getLongitude()
				+ ";" + dir
				+ ";" + QuickChoice.label(k)
				+ ";" + fix.getAccuracy());
		m.source = 1;
		m.car = t.s.speed;
		m.screen = Scan.reading();
		// The trip's cached osmLimit belongs to its latest fix, so an older fix needs its own
		// nearest-road lookup.
		m.osm = fix == t.prev ? t.osmLimit
				: t.roads == null ? 0 : t.roads.nearest(m.lon, m.lat, dir < 0 ? Double.NaN : dir, m.error);
		// Key is "delay15" plus k for k of 12 and up, or plus 0 otherwise; only k 15 defaults to
		// 6. The stored value times 5 is in tenths of a second: 6 gives lag 30, 3000 ms.
		int lag = Drafts.prefs(a).getInt("delay15" + (k >= QuickChoice.SPEEDS ? k : 0), k == 15 ? 6 : 0) * 5;
		if(lag > 0) {
			ArrayList<Mark.Point> pts = new ArrayList<>();
			for(Location h : t.history)
				pts.add(new Mark.Point(h.getTime(), h.getLatitude(), h.getLongitude(), h.getAccuracy()));
			m.compensate(lag, pts);
			if(!m.missed) {
				// Takes the heading of the history fix whose time is nearest to m.time minus lag ×
				// 100 ms, then redoes the road lookup with it.
				long best = Long.MAX_VALUE;
				for(Location h : t.history) {
					long d = Math.abs(h.getTime() - m.time + lag * 100L);
					if(d < best) {
						best = d;
						m.dir = h.hasBearing() && h.getSpeed() > 2 ? Math.round(h.getBearing()) % 360 : -1;
					}
				}
				if(t.roads != null)
					m.osm = t.roads.nearest(m.lon, m.lat, m.dir < 0 ? Double.NaN : m.dir, m.error);
			}
		}
		// Snapping runs after the shift so it uses the moved position.
		align(t, m);
		if(!Drafts.change(a, null, m.encode(), true))
			return "Ошибка сохранения";
		return "✓ " + m.label + (m.missed ? " · нет истории для сдвига" : " · в черновиках");
	}

	static void file(Main player, boolean save) {
		Intent i = new Intent(save ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setType(save ? "text/plain" : "*/*");
		if(save)
			i.putExtra(Intent.EXTRA_TITLE, "LIMIT-" + System.currentTimeMillis() + ".txt");
		// Separate request codes tell a save result from an open result.
		int code = save ? 150 : 151;
		try {
			player.startActivityForResult(i, code);
		} catch(ActivityNotFoundException e) {
			Account.toast(player, "Нет файлового менеджера");
		}
	}

	/**
	 * File I/O runs on a new thread, and every toast and dialog is posted back to the UI thread.
	 */
	static void transfer(Main player, Uri uri, boolean write) {
		if(uri == null || Account.busy)
			return;
		new Thread(() -> {
			try {
				if(write) {
					try(BufferedWriter w = new BufferedWriter(new OutputStreamWriter(player.getContentResolver().openOutputStream(uri,
							"wt"), "UTF-8"))) {
						w.write("LIMIT17\n");
						for(String n : Drafts.all(player))
							w.write(new Mark(n).encode() + "\n");
					}
					player.runOnUiThread(() -> Account.toast(player, "База экспортирована"));
				} else {
					HashSet<String> add = new HashSet<>();
					try(BufferedReader r = new BufferedReader(new InputStreamReader(player.getContentResolver().openInputStream(uri),
							"UTF-8"))) {
						// Any failed check throws IOException, caught below. The whole import then
						// ends with one error toast, since nothing is merged before the dialog.
						String header = r.readLine();
						if(!"LIMIT15".equals(header) && !"LIMIT17".equals(header))
							throw new IOException();
						int count = 0;
						for(String in; (in = r.readLine()) != null; ) {
							// Caps at 30000 lines and 2200 characters per line, and each line must
							// have 17 or 18 fields.
							if(++count > 30000 || in.length() > 2200 || in.split(";").length < 17 || in.split(";").length > 18)
								throw new IOException();
							Mark m = new Mark(in);
							// Negated ranges also reject NaN coordinates. Latitude must lie within
							// 57–60, longitude within 21–29, and the label must be 1 to 69
							// characters.
							if(!(m.lat >= 57 && m.lat <= 60) || !(m.lon >= 21 && m.lon <= 29)
									|| m.time <= 0 || m.state < Mark.WAIT || m.state > Mark.UNCERTAIN
									|| !(m.error >= -1 && m.error < 10000)
									|| m.dir < -1 || m.dir > 360
									|| m.label.length() <= 0 || m.label.length() >= 70)
								throw new IOException();
							// Imported marks in state 2 are stored as state 1.
							if(m.state == Mark.READY)
								m.state = Mark.CHECKED;
							if(m.label.equals("?") && m.state != Mark.WAIT)
								throw new IOException();
							// The set drops lines that encode identically.
							add.add(m.encode());
						}
					}
					player.runOnUiThread(() -> new AlertDialog.Builder(player)
								.setTitle("Импорт · " + add.size())
								.setMessage("Объединить метки? Существующие записи сохранятся. Очередь OSM из файла не переносится.")
								.setNegativeButton("Отмена", null)
								.setPositiveButton("Объединить", (d, w) -> {
									HashSet<String> all = new HashSet<>(Drafts.all(player));
									HashSet<String> ids = new HashSet<>();
									// Marks are matched by their first field. ids.add returns
									// false for a known id, so existing marks always win over the
									// file.
									for(String a : all)
										ids.add(a.split(";")[0]);
									int before = all.size();
									for(String a : add)
										if(ids.add(a.split(";")[0]))
											all.add(a);
									// When work is not active, the merge is computed but nothing
									// is saved.
									if(!Trip.active()) {
										Account.toast(player, "Только просмотр. Нажмите шестерёнки, чтобы включить работу");
										return;
									}
									player.p.edit().putStringSet("notes", all).apply();
									Account.toast(player, "Добавлено · " + (all.size() - before));
								})
								.show());
				}
			} catch(Exception e) {
				player.runOnUiThread(() -> Account.toast(player, "Ошибка файла LIMIT"));
			}
		}).start();
	}

	/**
	 * Compares set identity, not contents, so the list is decoded and sorted newest first only
	 * when the preferences return a different set object. Callers share the returned list.
	 */
	static ArrayList<Mark> marks(Context a) {
		Set<String> set = Drafts.prefs(a).getStringSet("notes", Collections.emptySet());
		if(set != snapshot) {
			ArrayList<Mark> out = new ArrayList<>();
			for(String enc : set)
				out.add(new Mark(enc));
			out.sort((x, y) -> Long.compare(y.time, x.time));
			cache = out;
			snapshot = set;
		}
		return cache;
	}

	static void approach(Trip t, Location fix, double dir) {
		// Cleared on every call so a personal limit lasts only while a mark still supplies it.
		t.s.personal = false;
		if(!t.p.getBoolean("local15", true) || Double.isNaN(dir))
			return;
		String msg = null;
		int color = 0xFF62CDFF;
		// nearest sign ahead that triggers a warning
		double nearest = 1E06;
		// nearest passed sign whose limit was taken over
		double best = Double.MAX_VALUE;
		for(Mark m : marks(t)) {
			if(m.section != null) {
				// The first applicable section sets the limit and sets best to -1. That blocks
				// later sections, and point marks too, because -ahead is never below -1.
				if(!m.useLocal() || m.state == Mark.WAIT || best < 0 || !t.snapped
						|| !m.section.applies(t.snap, dir))
					continue;
				t.s.limit = Integer.parseInt(m.label.split(" ")[0]);
				t.s.personal = true;
				best = -1;
				continue;
			}
			// IEEEremainder wraps the angle difference: mark 350° at heading 10° gives 20°, within
			// 55°, so it is kept.
			if(m.state == Mark.WAIT || (m.dir >= 0 && Math.abs(Math.IEEEremainder(m.dir - dir, 360)) > 55))
				continue;
			// k is 0 for "км/ч" labels or the QuickChoice index from 12 up. Unknown labels are
			// skipped, and k 15 marks expire after 90 days.
			int k = m.label.endsWith("км/ч") ? 0 : -1;
			for(int i = QuickChoice.SPEEDS; i < QuickChoice.names.length; i++)
				if(m.label.equals(QuickChoice.label(i)))
					k = i;
			if(k < 0 || k == 15 && System.currentTimeMillis() - m.time > 90L * 86400000)
				continue;
			// Flat-earth offsets in metres, at 111320 m per degree. ahead is the distance along
			// the heading, and the expression below gives the sideways offset.
			double east = (m.lon - fix.getLongitude()) * 111320 * Math.cos(Math.toRadians(m.lat));
			double north = (m.lat - fix.getLatitude()) * 111320;
			double ang = Math.toRadians(dir);
			double ahead = east * Math.sin(ang) + north * Math.cos(ang);
			// A directional speed mark already passed on the snapped segment sets the limit. The
			// nearest such mark behind wins, and only values from 5 to 120 count.
			if(k == 0 && m.dir >= 0 && ahead <= 0 && -ahead < best && t.snapped && t.snap.onSegment(m.lat, m.lon))
				try {
					int speed = Integer.parseInt(m.label.split(" ")[0]);
					if(speed >= 5 && speed <= 120) {
						t.s.limit = speed;
						t.s.personal = true;
						best = -ahead;
					}
				} catch(NumberFormatException e) {}
			if(t.roads == null || t.snapped && t.snap.onSegment(m.lat, m.lon)) {
			// The warning window runs from 4 m up to max(25, speed × 10 s for speed marks, 6 s for
			// k 13–14, 7 s otherwise). At 20 m/s a speed mark warns within 200 m; it must also lie
			// within 10 m sideways and be nearer than earlier matches.
			if(!t.p.getBoolean("warn15" + k, true) || t.now() - lastWarning < 6000
					|| ahead < 4 || ahead > Math.max(25, fix.getSpeed() * (k == 0 ? 10 : k == 13 || k == 14 ? 6 : 7))
					|| ahead >= nearest || Math.abs(east * Math.cos(ang) - north * Math.sin(ang)) > 10)
				continue;
			// A speed mark warns only when it is below the current limit.
			if(k == 0 && t.s.limit > 0)
				try {
					if(Integer.parseInt(m.label.split(" ")[0]) >= t.s.limit)
						continue;
				} catch(Exception e) {
					continue;
				}
			nearest = ahead;
			color = k == 15 ? 0xFFFF9438 : k == 12 ? 0xFFFFDE52 : 0xFF62CDFF;
			msg = m.label + " · " + Math.round(ahead) + " м";
			}
		}
		// The notice shows for 4 s.
		if(msg != null) {
			lastWarning = t.now();
			t.s.notice = msg;
			t.s.noticeEnd = lastWarning + 4000;
			t.s.noticeColor = color;
		}
	}
}
