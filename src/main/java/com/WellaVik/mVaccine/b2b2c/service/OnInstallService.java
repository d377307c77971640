package com.WellaVik.mVaccine.b2b2c.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Install-time scan: scans the package named by the start intent's data (package:NAME) on a ScanThread.
 */
public final class OnInstallService extends Service {
    final String tag = OnInstallService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getData() != null) {
            new ScanThread(this, intent.getData().getSchemeSpecificPart()).start();
        } else {
            stop();
        }
        return START_NOT_STICKY;
    }

    void stop() {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
