/*
 * Language choice of the screens. Texts exist in Russian and Estonian; English screens use the
 * Russian texts. A change restarts Main.
 */
package ee.elnonor.limit;

import android.app.AlertDialog;

final class RoadPanel {
    static void language(Main main) {
        boolean estonian = main.p.getBoolean("et", false);
        new AlertDialog.Builder(main).setTitle("Keel · Язык · Language")
                .setSingleChoiceItems(new String[]{"Eesti", "Русский", "English"}, estonian ? 0 : 1, (d, which) -> {
                    d.dismiss();
                    if ((which == 0) == estonian) return;
                    main.p.edit().putBoolean("et", which == 0).apply();
                    main.recreate();
                }).show();
    }
}
