/*
 * Keeps a local SQLite store with a journal of text lines, one-time flags and a queue of outgoing
 * events. Journal reads and writes call migrate first, so a legacy text file is copied in once
 * before any other access. The prepare method filters drafts through publicFields into pending,
 * and deliver hands pending events to a Transport and removes only the ones it reports as
 * accepted. The dialog method runs this work on the Tracks.io executor and shows the queue size on
 * the UI thread.
 */
package ee.elnonor.limit;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Vault extends SQLiteOpenHelper {
	private static Vault instance;

	static synchronized Vault get(Context context) {
		if (instance == null)
			instance = new Vault(context.getApplicationContext());
		return instance;
	}

	Vault(Context context) {
		// Schema version 1; an older stored version reaches onUpgrade, which throws rather than
		// migrating.
		super(context, "elnonor23.db", null, 1);
	}

	@Override public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids from being reused, which the id-range trim in record depends on;
		// imported legacy lines get stamp 0.
		db.execSQL("CREATE TABLE journal(id INTEGER PRIMARY KEY AUTOINCREMENT, stamp INTEGER, line TEXT NOT NULL)");
		db.execSQL("CREATE TABLE flags(name TEXT PRIMARY KEY)");
		db.execSQL("CREATE TABLE pending(id TEXT PRIMARY KEY, payload TEXT NOT NULL)");
	}

	@Override public void onUpgrade(SQLiteDatabase db, int old, int now) {
		throw new IllegalStateException("Unknown schema");
	}

	/**
	 * Runs only when the legacy file exists and the legacy flag is absent. The lines and the flag
	 * are written in one transaction, so a read failure rolls both back and the next call starts
	 * over without duplicating rows.
	 */
	void migrate(Context context) throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		File src = Sense.file(context);
		if (!src.isFile()
			  || DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM flags WHERE name='legacy'", null) > 0)
			return;
		db.beginTransaction();
		try (BufferedReader r = new BufferedReader(new FileReader(src))) {
			for (String line; (line = r.readLine()) != null; )
				db.execSQL("INSERT INTO journal(stamp,line) VALUES(0,?)", new Object[]{line});
			db.execSQL("INSERT INTO flags VALUES('legacy')");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	void record(Context context, String line) throws IOException {
		migrate(context);
		SQLiteDatabase db = getWritableDatabase();
		// Example: if this insert gets id 500, then 500 % 250 is 0, so rows with id up to max(id)
		// minus 100000 are deleted.
		db.execSQL("INSERT INTO journal(stamp,line) VALUES(?,?)",
				new Object[]{System.currentTimeMillis(), line.trim()});
		// Every 250 inserts, keep only the newest 100000 rows
		if (DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null) % 250 == 0)
			db.execSQL("DELETE FROM journal WHERE id <= (SELECT max(id) FROM journal)-100000");
	}

	/**
	 * Appends up to 100 lines to out, newest first, without clearing out.
	 */
	void recent(Context context, List<String> out) throws IOException {
		migrate(context);
		try (Cursor c = getReadableDatabase()
				.rawQuery("SELECT line FROM journal ORDER BY id DESC LIMIT 100", null)) {
			while (c.moveToNext()) out.add(c.getString(0));
		}
	}

	/**
	 * Returns null unless source is 1, state is 1 to 4, label is not "?", lat is in 57..60 and lon
	 * is in 21..29, all inclusive; a present section adds its points as [lon, lat] pairs.
	 */
	static JSONObject publicFields(Mark mark) throws Exception {
		if (mark.source == 1
				&& mark.state >= Mark.CHECKED && mark.state <= Mark.UNCERTAIN
				&& !mark.label.equals("?")
				&& mark.lat >= 57 && mark.lat <= 60
				&& mark.lon >= 21 && mark.lon <= 29) {
			JSONObject item = new JSONObject().put("schema", 1)
					.put("observed_ms", mark.time).put("lat", mark.lat).put("lon", mark.lon)
					.put("heading", mark.dir).put("label", mark.label);
			if (mark.section != null) {
				JSONArray path = new JSONArray();
				for (long point : mark.section.pts)
					path.put(new JSONArray().put(Section.lon(point)).put(Section.lat(point)));
				item.put("path_lon_lat", path).put("direction", mark.section.dir);
			}
			return item;
		}
		return null;
	}

	/**
	 * Rebuilds pending from scratch in one transaction, so a failure leaves the previous queue
	 * intact.
	 */
	void prepare(Context context) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("pending", null, null);
			for (String line : Drafts.all(context)) {
				JSONObject item = publicFields(new Mark(line));
				if (item == null) continue;
				// The id is a name-based UUID of the event JSON before event_id is added, so
				// identical drafts share an id and INSERT OR IGNORE keeps the first.
				String id = UUID.nameUUIDFromBytes(item.toString().getBytes(StandardCharsets.UTF_8)).toString();
				db.execSQL("INSERT OR IGNORE INTO pending VALUES(?,?)",
						new Object[]{id, item.put("event_id", id).toString()});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sends the oldest 50 queued events by insertion order. If submit throws, nothing is deleted;
	 * ids it does not return stay queued for a later call.
	 */
	void deliver(Transport channel) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		JSONArray batch = new JSONArray();
		try (Cursor c = db.rawQuery("SELECT payload FROM pending ORDER BY rowid LIMIT 50", null)) {
			while (c.moveToNext())
				batch.put(new JSONObject(c.getString(0)));
		}
		if (batch.length() == 0) return;
		Set<String> done = channel.submit(batch);
		db.beginTransaction();
		try {
			for (int i = 0; i < batch.length(); i++) {
				String id = batch.getJSONObject(i).getString("event_id");
				if (done.contains(id)) db.delete("pending", "id=?", new String[]{id});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Action 1 runs prepare and action 2 empties pending; any other value only reads the count.
	 * The dialog is skipped if main is finishing or destroyed, and its buttons call dialog again,
	 * so each press reopens it with a fresh count.
	 */
	static void dialog(final Main main, final int action) {
		Tracks.io.execute(() -> {
			try {
				Vault vault = Vault.get(main);
				SQLiteDatabase db = vault.getWritableDatabase();
				if (action == 1) vault.prepare(main);
				if (action == 2) db.delete("pending", null, null);
				long count = DatabaseUtils.queryNumEntries(db, "pending");
				main.runOnUiThread(() -> {
					if (!main.isFinishing() && !main.isDestroyed())
						new AlertDialog.Builder(main).setTitle("ElnoNor · офлайн")
								.setMessage("Метки и треки хранятся локально. В локальной очереди: " + count
										+ "\n\nПодготовить копию проверенных ручных меток с координатами, временем и направлением?"
										+ " Повторная подготовка заменяет копию. Данные рамки, треки, OBD и RoadSense исключены."
										+ " Ничего не отправляется.")
								.setPositiveButton("Подготовить", (i, j) -> dialog(main, 1))
								.setNeutralButton("Очистить копию", (i, j) -> dialog(main, 2))
								.setNegativeButton("Закрыть", null).show();
				});
			} catch (Exception error) {
				main.runOnUiThread(() -> Account.toast(main, "Не удалось обновить очередь"));
			}
		});
	}

	interface Transport {
		Set<String> submit(JSONArray events) throws Exception;
	}

	static final class Https implements Transport {
		final URL endpoint;
		final String token;

		Https(URL endpoint, String token) {
			this.endpoint = endpoint;
			this.token = token;
		}

		/**
		 * Throws before connecting for a non-https URL or an empty token. Redirects are not
		 * followed, any status other than 200 throws, and the reply must be a JSON object whose
		 * accepted array lists the acknowledged ids.
		 */
		@Override public Set<String> submit(JSONArray events) throws Exception {
			if (!"https".equals(endpoint.getProtocol()) || token == null || token.isEmpty())
				throw new IOException();
			HttpsURLConnection connection = (HttpsURLConnection) endpoint.openConnection();
			try {
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(8_000);
				connection.setReadTimeout(12_000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Authorization", "Bearer " + token);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(new JSONObject().put("events", events).toString().getBytes(StandardCharsets.UTF_8));
				}
				if (connection.getResponseCode() != 200)
					throw new IOException("HTTP " + connection.getResponseCode());
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream input = connection.getInputStream()) {
					byte[] buffer = new byte[2048];
					// Response body is capped at 64 KiB
					for (int read; (read = input.read(buffer)) >= 0; ) {
						// Checked before each write, so a body of exactly 65536 bytes passes and
						// one more byte throws.
						if (bytes.size() + read > 65536) throw new IOException();
						bytes.write(buffer, 0, read);
					}
				}
				JSONArray accepted = new JSONObject(bytes.toString("UTF-8")).getJSONArray("accepted");
				Set<String> done = new HashSet<>();
				for (int i = 0; i < accepted.length(); i++)
					done.add(accepted.getString(i));
				return done;
			} finally {
				connection.disconnect();
			}
		}
	}
}
