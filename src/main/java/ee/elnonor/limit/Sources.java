/*
 * Holds the menu labels for speed-source modes, vehicle profiles and tools, and picks one speed
 * source from a mode and three readings, where a negative reading means there is none.
 */
package ee.elnonor.limit;

final class Sources {
    static final String[] modes = {"OBD → GPS", "GPS → OBD", "Только GPS", "Только OBD",
            "CAN → GPS", "ABS → GPS"};
    static final String[] cars = {"Универсальный OBD-II", "Toyota · Auris Hybrid 1.8 · 2017",
            "Toyota · Prius IV", "Toyota · Corolla Hybrid", "Lexus · CT 200h",
            "Другие · стандарт OBD-II"};
    static final String[] tools = {"Летние шины", "Зимние шины", "Обучить после проверки манометром",
            "Отменить обучение", "Резерв IMU · включить", "Резерв IMU · выключить",
            "Повторить GPS-калибровку"};

    // Chosen speed source: 0 none, 1 GPS, 2 OBD, 3 bus.
    static int pick(int mode, int obd, int gps, int bus) {
        // Cases follow the label at the same index of modes. Mode 0, or any mode outside 0 to 5,
        // tries OBD and then GPS, so pick(7, -1, 50, -1) gives 1.
        switch (mode) {
            case 1: return gps >= 0 ? 1 : obd >= 0 ? 2 : 0;
            case 2: return gps >= 0 ? 1 : 0;
            case 3: return obd >= 0 ? 2 : 0;
            case 4: case 5: return bus >= 0 ? 3 : gps >= 0 ? 1 : 0;
            default: return obd >= 0 ? 2 : gps >= 0 ? 1 : 0;
        }
    }
}
