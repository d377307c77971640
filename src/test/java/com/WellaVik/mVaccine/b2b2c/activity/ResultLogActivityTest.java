/*
 * Checks that ResultLogActivity cannot be created in tests because onCreate throws
 * Resources.NotFoundException, and that its close button, with directExit set, broadcasts result
 * code 1100 and finishes the activity.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResultLogActivityTest {
    @Test
    public void resultScreenEndsAtItsHiddenLayoutAndCloseReturns1100() throws Exception {
        // The detection log singleton is reset first, so the activity opens the test's log.
        com.WellaVik.mVaccine.b2b2c.EngineFixture.freshDb();
        ActivityController<ResultLogActivity> c = Robolectric.buildActivity(ResultLogActivity.class);
        assertThrows(Resources.NotFoundException.class, c::create);

        // A second activity is built with get(), which skips onCreate, so its fields are set by
        // hand below.
        ResultLogActivity a = Robolectric.buildActivity(ResultLogActivity.class).get();
        // directExit is set directly because onCreate never ran; with it set, the close path is
        // expected to broadcast and finish.
        a.directExit = true;
        new CloseClickListener(a).onClick(null);
        // the result action is hidden (""), so the code goes out as the broadcast CodeReceiver takes
        assertEquals(1100, shadowOf(a.getApplication()).getBroadcastIntents().get(0).getIntExtra("", 0));
        assertTrue(a.isFinishing());
    }
}
