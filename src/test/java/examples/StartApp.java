/*
 * Builds MainActivity_sample through Robolectric's full setup sequence and prints its decor view
 * when that succeeds. Any RuntimeException from setup is caught and printed, so the run finishes
 * either way and the output shows where startup stopped.
 */
package examples;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

/** Starts the scanning app's launcher under Robolectric and prints where it ends. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void main() {
        ActivityController<MainActivity_sample> c = Robolectric.buildActivity(MainActivity_sample.class);
        try {
            c.setup();
            System.out.println("MainActivity_sample is up: " + c.get().getWindow().getDecorView());
        } catch (RuntimeException e) {
            System.out.println("MainActivity_sample.onCreate ends at setContentView: its layout name is a hidden string -> " + e);
        }
    }
}
