/*
 * Tests downloading and installing the road map from a local MapServer, and how Snap holds on to a
 * road. update serves a folder, points "mapServer" at it, starts MapUpdate and polls its busy
 * flag, running main.tick before and after to refresh the status line. A good download must set
 * "mapTime" and let a drive snap to a road with its limit; a wrong checksum must leave no map. The
 * last test builds a one-tile road table by hand and drives Snap directly.
 */
package ee.elnonor.limit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import map.MapServer;

@RunWith(RobolectricTestRunner.class)
public class MapUpdateTest {
    /**
     * The path is relative to the working directory the tests run from, and the folder holds the
     * map file and its checksum.
     */
    static final File STUB = new File("stubs/map");
    static final long STAMP = 1796083200L; // 2026-12-01T00:00:00Z, the extract's header
    MapServer server;
    Main main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        Trip.current = null;
        Main.visibleMain = null;
    }

    /** Runs the update against the stand-in serving folder and waits for its thread. */
    void update(File folder) throws Exception {
        server = new MapServer(folder, 0);
        main.p.edit().putString("mapServer", "http://127.0.0.1:" + server.port() + "/estonia-latest.osm.pbf").apply();
        MapUpdate.start(main, false);
        // tick is run by hand to copy MapUpdate's status into main.status.
        main.tick.run();
        assertTrue(main.status.getText().toString().contains("Проверяю…"));
        // The download runs on its own thread. busy is polled up to 600 × 100 ms, about 60 s, and
        // then tick shows the final status.
        for (int i = 0; i < 600 && MapUpdate.busy; i++) Thread.sleep(100);
        main.tick.run();
    }

    /** Loads the stand-in's map the way the app does, then installs it. */
    static void installMap(Main main) throws Exception {
        // A fresh instance is used so that other tests can call installMap without their own
        // server field.
        new MapUpdateTest().loaded(main);
    }

    void loaded(Main main) throws Exception {
        this.main = main;
        update(STUB);
        // The server is stopped right away, because the installed map no longer needs it and the
        // caller holds no reference to it.
        server.stop();
    }

    @Test
    public void updatedMapGivesTheLimitOfTheRoad() throws Exception {
        update(STUB);
        assertEquals("Обновлено. Применится со следующей поездки.", MapUpdate.status);
        assertTrue(main.status.getText().toString().contains(MapUpdate.status));
        assertEquals(STAMP, main.p.getLong("mapTime", 0));
        assertEquals("01.12.2026", MapUpdate.label(main));

        Trip trip = MainTest.drive(main);
        assertNotNull(trip.roads);
        // Narva maantee in Tallinn, driven east at 50 km/h.
        for (int i = 0; i < 4; i++)
            trip.onLocationChanged(TracksTest.fix(59.4371 + i * 0.00003, 24.7610 + i * 0.00025, 13.9f, 79));
        // Idling runs any work posted by onLocationChanged before the limit is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(50, trip.s.limit);
        assertTrue(trip.snapped);
    }

    @Test
    public void badChecksumIsRefused() throws Exception {
        File folder = Files.createTempDirectory("map").toFile();
        Files.copy(new File(STUB, "estonia-latest.osm.pbf").toPath(), new File(folder, "estonia-latest.osm.pbf").toPath());
        // This checksum line is not the file's digest, so the update must fail its check.
        Files.writeString(new File(folder, "estonia-latest.osm.pbf.md5").toPath(),
                "00000000000000000000000000000000  estonia-latest.osm.pbf\n");
        update(folder);
        assertEquals("Ошибка обновления. Проверьте сеть и свободное место.", MapUpdate.status);
        assertEquals(0, main.p.getLong("mapTime", 0));
        // A refused download leaves mapTime at 0 and no local map.
        assertEquals(null, MapUpdate.local(main));
    }

    @Test
    public void snapKeepsItsRoadWhenTheNextFixIsAmbiguous() {
        // One tile (lon 24.75, lat 59.43): an east-west road, and two north-south roads 11 m apart.
        short[][] roads = {{100, 500, 900, 500}, {300, 700, 300, 900}, {320, 700, 320, 900}};
        // Three ints come before the records, the last being the records' byte length: 3 roads ×
        // 10 bytes = 30, for 42 bytes in all.
        ByteBuffer tile = ByteBuffer.allocate(12 + roads.length * 10).putInt(1).putInt(24755943).putInt(roads.length * 10);
        // Each record is four shorts followed by two bytes, both set to 50.
        for (short[] road : roads) tile.putShort(road[0]).putShort(road[1]).putShort(road[2]).putShort(road[3]).put((byte) 50).put((byte) 50);
        Snap snap = new Snap();
        // rewind puts the position back at 0 so that Roads reads from the header.
        Roads table = new Roads(tile.rewind());
        assertTrue(snap.find(table, 59.43501, 24.755, 0, 10, Double.NaN, 1000));
        assertTrue(snap.onSegment(59.435, 24.756));
        // Midway between the two parallel roads neither wins.
        assertFalse(snap.find(table, 59.438, 24.7531, 0, 10, Double.NaN, 20000));
        // After the failed find, the snap still places the point on the first road's segment, so
        // an ambiguous fix does not drop the road already held.
        assertTrue(snap.onSegment(59.435, 24.756));
    }
}
