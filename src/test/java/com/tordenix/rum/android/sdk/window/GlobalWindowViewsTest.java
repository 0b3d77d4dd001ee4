/*
 * Checks that once an activity is set up, GlobalWindowViews.getGlobalViews() includes that
 * activity's window decor view.
 */
package com.tordenix.rum.android.sdk.window;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalWindowViewsTest {

    @Test
    public void globalViewsHoldTheActivitysDecorView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(GlobalWindowViews.getGlobalViews().contains(activity.getWindow().getDecorView()));
    }
}
