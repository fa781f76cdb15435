/*
 * Toggles one point in the notes string set of the Drafts preferences and records the last such
 * change under KEY, BACK and ID. Each record gives ID a new random value, so change refuses a
 * click from a button still holding an older ID. Manual and automatic calls both go through move
 * under the Drafts.class lock; after saving, move signals the change and clears the point from the
 * current trip. Key is a button that shows the record and refreshes whenever ID changes.
 */
package ee.elnonor.limit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Button;

import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

final class UndoControl {
    static final String KEY = "lastPoint18", BACK = "removedPoint18", ID = "pointRev18";

    static String target(SharedPreferences p) { return p.getString(KEY, ""); }
    static String id(SharedPreferences p) { return p.getString(ID, ""); }
    static boolean restoring(SharedPreferences p) { return p.getBoolean(BACK, false); }
    static void record(SharedPreferences.Editor e, String raw, boolean removed) {
        e.putString(KEY, raw).putBoolean(BACK, removed)
                .putString(ID, UUID.randomUUID().toString());
    }
    static String caption(SharedPreferences prefs) {
        return restoring(prefs) ? "↷ Вернуть" : "↶ Отменить";
    }

    static String change(Context context, String expectedId) {
        if (!Trip.active()) return "Включите работу шестерёнками";
        synchronized (Drafts.class) {
            SharedPreferences prefs = Drafts.prefs(context);
            String raw = target(prefs);
            // A mismatch means another change was recorded after the button last refreshed.
            if (!id(prefs).equals(expectedId)) return "Метка изменилась · повторите";
            if (!PointUndo.eligible(raw)) return "Нет новой неподтверждённой точки";
            // move takes the same lock again, which Java allows for the thread already holding it.
            return move(context, raw, restoring(prefs), false);
        }
    }

    static String move(Context context, String raw, boolean restore, boolean auto) {
        synchronized (Drafts.class) {
            SharedPreferences prefs = Drafts.prefs(context);
            if (!PointUndo.eligible(raw)) return "Метка защищена";
            Mark mark = new Mark(raw);
            if (auto && mark.source != 2) return "Метка защищена";
            // The set is copied because the one returned by getStringSet must not be changed in
            // place.
            HashSet<String> set = new HashSet<>(prefs.getStringSet("notes", Collections.emptySet()));
            // add or remove returning false means the point is already in the requested state.
            if (restore ? !set.add(raw) : !set.remove(raw))
                return "Метка уже изменена";
            SharedPreferences.Editor editor = prefs.edit().putStringSet("notes", set);
            // An automatic change to a point other than the recorded target goes to autoBackup18,
            // leaving the undo record untouched.
            if (auto && !raw.equals(target(prefs)))
                editor.putString("autoBackup18", raw);
            else
                record(editor, raw, !restore);
            // The signal and the trip cleanup run only after a successful commit.
            if (!editor.commit()) return "Ошибка сохранения";
            PointSignal.post(context, raw, !restore, auto);
            Trip trip = Trip.current;
            if (trip != null) {
                if (raw.equals(trip.watch.pending)) trip.watch.pending = null;
                if (raw.equals(trip.askRow) && trip.ask != null) trip.ask.dismiss();
            }
            return "✓ " + (restore ? "Возвращено" : auto ? "Автометка снята" : "Отменено")
                    + " · " + PointUndo.label(raw);
        }
    }

    static class Key extends Button
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        final SharedPreferences prefs;
        /**
         * The ID seen at the last refresh, sent with each click.
         */
        String token;

        Key(Context context) {
            super(context);
            prefs = Drafts.prefs(context);
            setPadding(0, 0, 0, 0);
            setAllCaps(false);
            setTextSize(13);
            setTextColor(Color.WHITE);
            setOnClickListener(v -> {
                Account.toast(context, UndoControl.change(context, token));
                refresh();
            });
            refresh();
        }

        void refresh() {
            token = id(prefs);
            String raw = target(prefs);
            // An empty target disables the button and shows a generic caption.
            boolean valid = !raw.isEmpty();
            setText(caption(prefs) + (valid
                    ? "\n" + PointUndo.label(raw) : " точку"));
            setEnabled(valid);
            setBackgroundColor(valid
                    ? 0xED184F76 : 0xCC283542);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Refreshing on attach catches changes made while the button was detached.
            prefs.registerOnSharedPreferenceChangeListener(this);
            refresh();
        }

        @Override protected void onDetachedFromWindow() {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onDetachedFromWindow();
        }

        @Override public void onSharedPreferenceChanged(SharedPreferences p, String key) {
            // Only ID is watched, since record rewrites it on every recorded change.
            if (ID.equals(key)) refresh();
        }
    }
}
