/*
 * Robolectric tests that drive the scanner app's jobs end to end and check their visible effects.
 * Before each test, setUp writes a pattern file that names BAD as malware and ROOT as a rooting
 * app, installs BAD, and resets the detection log. The tests then trigger scans through
 * activities, the package receiver and services, and check log rows, result codes, notifications,
 * broadcasts and toasts. Further tests cover the rooting checks, the version dialog, posting
 * detections to a local HTTP server and the banner task. Helpers run a scan and wait for its
 * worker thread, then drain the main looper so that work posted back to it takes effect.
 */
package com.WellaVik.mVaccine.b2b2c;

import static com.WellaVik.mVaccine.b2b2c.EngineFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.WellaVik.mVaccine.b2b2c.activity.ScanActivity;
import com.WellaVik.mVaccine.b2b2c.receiver.ScanReceiver;
import com.WellaVik.mVaccine.b2b2c.service.DetectionResultSendService;
import com.WellaVik.mVaccine.b2b2c.service.OnInstallService;
import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.mVaccine.b2b2c.util.DBManager;
import com.WellaVik.mVaccine.b2b2c.util.Global;
import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.FirstButtonClickListener;
import unnamed.FourthButtonClickListener;
import unnamed.SecondButtonClickListener;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Log opened by freshDb for this test; because the singleton is reset first, each test starts
     * from a newly opened log instead of a previous test's instance.
     */
    DBManager db;

    @Before
    public void setUp() throws Exception {
        // The pattern is written before anything runs, so every scan in a test finds engine data
        // unless the test deletes or rewrites the pattern file.
        standardEngine();
        // Only BAD is installed, so scans find exactly one match and rooting checks stay clean
        // unless a test also installs ROOT.
        install(BAD);
        db = freshDb();
    }

    @Test
    public void startEndsAtTheHiddenLayoutName() {
        ActivityController<MainActivity_sample> c = Robolectric.buildActivity(MainActivity_sample.class);
        // onCreate fails with Resources.NotFoundException, so the other tests build this activity
        // with get(), which skips the lifecycle, and call its methods directly.
        assertThrows(Resources.NotFoundException.class, c::create);
    }

    @Test
    public void buttonsLaunchTheScanScreensForResult() {
        MainActivity_sample a = Robolectric.buildActivity(MainActivity_sample.class).get();
        // A null View is enough here because the listener never reads its argument.
        new FirstButtonClickListener(a).onClick(null);
        // Robolectric removes each started-for-result intent from its queue as it is read, so the
        // later call on the same shadow returns the second button's intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(MainActivity_sample.REQUEST_CODE_SCAN, r.requestCode);
        new SecondButtonClickListener(a).onClick(null);
        assertEquals(BackgroundScanActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * setup() runs create, start and resume, which start the scan worker; waitFor then blocks
     * until that worker finishes.
     */
    private ScanActivity runScan(Class<? extends ScanActivity> cls) throws Exception {
        ScanActivity s = Robolectric.buildActivity(cls).setup().get();
        waitFor(s);
        return s;
    }

    private static void waitFor(ScanActivity s) throws Exception {
        // The worker thread is kept in a private field, so it is read by reflection; the join is
        // capped at 10 seconds so a stuck scan cannot hang the test.
        java.lang.reflect.Field f = ScanActivity.class.getDeclaredField("worker");
        f.setAccessible(true);
        ((Thread) f.get(s)).join(10000);
        // Drains tasks the worker posted to the main looper, such as setting the result, finishing
        // or starting the next screen, before the test asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fullScanLogsTheDetectionAndOpensTheResultScreen() throws Exception {
        ScanActivity s = runScan(ScanActivity.class);
        // The standard pattern lists BAD as malware and BAD is installed, so the scan must log it,
        // and exactly one row is expected because nothing else matches.
        assertTrue(db.checkVList(BAD));
        assertEquals(1, db.getVList().size());
        Intent next = shadowOf(s).getNextStartedActivity();
        // The result screen class is compared by its name as a string.
        assertEquals("com.WellaVik.mVaccine.b2b2c.activity.ResultLogActivity", next.getComponent().getClassName());
    }

    @Test
    public void cleanScanReturns1000AndBackgroundScanWithDetectionNotifies() throws Exception {
        // Without any malware or rooting lines the scan finds nothing, so it ends with code 1000
        // and finishes itself.
        writePattern("version=3", "libVersion=1");
        ScanActivity s = runScan(ScanActivity.class);
        assertEquals(1000, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());

        // The standard pattern is written again so the background scan matches BAD: it must end
        // with 1100 and post a notification under MESSAGE_ID1.
        standardEngine();
        ScanActivity b = runScan(BackgroundScanActivity.class);
        assertEquals(1100, shadowOf(b).getResultCode());
        assertNotNull(shadowOf(notifications()).getNotification(Global.MESSAGE_ID1));
    }

    @Test
    public void scanWithoutEngineDataEndsWith1240() throws Exception {
        // With the pattern file deleted, the result code is read right after setup with no wait
        // for the worker, and 1240 is expected.
        patternFile().delete();
        ScanActivity s = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertEquals(1240, shadowOf(s).getResultCode());
    }

    @Test
    public void installTimeScanLogsAndNotifies() throws Exception {
        // Package broadcasts carry the package as a package: URI, and the receiver is expected to
        // react to ACTION_PACKAGE_ADDED.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + BAD));
        new ScanReceiver().onReceive(app(), added);
        // Robolectric records a started service without running it, so the test builds
        // OnInstallService with the recorded intent and runs startCommand itself.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(OnInstallService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(OnInstallService.class, service).create().startCommand(0, 1);
        // Polls up to 100 times at 50 ms, about 5 seconds in total, because the service's
        // notification appears asynchronously; the loop stops early once it exists.
        for (int i = 0; i < 100 && shadowOf(notifications()).getNotification(Global.MESSAGE_ID1) == null; i++) {
            Thread.sleep(50);
        }
        // freshDb resets the singleton and opens the log again, so the check reads the rows the
        // service stored and not state held by the test's earlier instance.
        assertTrue(freshDb().checkVList(BAD));
        assertNotNull(shadowOf(notifications()).getNotification(Global.MESSAGE_ID1));
    }

    @Test
    public void debuggableComesFromTheDebuggableFlag() throws Exception {
        // Edits the app's own package info in place; FLAG_EXTRACT_NATIVE_LIBS is set while
        // FLAG_DEBUGGABLE is cleared, so only the debuggable bit decides the answer.
        android.content.pm.PackageInfo own = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        own.applicationInfo.flags = (own.applicationInfo.flags | android.content.pm.ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS)
                & ~android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(com.solrelia.smartmedic.SmartMedic.isDebuggable(app()));
        // Setting just the debuggable bit turns the result from false into true, which shows the
        // answer follows that flag alone.
        own.applicationInfo.flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(com.solrelia.smartmedic.SmartMedic.isDebuggable(app()));
    }

    @Test
    public void receiverIgnoresOtherActions() {
        // ACTION_PACKAGE_REMOVED must not start a service, so the started-service queue stays
        // empty.
        new ScanReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + BAD)));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void detectionNoticeServiceNotifiesAndBroadcasts1100() {
        // The service is run directly; it must post the MESSAGE_ID1 notification and send a
        // broadcast whose action is the app's package name, with 1100 as its int extra.
        Robolectric.buildService(DetectionResultSendService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(notifications()).getNotification(Global.MESSAGE_ID1));
        Intent sent = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(app().getPackageName(), sent.getAction());
        assertEquals(1100, sent.getIntExtra("", 0));
    }

    @Test
    public void rootingCheckNamesTheRootingApp() {
        // With ROOT installed, the pattern's rooting entry matches, so the fourth button must show
        // a toast.
        install(ROOT);
        MainActivity_sample a = Robolectric.buildActivity(MainActivity_sample.class).get();
        new FourthButtonClickListener(a).onClick(null);
        assertNotNull(ShadowToast.getLatestToast());
        // checkRooting reports "1" and writes the matched package into the first slot of the array
        // it is given.
        String[] extra = new String[2];
        assertEquals("1", CommonUtil.checkRooting(app(), true, extra, 0));
        assertEquals(ROOT, extra[0]);
    }

    @Test
    public void rootingCheckIsCleanWithoutRootingApps() {
        // With no rooting app installed, the check reports "0".
        assertEquals("0", CommonUtil.checkRooting(app(), true, new String[2], 1));
    }

    @Test
    public void timedRootingCheckStopsOnARootedDevice() throws Exception {
        // The debug flag is cleared again near the end of the test so that later tests run without
        // it.
        Global.debug = true;
        // no engine data: no verdict, the check goes on without a toast
        patternFile().delete();
        CommonUtil.startRootingCheckThread(app(), true, CommonUtil.ROOTING_YES);
        // The timer is set to 0 after the thread starts, and the 500 ms sleep plus a looper drain
        // give the check time to run and post any toast.
        CommonUtil.setTimerTimeForDebug(0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        // The first checker is stopped before the second run starts, so only one checker is
        // running at a time.
        CommonUtil.stopRootingCheckThread();

        // Engine data and ROOT are now present, so the check should find a rooted device and show
        // a toast.
        standardEngine();
        install(ROOT);
        CommonUtil.startRootingCheckThread(app(), true, CommonUtil.ROOTING_YES);
        CommonUtil.setTimerTimeForDebug(0);
        // Polls up to 100 times at 50 ms and drains the main looper each round, because the toast
        // is posted to the main looper from the check's own thread.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        CommonUtil.stopRootingCheckThread();
        Global.debug = false;
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void versionInfoShowsTheEngineVersions() {
        MainActivity_sample a = Robolectric.buildActivity(MainActivity_sample.class).get();
        a.showVersionInfo();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(d).getMessage().toString();
        // The dialog text is passed as the assertion message, so a failure prints it; the values
        // checked come from the standard pattern's version lines.
        assertTrue(msg, msg.contains("3") && msg.contains("1.2.3") && msg.contains("2026.12.01"));
    }

    @Test
    public void detectedMalwareIsPostedToTheResultServer() throws Exception {
        // Port 0 lets the system pick a free local port, which is read back from the server
        // address to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda store the request body, since the lambda can
        // only capture effectively final locals.
        final String[] body = new String[1];
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            body[0] = b.toString("UTF-8");
            // The handler answers 200 with a small JSON body so the sender receives a complete
            // response.
            byte[] out = "{\"\":\"404\"}".getBytes();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            ArrayList<Map<String, String>> virus = new ArrayList<>();
            Map<String, String> v = new HashMap<>();
            v.put("", BAD);
            virus.add(v);
            CommonUtil.sendDetectedMalware(app(), "http://127.0.0.1:" + server.getAddress().getPort() + "/", virus);
        } finally {
            server.stop(0);
        }
        // The body must be set because the server stops right after the call returns, so the POST
        // has to finish within the call; the body must be a JSON object.
        assertNotNull(body[0]);
        assertTrue(body[0], body[0].startsWith("{"));
    }

    @Test
    public void bannerTaskEndsAtItsHiddenUrlWithoutBanners() throws Exception {
        // A one-element array lets the anonymous listener record that it was called.
        final boolean[] called = new boolean[1];
        com.WellaVik.mVaccine.b2b2c.util.BannerListener l = new com.WellaVik.mVaccine.b2b2c.util.BannerListener() {
            public void onSetBannerImage(String type, java.util.List<android.graphics.Bitmap> images) { called[0] = true; }
            public void onExeBannerDownloadAsyncTask(String type, String[] files) { called[0] = true; }
        };
        android.os.AsyncTask<Integer, Integer, java.util.Properties> task = new com.WellaVik.mVaccine.b2b2c.util.MainBannerAsyncTask(l, app()).execute();
        // Polls up to 100 times at 20 ms and drains the main looper each round so the task can
        // reach FINISHED and run its completion step.
        for (int i = 0; i < 100 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The task must finish without calling either listener method and without adding any
        // bottom banners.
        assertFalse(called[0]);
        assertTrue(Global.mainBtmBanners.isEmpty());
    }

    /**
     * Shortcut to the system NotificationManager, whose shadow the tests query for posted
     * notifications.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
