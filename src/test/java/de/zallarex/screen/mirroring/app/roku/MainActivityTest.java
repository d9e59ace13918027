/*
 * Builds the main activity with no stored preferences and checks that a first start opens on the
 * intro.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheIntroOnFirstStart() {
        // Each test starts with empty preferences, so showIntroDone is unset and the intro and its
        // first page are visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.introWrapperOuterLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.introPage1WrapperLayout).getVisibility());
    }
}
