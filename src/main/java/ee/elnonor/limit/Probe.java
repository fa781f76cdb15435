/*
 * Fills a JSON object with diagnostic values for one named point: "bluetooth", "obd", "gps" or
 * "ui". It reads static state from Link, Obd.engine, Bus and Diagnostics, and from the current
 * Trip. "obd" is filled in two steps. Adapter counters are added before the trip check, and the
 * ready and selected flags are added only when a trip with state exists.
 */
package ee.elnonor.limit;

import android.os.SystemClock;

import org.json.JSONObject;

class Probe {
    static void read(String point, JSONObject data) throws Exception {
        Trip trip = Trip.current;
        Oil oil = Obd.engine;
        if (point.equals("bluetooth")) {
            // adapterSession is true for an open active session that is either flagged connected
            // or has a connected socket.
            data.put("console", Link.host != null && Link.host.client != null)
                .put("adapterSession", oil.active != null && !oil.active.closed
                    && (oil.active.connected || oil.active.socket != null && oil.active.socket.isConnected()));
        }
        // Ages are reported as -1 when no timestamp has been recorded yet.
        if (point.equals("obd")) data.put("sessions", oil.sessions).put("softProbes", oil.probes)
            .put("timeouts", oil.timeouts).put("retryCycles", oil.misses)
            .put("lastCycleMs", oil.latency).put("lastEvent", oil.event)
            .put("mode31", Bus.mode(Diagnostics.ctx.getSharedPreferences("limit", 0)))
            .put("busVerified", Bus.verified)
            .put("busAgeMs", Bus.stamp == 0 ? -1 : SystemClock.elapsedRealtime() - Bus.stamp)
            .put("raw", oil.rawSpeed).put("lastPoll", Diagnostics.poll)
            .put("ageMs", oil.last <= 0 ? -1
                : SystemClock.elapsedRealtime() - oil.last)
            .put("factor", oil.factor(Drafts.prefs(Diagnostics.ctx)))
            .put("phase", oil.phase(Drafts.prefs(Diagnostics.ctx)));
        // Without a trip or its state, gps and ui get nothing, and obd keeps only the adapter
        // fields already added.
        if (trip == null || trip.s == null) return;
        if (point.equals("gps")) data.put("ready", trip.s.gpsReady).put("speed", trip.gpsSpeed)
            .put("accuracy", trip.prev == null ? -1.0 : trip.prev.getAccuracy())
            .put("ageMs", trip.lastFix < 0 ? -1 : trip.now() - trip.lastFix);
        if (point.equals("ui")) data.put("speed", trip.s.speed).put("limit", trip.s.limit)
            .put("rec", trip.recording()).put("drive", trip.driving)
            .put("float", trip.attached()).put("map", trip.roads != null)
            .put("estimated", trip.s.estimated);
        if (point.equals("obd")) data.put("ready", trip.s.obdReady).put("selected", trip.s.obd);
    }
}
