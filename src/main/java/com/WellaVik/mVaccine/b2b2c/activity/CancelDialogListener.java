/*
 * Dialog button handler for the result screen: it closes the dialog, sets result code 1230 when
 * wasCured is set and RESULT_DETECTED otherwise, then finishes the screen.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    private final ResultLogActivity activity;

    CancelDialogListener(ResultLogActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setResultCode(activity.wasCured ? 1230 : BackgroundScanActivity.RESULT_DETECTED);
        activity.finish();
    }
}
