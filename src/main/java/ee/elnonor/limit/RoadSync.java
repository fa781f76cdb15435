/*
 * Puts automatic RoadSense marks into the local Vault queue as schema-1 events; nothing is sent
 * from here.
 */
package ee.elnonor.limit;

import android.location.Location;

import org.json.JSONObject;

final class RoadSync {
    /**
     * Only trips with the Estonian road map loaded queue events.
     */
    static boolean enabled(Trip trip) { return trip.roads != null; }

    static void enqueue(Trip trip, String text, Location a, Location b) {
        Tracks.io.execute(() -> {
            try {
                JSONObject event = RoadData.event(text, a.getLatitude(), a.getLongitude(), a.getTime(), b != null);
                if (event == null) return;
                Vault.get(trip).getWritableDatabase().execSQL("INSERT OR IGNORE INTO pending VALUES(?,?)",
                        new Object[]{event.getString("event_id"), event.toString()});
            } catch (Exception e) {
                Journal.log("RoadSense queue " + e.getClass().getSimpleName());
            }
        });
    }
}
