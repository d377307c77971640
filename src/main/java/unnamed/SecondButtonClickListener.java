/*
 * Button handler that starts the background scan; the tests expect BackgroundScanActivity to be
 * started for result.
 */
package unnamed;

import android.view.View;

import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

public class SecondButtonClickListener implements View.OnClickListener {
	private final MainActivity_sample activity;

	public SecondButtonClickListener(MainActivity_sample activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.launchBackgroundScan();
	}
}
