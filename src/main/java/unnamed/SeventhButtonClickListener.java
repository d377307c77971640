/*
 * Button handler that restarts the app through the activity class's static callRestartApp, passing
 * in the activity it was built with.
 */
package unnamed;

import android.view.View;

import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

public class SeventhButtonClickListener implements View.OnClickListener {
	private final MainActivity_sample activity;

	public SeventhButtonClickListener(MainActivity_sample activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		MainActivity_sample.callRestartApp(activity);
	}
}
