/*
 * Checks under Robolectric that a freshly set-up main activity shows three action-bar tabs,
 * selects the first, and puts the connect fragment in the content view.
 */
package com.raldanex.pel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void startsWithThreeTabsAndTheConnectTabShown() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Runs work posted to the main looper during setup before the tabs and fragment are
        // inspected.
        ShadowLooper.idleMainLooper();

        ActionBar bar = activity.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FragmentConnect);
    }
}
