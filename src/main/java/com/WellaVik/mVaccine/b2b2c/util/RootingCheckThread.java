package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.solrelia.smartmedic.VLog;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;
import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

/**
 * Background rooting check: runs CommonUtil.checkRooting every timer period until it is stopped or
 * the timeout passes, and acts by its mode on the engine's rooting-app or su verdict; any other result
 * (clean, or no engine data) keeps the timer going. lookup() is a hidden-string decoder.
 */
public class RootingCheckThread extends Thread {
    private final Context context;
    private final boolean deepScan;
    private int mode = CommonUtil.ROOTING_YES;
    private long timeout = 0;          // ms, 0 = no limit
    private long timerTime = 60;       // seconds between checks
    private volatile boolean running = true;
    volatile String lastResult;

    public RootingCheckThread(Context context, boolean deepScan) {
        this.context = context.getApplicationContext();
        this.deepScan = deepScan;
    }

    public static String lookup(String s) {
        return MainActivity_sample.decryptString(s);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setTimerTime(long seconds) {
        this.timerTime = seconds;
    }

    public void stopCheck() {
        running = false;
        interrupt();
    }

    public void release() {
        lastResult = null;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        while (running) {
            lastResult = CommonUtil.checkRooting(context, deepScan);
            VLog.log(getClass().getSimpleName(), lookup("") + lastResult);
            if (SmartMedicScannerImpl.ROOTING_APP.equals(lastResult) || SmartMedicScannerImpl.ROOTING_SU.equals(lastResult)) {
                onRooted();
                return;
            }
            if (timeout > 0 && System.currentTimeMillis() - start >= timeout) {
                return;
            }
            try {
                Thread.sleep(timerTime * 1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void onRooted() {
        if (mode == CommonUtil.ROOTING_EXIT_APP) {
            Process.killProcess(Process.myPid());
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Global.ToastMessage(context, Global.MVACCINE_CHECK_RT);
                }
            });
        }
    }
}
