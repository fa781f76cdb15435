/*
 * Tests starting Main and a drive, and provides the helpers other tests use to get a running Trip.
 * readyToDrive grants fine location and enables GPS. runStartedTrip takes the service start that
 * Main queued and runs it through create and startCommand. drive combines both with Main's DRIVE
 * command. runStartedTrip must follow a call that starts the Trip service, or its first assertion
 * fails.
 */
package ee.elnonor.limit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @After
    public void tearDown() {
        Trip.current = null;
        Main.visibleMain = null;
    }

    /** Grants location and turns GPS on, as on a phone ready to drive. */
    static Application readyToDrive() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without an enabled GPS provider a drive would not start, even with the permission.
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    /** Runs the service start that the app asked Android for. */
    static Trip runStartedTrip(Application app) {
        // Each call takes one queued start, so a second call with no new start gets null.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(Trip.class.getName(), started.getComponent().getClassName());
        ServiceController<Trip> trip = Robolectric.buildService(Trip.class, started).create();
        // Robolectric does not run started services by itself; startCommand delivers the intent
        // the way Android would.
        trip.startCommand(0, 1);
        return trip.get();
    }

    /** Starts a drive from Main's menu on a phone ready to drive, and runs the started Trip. */
    static Trip drive(Main main) {
        readyToDrive();
        main.act(CommandMode.DRIVE);
        return runStartedTrip(main.getApplication());
    }

    @Test
    public void startShowsTheScreenAndDrives() {
        Application app = readyToDrive();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // Main registers itself as the visible instance once it is set up.
        assertSame(main, Main.visibleMain);
        TextView status = main.status;
        assertTrue(status.getText().toString().startsWith("База дорог"));
        System.out.println("Main started: " + status.getText());

        main.act(CommandMode.DRIVE);
        Trip trip = runStartedTrip(app);
        assertTrue(Trip.active());
        // act(4) is expected to stop the drive while Trip.current still refers to the same service
        // object.
        main.act(4);
        assertFalse(Trip.active());
        assertSame(trip, Trip.current);
    }

    @Test
    public void driveWithoutLocationAsksForIt() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.act(CommandMode.DRIVE);
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.ACCESS_FINE_LOCATION));
        // Without the permission, Main asks for it and starts no service.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
