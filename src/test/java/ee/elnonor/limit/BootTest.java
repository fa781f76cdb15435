/*
 * Tests the Boot receiver and a change of language. Boot receives a boot-completed broadcast; with
 * the "boot" preference set and location ready, it should start the Trip service, which
 * runStartedTrip then runs. One case shadows LocationManager so that GPS requests throw, checking
 * that the trip stays inactive and a notification is posted instead.
 */
package ee.elnonor.limit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @After
    public void tearDown() {
        // Static state is cleared so that one test's trip or visible Main does not carry into the
        // next.
        Trip.current = null;
        Main.visibleMain = null;
    }

    static void boot(Application app) {
        new Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootStartsTheDrive() {
        Application app = MainTest.readyToDrive();
        // Background location is granted only in this test; the refusing case below relies on the
        // shadow instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Drafts.prefs(app).edit().putBoolean("boot", true).apply();
        boot(app);
        Intent started = shadowOf(app).peekNextStartedService();
        // peek leaves the intent queued, so runStartedTrip can still take it afterwards.
        assertEquals("boot", started.getAction());
        MainTest.runStartedTrip(app);
        assertTrue(Trip.active());
    }

    /** Android refuses GPS to a service started in the background, as at boot on recent versions. */
    @Implements(LocationManager.class)
    public static class RefusingLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long time, float distance, LocationListener listener) {
            // Only the four-argument requestLocationUpdates is overridden, so other overloads keep
            // the stock shadow behaviour.
            throw new SecurityException("background start");
        }
    }

    @Test
    @Config(shadows = RefusingLocationManager.class)
    public void bootWithoutGpsAsksToOpenLimit() {
        Application app = MainTest.readyToDrive();
        Drafts.prefs(app).edit().putBoolean("boot", true).apply();
        boot(app);
        MainTest.runStartedTrip(app);
        assertFalse(Trip.active());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // In place of a running trip, the test expects a notification under id 3.
        assertNotNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void bootWithNothingEnabledStartsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        boot(app);
        // Without the "boot" preference, the receiver starts no service at all.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void choosingALanguageRestartsMainWithIt() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        RoadPanel.language(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the language list is expected to set the "et" preference and recreate Main.
        shadowOf(dialog.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertTrue(main.p.getBoolean("et", false));
        // The activity is read again from the controller after the looper runs, to get the one
        // shown after the restart.
        Main restarted = controller.get();
        // The walk goes from content to ScrollView to LinearLayout to its third child, which must
        // be the map button, now labelled in the new language.
        Button map = (Button) ((LinearLayout) ((ScrollView) ((android.view.ViewGroup) restarted
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(2);
        assertEquals("Kaart", map.getText().toString());
    }
}
