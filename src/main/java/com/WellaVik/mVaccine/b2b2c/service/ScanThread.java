/*
 * Scans one app key with the SmartMedic engine on a background thread for OnInstallService. If a
 * virus name comes back, it records the detection in the DBManager database once and shows a
 * notification. The constructor opens the database on the caller's thread. run() holds a static
 * lock shared by every instance, so scans happen one at a time. After the scan, run() closes the
 * database, releases the lock and calls service.stop().
 */
package com.WellaVik.mVaccine.b2b2c.service;

import com.WellaVik.mVaccine.b2b2c.util.BannerEntry;
import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.mVaccine.b2b2c.util.DBManager;
import com.WellaVik.mVaccine.b2b2c.util.Notifier;
import com.WellaVik.mVaccine.b2b2c.util.StringTable;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.smartmedic.SmartMedicScanner;
import com.solrelia.smartmedic.VLog;
import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

final class ScanThread extends Thread {
    final OnInstallService service;
    private String appKey;
    private ReentrantLock lock;
    // one lock for every scan thread: they share the engine and the detection database
    private static final ReentrantLock scanLock = new ReentrantLock();
    private DBManager dbManager;

    @Override
    public void run() {
        // The lock is taken before engine init, so a second ScanThread blocks here until the first
        // one unlocks near the end of run().
        lock.lock();
        try {
            // 엔진 라이브러리 초기화
            SmartMedic.init(service.getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //예외처리 : 라이브러리 로드가 정상적으로 수행되지 않은경우
        if (!SmartMedicJni.loaded) {
        } else {
            VLog.log(service.tag, BannerEntry.get(""));
            //엔진 실행 클래스 SmartMedicScanner 객체 생성
            SmartMedicScanner sm = new SmartMedicScannerImpl(service.getApplicationContext());

            // 엔진 라이브러리 존재 여부 확인
            boolean engineIsNormal = false;
            // When no update is needed, engine health comes from SmartMedic.hasAbiLibrary.
            // Otherwise it is judged by whether a file exists in the app's library directory.
            if (!SmartMedic.needsUpdate(service.getApplicationContext())) {
                engineIsNormal = SmartMedic.hasAbiLibrary(service.getApplicationContext());
            } else {
                File smartMedicLibrary = new File(CommonUtil.getLibraryDir(service.getApplicationContext()) + StringTable.get(""));
                engineIsNormal = smartMedicLibrary.exists();
            }
            VLog.log(service.tag, BannerEntry.get("") + engineIsNormal);
            // Fallback mode is only turned off when the library check passed; otherwise the
            // scanner keeps whatever mode it was created with.
            if (engineIsNormal) {
                sm.setFallbackMode(false);
            }


            // 엔진 실행부분
            String virusName = sm.scan(appKey);
            // A null or empty result from scan means nothing was detected, so nothing is stored or
            // shown.
            if (virusName != null && !virusName.equals("")) {    // Virus found

                VLog.log(service.tag, StringTable.get("") + virusName);
                // 아직 기록되지 않은 경우에만 저장
                if (!dbManager.checkVList(appKey)) {
                    dbManager.insertVList("", appKey, virusName, BannerEntry.get(""));
                }
                Notifier.show(service, null);
            }
        }
        // The database is closed whether or not the engine library loaded, since the handle was
        // opened in the constructor regardless.
        if (dbManager != null) {
            dbManager.closeDatabase();
        }

        // The lock is released before service.stop(), so the next waiting scan can start while the
        // service winds down.
        this.lock.unlock();
        service.stop();
    }

    /**
     * Every instance uses the same static scanLock, so the serialisation is across all
     * ScanThreads, not per service. The database handle is requested with version 1.
     */
    ScanThread(OnInstallService service, String appKey) {
        this.service = service;
        this.appKey = appKey;
        this.lock = scanLock;
        dbManager = DBManager.getInstance(service.getApplicationContext(), StringTable.get(""), null, 1);
    }
}
