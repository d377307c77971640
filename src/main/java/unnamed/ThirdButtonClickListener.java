/*
 * Button handler that asks the activity for the rooting status with argument 0; the fourth button
 * passes 1 instead.
 */
package unnamed;

import android.view.View;

import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

public class ThirdButtonClickListener implements View.OnClickListener {
	private final MainActivity_sample activity;

	public ThirdButtonClickListener(MainActivity_sample activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showRootingStatus(0);
	}
}
