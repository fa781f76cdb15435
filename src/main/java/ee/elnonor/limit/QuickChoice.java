/*
 * Holds the fixed catalogue of quick items: the first SPEEDS indices are speed values and the rest
 * are road objects, with labels and default visibility. An instance also tracks double-tap
 * confirmation with a cooldown.
 */
package ee.elnonor.limit;

final class QuickChoice {
    static final String[] names = {"10",
            "20",
            "30",
            "40",
            "50",
            "60",
            "70",
            "80",
            "90",
            "100",
            "110",
            "120", "Лежак", "Переход", "Светофор", "Выбоина", "Жилая зона",
            "Конец жилой зоны"};
    /**
     * Aligned with names from index SPEEDS onward, so label uses objects[index - SPEEDS].
     */
    static final String[] objects = {"Лежачий полицейский", "Пешеходный переход",
            "Светофор", "Выбоина", "Жилая зона", "Конец жилой зоны"};
    static final int SPEEDS = 12;

    long when;
    int last = -1;
    long until;

    static String label(int index) {
        return index < SPEEDS ? names[index] + " км/ч" : objects[index - SPEEDS];
    }

    static boolean defaultOn(int index) {
        // Objects are always on; among speeds, only even indices are on, meaning 10, 30, 50, 70,
        // 90 and 110.
        return index >= SPEEDS || index % 2 == 0;
    }

    /** True on a second tap of the same item within 420 ms; further taps are then ignored for 650 ms. */
    boolean confirm(int index, long now) {
        if (now < until) {
            return false;
        }
        // now >= when rejects clocks that went backwards. Example: taps on index 3 at 1000 and
        // 1300 confirm, and a tap at 1900 is then ignored without being recorded.
        if (last == index && now >= when && now - when <= 420) {
            last = -1;
            until = now + 650;
            return true;
        }
        when = now;
        last = index;
        return false;
    }
}
