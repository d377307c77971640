/*
 * Dialog button handler that only cancels the dialog it belongs to, leaving the activity on
 * screen.
 */
package unnamed;

import android.content.DialogInterface;

import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

public class BackPressedNegativeListener implements DialogInterface.OnClickListener {
	public BackPressedNegativeListener(MainActivity_sample activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
