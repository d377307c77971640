/*
 * List adapter that shows each given menu string in the platform's one-line list item layout.
 */
package unnamed;

import android.widget.ArrayAdapter;

import com.soltato.MobileRelay.SampleCrypto.TransKeyMain;

public class MenuItemAdapter extends ArrayAdapter<String> {
	public MenuItemAdapter(TransKeyMain activity, String[] items) {
		super(activity, android.R.layout.simple_list_item_1, items);
	}
}
