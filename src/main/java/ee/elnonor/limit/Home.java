/*
 * A home-screen widget that shows a rendered panel image of the trip state. load rebuilds the
 * state from saved preferences, and refresh draws it into a bitmap that is pushed to every placed
 * widget. Tapping the widget opens Main.
 */
package ee.elnonor.limit;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RemoteViews;

public class Home extends AppWidgetProvider {
    /**
     * Request code 1 with FLAG_UPDATE_CURRENT reuses the same pending intent on each refresh
     * instead of adding new ones.
     */
    static PendingIntent launch(Context context) {
        return PendingIntent.getActivity(context, 1, new Intent(context, Main.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static State load(Context context) {
        SharedPreferences saved = context.getSharedPreferences("limit", 0);
        State state = new State();
        state.count = saved.getInt("count", 0);
        // The stored "distance" value goes into millimetres; both keys default to 0 when nothing
        // has been saved.
        state.millimetres = saved.getLong("distance", 0);
        return state;
    }

    static void refresh(Context context, State state) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName home = new ComponentName(context, Home.class);
        int[] ids = manager.getAppWidgetIds(home);
        // Nothing is drawn when no widget is placed.
        if (ids.length == 0) return;
        Bitmap image = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
        new Panel(context, state).drawFace(new Canvas(image), 480, 270);
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.tile);
        view.setImageViewBitmap(R.id.tile, image);
        view.setOnClickPendingIntent(R.id.tile, launch(context));
        manager.updateAppWidget(ids, view);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // A running trip's live state takes priority over the saved values.
        refresh(context, Trip.current == null ? load(context) : Trip.current.s);
    }
}
