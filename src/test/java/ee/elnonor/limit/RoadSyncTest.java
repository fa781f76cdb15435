/*
 * Checks that a bump sensed during a recorded drive is queued in Vault only when the road map is
 * installed. Each test builds Main, drives, starts recording, feeds a sensor wave, then reads the
 * queue count from the Vault dialog's message. tearDown closes and clears the Vault singleton by
 * reflection and resets the static Trip and Main references, so no state carries between tests.
 */
package ee.elnonor.limit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RoadSyncTest {
    @After
    public void tearDown() throws Exception {
        // Vault keeps one store per process; each test gets a fresh app and so a fresh store.
        java.lang.reflect.Field instance = Vault.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((Vault) instance.get(null)).close();
        instance.set(null, null);
        Trip.current = null;
        Main.visibleMain = null;
    }

    /** A recorded drive on Narva maantee in RoadSense mode 2 hits a bump; returns the queue count. */
    static String bumpAndCount(boolean withMap) throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        if (withMap) MapUpdateTest.installMap(main);
        main.p.edit().putInt("roadMode", 2).apply();
        Trip trip = MainTest.drive(main);
        new RecKey(main, trip).activate();
        trip.sense.tick();
        trip.onLocationChanged(TracksTest.fix(59.4371, 24.7610, 13.9f, 79));
        double[] wave = {6, 2, -3, -1, 0, 0, 0, 0, 0, 0};
        // Each sample is stamped 40 ms after the previous one, counting from the last fix: lastFix
        // + 40, + 80, up to + 400 for the tenth value.
        for (int i = 0; i < wave.length; i++) trip.sense.sample(trip.lastFix + 40 * (i + 1), wave[i]);
        // Drained before and after Vault.dialog, so that work queued on Tracks.io and posted to
        // the main looper has run before the dialog's message is read.
        TracksTest.drainIo();
        Vault.dialog(main, 0);
        TracksTest.drainIo();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void autoBumpLandsInTheVaultQueue() throws Exception {
        // Same drive as the next test; only the installed map differs, and it turns the queue
        // count from 0 into 1.
        assertTrue(bumpAndCount(true).contains("В локальной очереди: 1\n"));
    }

    @Test
    public void withoutTheRoadMapNothingIsQueued() throws Exception {
        assertTrue(bumpAndCount(false).contains("В локальной очереди: 0\n"));
    }
}
