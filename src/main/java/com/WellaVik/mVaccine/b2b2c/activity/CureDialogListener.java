/*
 * Dialog button handler: it closes the dialog before calling cureApp, so the cure starts with the
 * dialog already gone.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class CureDialogListener implements DialogInterface.OnClickListener {
    private final ResultLogActivity activity;

    CureDialogListener(ResultLogActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.cureApp();
    }
}
