/*
 * Runs the road-section editor: the bar buttons take a draft from a first pick through live
 * routing to the road under the map centre, then anchoring checkpoints, editing them and a dialog
 * that saves direction and speed. preview() calls candidates() on each draw, which refreshes
 * nearby roads after the centre moves and feeds request() and advance(). Only one routing job runs
 * on the worker at a time, and its result is applied on the UI thread only if version is
 * unchanged. picks and legs grow in step, while tail and tip hold the unanchored leg. remember()
 * snapshots let restore() undo steps, and place() reroutes moved or inserted points on its own
 * thread, guarded by generation.
 */
package ee.elnonor.limit;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Map editor for drawing road sections and saving their speed limits. */
final class SectionUI {

	/**
	 * A single thread, so routing jobs from advance() run one after another in submission order
	 * and never overlap; being static, it is shared by every editor instance.
	 */
	static final ExecutorService worker = Executors.newSingleThreadExecutor();

	/** One saved restore point for building or editing. */
	final class Snapshot {
		final ArrayList<Section.Pick> nodes;
		final ArrayList<Section.Pick> roads;
		final ArrayList<Section> segments;
		final Section end;
		final Section.Pick cursor;
		final double x, y;
		final int index, editing;
		final boolean tracing, selected, recompute;

		Snapshot() {
			nodes = new ArrayList<>(picks);
			roads = new ArrayList<>(options);
			segments = new ArrayList<>(legs);
			end = tail;
			cursor = tip;
			x = map.lon;
			y = map.lat;
			index = choice;
			editing = change;
			tracing = drawing;
			selected = manualChoice;
			recompute = working || dirty;
		}
	}

	final Atlas map;
	final Main activity;
	final View quick;
	Button start, put, road, editKey, apply;
	LinearLayout bar;

	/**
	 * Anchored checkpoints; legs holds one routed section per neighbouring pair, and the two lists
	 * are added to and trimmed together.
	 */
	final ArrayList<Section.Pick> picks = new ArrayList<>();
	final ArrayList<Section> legs = new ArrayList<>();
	/**
	 * The routed but not yet anchored leg from the last pick, and the target it reaches; both are
	 * cleared whenever there is no usable live route.
	 */
	Section tail;
	Section.Pick tip;
	/**
	 * working is true while a routing job is in flight, dirty means a newer request waits for it,
	 * and pendingFinish remembers which kind of anchor() was deferred.
	 */
	boolean working, drawing, dirty, pendingFinish;
	/**
	 * version is bumped on every new request or reset so stale routing results can be spotted;
	 * pending holds the version at which anchor() was deferred, or -1 when none is.
	 */
	int version, pending = -1;
	/**
	 * generation does the same for place() threads and is bumped by exit(), restore() and place();
	 * choice indexes options.
	 */
	int generation, choice;
	boolean active, busy, manualChoice;
	String message = "";
	final Ribbon.History<Snapshot> history = new Ribbon.History<>();
	/**
	 * -1 means no edit, -2 means insert a point before B, and a value from 0 up means move that
	 * pick.
	 */
	int change = -1;
	/**
	 * 999 can never equal a longitude, so it forces the next candidates() call to recompute the
	 * nearby roads.
	 */
	double lastX = 999, lastY;
	ArrayList<Section.Pick> options = new ArrayList<>();

	SectionUI(Atlas map, LinearLayout top, LinearLayout root, View quick) {
		this.map = map;
		this.activity = map.a;
		this.quick = quick;
		// While editing, the same button cancels; otherwise it offers marks, a new section or the
		// saved list.
		start = button(top, "+ Добавить", () -> {
			if (active) { exit(); return; }
			new AlertDialog.Builder(activity).setTitle("Карта").setItems(
					new String[]{"Знак или объект",
						"Ограничение на участке", "Мои участки"},
						(dialog, item) -> {
				if (item == 0) map.mark();
				else if (item == 2) list();
				else {
					// Drawing a section needs a writable store and the local road base, which is
					// loaded here on first use.
					if (!Drafts.writable(activity)) return;
					if (map.roads == null)
						map.roads = MapUpdate.local(activity);
					if (map.roads == null) {
						Account.toast(activity, "Загрузите базу дорог Эстонии");
						return;
					}
					map.editLayout(true);
					active = true;
					map.undoKey.setVisibility(View.GONE);
					map.follow = false;
					map.controls();
					bar.setVisibility(View.VISIBLE);
					quick.setVisibility(View.GONE);
					start.setText("Отмена");
					update();
				}
			}).show();
		}, false);
		root.addView(bar = new LinearLayout(activity),
				-1, activity.dp(44));
		bar.setVisibility(View.GONE);
		put = button(bar, "Точка A", this::place, true);
		road = button(bar, "Дорога", this::cycle, true);
		editKey = button(bar, "Правка", this::stepBack, true);
		// While drawing it anchors the live leg without finishing; afterwards it opens the speed
		// dialog for the joined legs and leaves the editor once saved.
		apply = button(bar, "Скорость", () -> {
			if (drawing) anchor(false);
			else if (!busy && !legs.isEmpty())
				configure(activity, combined(), null, this::exit);
		}, true);
	}

	Button button(LinearLayout row, String text, Runnable action,
			boolean weight) {
		Button value = new Deck(activity);
		value.setText(text);
		value.setTextSize(13);
		value.setAllCaps(false);
		value.setPadding(0, 0, 0, 0);
		value.setTextColor(0xffffffff);
		// Only buttons on the edit bar check writability on each click; the top-row button checks
		// it inside its dialog instead.
		value.setOnClickListener(view -> {
			if (row != bar || Drafts.writable(activity)) action.run();
		});
		// Weighted buttons get zero width and weight 1 so they share the bar equally; the others
		// are a fixed 96 dp wide.
		LinearLayout.LayoutParams valueParams =
				new LinearLayout.LayoutParams(weight ? 0
				: activity.dp(96), -1, weight ? 1 : 0);
		valueParams.leftMargin = 2;
		row.addView(value, valueParams);
		return value;
	}

	/**
	 * Both counters move here, generation directly and version through dropTail(), so any routing
	 * result still in flight is discarded when it arrives.
	 */
	void exit() {
		history.clear();
		drawing = false;
		dropTail();
		map.editLayout(false);
		change = -1;
		lastX = 999;
		generation++;
		map.undoKey.setVisibility(View.VISIBLE);
		active = false;
		busy = false;
		legs.clear();
		picks.clear();
		bar.setVisibility(View.GONE);
		if (activity.p.getBoolean("quickOn", true))
			quick.setVisibility(View.VISIBLE);
		start.setText("+ Добавить");
		map.invalidate();
	}

	/**
	 * Bumping version makes a running routing job's result ignored, and clearing manualChoice lets
	 * the next road list fall back to the nearest branch.
	 */
	void dropTail() {
		version++;
		dirty = false;
		tail = null;
		tip = null;
		message = "";
		manualChoice = false;
	}

	/** Mark the draft stale first, then reroute off the touch thread. */
	void request(boolean points) {
		if (!Trip.active()) return;
		if (!drawing || busy) return;
		version++;
		message = "";
		pending = -1;
		// With no road in reach there is nothing to route to, so the live leg is dropped and a
		// hint is shown instead.
		if (options.isEmpty()) {
			dirty = false;
			tail = null;
			tip = null;
			message = "Наведите на дорогу";
			map.invalidate();
			return;
		}
		Section.Pick target = options.get(choice);
		// When the target has moved to a different point, the live leg is committed as a
		// checkpoint only if it is at least 12 long, the target lies between 1 and 90 from the old
		// tip, the old tip sat within 6 of its road, and the leg bends or ends more than 3 from
		// both ends of its road segment. For example, a 40 long straight tail whose tip was 2 from
		// its road and 20 from each end is committed when the target jumps 50 away.
		if (points && tip != null && tail != null &&
				!Ribbon.same(tip, target) && tail.length >= 12 &&
				Section.dist(tip.p, target.p) > 1 &&
				Section.dist(tip.p, target.p) < 90 &&
				tip.distance < 6 && (tail.pts.size() > 2 ||
				(Section.dist(tip.p, tip.a) > 3 &&
				Section.dist(tip.p, tip.b) > 3))) {
			picks.add(tip);
			legs.add(tail);
			tail = null;
			tip = null;
		}
		// The request is only flagged here; advance() starts a job now, or a running job's
		// completion picks the flag up.
		dirty = true;
		advance();
	}

	/**
	 * The UI-thread callback clears working and calls advance() again, so requests made meanwhile
	 * collapse into one job for the latest target. Inputs are copied first, so the worker never
	 * reads lists the UI thread keeps changing.
	 */
	void advance() {
		if (!Trip.active() || working || !dirty || !drawing ||
				options.isEmpty()) return;
		dirty = false;
		working = true;
		int expected = version;
		// Needs at least one pick; place() adds one before it sets drawing.
		Section.Pick last = picks.get(picks.size() - 1);
		Section.Pick target = options.get(choice);
		ArrayList<Section.Pick> checkpoints = new ArrayList<>(picks);
		ArrayList<Section> fixed = new ArrayList<>(legs);
		Roads currentRoads = map.roads;
		worker.execute(() -> {
			Ribbon.Update updateValue = null;
			String nextMessage = "";
			try {
				updateValue = Ribbon.move(currentRoads, checkpoints,
						fixed, target);
			} catch (RuntimeException e) {
				// A routing failure becomes a hint: if the target is the last checkpoint itself
				// the user is asked to follow the road, otherwise to choose another branch.
				nextMessage = last.p == target.p ? "Ведите по дороге" :
						"Выберите ветку";
			}
			String finalMessage = nextMessage;
			Ribbon.Update finalUpdate = updateValue;
			activity.runOnUiThread(() -> {
				working = false;
				// Results from an older version, or arriving after the editor closed, are dropped,
				// while working is still cleared above so routing can resume.
				if (Trip.active() && active && drawing &&
						expected == version) {
					tail = null;
					tip = null;
					message = finalMessage;
					if (finalUpdate != null) {
						try {
							// keep tells how many anchored legs stay valid; later legs and their
							// end picks are removed together so the two lists shrink in step.
							while (legs.size() > finalUpdate.keep) {
								legs.remove(legs.size() - 1);
								picks.remove(picks.size() - 1);
							}
							tail = finalUpdate.tail;
							if (tail != null) tip = target;
						} catch (IllegalArgumentException impossible) {
							message = impossible.getMessage();
						}
					}
					map.invalidate();
					// A deferred anchor() is completed only if no newer request came in and the
					// map centre has not moved since, so the point lands where the user pressed.
					if (pending == expected && map.isAttachedToWindow() &&
							lastX == map.lon && lastY == map.lat) {
						pending = -1;
						anchor(pendingFinish);
					}
				}
				advance();
			});
		});
	}

	/**
	 * If routing is still running, the call is parked in pending and replayed by advance() once
	 * the matching result lands.
	 */
	void anchor(boolean finish) {
		if (!Trip.active()) return;
		candidates();
		if (working || dirty) {
			pending = version;
			pendingFinish = finish;
			message = "Ищу путь…";
			return;
		}
		if (tail == null || tip == null) {
			// Without a live leg only finishing is allowed, and only when the target is the last
			// anchored point itself, so the existing legs become the section.
			if (!finish || legs.isEmpty() || options.isEmpty() ||
					options.get(choice).p !=
					picks.get(picks.size() - 1).p) {
				Account.toast(activity,
					"Наведите прицел на доступную ветку");
				return;
			}
		} else {
			// The 5 limit counts the anchored legs plus the live one, so 3 + 1.5 is refused while
			// 3 + 2.5 passes.
			if (finish && combined().length + tail.length < 5) {
				Account.toast(activity, "Минимум 5 м");
				return;
			}
			// The snapshot is taken before the leg is committed, so one undo removes it.
			remember();
			legs.add(tail);
			picks.add(tip);
		}
		// A finish with nothing new to commit still records a restore point, so the finish itself
		// can be undone.
		if (tail == null && finish) remember();
		dropTail();
		if (finish) {
			if (combined().length < 5) {
				Account.toast(activity, "Минимум 5 м");
				update();
				return;
			}
			drawing = false;
		}
		update();
		if (finish) configure(activity, combined(), null, this::exit);
	}

	/**
	 * Skipped while a place() job is busy, since that job replaces picks and legs when it
	 * completes.
	 */
	void remember() {
		if (!Trip.active()) return;
		if (!active || busy) return;
		history.remember(new Snapshot());
		update();
	}

	/**
	 * Setting lastX and lastY to the restored centre keeps candidates() from recomputing, so the
	 * saved road list and choice stay in force; bumping generation stops a running place() job
	 * from overwriting the restored state.
	 */
	void restore() {
		if (busy || history.isEmpty()) return;
		Snapshot value = history.removeLast();
		dropTail();
		pending = -1;
		generation++;
		map.follow = false;
		map.lon = lastX = value.x;
		map.lat = lastY = value.y;
		picks.clear();
		picks.addAll(value.nodes);
		legs.clear();
		legs.addAll(value.segments);
		tail = value.end;
		tip = value.cursor;
		drawing = value.tracing;
		manualChoice = value.selected;
		options = value.roads;
		choice = value.index;
		change = value.editing;
		roadCaption();
		// Routing that was running or queued at snapshot time never reached the snapshot, so it is
		// requested again.
		if (value.recompute) request(false);
		update();
	}

	/**
	 * While drawing, or before any point exists, the key undoes; otherwise it opens the edit menu.
	 */
	void stepBack() {
		if (drawing || picks.isEmpty()) restore();
		else edit();
	}

	/**
	 * Labels follow the mode: drawing, inserting (-2), moving a pick, or idle with or without
	 * picks; the apply key stays off during any point edit or place() job.
	 */
	void update() {
		put.setText(drawing ? "Точка B" :
				change == -2 ? "Через" :
				change >= 0 ? "Сдвиг " + pointName(change) :
				picks.isEmpty() ? "Точка A" : "Дальше");
		editKey.setText(drawing || picks.isEmpty() ? "↶ Шаг " + history.size()
			: "Правка");
		editKey.setEnabled(!history.isEmpty() ||
				!drawing && !picks.isEmpty());
		apply.setText(drawing ? "Закрепить" : "Скорость");
		apply.setEnabled(!busy && change == -1 &&
				(drawing || !legs.isEmpty()));
		apply.setAlpha(apply.isEnabled() ? 1 : .5f);
		map.invalidate();
	}

	/**
	 * Dims the bar in read-only mode; while drawing it shows the live length unless a message is
	 * set, so 120.4 anchored plus 30.3 live reads 151 м.
	 */
	String hint() {
		if (!Trip.active()) {
			bar.setAlpha(.38f);
			return "Только просмотр";
		}
		bar.setAlpha(1);
		if (drawing) return message.isEmpty() ? Math.round(combined().length +
				(tail == null ? 0 : tail.length)) + " м" : message;
		return busy ? "Ищу дорогу…" : change == -2 ? "Через" :
				change >= 0 ? "Сдвиг " + pointName(change) :
				legs.isEmpty() ? "Прицел" : Math.round(combined().length) + " м";
	}

	Section combined() {
		return Ribbon.join(legs, null);
	}

	void candidates() {
		if (!Trip.active()) return;
		if (lastX == map.lon && lastY == map.lat) return;
		Section.Pick previous = options.isEmpty() ? null : options.get(choice);
		lastX = map.lon;
		lastY = map.lat;
		choice = 0;
		options = Section.near(map.roads, map.lon, map.lat, 32);
		// While drawing, branches farther than the nearest plus a zoom-dependent margin are
		// dropped; the margin is dp(32)/zoom clamped to 4..18, so 96 px at zoom 8 gives 12.
		if (drawing && !options.isEmpty()) {
			double radius = options.get(0).distance +
					Math.min(18f, Math.max(4f, activity.dp(32) / map.zoom));
			options.removeIf(value -> value.distance > radius);
		}
		// A branch chosen by hand stays selected if it is still listed and at most 3 farther than
		// the nearest; otherwise selection returns to the nearest.
		if (manualChoice && previous != null) {
			manualChoice = false;
			for (int index = 0; index < options.size(); index++)
				if (Ribbon.same(previous, options.get(index)) &&
						options.get(index).distance < options.get(0).distance + 3) {
					choice = index;
					manualChoice = true;
					break;
				}
		}
		roadCaption();
		// The centre moved, so routing is requested with automatic anchoring allowed.
		request(true);
	}

	void roadCaption() {
		road.setText(options.isEmpty() ? "Нет дорог" :
				(drawing ? "Ветка " : "Дорога ") +
				(choice + 1) + "/" + options.size());
	}

	/**
	 * Steps to the next branch and wraps, so with three branches choice 2 becomes 0; the
	 * remembered step lets undo return to the earlier branch.
	 */
	void cycle() {
		candidates();
		if (options.size() < 2) return;
		remember();
		choice = (choice + 1) % options.size();
		manualChoice = true;
		roadCaption();
		request(false);
		map.invalidate();
	}

	/**
	 * Refreshing candidates on each draw is what drives the routing pipeline as the map pans.
	 */
	void preview(Canvas canvas) {
		candidates();
		if (!options.isEmpty()) {
			Section.Pick target = options.get(choice);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xffffb142);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(activity.dp(4));
			// The whole road segment is highlighted only when not drawing or after a manual branch
			// choice, while the target point is always marked.
			if (!drawing || manualChoice)
				canvas.drawLine(map.x(Section.lon(target.a)),
						map.y(Section.lat(target.a)),
						map.x(Section.lon(target.b)),
						map.y(Section.lat(target.b)), paint);
			canvas.drawCircle(map.x(Section.lon(target.p)),
					map.y(Section.lat(target.p)),
					activity.dp(5), paint);
		}
		if (picks.isEmpty()) return;
		// While drawing, the live leg is drawn joined onto the anchored ones.
		Section route = Ribbon.join(legs, drawing ? tail : null);
		if (route.pts.size() > 1) {
			Path path = new Path();
			for (int index = 0; index < route.pts.size(); index++) {
				long value = route.pts.get(index);
				float x = map.x(Section.lon(value));
				float y = map.y(Section.lat(value));
				if (index == 0) path.moveTo(x, y);
				else path.lineTo(x, y);
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			// A wide translucent halo goes under a narrower solid line.
			paint.setStrokeWidth(activity.dp(13));
			paint.setColor(0x700083FF);
			canvas.drawPath(path, paint);
			paint.setStrokeWidth(activity.dp(8));
			paint.setColor(0xff0055ab);
			canvas.drawPath(path, paint);
			// Arrows show B to A only when that is the sole allowed way, otherwise A to B.
			route.dir = route.allowed == Section.BACK ? Section.BACK : Section.FWD;
			paint(map, canvas, route, 0xff47dfff, null, false);
			if (!drawing) {
				tag(map, canvas, route.pts.get(route.pts.size() - 1),
						"B");
			}
		}
		tag(map, canvas, picks.get(0).p, "A");
	}

	/**
	 * Index 0 is A and the last pick is B; with a single pick it is A.
	 */
	String pointName(int point) {
		return point == 0 ? "A" : point == picks.size() - 1 ? "B" :
				"через " + point;
	}

	/**
	 * Menu rows are, in order: move each pick, remove the last point, continue, insert before B
	 * (only with two or more picks), and undo when history exists; the handler maps rows back by
	 * these positions.
	 */
	void edit() {
		if (busy || picks.isEmpty()) return;
		ArrayList<String> items = new ArrayList<>();
		for (int index = 0; index < picks.size(); index++)
			items.add("Передвинуть " + pointName(index));
		items.add("Убрать последнюю точку");
		items.add("Продолжить участок");
		if (picks.size() >= 2) items.add("Вставить точку перед B");
		if (!history.isEmpty())
			items.add("↶ Шаг назад (" + history.size() + ")");
		new AlertDialog.Builder(activity).setTitle("Изменить участок")
				.setItems(items.toArray(new String[0]), (dialog, which) -> {
			if (!Drafts.writable(activity)) return;
			// The undo row is matched by its text first because its index shifts when the insert
			// row is absent, e.g. with one pick it sits at picks.size() + 2.
			if (items.get(which).startsWith("↶")) {
				restore();
				return;
			}
			remember();
			change = -1;
			// The continue row falls through with change back at -1, so the next place() resumes
			// drawing from the last pick.
			if (which == picks.size() + 2) {
				change = -2;
			} else if (which == picks.size()) {
				// Removes the last pick and its leg together.
				picks.remove(which - 1);
				if (!legs.isEmpty())
					legs.remove(legs.size() - 1);
			} else if (which < picks.size()) {
				change = which;
				long value = picks.get(which).p;
				map.lat = Section.lat(value);
				map.lon = Section.lon(value);
				map.follow = false;
				// The map jumps to the point being moved, and resetting lastX forces a fresh road
				// list there.
				lastX = 999;
			}
			update();
		}).show();
	}

	/**
	 * While drawing it finishes, with no point edit it starts or resumes drawing, and during a
	 * move or insert it reroutes the whole chain in the background.
	 */
	void place() {
		if (busy) return;
		candidates();
		if (options.isEmpty()) {
			Account.toast(activity, "Подведите прицел к дороге");
			return;
		}
		if (drawing) {
			anchor(true);
			return;
		}
		if (change == -1) {
			remember();
			if (picks.isEmpty()) picks.add(options.get(choice));
			else {
				// Resuming centres the map on the last pick so the live leg starts from it.
				long previous = picks.get(picks.size() - 1).p;
				map.lon = Section.lon(previous);
				map.lat = Section.lat(previous);
			}
			drawing = true;
			dropTail();
			lastX = 999;
			update();
			return;
		}
		// -2 inserts the target before the last pick and an index replaces that pick; the final
		// branch appends.
		ArrayList<Section.Pick> checkpoints = new ArrayList<>(picks);
		if (change == -2)
			checkpoints.add(checkpoints.size() - 1, options.get(choice));
		else if (change >= 0)
			checkpoints.set(change, options.get(choice));
		else
			checkpoints.add(options.get(choice));
		// The token lets the UI-thread callbacks ignore results once exit() or restore() has moved
		// on.
		int expected = ++generation;
		busy = true;
		update();
		Roads currentRoads = map.roads;
		new Thread(() -> {
			try {
				ArrayList<Section> result = new ArrayList<>();
				Section total = new Section();
				// Each leg is routed between neighbouring checkpoints, and total gathers every
				// point while intersecting the allowed directions.
				for (int index = 1; index < checkpoints.size(); index++) {
					Section value = Ribbon.leg(currentRoads,
							checkpoints.get(index - 1), checkpoints.get(index));
					result.add(value);
					total.allowed &= value.allowed;
					for (long point : value.pts) total.add(point);
				}
				Ribbon.join(result, null);
				if (checkpoints.size() > 1 && total.length < 5)
					throw new IllegalArgumentException("Минимум 5 м");
				// A section is refused when it has over 100 points, exceeds 5000 in length, allows
				// no direction shared by all legs, or visits a point twice, as a U-turn does.
				if (total.pts.size() > 100 || total.length > 5000 ||
						total.allowed == 0 ||
						new HashSet<>(total.pts).size() != total.pts.size())
					throw new IllegalArgumentException(
							"Укоротите участок или исключите разворот");
				activity.runOnUiThread(() -> {
					if (!active || expected != generation ||
							!map.isAttachedToWindow()) return;
					busy = false;
					if (!Trip.active()) {
						update();
						return;
					}
					// Taken before the lists are replaced, so undo returns to the state with the
					// edit still pending.
					remember();
					picks.clear();
					picks.addAll(checkpoints);
					legs.clear();
					legs.addAll(result);
					change = -1;
					update();
				});
			} catch (RuntimeException expectedFailure) {
				activity.runOnUiThread(() -> {
					if (active && expected == generation) {
						busy = false;
						update();
						Account.toast(activity,
								expectedFailure.getMessage());
					}
				});
			}
		}, "LIMIT road").start();
	}

	/**
	 * Lists only saved marks that carry a section; choosing one opens it through Drafts.review().
	 */
	void list() {
		ArrayList<Mark> sections = new ArrayList<>();
		ArrayList<String> labels = new ArrayList<>();
		for (Mark value : LocalData.marks(activity))
			if (value.section != null) {
				sections.add(value);
				labels.add(value.title() + "\n" + value.date() + " · " +
						Mark.states[value.state]);
			}
		if (sections.isEmpty()) {
			Account.toast(activity, "Сохранённых участков нет");
			return;
		}
		new AlertDialog.Builder(activity).setTitle("Мои участки")
				.setItems(labels.toArray(new String[0]), (dialog, which) ->
						Drafts.review(activity, sections.get(which))).show();
	}

	static void configure(Main activity, Section route, Mark old,
			Runnable done) {
		if (!Drafts.writable(activity)) return;
		// The dialog works on the section decoded from route.encode(), so dir is set on that
		// object rather than on route.
		Section work = Section.decode(route.encode());
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(activity.dp(16), 0, activity.dp(16), 0);
		TextView summary = new TextView(activity);
		summary.setText(Math.round(work.length) + " м · выберите направление");
		layout.addView(summary);
		RadioGroup direction = new RadioGroup(activity);
		layout.addView(direction);
		// allowed is a bit mask, 1 for A→B and 2 for B→A; a button shows only when all its bits
		// are allowed, so mask 1 offers only A→B and mask 3 offers all three.
		for (int allowed = Section.FWD; allowed <= Section.BOTH; allowed++) {
			if ((work.allowed & allowed) != allowed) continue;
			RadioButton value = new RadioButton(activity);
			value.setId(allowed);
			value.setText(allowed == Section.FWD ? "A → B" : allowed == Section.BACK ? "B → A" :
					"Оба направления");
			direction.addView(value);
		}
		// A new section defaults to B→A only when that is the sole way allowed, otherwise A→B; an
		// edited one keeps its stored direction.
		direction.check(old == null ? work.allowed == Section.BACK ? Section.BACK : Section.FWD : work.dir);
		String[] speeds = {"5", "10", "20", "30", "40", "50", "60", "70",
			"80", "90", "100", "110", "120"};
		Spinner speed = new Spinner(activity);
		ArrayList<String> speedItems = new ArrayList<>();
		// Row 0 is a placeholder, so position 0 means no speed chosen.
		speedItems.add("Скорость…");
		for (String value : speeds) speedItems.add(value + " км/ч");
		speed.setAdapter(new ArrayAdapter<>(activity,
			android.R.layout.simple_spinner_dropdown_item, speedItems));
		layout.addView(speed, -1, activity.dp(54));
		// An unknown old label gives -1 from indexOf and falls back to the placeholder.
		if (old != null) speed.setSelection(Math.max(0,
			speedItems.indexOf(old.label)));
		CheckBox confirm = new CheckBox(activity);
		CheckBox local = new CheckBox(activity);
		CheckBox publish = new CheckBox(activity);
		confirm.setText("Подтверждаю ограничение по знаку на дороге");
		local.setText("Сохранить в базе LIMIT");
		local.setChecked(old == null || old.useLocal());
		publish.setText("Отправить публичную заметку в OSM");
		layout.addView(confirm);
		layout.addView(local);
		layout.addView(publish);
		TextView warning = new TextView(activity);
		layout.addView(warning);
		// Rebuilds the warning from the current choices and previews the note text once a speed is
		// picked.
		Runnable refresh = () -> {
			work.dir = direction.getCheckedRadioButtonId();
			warning.setText(!publish.isChecked() ? "" :
					(local.isChecked() ? "" : "В LIMIT останется только запись об отправке. ") +
					(activity.p.contains("token") ?
					"Заметка с координатами будет публичной." :
					"Без входа в OSM заметка останется в очереди.") +
					(speed.getSelectedItemPosition() > 0 ? "\n" +
					work.note(speed.getSelectedItem().toString()) : ""));
		};
		publish.setOnCheckedChangeListener((view, checked) -> refresh.run());
		local.setOnCheckedChangeListener((view, checked) -> refresh.run());
		direction.setOnCheckedChangeListener((group, id) -> refresh.run());
		speed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> view) {}
			@Override
			public void onItemSelected(AdapterView<?> view, View item,
					int position, long id) { refresh.run(); }
		});
		Button publishButton = new Button(activity);
		publishButton.setAllCaps(false);
		publishButton.setText("Сохранить и выйти");
		layout.addView(publishButton, -1, -2);
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(layout);
		// The neutral button gets a null listener here and a real one after show(), so pressing it
		// runs the checks instead of closing the dialog at once.
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("Ограничение на участке").setView(scroll)
				.setNegativeButton("Назад", null)
				.setNeutralButton("Черновик", null).show();
		// Polls every 250 ms while the dialog shows and toggles the inputs only when Trip.active()
		// changes; the loop ends once the dialog is gone.
		publishButton.post(new Runnable() {
			@Override
			public void run() {
				if (!dialog.isShowing()) return;
				boolean allowed = Trip.active();
				if (publishButton.isEnabled() != allowed) {
					for (View view : new View[]{speed, local, confirm,
							publish, publishButton,
							dialog.getButton(AlertDialog.BUTTON_NEUTRAL)})
						view.setEnabled(allowed);
					for (int index = 0; index < direction.getChildCount(); index++)
						direction.getChildAt(index).setEnabled(allowed);
					summary.setText(allowed ? Math.round(work.length) +
							" м · выберите направление" :
							"Только просмотр. Нажмите шестерёнки, чтобы включить работу");
				}
				publishButton.postDelayed(this, 250);
			}
		});
		View.OnClickListener action = view -> {
			if (!Drafts.writable(activity)) return;
			if (speed.getSelectedItemPosition() < 1) {
				Account.toast(activity, "Укажите скорость");
				return;
			}
			// Both buttons share this handler; the main button saves with destinations, the
			// neutral one keeps a draft without them.
			boolean draft = view != publishButton;
			boolean send = !draft && publish.isChecked();
			if (!draft && !confirm.isChecked()) {
				Account.toast(activity, "Подтвердите ограничение или сохраните черновик");
				return;
			}
			if (!draft && !send && !local.isChecked()) {
				Account.toast(activity, "Выберите LIMIT или OSM");
				return;
			}
			work.dir = direction.getCheckedRadioButtonId();
			// The checked id must be one of the offered masks, so 2 is refused for a section
			// allowing only 1.
			if (work.dir < 1 || (work.allowed & work.dir) != work.dir) {
				Account.toast(activity, "Выберите направление");
				return;
			}
			// The mark sits at the start of the section for A→B or both ways and at its end for
			// B→A.
			long sign = work.pts.get(work.dir == Section.BACK ?
				work.pts.size() - 1 : 0);
			String label = speed.getSelectedItem().toString();
			Mark value = new Mark((old == null ? System.currentTimeMillis() : old.time) +
				";" + Section.lat(sign) + ";" + Section.lon(sign) +
				";-1;" + label + ";-1");
			value.section = work;
			value.source = 1;
			if (!draft)
				value.destinations(local.isChecked(), send);
			String encoded = value.encode();
			// A false result means the stored record changed or cannot be written, and the dialog
			// stays open.
			if (!Drafts.change(activity, old == null ? null : old.raw,
					encoded, true)) {
				Account.toast(activity, "Запись изменилась или недоступна");
				return;
			}
			dialog.dismiss();
			done.run();
			// A note goes out at once only with an OSM token and no running upload; otherwise it
			// waits in the queue.
			if (send) {
				if (activity.p.contains("token") && !Account.busy)
					Account.publish(activity,
						Collections.singletonList(new Mark(encoded)));
				else Account.toast(activity, "Заметка в очереди OSM · Метки и треки");
			} else Account.toast(activity, draft ? "Черновик сохранён" :
				"Участок сохранён в LIMIT");
		};
		publishButton.setOnClickListener(action);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(action);
	}

	/**
	 * Centres on the route's bounding box and zooms so it fills about 70% of the view, capped at
	 * 8; the +1 keeps a route with no extent from dividing by zero, leaving the cap to apply.
	 */
	static void fit(Atlas map, Section route) {
		double west = 180, east = -180, south = 90, north = -90;
		for (long point : route.pts) {
			west = Math.min(west, Section.lon(point));
			east = Math.max(east, Section.lon(point));
			south = Math.min(south, Section.lat(point));
			north = Math.max(north, Section.lat(point));
		}
		map.lon = (west + east) / 2;
		map.lat = (south + north) / 2;
		map.zoom = 1;
		map.zoom = (float) Math.min(8, Math.min(
				map.getWidth() * .7 / (map.dx() * 100000 * (east - west) + 1),
				map.getHeight() * .7 / (map.dy() * 100000 * (north - south) + 1)));
		map.invalidate();
	}

	/**
	 * Puts direction chevrons at the middle of any segment longer than 52 dp on screen and of the
	 * segment where the running length first reaches half the route; the finish text, if given, is
	 * tagged there once.
	 */
	static void paint(Atlas map, Canvas canvas, Section route, int color,
			String finish, boolean points) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(map.a.dp(5));
		float start = 0;
		boolean named = false;
		for (int index = 1; index < route.pts.size(); index++) {
			long previous = route.pts.get(index - 1);
			long next = route.pts.get(index);
			float ax = map.x(Section.lon(previous));
			float ay = map.y(Section.lat(previous));
			float dx = map.x(Section.lon(next)) - ax;
			float dy = map.y(Section.lat(next)) - ay;
			canvas.drawLine(ax, ay, ax + dx, ay + dy, paint);
			float screen = (float) Math.hypot(dx, dy);
			double leg = Section.dist(previous, next);
			// start is the length before this segment; legs of 30, 30 and 40 in a 100 route reach
			// 60 ≥ 50 on the second, which gets the label.
			boolean label = !named && start + leg >= route.length / 2;
			start = (float) (start + leg);
			if (label || screen > map.a.dp(52)) {
				canvas.save();
				float centerX = ax + dx / 2;
				float centerY = ay + dy / 2;
				canvas.translate(centerX, centerY);
				canvas.rotate((float) Math.toDegrees(Math.atan2(dy, dx)));
				paint.setColor(0xffffffff);
				paint.setStrokeWidth(map.a.dp(2));
				// In the segment's rotated frame side 1 draws a chevron pointing along the route
				// and side 2 one pointing back, so dir 3 shows both.
				for (int side = 1; side <= 2; side++)
					if ((route.dir & side) != 0) {
						int signal = side == 1 ? 1 : -1;
						canvas.drawLine(signal * map.a.dp(6), 0, 0,
								-signal * map.a.dp(6) * .72f, paint);
						canvas.drawLine(signal * map.a.dp(6), 0, 0,
								signal * map.a.dp(6) * .72f, paint);
					}
				canvas.restore();
				// Stroke and colour are put back because the same Paint draws the next segment.
				paint.setStrokeWidth(map.a.dp(5));
				paint.setColor(color);
				if (label) {
					if (finish != null) tag(map, canvas,
							centerX, centerY, finish);
					named = true;
				}
			}
		}
		if (points) {
			tag(map, canvas, route.pts.get(0), "A");
			if (route.pts.size() > 1)
				tag(map, canvas, route.pts.get(route.pts.size() - 1), "B");
		}
	}

	/**
	 * Projects a packed point to screen and delegates.
	 */
	static void tag(Atlas map, Canvas canvas, long point, String text) {
		tag(map, canvas, map.x(Section.lon(point)),
				map.y(Section.lat(point)), text);
	}

	/**
	 * Draws a rounded label box ending at the point, with a small pointer below it, rotated by the
	 * map's view angle.
	 */
	static void tag(Atlas map, Canvas canvas, float x, float y, String text) {
		canvas.save();
		canvas.translate(x, y);
		canvas.rotate(map.viewAngle.angle);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(map.a.dp(13));
		paint.setFakeBoldText(true);
		float right = paint.measureText(text) / 2 + map.a.dp(5);
		paint.setColor(0xff124976);
		canvas.drawRoundRect(-right, -map.a.dp(24), right, 0,
				6, 6, paint);
		Path arrow = new Path();
		arrow.moveTo(-6, 0);
		arrow.lineTo(0, 8);
		arrow.lineTo(6, 0);
		arrow.close();
		canvas.drawPath(arrow, paint);
		paint.setColor(0xffffffff);
		canvas.drawText(text, 0, -map.a.dp(7), paint);
		canvas.restore();
	}
}
