package uk.co.dalnotra.reader.library;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;

@RunWith(RobolectricTestRunner.class)
public class ProbeTmpTest {
    @Test
    public void probe() {
        RuntimeEnvironment.getApplication().getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("auth-token", "x").commit();
        ActivityController<PublicationListActivity> c = Robolectric.buildActivity(PublicationListActivity.class);
        System.err.println("PROBE create"); c.create();
        System.err.println("PROBE start"); c.start();
        System.err.println("PROBE resume"); c.postCreate(null).resume();
        System.err.println("PROBE visible"); c.visible();
        System.err.println("PROBE menu"); org.robolectric.Shadows.shadowOf(c.get()).getOptionsMenu();
        System.err.println("PROBE end");
    }
}
