package com.WellaVik.mVaccine.b2b2c.activity;

import com.WellaVik.mVaccine.b2b2c.util.Notifier;

/**
 * The full scan without waiting on the user: a detection is announced by the detection notice
 * (which opens the result screen), and the screen closes with the scan's result code.
 */
public class BackgroundScanActivity extends ScanActivity {
    public static final int RESULT_DETECTED = 1100;

    @Override
    void onScanFinished(int code) {
        if (code == 0 && found > 0) {
            Notifier.show(getApplicationContext(), null);
            finishWith(RESULT_DETECTED);
        } else {
            super.onScanFinished(code);
        }
    }
}
