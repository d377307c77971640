/*
 * Button handler that starts the cure on its result screen by calling cureApp; it keeps no state.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.view.View;

final class CureClickListener implements View.OnClickListener {
    private final ResultLogActivity activity;

    CureClickListener(ResultLogActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.cureApp();
    }
}
