package ee.elnonor.limit;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startShowsTheScreen() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        assertSame(main, Main.visibleMain);
        assertTrue(main.resumed);
        System.out.println("Main started: " + main.getWindow().getDecorView().findViewById(android.R.id.content));
    }
}
