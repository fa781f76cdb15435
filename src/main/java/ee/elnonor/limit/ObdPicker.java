/*
 * Finds nearby Bluetooth OBD adapters and lets the user pick, pause, forget or reconnect one from
 * a dialog, saving the choice in preferences and restarting the `Obd.engine` connection. A scan
 * first lists bonded devices, then runs Classic discovery for 14 s, then a BLE scan for 8 s.
 * Results go into the shared static `names` map. `generation` lets callbacks from an earlier scan
 * recognise that they are stale. `cleanup` holds the stop action of the running phase, and `info`
 * holds the status line that `summary` shows. The dialog polls `summary` and `rows` every 650 ms
 * and rebuilds its list only when the rows or the stored device change.
 */
package ee.elnonor.limit;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

final class ObdPicker {
	/**
	 * Main-thread handler that times the scan phases and the dialog refresh, so those callbacks
	 * touch the static state on the main thread.
	 */
	static final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Keys are "L" or "C" followed by the address, so one address can appear once per transport;
	 * the value is the two-line label that `rows` and `act` read back.
	 */
	static final Map<String, String> names = new LinkedHashMap<>();
	/**
	 * Bumped only by `finish`; each scan captures the value, and its receivers and timers do
	 * nothing once it differs, so late results from a stopped scan cannot add devices or end a
	 * newer scan.
	 */
	static int generation;
	static boolean scanning;
	/**
	 * Stop action of the active phase: either unregistering the receiver plus cancelling
	 * discovery, or stopping the BLE scan.
	 */
	static Runnable cleanup;
	static String info = "";

	/**
	 * From API 31 the runtime scan permission is checked; below that, discovery needs fine
	 * location instead.
	 */
	static boolean allowed(Context context) {
		String permission = Build.VERSION.SDK_INT >= 31
			? Manifest.permission.BLUETOOTH_SCAN
			: Manifest.permission.ACCESS_FINE_LOCATION;
		return Obd.permitted(context) && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The name is cut to 45 characters and control characters become spaces, so a device name
	 * cannot break the two-line label. Example: a BLE device at 11:22 gets key "L11:22".
	 */
	static void add(BluetoothDevice device, boolean ble, boolean bonded) {
		try {
			String rawName = device.getName();
			String address = device.getAddress();
			if (rawName == null) rawName = "Без имени";
			String name = rawName
				.substring(0, Math.min(45, rawName.length()))
				.replaceAll("[\\p{Cntrl}]", " ");
			// OBDLink LX is always listed as a Classic device, so a BLE report of it shares the Classic entry.
			if (name.toUpperCase(Locale.ROOT).contains("OBDLINK LX")) ble = false;
			String key = (ble ? "L" : "C") + address;
			// Once 80 entries exist, only updates of existing keys and names ranked 0 or 1 are
			// stored, so adapter-like names still get in while other devices are dropped.
			if (names.size() < 80 || names.containsKey(key) || ObdPolicy.rank(name) <= 1)
				names.put(key, name + " · " + (ble ? "BLE" : "Classic") +
					(bonded ? " · сопряжён" : "") + "\n" + address);
		} catch (Exception ignored) {
			// Devices whose details cannot be read are skipped.
		}
	}

	/**
	 * Only devices of pure LE type are filed as BLE; dual-mode and Classic devices get the "C"
	 * key.
	 */
	static void bonded(Context context) {
		if (!Obd.permitted(context)) return;
		try {
			for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
				add(device, device.getType() == BluetoothDevice.DEVICE_TYPE_LE, true);
		} catch (Exception ignored) {
			// Bonded devices are only a convenience list; Bluetooth state can change underneath us.
		}
	}

	static JSONArray rows() {
		JSONArray rows = new JSONArray();
		ArrayList<String> keys = new ArrayList<>(names.keySet());
		// `List.sort` is stable, so devices of equal rank keep their insertion order; at most 60
		// rows of [key, label] are returned.
		keys.sort(Comparator.comparingInt(key -> ObdPolicy.rank(names.get(key))));
		for (String key : keys) if (rows.length() < 60)
			rows.put(new JSONArray().put(key).put(names.get(key)));
		return rows;
	}

	static void finish() {
		// The generation is bumped before the cleanup runs, so pending timers and callbacks of the
		// old scan already see themselves as stale.
		generation++;
		scanning = false;
		Runnable stop = cleanup;
		cleanup = null;
		if (stop != null) stop.run();
		info = "";
	}

	/**
	 * Returns at once without permission or while a scan runs. Classic discovery gets 14 s; if
	 * `startDiscovery` returned false, the BLE phase starts immediately. `names` is not cleared at
	 * the end, so found devices stay listed.
	 */
	static void scan(Context context) {
		Context app = context.getApplicationContext();
		if (!allowed(app)) { info = "Разрешите поиск Bluetooth на A"; return; }
		if (scanning) return;
		// Invalidates any leftover phase before the list is cleared and refilled from bonded
		// devices.
		finish();
		names.clear();
		bonded(app);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			if (adapter == null || !adapter.isEnabled()) {
				info = "Включите Bluetooth на A";
				return;
			}
			int captured = generation;
			scanning = true;
			info = "Поиск Classic…";
			BroadcastReceiver receiver = new BroadcastReceiver() {
				public void onReceive(Context c, Intent intent) {
					if (captured != generation) return;
					try {
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						if (device != null && device.getType() != BluetoothDevice.DEVICE_TYPE_LE)
							add(device, false, device.getBondState() == BluetoothDevice.BOND_BONDED);
					} catch (Exception ignored) { /* permission can change while discovery is running */ }
				}
			};
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			// The three-argument overload with an export flag is only used from API 33; older
			// versions take the plain form.
			if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
			else app.registerReceiver(receiver, filter);
			cleanup = () -> {
				try { app.unregisterReceiver(receiver); } catch (Exception ignored) {}
				try { adapter.cancelDiscovery(); } catch (Exception ignored) {}
			};
			boolean started = adapter.startDiscovery();
			ui.postDelayed(() -> {
				if (captured != generation) return;
				// Ends the Classic phase before `cleanup` is reassigned to the BLE stop action.
				cleanup.run();
				cleanup = null;
				info = "Поиск BLE…";
				try {
					BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
					ScanCallback callback = new ScanCallback() {
						public void onScanResult(int type, ScanResult result) {
							if (captured == generation) add(result.getDevice(), true, false);
						}
					};
					scanner.startScan(callback);
					cleanup = () -> { try { scanner.stopScan(callback); } catch (Exception ignored) {} };
					ui.postDelayed(() -> {
						if (captured != generation) return;
						// `finish` stops the BLE scan and clears `info`, so the final message is
						// set after it. Re-adding bonded devices restores their bonded labels over
						// entries the BLE scan wrote unbonded.
						finish();
						bonded(app);
						info = started ? "Поиск завершён" :
							"Classic недоступен · проверены BLE и сопряжённые";
					}, 8000);
				} catch (Exception e) { finish(); info = "BLE недоступен"; }
			}, started ? 14000 : 0);
		} catch (Exception e) { finish(); info = "Проверьте Bluetooth и разрешения на A"; }
	}

	/**
	 * A stored per-address override wins only when it is a valid non-zero index; 0 or an
	 * out-of-range value falls back to detection from the stored name. Example: stored 3 with five
	 * models gives 3, while stored 0 gives `Profiles.detect`.
	 */
	static int model(SharedPreferences preferences) {
		int explicit = preferences.getInt("model27." + preferences.getString("oilDevice", ""), 0);
		return explicit > 0 && explicit < Profiles.models.length ? explicit :
			Profiles.detect(preferences.getString("name26", ""));
	}

	/**
	 * Index 0 may be saved, which means automatic detection. After saving, the connection is
	 * flushed, stopped and resynced so the new profile applies.
	 */
	static String choose(Context context, int position) {
		SharedPreferences preferences = Drafts.prefs(context);
		String device = preferences.getString("oilDevice", "");
		if (device.isEmpty()) return "Сначала выберите устройство";
		if (position < 0 || position >= Profiles.models.length)
			return "Неизвестный профиль";
		preferences.edit().putInt("model27." + device, position).apply();
		Obd.engine.flush(preferences);
		Obd.engine.stop();
		Obd.engine.attempt = 0;
		Obd.sync(context);
		return Profiles.models[position];
	}

	/**
	 * Position codes: 0 reloads bonded devices, 1 scans, 2 selects `key`, 3 pauses, 4 reconnects
	 * and 5 forgets. Codes 0, 1, 3 and 5 run before the connect-permission check. The returned
	 * text is a status message.
	 */
	static String act(Context context, int position, String key) {
		SharedPreferences preferences = Drafts.prefs(context);
		if (position == 0) {
			if (!scanning) info = "";
			bonded(context);
			return "";
		}
		if (position == 1) { scan(context); return info; }
		if (position == 3) {
			finish();
			preferences.edit().putBoolean("pause26", true).apply();
			Obd.sync(context);
			return "OBD · пауза";
		}
		if (position == 5) {
			finish();
			// Only the device keys are removed; the "model27." override is stored per address and
			// stays behind.
			preferences.edit().remove("oilDevice").remove("name26").remove("keep26")
				.remove("ble21").remove("pause26").apply();
			Obd.sync(context);
			return "OBD отключён";
		}
		if (!Obd.permitted(context)) return "На A разрешите Bluetooth";
		if (position == 2) {
			String name = names.get(key);
			// The key must still be in the map, which a newer scan may have cleared.
			if (name == null) return "Обновите список";
			boolean ble = key.startsWith("L");
			String address = key.substring(1);
			finish();
			// The address stored under "peer16" is refused, as the returned message identifies it
			// as console B.
			if (address.equals(preferences.getString("peer16", "")))
				return "Это консоль B";
			// An unpaired Classic adapter is bonded before it is selected.
			try {
				BluetoothDevice selected = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
				// Only an unpaired Classic device is bonded here; a bond already in progress or
				// done proceeds, and `createBond` returning false asks for manual pairing.
				if (!ble && selected.getBondState() == BluetoothDevice.BOND_NONE &&
					!selected.createBond()) return "Выполните сопряжение в настройках A";
			} catch (Exception e) { return "Проверьте Bluetooth на A"; }
			// Splitting on " · " keeps only the device name from the label: "X · Classic\nAA"
			// becomes "X".
			preferences.edit().putString("name26", name.split(" · ")[0])
				.putString("oilDevice", address).putBoolean("ble21", ble)
				.putBoolean("keep26", true).putBoolean("pause26", false).apply();
		} else if (position == 4 && !preferences.getString("oilDevice", "").isEmpty()) {
			finish();
			preferences.edit().putBoolean("pause26", false).putBoolean("keep26", true).apply();
		} else return "Сначала выберите адаптер";
		// Restart the connection so the new settings take effect immediately.
		Obd.engine.flush(preferences);
		Obd.engine.stop();
		// The attempt counter is reset so the new connection starts as a first attempt.
		Obd.engine.attempt = 0;
		Obd.sync(context);
		return "Запрошено подключение OBD";
	}

	/**
	 * "Manual" is shown whenever an override is stored, even one that `model` rejects; model 0
	 * shows as generic ELM-compatible.
	 */
	static String summary(Context context) {
		SharedPreferences preferences = Drafts.prefs(context);
		String device = preferences.getString("oilDevice", "");
		int model = model(preferences);
		return Obd.status(context) + (device.isEmpty() ? "" :
			"\n" + (preferences.getInt("model27." + device, 0) == 0 ? "Авто · " : "Вручную · ") +
			(model == 0 ? "ELM совместимый" : Profiles.models[model])) +
			(info.isEmpty() ? "" : "\n" + info);
	}

	static void open(Context context) {
		// When permissions are missing and the context is `Main`, both permissions are requested
		// with code 211 and the dialog is not shown; the user must open it again. Any other
		// context continues without them.
		if (!allowed(context) && context instanceof Main) {
			((Main) context).requestPermissions(new String[] {
				Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_CONNECT :
					Manifest.permission.ACCESS_COARSE_LOCATION,
				Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_SCAN :
					Manifest.permission.ACCESS_FINE_LOCATION }, 211);
			return;
		}
		// Loads bonded devices and clears a stale status line unless a scan is running.
		act(context, 0, "");
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setTextColor(0xffffffff);
		text.setPadding(24, 12, 24, 12);
		panel.addView(text);
		Button model = new Button(context);
		model.setText("Модель адаптера ▾");
		model.setAllCaps(false);
		panel.addView(model);
		model.setOnClickListener(v -> {
			SharedPreferences preferences = Drafts.prefs(context);
			String device = preferences.getString("oilDevice", "");
			// With no device stored, the message only appears at the next refresh.
			if (device.isEmpty()) { info = "Сначала выберите устройство"; return; }
			AlertDialog picker = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
				.setTitle("Модель · " + preferences.getString("name26", device))
				.setSingleChoiceItems(Profiles.models, preferences.getInt("model27." + device, 0),
					(d, index) -> { choose(context, index); info = ""; d.dismiss(); })
				.create();
			Drafts.display(context, picker);
		});
		// The first four rows are fixed actions; found adapters follow them.
		ListView list = new ListView(context);
		panel.addView(list, new LinearLayout.LayoutParams(-1, -1));
		AlertDialog dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
			.setTitle("OBD · планшет A").setNeutralButton("Настройки OBD", null)
			.setView(panel).setNegativeButton("Закрыть", null).create();
		ArrayList<String> rows = new ArrayList<>(), labels = new ArrayList<>();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels);
		list.setAdapter(adapter);
		// The signature joins the row JSON and the stored device, so the list, and with it the
		// scroll position, is rebuilt only when either changes. The loop reposts itself every 650
		// ms and stops once the dialog is no longer showing.
		Runnable refresh = new Runnable() {
			String signature = "";
			public void run() {
				if (!dialog.isShowing()) return;
				text.setTextSize(15);
				text.setText(summary(context));
				// The text turns green when `Profiles.fresh` accepts the engine speed and the time
				// since its last update.
				text.setTextColor(Profiles.fresh(Obd.engine.speed, SystemClock.elapsedRealtime() - Obd.engine.last) ?
					0xff61edb3 : 0xffe6eef7);
				JSONArray found = rows();
				String next = found.toString() + Drafts.prefs(context).getString("oilDevice", "");
				if (!signature.equals(next)) {
					signature = next;
					rows.clear();
					labels.clear();
					Collections.addAll(labels, "Поиск Classic и BLE", "Подключить снова",
						"Приостановить", "Забыть адаптер");
					for (int i = 0; i < found.length(); i++) {
						JSONArray row = found.optJSONArray(i);
						// `rows` holds the keys parallel to `labels`, offset by the four fixed
						// actions.
						rows.add(row.optString(0));
						// The checkmark marks the remembered adapter.
						labels.add((row.optString(0).substring(1)
							.equals(Drafts.prefs(context).getString("oilDevice", "")) ? "✓ " : "") +
							row.optString(1));
					}
					adapter.notifyDataSetChanged();
				}
				ui.postDelayed(this, 650);
			}
		};
		list.setOnItemClickListener((p, v, i, id) -> {
			String key = i >= 4 ? rows.get(i - 4) : "";
			// Rows 0–3 map to actions 1, 4, 3 and 5; any later row i uses action 2 with key
			// rows.get(i - 4), e.g. i = 6 gives rows.get(2).
			String message = act(context, i >= 4 ? 2 : new int[] { 1, 4, 3, 5 }[i], key);
			// While scanning, `info` is left to the scan phases; a successful connection request
			// clears it.
			if (!scanning) info = message.startsWith("Запрошено") ? "" : message;
			// Removing the pending post first keeps a single repost chain after this immediate
			// refresh.
			ui.removeCallbacks(refresh); refresh.run();
		});
		dialog.setOnDismissListener(d -> ui.removeCallbacks(refresh));
		if (Drafts.display(context, dialog)) {
			dialog.getWindow().setLayout(-1, -1);
			// Replacing the button listener after the dialog is shown keeps the dialog open when
			// settings are opened.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v ->
				Drafts.display(context, new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
					.setTitle("OBD · связь и калибровка").setView(Options.obdSettings(context))
					.setPositiveButton("Готово", null).create()));
			refresh.run();
		}
	}
}
