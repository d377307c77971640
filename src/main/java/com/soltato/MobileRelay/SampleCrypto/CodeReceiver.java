package com.soltato.MobileRelay.SampleCrypto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CodeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        int flag = intent.getIntExtra(MainActivity_sample.decryptString(""), 0);

        Log.e(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString("") + flag);

        switch (flag)
        {
            case 1000:
                Log.e(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
                break;

            case 1010:
                Log.e(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
                break;

            case 1100:
                Log.e(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
                break;

            case 1200:
                Log.e(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
                break;

            case 1240:
                Log.e(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
                break;

            default:
                break;

        }

    }
}
