/*
 * Tests recording a track with RecKey, listing it through Tracks.trips and loading it as a Route,
 * and exporting marks through onActivityResult. fix and drainIo are shared helpers, also used by
 * RoadSyncTest. fix builds a GPS Location one second after the previous one. drainIo waits for
 * Tracks.io work and then runs the main looper. tearDown clears the static Trip and Main
 * references.
 */
package ee.elnonor.limit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    @After
    public void tearDown() {
        Trip.current = null;
        Main.visibleMain = null;
    }

    static Location fix(double lat, double lon, float speed, float bearing) {
        // Under Robolectric this advances the simulated clock rather than blocking, so successive
        // fixes are 1000 ms apart in elapsed realtime.
        SystemClock.sleep(1000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    static void drainIo() throws Exception {
        // Blocks until an empty task on Tracks.io has run, then runs whatever is due on the main
        // looper, so results posted back from io are delivered.
        Tracks.io.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recordedTrackIsListedAndLoadsAsRoute() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Trip trip = MainTest.drive(main);

        // The first activate starts a recording with a file, and the second one at 130 ends it and
        // clears the file.
        new RecKey(main, trip).activate();
        File file = trip.tracks.file;
        assertNotNull(file);
        assertTrue(Tracks.active(file));
        // Fixes step 0.0002° east. At 59.43° N that is about 11.3 m a step, so four steps give
        // about 45 m, which the km > 0.04 check at the end relies on.
        for (int i = 0; i < 5; i++) trip.onLocationChanged(fix(59.43, 24.75 + i * 0.0002, 12, 90));
        drainIo();
        new RecKey(main, trip).activate();
        assertNull(trip.tracks.file);

        Tracks.trips(main);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = list.getListView();
        String row = rows.getAdapter().getItem(0).toString();
        // A row reads as the file's date, then its size in КБ.
        assertTrue(row, row.startsWith(Tracks.date(file)) && row.endsWith(" КБ"));
        // Clicking the first row opens that track; its dialog title joins the date and the route
        // summary with " · ".
        shadowOf(rows).performItemClick(0);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(shown).getTitle().toString();
        Route route = new Route(file);
        assertEquals(5, route.size());
        assertEquals(Tracks.date(file) + " · " + route.summary(), title);
        assertTrue(route.km > 0.04);
    }

    @Test
    public void recordKeyOutsideADriveRecordsNothing() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // With no trip, no file is recorded, so Tracks.trips shows no list dialog at all.
        new RecKey(main, null).activate();
        Tracks.trips(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void marksExportToTheChosenFile() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        MainTest.drive(main);
        List<Mark> marks = AccountTest.queueTwo(main);
        File file = new File(main.getCacheDir(), "limit.txt");
        // Request code 150 with an OK result and a file URI is what triggers the export here.
        main.onActivityResult(150, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Polls up to 200 times 20 ms, about 4 s, idling the main looper each time so the toast
        // posted when the export ends can appear.
        for (int i = 0; i < 200 && !"База экспортирована".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("База экспортирована", ShadowToast.getTextOfLatestToast());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals("LIMIT17", lines.get(0));
        // One header line plus the two marks from queueTwo.
        assertEquals(3, lines.size());
        for (Mark mark : marks) assertTrue(lines.contains(mark.encode()));
    }
}
