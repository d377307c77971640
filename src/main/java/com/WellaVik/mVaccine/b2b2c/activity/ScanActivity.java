/*
 * Scans every installed package on a worker thread while a TextView shows progress, then closes
 * with a result code for its caller. scanAll runs off the UI thread and reports through
 * runOnUiThread to onScanFinished. That method either ends the screen or opens ResultLogActivity,
 * whose code comes back through onActivityResult. The worker and the UI share canceled, which the
 * back key sets, and found, the count of detections.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.WellaVik.mVaccine.b2b2c.util.DBManager;
import com.WellaVik.mVaccine.b2b2c.util.StringTable;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.smartmedic.SmartMedicScanner;
import com.solrelia.smartmedic.VLog;
import com.solrelia.smartmedic.core.Util;

import java.util.List;

/**
 * Full scan of the installed packages. Detections go to the DB log; when something was found the
 * result screen opens and its result code is handed back, else RESULT_CLEAN.
 */
public class ScanActivity extends Activity {
    public static final int RESULT_CLEAN = 1000;
    public static final int RESULT_CANCELED_SCAN = 1200;
    public static final int RESULT_NOT_AVAILABLE = 1240;

    final String tag = getClass().getSimpleName();
    TextView status;
    Thread worker;
    /**
     * The UI thread writes this in onBackPressed and the worker's loop reads it, so it is
     * volatile.
     */
    volatile boolean canceled;
    /**
     * Counts the detections of this run, including packages already in the log; any value above
     * zero leads to the result screen.
     */
    int found;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        setContentView(status);
        // When the engine is not available, the screen ends before any thread starts.
        if (!Util.isAvailable(this, true)) {
            finishWith(RESULT_NOT_AVAILABLE);
            return;
        }
        worker = new Thread(new Runnable() {
            public void run() {
                final int code = scanAll();
                // onScanFinished touches views and starts activities, so it is posted to the UI
                // thread instead of running on the worker.
                runOnUiThread(new Runnable() {
                    public void run() {
                        onScanFinished(code);
                    }
                });
            }
        });
        worker.start();
    }

    /** @return 0 when the scan ran, else the result code that ends it */
    int scanAll() {
        // An init failure is only logged; the scan still goes on with whatever scanner getScanner
        // returns.
        try {
            SmartMedic.init(getApplicationContext());
        } catch (Exception e) {
            VLog.log(tag, e.toString());
        }
        SmartMedicScanner scanner = SmartMedic.getScanner(getApplicationContext());
        // getInstance returns the shared instance, so the name and version here only count on the
        // first call in the process.
        DBManager db = DBManager.getInstance(getApplicationContext(), StringTable.get(""), null, 1);
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        // canceled is checked before each package, so a back press stops the scan after the
        // package being scanned.
        for (int i = 0; i < packages.size() && !canceled; i++) {
            final String pkg = packages.get(i).packageName;
            final int n = i + 1;
            final int total = packages.size();
            // The progress text shows position, total and package name, e.g. 3/120 followed by the
            // third package's name.
            runOnUiThread(new Runnable() {
                public void run() {
                    status.setText(n + "/" + total + " " + pkg);
                }
            });
            String virus = scanner.scan(pkg);
            // Null or empty means clean; any other string is taken as the virus name.
            if (virus != null && !virus.equals("")) {
                found++;
                // checkVList keeps the log at one row per package, even when the package is
                // detected on many scans.
                if (!db.checkVList(pkg)) {
                    db.insertVList("", pkg, virus, StringTable.get(""));
                }
            }
        }
        // A return of 0 tells onScanFinished that the scan ran to the end.
        return canceled ? RESULT_CANCELED_SCAN : 0;
    }

    void onScanFinished(int code) {
        // Example: a run that finds 2 of 50 packages returns 0 with found at 2 and opens the
        // result screen; a run that finds none ends with RESULT_CLEAN (1000).
        if (code != 0) {
            finishWith(code);
        } else if (found > 0) {
            Intent intent = new Intent(this, ResultLogActivity.class);
            // The caller's extras go on to the result screen unchanged.
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivityForResult(intent, ResultLogActivity.REQUEST_CODE_ALL);
        } else {
            finishWith(RESULT_CLEAN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result screen's code becomes this screen's own result.
        if (requestCode == ResultLogActivity.REQUEST_CODE_ALL) {
            finishWith(resultCode);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close the screen; it only asks the worker to stop,
        // and the scan then ends with RESULT_CANCELED_SCAN.
        canceled = true;
    }

    void finishWith(int code) {
        // The result is set before finish() so that the caller's onActivityResult receives it.
        setResult(code);
        finish();
    }
}
