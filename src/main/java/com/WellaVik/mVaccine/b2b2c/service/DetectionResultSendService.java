/*
 * Shows a detection notification through Notifier, passing BackgroundScanActivity.RESULT_DETECTED,
 * each time the service is started, then stops itself straight away. It has no binding and does no
 * other work in onStartCommand.
 */
package com.WellaVik.mVaccine.b2b2c.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.WellaVik.mVaccine.b2b2c.activity.ResultLogActivity;
import com.WellaVik.mVaccine.b2b2c.util.Notifier;
import com.WellaVik.mVaccine.b2b2c.util.BannerEntry;

public final class DetectionResultSendService extends Service {
    private final String tag = DetectionResultSendService.class.getSimpleName();

    /**
     * 결과 로그 화면 실행
     */
    private void startResultActivity() {
        Intent intent = new Intent(this, ResultLogActivity.class);
        intent.putExtra(BannerEntry.get(""), BannerEntry.get(""));
        intent.putExtra(BannerEntry.get(""), false);
        intent.putExtra(BannerEntry.get(""), false);
        intent.putExtra(BannerEntry.get(""), false);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Notifier.show(this, BackgroundScanActivity.RESULT_DETECTED);
        // Notifier.show has already returned by this point, so the service has nothing left to do
        // and ends itself.
        stopSelf();

        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed, so no stale notification is shown without a new start request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
