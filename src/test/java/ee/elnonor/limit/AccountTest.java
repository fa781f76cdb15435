/*
 * Tests the OSM account flow against a local OsmServer: sign-in through a browser redirect, batch
 * publishing of ready marks as notes, and what happens when the token is missing or refused. setUp
 * starts the server, points the "osmServer" preference at its port and starts a drive, so each
 * test begins with a live Main and a running trip. The static helpers signIn and queueTwo are
 * shared with LinkTest, which repeats the same sign-in and queue steps through a paired console.
 */
package ee.elnonor.limit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import osm.OsmServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    OsmServer server;
    ActivityController<Main> controller;
    Main main;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed here, and the real port is read back through port() when the preference
        // URL is built.
        server = new OsmServer(0);
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        main.p.edit().putString("osmServer", "http://127.0.0.1:" + server.port())
                .putString("osmClient", "limit-test").apply();
        MainTest.drive(main);
    }

    @After
    public void tearDown() {
        server.stop();
        // These static fields outlive a single test. Clearing them keeps a trip, a visible Main or
        // a busy publish from leaking into the next test.
        Trip.current = null;
        Main.visibleMain = null;
        Account.busy = false;
    }

    /** Plays the browser: opens the sign-in page and hands its redirect back to Main. */
    static void signIn(ActivityController<Main> controller, Main main) throws Exception {
        // This consumes the browser intent that the sign-in step queued. A second call with no new
        // sign-in would find no intent.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and handed to
        // Main as a new VIEW intent.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        // The drain runs before returning so that callers can check the stored token right away.
        TracksTest.drainIo();
    }

    static List<Mark> queueTwo(Main main) {
        Drafts.add(main, 59.43, 24.75, 90, "50 км/ч", 5);
        Drafts.add(main, 59.44, 24.76, 180, "Знак", 5);
        // Every mark still in WAIT moves to READY, not only these two. If earlier drafts were
        // waiting, the returned list holds more than two.
        for (Mark mark : Drafts.group(main, Mark.WAIT)) Drafts.save(main, mark, Mark.READY);
        return Drafts.group(main, Mark.READY);
    }

    @Test
    public void signInThenPublishStoresNoteIds() throws Exception {
        Drafts.open(main);
        // The neutral button of the drafts dialog starts sign-in. Idling the looper lets its click
        // run before signIn looks for the browser intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        signIn(controller, main);
        assertTrue(main.p.getString("token", "").startsWith("token"));

        assertEquals(2, queueTwo(main).size());
        Drafts.batch(main);
        // This confirms the batch dialog. The upload then runs off the main thread, which is why
        // the test idles and drains before checking the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TracksTest.drainIo();

        assertEquals(2, server.notes.size());
        List<Long> ids = new ArrayList<>();
        for (OsmServer.Note note : server.notes) ids.add(note.id);
        List<Mark> sent = Drafts.group(main, Mark.SENT);
        assertEquals(2, sent.size());
        // Each sent mark must carry the id of a note the server created, which links local marks
        // to published notes.
        for (Mark mark : sent) assertTrue(ids.contains(mark.note));
        assertEquals("OSM: отправлено 2", Account.report);
        assertTrue(Drafts.group(main, Mark.READY).isEmpty());
    }

    @Test
    public void publishWithoutTokenAsksToSignIn() {
        queueTwo(main);
        Drafts.batch(main);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertNotNull(browser);
        // With no token, batch opens the server's authorize page instead of uploading.
        assertTrue(browser.getDataString().startsWith("http://127.0.0.1:" + server.port() + "/oauth2/authorize?"));
        assertTrue(server.notes.isEmpty());
    }

    @Test
    public void refusedTokenKeepsMarksQueued() throws Exception {
        main.p.edit().putString("token", "stale").apply();
        queueTwo(main);
        // publish is called directly, skipping the confirmation dialog. The server refuses the
        // "stale" token, so both marks stay READY and the report counts 0 sent and 2 errors.
        Account.publish(main, Drafts.group(main, Mark.READY));
        TracksTest.drainIo();
        assertEquals(2, Drafts.group(main, Mark.READY).size());
        assertEquals("OSM: отправлено 0 · ошибок 2", Account.report);
    }
}
