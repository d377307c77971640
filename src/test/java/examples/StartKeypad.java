/*
 * Starts TransKeyMain through Robolectric's setup, then prints its title and every row of its list
 * adapter in order. The loop calls getCount on the adapter, so a null adapter would throw a
 * NullPointerException here.
 */
package examples;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.soltato.MobileRelay.SampleCrypto.TransKeyMain;

/** Opens the keypad sample's menu under Robolectric and prints its title and rows. */
@RunWith(RobolectricTestRunner.class)
public class StartKeypad {
    @Test
    public void main() {
        TransKeyMain m = Robolectric.buildActivity(TransKeyMain.class).setup().get();
        System.out.println("TransKeyMain title: '" + m.getTitle() + "'");
        for (int i = 0; i < m.getListAdapter().getCount(); i++) {
            System.out.println("row " + i + ": '" + m.getListAdapter().getItem(i) + "'");
        }
    }
}
