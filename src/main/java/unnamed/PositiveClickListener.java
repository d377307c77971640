/*
 * Dialog button handler that forwards the positive click to the activity's doNothing method and
 * does no dialog handling of its own.
 */
package unnamed;

import android.content.DialogInterface;

import com.soltato.MobileRelay.SampleCrypto.TransKeyMain;

public class PositiveClickListener implements DialogInterface.OnClickListener {
	private final TransKeyMain activity;

	public PositiveClickListener(TransKeyMain activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.doNothing();
	}
}
