/*
 * Dialog button handler for the version dialog that only dismisses the dialog it is attached to.
 */
package unnamed;

import android.content.DialogInterface;

import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

public class VersionInfoPositiveListener implements DialogInterface.OnClickListener {
	public VersionInfoPositiveListener(MainActivity_sample activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
