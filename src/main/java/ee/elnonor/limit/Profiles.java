/*
 * Matches a Bluetooth adapter name to an entry in a fixed model list, and guesses whether that
 * model talks over BLE. Index 0 is the automatic entry and is never returned by a name match.
 */
package ee.elnonor.limit;

import java.util.Locale;

final class Profiles {
    static final String[] models = ("Авто по имени|OBDLink LX|OBDLink MX+|OBDLink MX|ELM327 Bluetooth|OBDLink CX|"
        + "vLinker MC+|vLinker MC|vLinker FD+|vLinker FD|vLinker BM+|vLinker BM|Vgate iCar Pro 4.0|Vgate iCar Pro 3.0|Vgate iCar 2|Vgate iCar 3|"
        + "Veepeak OBDCheck BLE+|Veepeak OBDCheck BLE|Veepeak Mini Bluetooth|Veepeak OBDCheck VP11|Konnwei KW902|Konnwei KW903|Konnwei KW901|"
        + "BAFX Bluetooth|Panlong Bluetooth|OBDII|OBD2|ELM327 Mini|ELM327 Super Mini|ELM327 v1.5|ELM327 v2.1|ELM327 BLE|ELM327|Vgate iCar Pro 2S|"
        + "OBDLink Bluetooth").split("[|]");

    static String key(String value) {
        // Lowercases the name and keeps only a–z, 0–9 and "+", so "OBDLink MX+" becomes
        // "obdlinkmx+".
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9+]", "");
    }

    static int detect(String name) {
        String normalized = key(name);
        int best = 0;
        for (int index = 1; index < models.length; index++) {
            String profile = key(models[index]);
            // The longest contained key wins, so a device named "OBDLink MX+ 1234" matches MX+
            // rather than MX. Equal lengths keep the earlier entry, and no match returns 0.
            if (normalized.contains(profile) && (best == 0 || profile.length() > key(models[best]).length())) best = index;
        }
        return best;
    }

    static boolean ble(int profile, boolean manual) {
        if (profile == 0) return manual;
        String model = models[profile];
        // The order of these checks matters. BLE markers are tested first, so "OBDLink CX" is BLE
        // even though other OBDLink models fall into the non-BLE rule below. Unrecognised models
        // keep the manual setting.
        if (model.contains("BLE") || model.equals("OBDLink CX") || model.endsWith("4.0")) return true;
        if (model.startsWith("OBDLink") || model.contains("Bluetooth") || model.startsWith("Konnwei")
            || model.endsWith("3.0") || model.endsWith("VP11")) return false;
        return manual;
    }

    /** Whether a speed reading is valid and younger than 2.3 seconds. */
    static boolean fresh(int speed, long ageMillis) {
        return speed >= 0 && ageMillis >= 0 && ageMillis < 2300;
    }
}
