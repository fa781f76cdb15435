/*
 * Turns road observations into schema-1 JSON events, or null when rejected, and checks that a
 * returned id list matches the sent events one to one.
 */
package ee.elnonor.limit;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoadData {
    static JSONObject event(String title, double lat, double lon,
            long time, boolean section) throws Exception {
        if (!section && !title.startsWith("Авто · возможно ")) return null;
        // Keeps latitude 57–60, longitude 21–29, times after the epoch's first day and at most ten
        // minutes ahead.
        if (!(lat >= 57 && lat <= 60 && lon >= 21 && lon <= 29 && time >= 86_400_000
                && time <= System.currentTimeMillis() + 600_000)) return null;
        int level = 3;
        String type;
        if (section) {
            int offset = title.lastIndexOf(" · ");
            // The grade sits between the last " · " and "/100"; a malformed title throws.
            int grade = Integer.parseInt(title.substring(offset + 3, title.indexOf("/100")));
            if (grade < 0 || grade > 100) return null;
            type = "roughness";
            // Grade 100 gives level 1, 50 gives 3, and 0 gives 6, capped to 5.
            level = Math.min(5, (100 - grade) / 20 + 1);
        } else {
            if (title.endsWith("Выбоина")) type = "pothole";
            else if (title.endsWith("Большой лежачий")) type = "large_bump";
            else if (title.endsWith("Короткий лежачий") || title.endsWith("Кочка")) type = "bump";
            else return null;
            if (type.equals("large_bump")) level = 4;
            else if (type.equals("bump")) level = 2;
        }
        // Coordinates round to four decimals (59.437128 becomes 59.4371) and time truncates to its
        // UTC day start.
        return new JSONObject().put("schema", 1)
                .put("event_id", UUID.randomUUID().toString())
                .put("lat", Math.round(lat * 10_000) / 10_000d)
                .put("lon", Math.round(lon * 10_000) / 10_000d)
                .put("observed_ms", time / 86_400_000 * 86_400_000)
                .put("kind", type).put("severity", level);
    }

    static boolean accepted(JSONArray ids, JSONArray events) throws Exception {
        // Each event id must consume a distinct listed id, so duplicates or unlisted ids give
        // false.
        if (ids == null || events.length() != ids.length() || ids.length() == 0) return false;
        Set<String> left = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) left.add(ids.getString(i));
        for (int i = 0; i < events.length(); i++) {
            if (!left.remove(events.getJSONObject(i).getString("event_id"))) return false;
        }
        return left.isEmpty();
    }
}
