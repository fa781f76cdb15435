/*
 * Asks the user for screen-capture consent and, once it is granted, starts the Scan foreground
 * service with the consent result. request launches this activity from a Trip as a new task hidden
 * from recents. onCreate opens the system prompt, and onActivityResult passes the result on and
 * always finishes.
 */
package ee.elnonor.limit;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public final class CaptureConsent extends Activity {

    static void request(Trip activity) {
        Intent intent = new Intent(activity, CaptureConsent.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException ignored) {
            Toast.makeText(activity, "Запустите захват через окно LIMIT", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has already launched the prompt, so it is not shown a second time.
        if (savedInstanceState != null) return;
        try {
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            // From API 34 the request is limited to the default display.
            Intent request = Build.VERSION.SDK_INT >= 34
                    ? manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                    : manager.createScreenCaptureIntent();
            startActivityForResult(request, 88);
        } catch (RuntimeException refused) {
            Toast.makeText(this, "Захват экрана недоступен", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // The service starts only when consent came back with data, a trip is current and
        // Scan.saved succeeds; otherwise the user is told that capture did not start.
        if (request == 88 && code == RESULT_OK && data != null
                && Trip.current != null && Scan.saved(this)) {
            try {
                startForegroundService(new Intent(this, Scan.class)
                        .putExtra("data", data));
            } catch (RuntimeException ignored) {
                Toast.makeText(this, "Android не разрешил запуск захвата",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Захват не запущен. Рамка сохранена.",
                    Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
