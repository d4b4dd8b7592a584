/*
 * Starts the app's main activity under Robolectric and checks three things: the running
 * application is the app's own class, the toolbar is visible and installed as the support action
 * bar, and the tab strip holds exactly two tabs, Recent then Saved.
 */
package in.fenbevo.whatsapplongerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void appStartsAndMainScreenShowsToolbarAndTwoTabs() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FenbeVoApplication);
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // and shown before the views are looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        assertTrue(activity.getSupportActionBar() != null);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Recent", tabs.getTabAt(0).getText().toString());
        assertEquals("Saved", tabs.getTabAt(1).getText().toString());
    }
}
