/*
 * Keeps a rotating plain-text journal in no-backup storage for the app process. onCreate sets the
 * two file paths and reads the on/off preference. It also logs preference changes, resumed screens
 * and crashes. log stamps each entry on the caller's thread and queues the write on a one-thread
 * executor, and append writes it under lock, renaming a 1 MiB file to the old name. clear bumps
 * epoch so queued writes are discarded, and export copies the old file and then the current one
 * into a user-chosen document.
 */
package ee.elnonor.limit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Journal extends Application {

	/**
	 * One worker with a 512-entry queue keeps entries in call order. When the queue is full,
	 * execute throws and the entry is dropped.
	 */
	static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<>(512));
	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside append under lock.
	 */
	static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	static final Object lock = new Object();
	/**
	 * enabled stays false until onCreate has set the file paths, so earlier log calls return at
	 * once.
	 */
	static volatile boolean enabled;
	/**
	 * clear increments epoch, and each entry carries the value it had when logged.
	 */
	static volatile long epoch;
	static File current, previous;

	/**
	 * SharedPreferences holds change listeners weakly, so this field keeps the lambda reachable.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener observer;

	@Override
	public void onCreate() {
		super.onCreate();
		current = new File(getNoBackupFilesDir(), "limit.log");
		previous = new File(getNoBackupFilesDir(), "limit.old");
		var preferences = Drafts.prefs(this);
		enabled = preferences.getBoolean("journal272", true);
		preferences.registerOnSharedPreferenceChangeListener(observer = (source, key) -> {
			if ("journal272".equals(key)) {
				enabled = source.getBoolean(key, true);
				log("journal enabled");
			} else if (key != null && Arrays.asList(
					"overlay", "lock", "gpsCal22", "obdFactor", "keep26", "pause26", "obdInfo", "auto15", "roadMode", "count", "gap", "warn", "sound"
			).contains(key))
				log("setting " + key + " changed");
		});
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) { log("screen " + activity.getClass().getSimpleName()); }
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		log("START Full 36 Android API=" + Build.VERSION.SDK_INT);
		var previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Crash lines are written directly rather than queued, so they reach the file before the
		// process ends. Only frames from the app's own packages are kept, and the error then goes
		// to the previous handler. No handler is installed when none existed.
		if (previousHandler != null) Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			try {
				StringBuilder message = new StringBuilder("CRASH ").append(error.getClass().getName());
				for (StackTraceElement frame : error.getStackTrace())
					if (frame.getClassName().startsWith("ee.elnonor.")) message.append(" ").append(frame);
				append(epoch, System.currentTimeMillis(), SystemClock.elapsedRealtime(), message.toString());
			} catch (Throwable ignored) {}
			previousHandler.uncaughtException(thread, error);
		});
	}

	static void log(String message) {
		// Time and epoch are captured here, so the entry records the moment of the call even if
		// the write waits in the queue.
		if (!enabled) return;
		long when = System.currentTimeMillis();
		long elapsed = SystemClock.elapsedRealtime();
		long session = epoch;
		try {
			executor.execute(() -> append(session, when, elapsed, message));
		} catch (RejectedExecutionException ignored) {}
	}

	static void append(long session, long when, long elapsed, String message) {
		synchronized (lock) {
			// Entries queued before the journal was cleared are dropped
			if (!enabled || epoch != session) return;
			try {
				// Past 1 MiB the file is renamed to limit.old, replacing the older copy; if the
				// rename fails, the entry is skipped.
				if (current.length() >= 1 << 20 && !current.renameTo(previous)) return;
				try (FileOutputStream file = new FileOutputStream(current, true)) {
					file.write((formatter.format(new Date(when)) + " " + elapsed + " " + message + "\n").getBytes("UTF-8"));
				}
			} catch (Exception ignored) {}
		}
	}

	static void clear(Context context) {
		String message;
		synchronized (lock) {
			epoch++;
			// The non-short-circuit & makes both deletions run even when the first one fails.
			boolean cleared = (!previous.exists() || previous.delete()) & (!current.exists() || current.delete());
			message = cleared ? "Журнал очищен" : "Не удалось очистить журнал";
		}
		Account.toast(context, message);
	}

	static void pick(Main activity) {
		try {
			// The result returns to the activity with request code 272. The catch covers devices
			// with no app that can create documents.
			activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
				.putExtra(Intent.EXTRA_TITLE, "LIMIT-36-" + System.currentTimeMillis() + ".txt"), 272);
		} catch (Exception ignored) {
			Account.toast(activity, "Нет приложения для сохранения файла");
		}
	}

	static void export(Main activity, Uri output) {
		try {
			executor.execute(() -> {
				try {
					ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
					// Copying under lock gives a snapshot with no half-written entry, and the
					// destination is written outside the lock. Mode "wt" truncates an existing
					// document.
					synchronized (lock) {
						for (File file : new File[]{previous, current}) if (file.exists()) try (FileInputStream source = new FileInputStream(file)) {
							byte[] buffer = new byte[8192];
							for (int count; (count = source.read(buffer)) > 0;) snapshot.write(buffer, 0, count);
						}
					}
					// An empty journal is reported through the failure toast.
					if (snapshot.size() == 0) throw new IOException();
					try (OutputStream destination = activity.getContentResolver().openOutputStream(output, "wt")) {
						snapshot.writeTo(destination);
					}
					activity.runOnUiThread(() -> Account.toast(activity, "Журнал сохранён"));
				} catch (Exception ignored) {
					activity.runOnUiThread(() -> Account.toast(activity, "Журнал пуст или запись недоступна"));
				}
			});
		} catch (RejectedExecutionException ignored) {
			// Rejection means the queue is full, so the user is asked to try again.
			Account.toast(activity, "Повторите сохранение");
		}
	}
}
