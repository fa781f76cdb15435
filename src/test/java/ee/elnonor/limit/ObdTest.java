/*
 * Tests the OBD link: choosing a bonded adapter in ObdPicker, running the Obd service and feeding
 * it an ElmAdapter car on its Bluetooth socket. pick and connect follow the user's steps. drive
 * advances both clocks the poll needs: real time for the adapter thread and Android time for the
 * main handler. One test checks that the reported speed advances the oil distance; the other
 * checks that a bus mode reads four wheel speeds. Obd.engine, Obd.live and Bus hold static state,
 * so tearDown stops and resets them.
 */
package ee.elnonor.limit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import elm.ElmAdapter;

@RunWith(RobolectricTestRunner.class)
public class ObdTest {
    static final String ADAPTER = "00:1D:A5:68:98:8B";
    Application app;
    Main main;
    ElmAdapter car;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both the connect and scan permissions are granted so the picker can list and open the
        // adapter.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice obd = adapter.getRemoteDevice(ADAPTER);
        shadowOf(obd).setName("OBDII");
        shadowOf(obd).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(obd));
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    @After
    public void tearDown() {
        Obd.engine.stop();
        Obd.live = null;
        Bus.reset();
        Main.visibleMain = null;
    }

    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        // The search is depth-first with each parent before its children, so results follow the
        // view tree's order and tests can pick a view by index.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /** Picks the adapter in ObdPicker as the user does and starts the Obd service it asks for. */
    void pick() {
        ObdPicker.open(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        // Item 4 is expected to be the bonded adapter's entry, shown with its name, type and bond
        // state.
        assertTrue(list.getAdapter().getItem(4).toString().startsWith("OBDII · Classic · сопряжён"));
        shadowOf(list).performItemClick(4);
        assertEquals(ADAPTER, main.p.getString("oilDevice", ""));
    }

    /** Runs the Obd service that the pick started and plugs the stand-in car into its socket. */
    void connect(int speed) throws Exception {
        Intent started = null;
        // Every queued start is drained and only the last is kept, in case earlier starts are
        // still queued.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) started = next;
        assertEquals(Obd.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(Obd.class, started).create().startCommand(0, 1);
        BluetoothSocket socket = null;
        // Obd.engine.active and its socket are set on another thread, so they are polled up to 100
        // × 20 ms, about 2 s.
        for (int i = 0; i < 100 && socket == null; i++) {
            Elm elm = Obd.engine.active;
            socket = elm == null ? null : elm.socket;
            Thread.sleep(20);
        }
        assertNotNull(socket);
        // The car reads what Obd writes through the sink and answers through the feeder into Obd's
        // input.
        car = new ElmAdapter(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        // The speed is set before start so that the first reply already carries it.
        car.speed = speed;
        car.start();
    }

    /** Lets the poll loop run: real time for the adapter thread, Android time for the handler. */
    static void drive(int rounds, long stepMs) throws Exception {
        for (int i = 0; i < rounds; i++) {
            // 420 ms of real time lets the adapter thread answer a poll; idleFor then moves the
            // handler clock by stepMs.
            Thread.sleep(420);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
        }
    }

    @Test
    public void pickedAdapterGivesSpeedAndAdvancesTheOilDistance() throws Exception {
        Oil.configure(main);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = find(form.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText("50000");
        fields.get(1).setText("45000");
        fields.get(2).setText("10000");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The flag is set after the form is saved, so the distance counts from the reported speed.
        main.p.edit().putBoolean("oilCalc", true).apply();

        pick();
        connect(120);
        // 120 km/h covers a kilometre in 30 s of Android time.
        for (int round = 0; round < 40 && main.p.getInt("oilKm", 0) < 50001; round++) drive(1, 2500);
        // One more short round lets the status catch up with the latest reply.
        drive(1, 100);
        assertEquals(120, Obd.engine.speed);
        assertTrue(Obd.status(app), Obd.status(app).contains("Скорость получена · 120 → 120 км/ч"));
        assertTrue(main.p.getInt("oilKm", 0) >= 50001);
        Oil.configure(main);
        String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
        assertTrue(title, title.startsWith("Масло · Расчёт ≈ 5000"));
    }

    @Test
    public void absModeReadsWheelSpeedFrames() throws Exception {
        // Bus.apply is expected to return the chosen mode's name: 11 gives modes[0] and 5 gives
        // modes[5] in these checks.
        assertEquals("✓ " + Sources.modes[0], Bus.apply(main.p, 11));
        pick();
        assertEquals("✓ " + Sources.modes[5], Bus.apply(main.p, 5));
        connect(50);
        // The four wheel speeds average 200 / 4 = 50.0, the value the last check expects.
        car.wheels = new double[]{50.2, 49.8, 50.1, 49.9};
        // Polling runs until Bus.values is filled, for at most 40 rounds of 100 ms of Android
        // time.
        for (int round = 0; round < 40 && Bus.values == null; round++) drive(1, 100);
        assertEquals("CAN · приём", Obd.engine.status);
        assertEquals(4, Bus.values.length);
        assertEquals(50.0, Wheels.speed(Bus.values), 0.001);
    }
}
