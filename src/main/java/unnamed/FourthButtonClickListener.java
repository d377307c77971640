/*
 * Button handler that asks the activity for the rooting status with argument 1; the third button
 * passes 0 instead.
 */
package unnamed;

import android.view.View;

import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

public class FourthButtonClickListener implements View.OnClickListener {
	private final MainActivity_sample activity;

	public FourthButtonClickListener(MainActivity_sample activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showRootingStatus(1);
	}
}
