/*
 * Receives the outcome of the CMVPWork self-test, logs it under the TransKeyMain class name, and
 * asks the activity to set up its CMVP module only when the test passed; on a failure nothing
 * further happens.
 */
package unnamed;

import android.util.Log;

import com.softsecurity.transkey.cmvp.CMVPWork;
import com.soltato.MobileRelay.SampleCrypto.TransKeyMain;

public class CmvpEventListener implements CMVPWork.CMVPEventListener {
	private final TransKeyMain activity;

	public CmvpEventListener(TransKeyMain activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(boolean passed) {
		Log.i(TransKeyMain.class.getSimpleName(), "CMVP self-test " + (passed ? "passed" : "failed"));
		if (passed) {
			activity.initCmvpModule();
		}
	}
}
