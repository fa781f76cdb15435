/*
 * Tests the Link service, through which a paired phone B acts as a remote console for phone A over
 * Bluetooth. setUp bonds a single device named Phone B and starts Main. pair walks through
 * Link.setup's two dialogs, runs the Link service, waits for its server socket and connects B to
 * it; from then on a PhoneB console plays B's side. Each console request runs on the phone thread
 * through onB while A's main looper is idled, because A answers on its main thread.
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
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import console.PhoneB;
import osm.OsmServer;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    static final String PHONE_B = "AA:BB:CC:DD:EE:01";
    /**
     * A single thread means B's requests reach A one at a time and in order.
     */
    final ExecutorService phone = Executors.newSingleThreadExecutor();
    Application app;
    ActivityController<Main> controller;
    Main main;
    BluetoothDevice b;
    ServiceController<Link> link;
    PhoneB console;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        b = adapter.getRemoteDevice(PHONE_B);
        shadowOf(b).setName("Phone B");
        shadowOf(b).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(b));
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        // link is set only once pair has run. Destroying it and stopping the executor ends the
        // service and any B request still waiting.
        if (link != null) link.destroy();
        phone.shutdownNow();
        Trip.current = null;
        Main.visibleMain = null;
        Account.busy = false;
    }

    /** Runs B's side on its own thread while A's main thread handles the request. */
    <T> T onB(Callable<T> work) throws Exception {
        Future<T> answer = phone.submit(work);
        // This runs up to 1000 rounds of idling plus 5 ms sleeps, about 5 s of wall time, so A's
        // main thread can answer. get then returns B's result or rethrows its exception.
        for (int i = 0; i < 1000 && !answer.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return answer.get();
    }

    JSONObject ask(Callable<String> request) throws Exception {
        // Every console reply is parsed as one JSON object.
        return new JSONObject(onB(request));
    }

    /** Pairs B in Link.setup as the user does, runs the Link service and connects B to it. */
    void pair(boolean publish) throws Exception {
        Link.setup(main);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the first dialog picks B; the trust dialog follows once the looper idles.
        shadowOf(choice.getListView()).performItemClick(1);
        ShadowLooper.idleMainLooper();
        AlertDialog trust = ShadowAlertDialog.getLatestAlertDialog();
        java.util.List<CheckBox> share = ObdTest.find(trust.getWindow().getDecorView(), CheckBox.class, new ArrayList<>());
        // The first check box decides whether B may publish, and the publishing tests depend on
        // it.
        share.get(0).setChecked(publish);
        trust.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The choice is saved under "peer16" as B's address.
        assertEquals(PHONE_B, main.p.getString("peer16", ""));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Link.class.getName(), started.getComponent().getClassName());
        link = Robolectric.buildService(Link.class, started).create();
        link.startCommand(0, 1);
        BluetoothServerSocket server = null;
        // The server socket is created off the main thread, so Link.host.server is polled up to
        // 200 × 10 ms, about 2 s.
        for (int i = 0; i < 200 && server == null; i++) {
            server = Link.host.server;
            Thread.sleep(10);
        }
        assertNotNull(server);
        // Connecting B yields A's side of the socket. What A writes reaches PhoneB through the
        // output sink, and what PhoneB sends is fed into A's input.
        BluetoothSocket ear = shadowOf(server).deviceConnected(b);
        console = new PhoneB(shadowOf(ear).getOutputStreamSink(), shadowOf(ear).getInputStreamFeeder());
        // hello must return A's greeting before any other request is made.
        assertEquals("LIMIT-A-16", onB(console::hello));
    }

    @Test
    public void pairedConsoleReadsStateAndActsOnA() throws Exception {
        pair(false);
        JSONObject state = ask(console::poll);
        // Before any action, the state has an empty message and no drive.
        assertEquals("", state.getString("msg"));
        assertEquals(false, state.getBoolean("drive"));
        assertEquals("Окно", state.getString("surface19"));
        assertTrue(ask(() -> console.op("settings", 0)).getJSONArray("settings").length() > 10);

        JSONObject set = ask(() -> console.set("sound", 1, 0));
        assertEquals("✓ Сохранено на A", set.getString("msg"));
        assertTrue(main.p.getBoolean("sound", false));
        // Setting the same key again, with its last argument 0, draws a different reply, and the
        // test expects that reply.
        assertEquals("Параметр изменился на A", ask(() -> console.set("sound", 0, 0)).getString("msg"));

        // "open" 9 goes through RemoteWindow to Main.act: the about dialog on A.
        ask(() -> console.op("open", 9));
        assertEquals("LIMIT", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("✓ Открыто на A", ask(console::poll).getString("result19"));

        // The frame op is refused until the overlay permission is granted; after that it starts a
        // service with the "edit" action.
        assertEquals("На A разрешите показ поверх приложений", ask(() -> console.op("frame", 0)).getString("msg"));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("✓ Настройка рамки", ask(() -> console.op("frame", 0)).getString("msg"));
        assertEquals("edit", shadowOf(app).getNextStartedService().getAction());
        // The overlay flag is set back so that later tests start without the permission.
        ShadowSettings.setCanDrawOverlays(false);

        MainTest.readyToDrive();
        // The drive op only asks for the Trip service. runStartedTrip runs it so that the next
        // poll reports drive as true.
        assertEquals("Запускаю GPS на A…", ask(() -> console.op("drive", 1)).getString("msg"));
        MainTest.runStartedTrip(app);
        JSONObject driving = ask(console::poll);
        assertTrue(driving.getBoolean("drive"));

        Trip.current.onLocationChanged(TracksTest.fix(59.4371, 24.7610, 13.9f, 79));
        // In this state the lock op is refused with a hint.
        assertEquals("Включите флоат на A", ask(() -> console.op("lock", 0)).getString("msg"));
        String placed = ask(() -> console.op("mark", 0)).getString("msg");
        assertTrue(placed, placed.startsWith("✓"));
        // The mark op places exactly one draft on A.
        assertEquals(1, Drafts.all(main).size());
    }

    @Test
    public void consolePublishesNotesAndTrackThroughA() throws Exception {
        OsmServer osm = new OsmServer(0);
        try {
            main.p.edit().putString("osmServer", "http://127.0.0.1:" + osm.port()).putString("osmClient", "limit").apply();
            Account.setup(main);
            // Sign-in happens before pairing, so A already holds a token when B asks to publish.
            AccountTest.signIn(controller, main);
            pair(true);
            Trip trip = MainTest.drive(main);
            AccountTest.queueTwo(main);

            // preview returns a text and a ticket, and send must quote that ticket.
            JSONObject preview = ask(() -> console.op("preview", 0));
            assertTrue(preview.getString("preview").startsWith("Отправить 2?"));
            assertEquals("Отправка через A…", ask(() -> console.op("send", 0, preview.getString("ticket"))).getString("msg"));
            TracksTest.drainIo();
            assertEquals(2, osm.notes.size());
            assertEquals("OSM: отправлено 2", ask(console::poll).getString("osm"));
            // A ticket works only once: sending it again is refused with a request to open the
            // preview anew.
            assertEquals("Откройте предпросмотр заново", ask(() -> console.op("send", 0, preview.getString("ticket"))).getString("msg"));

            // The first activate starts recording into trip.tracks.file. The file is captured here
            // because the second activate ends the recording.
            new RecKey(main, trip).activate();
            File track = trip.tracks.file;
            for (int i = 0; i < 3; i++) trip.onLocationChanged(TracksTest.fix(59.43, 24.75 + i * 0.0002, 12, 90));
            TracksTest.drainIo();
            new RecKey(main, trip).activate();
            JSONObject route = ask(() -> console.op("route", 0, track.getName()));
            // Three fixes give six path entries, two per fix.
            assertEquals(3 * 2, route.getJSONArray("path").length());
            assertEquals("Отправка через A…", ask(() -> console.op("send", 0, route.getString("ticket"))).getString("msg"));
            TracksTest.drainIo();
            assertEquals(1, osm.traces.size());
            assertTrue(osm.traces.get(0).contains("<trkpt lat=\"59.43\""));
            // After the upload, the track's file name is stored as a preference key.
            assertTrue(main.p.contains(track.getName()));
        } finally {
            osm.stop();
        }
    }

    @Test
    public void consoleWithoutPublishRightIsRefused() throws Exception {
        // A token is present, so the refusal at preview comes from pairing without the publish
        // right, not from a missing sign-in.
        main.p.edit().putString("token", "any").apply();
        pair(false);
        MainTest.drive(main);
        AccountTest.queueTwo(main);
        assertEquals("На A повторно выберите B и разрешите публикацию", ask(() -> console.op("preview", 0)).getString("msg"));
    }
}
