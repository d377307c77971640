/*
 * Handles a broadcast carrying an int result code: it reads the code from an extra, logs it, then
 * logs one more message picked by matching the code against the scan result constants of
 * ScanActivity and BackgroundScanActivity or the literal 1010. MainActivity_sample registers it as
 * not exported.
 */
package com.soltato.MobileRelay.SampleCrypto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.WellaVik.mVaccine.b2b2c.activity.ScanActivity;

public class CodeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        int flag = intent.getIntExtra(MainActivity_sample.decryptString(""), 0);

        Log.e(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString("") + flag);

        // Case labels must be distinct compile-time constants, so the imported result constants
        // and 1010 cannot share a value; unmatched codes log nothing further.
        switch (flag)
        {
            case ScanActivity.RESULT_CLEAN:
                Log.e(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
                break;

            case 1010:
                Log.e(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
                break;

            case BackgroundScanActivity.RESULT_DETECTED:
                Log.e(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
                break;

            case ScanActivity.RESULT_CANCELED_SCAN:
                Log.e(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
                break;

            case ScanActivity.RESULT_NOT_AVAILABLE:
                Log.e(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
                break;

            default:
                break;

        }

    }
}
