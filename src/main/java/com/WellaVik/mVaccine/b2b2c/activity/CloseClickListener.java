/*
 * Close-button handler: with directExit set, the result screen ends at once with RESULT_DETECTED;
 * otherwise it asks first through showIsCureDialog and leaves the screen open.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    private final ResultLogActivity activity;

    CloseClickListener(ResultLogActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        if (activity.directExit) {
            activity.setResultCode(BackgroundScanActivity.RESULT_DETECTED);
            activity.finish();
        } else {
            activity.showIsCureDialog();
        }
    }
}
