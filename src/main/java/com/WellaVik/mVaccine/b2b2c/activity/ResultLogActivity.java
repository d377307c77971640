/*
 * Shows the installed packages recorded as flagged in a DBManager table, lets the user start
 * removal of the pending ones, and keeps the list, the table, the notifications and the returned
 * result in step as packages disappear. onCreate and onResume both rebuild packageList from
 * dbManager.renewalVList over getVList and enrich each map through loadBaseInfo before giving it
 * to a ResultListAdapter. cureApp starts one activity per pending entry, using the list index as
 * request code, and onActivityResult then checks those indexes against the PackageManager and
 * deletes entries whose package is gone. Results leave through setResultCode, and a start
 * notification and a result notification, under two fixed IDs, cancel each other when posted.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.WellaVik.mVaccine.b2b2c.KeyTable;
import com.WellaVik.mVaccine.b2b2c.util.DBManager;
import com.WellaVik.mVaccine.b2b2c.util.Global;
import com.WellaVik.mVaccine.b2b2c.util.NotificationHelper;
import com.WellaVik.mVaccine.b2b2c.util.Notifier;
import com.WellaVik.mVaccine.b2b2c.util.StringTable;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Activity whose state is mostly launch options copied from intent extras in onCreate and handed
 * on again by runStartNotification.
 */
public final class ResultLogActivity extends Activity {

    /**
     * runStartNotification posts under START_NOTIFICATION_ID and cancels RESULT_NOTIFICATION_ID,
     * and runResultLogNotification does the reverse, so these two calls leave at most one of the
     * pair showing.
     */
    private static final int START_NOTIFICATION_ID = 12345;
    private static final int RESULT_NOTIFICATION_ID = 123456;


    /**
     * Static, so it is shared by every instance; onDestroy closes it but does not reset the field,
     * so a later onCreate skips getInstance and reuses the same object.
     */
    private static DBManager dbManager = null;

    private ListView               listView;
    private Button                 cureButton;
    private Button                 closeButton;
    static String                  logTag = "";

    /**
     * Holds one Map per flagged package; list positions double as request codes in cureApp and
     * onActivityResult.
     */
    ArrayList                      packageList;
    NotificationManager            notificationManager;

    /**
     * Lowest list index found pending by cureApp, or -1; onActivityResult acts only when the
     * result for this request code arrives, and then checks every pending index in one pass.
     */
    int pendingRequestIndex = -1;
    /**
     * Request codes as decimal strings, added in descending order by cureApp.
     */
    ArrayList pendingIndexes;

    public static final int REQUEST_CODE_ALL = 777;

    String source;
    private String resultAction = "";
    /**
     * runStartNotification sends message 20 to this handler after 2000 ms when scheduleClose is
     * set.
     */
    Handler                        handler = new ResultHandler(this);
    private boolean                keepAlive;
    private boolean                hideList;
    private boolean                quiet;
    private boolean                showBack;
    private boolean                silent;
    private boolean                resultPending;
    private boolean                forceCure;
    private boolean                forwardedFlag;
    boolean                        wasCured;
    private boolean                autoFinish;
    boolean                        directExit;
    private boolean                highPriority;
    private boolean                showStartNotice;
    private boolean                fromNotification;
    boolean                        showStartNotification;
    private boolean                scheduleClose;
    private boolean                fromStart;
    private boolean                showResultPage;
    AlertDialog dialog;

    public static final String EXTRA_EMPTY_KEY = "";

    /**
     * Reads the launch options, loads the flagged list and wires both buttons. The extras differ
     * in default: showStartNotice, fromNotification, fromStart, showResultPage, showBack and
     * directExit default to true, the rest to false, so a caller must pass false explicitly to
     * turn those six off.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResourceId(StringTable.decode(""), KeyTable.decode("")));
        // Passing 0 for both animations suppresses the transition when this activity appears.
        overridePendingTransition(0, 0);
        if (dbManager == null) {
            dbManager = DBManager.getInstance(getApplicationContext(), StringTable.decode(""), null, 1);
        }
        final Intent intent = getIntent();
        this.source = intent.getStringExtra(KeyTable.decode(""));
        this.showStartNotice = intent.getBooleanExtra(StringTable.decode(""), true);
        this.fromNotification = intent.getBooleanExtra(KeyTable.decode(""), true);
        this.fromStart = intent.getBooleanExtra(StringTable.decode(""), true);
        this.showResultPage = intent.getBooleanExtra(KeyTable.decode(""), true);
        this.keepAlive = intent.getBooleanExtra(StringTable.decode(""), false);
        this.hideList = intent.getBooleanExtra(KeyTable.decode(""), false);
        this.quiet = intent.getBooleanExtra(StringTable.decode(""), false);
        this.showBack = intent.getBooleanExtra(KeyTable.decode(""), true);
        this.autoFinish = intent.getBooleanExtra(StringTable.decode(""), false);
        this.silent = intent.getBooleanExtra(KeyTable.decode(""), false);
        this.resultPending = intent.getBooleanExtra(StringTable.decode(""), false);
        this.forceCure = intent.getBooleanExtra(KeyTable.decode(""), false);
        this.forwardedFlag = intent.getBooleanExtra(StringTable.decode(""), false);
        this.wasCured = intent.getBooleanExtra(KeyTable.decode(""), false);
        this.directExit = intent.getBooleanExtra(StringTable.decode(""), true);
        this.highPriority = intent.getBooleanExtra(KeyTable.decode(""), false);
        this.scheduleClose = intent.getBooleanExtra(StringTable.decode(""), false);
        this.showStartNotification = intent.getBooleanExtra(KeyTable.decode(""), false);
        this.resultAction = intent.getStringExtra(StringTable.decode(""));
        final PackageManager pm = getApplicationContext().getPackageManager();
        // renewalVList gets the PackageManager along with the stored rows, so the list it returns
        // is built against what is currently installed.
        this.packageList = ResultLogActivity.dbManager.renewalVList(pm, ResultLogActivity.dbManager.getVList());
        if (Global.debug) {
            Log.d(ResultLogActivity.logTag, KeyTable.decode("") + this.packageList.size());
        }
        // With nothing flagged the result is reported as clean and notifications are reset, but
        // the activity still goes on to show an empty list.
        if (this.packageList.size() < 1) {
            cancelNotifications();
            setResultCode(ScanActivity.RESULT_CLEAN);
        }
        this.listView = (ListView)findViewById(android.R.id.list);
        this.cureButton = (Button)findViewById(getResourceId(StringTable.decode(""), KeyTable.decode("")));
        this.cureButton.setOnClickListener(new CureClickListener(this));
        this.closeButton = (Button)findViewById(getResourceId(StringTable.decode(""), KeyTable.decode("")));
        this.closeButton.setOnClickListener(new CloseClickListener(this));
        if (this.packageList != null) {
            // Drop entries whose package can no longer be read
            for (int i = 0; i < this.packageList.size(); ++i) {
                // Above 100 entries, icons are not loaded to keep memory down; the size is re-read
                // on each pass, so removals can drop the list back under the threshold midway and
                // later entries then get icons.
                if (this.packageList.size() > 100) {
                    if (!loadBaseInfo((Map)this.packageList.get(i), false)) {
                        // Decrementing i keeps the loop on the entry that shifted into the removed
                        // slot; removing index 3 of 5 sets i to 2, the increment brings it back to
                        // 3, which now holds the former index 4.
                        this.packageList.remove(i--);
                    }
                }
                else if (!loadBaseInfo((Map)this.packageList.get(i), true)) {
                    this.packageList.remove(i--);
                }
            }
            if (Global.debug) {
                Log.d(ResultLogActivity.logTag, StringTable.decode("") + this.packageList.size());
            }
            final ResultListAdapter adapter = new ResultListAdapter(this, this, this.getResourceId(KeyTable.decode(""), StringTable.decode("")), this.packageList);
            // A failure while attaching the adapter is printed and swallowed, leaving the list
            // without an adapter rather than ending onCreate.
            try {
                this.listView.setAdapter(adapter);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The count view is looked up by name and may be absent from the layout, hence the null
        // check before writing a prefix, the size and a string resource.
        final TextView resultCount = (TextView)findViewById(this.getResourceId(KeyTable.decode(""), StringTable.decode("")));
        if (resultCount != null) {
            resultCount.setText(KeyTable.decode("") + this.packageList.size() + this.getString(this.getResourceId(StringTable.decode(""), KeyTable.decode(""))));
        }
    }

    /**
     * Two descending passes over the list. The first leaves pendingRequestIndex at the lowest
     * index whose status matches the pending value. The second launches one activity per matching
     * entry, built from a fixed action and a URI ending in the package name, with the index as
     * request code. pendingIndexes is replaced on each call, so results of an earlier round are no
     * longer tracked.
     */
    void cureApp() {
        if (Global.debug) {
            Log.d(ResultLogActivity.logTag, StringTable.decode(""));
        }
        this.pendingRequestIndex = -1;
        // Scanning downward and overwriting on each match leaves the lowest matching index; with
        // matches at 4 and 1, the value ends at 1.
        for (int i = this.packageList.size() - 1; i >= 0; --i) {
            final Map map = (Map)this.packageList.get(i);
            final String pstatus = (String)map.get(KeyTable.decode(""));
            if (pstatus.equals("")) {
                this.pendingRequestIndex = i;
            }
        }
        this.pendingIndexes = new ArrayList();
        for (int i = this.packageList.size() - 1; i >= 0; --i) {
            final Map map = (Map)this.packageList.get(i);
            final String pstatus = (String)map.get(StringTable.decode(""));
            if (pstatus.equals("")) {
                final String packageName = (String)map.get(KeyTable.decode(""));
                if (Global.debug) {
                    Log.d("", StringTable.decode("") + packageName);
                }
                this.pendingIndexes.add(String.valueOf(i));
                final Intent intent = new Intent(KeyTable.decode(""), Uri.parse(StringTable.decode("") + packageName));
                this.startActivityForResult(intent, i);
            }
        }
    }

    /**
     * Rebuilds the list from the database on every resume, which also happens right after
     * onCreate. Unlike onCreate, entries for which loadBaseInfo fails are kept, so unreadable
     * packages can reappear here.
     */
    @Override
    protected void onResume() {
        if (Global.debug) {
            Log.d(ResultLogActivity.logTag, StringTable.decode("") + this.packageList);
        }
        final PackageManager pm = this.getApplicationContext().getPackageManager();
        this.packageList = ResultLogActivity.dbManager.renewalVList(pm, ResultLogActivity.dbManager.getVList());
        if (Global.debug) {
            Log.d(ResultLogActivity.logTag, KeyTable.decode("") + this.packageList.size());
        }
        if (this.packageList.size() < 1) {
            cancelNotifications();
            setResultCode(ScanActivity.RESULT_CLEAN);
        }
        if (this.packageList != null) {
            for (int i = 0; i < this.packageList.size(); ++i) {
                if (this.packageList.size() > 100) {
                    loadBaseInfo((Map)this.packageList.get(i), false);
                }
                else {
                    loadBaseInfo((Map)this.packageList.get(i), true);
                }
            }
            final ResultListAdapter adapter = new ResultListAdapter(this, this, this.getResourceId(StringTable.decode(""), KeyTable.decode("")), this.packageList);
            this.listView.setAdapter(adapter);
        }
        super.onResume();
    }

    /**
     * Looks up the package, opens its APK at sourceDir only to read its length through the file
     * channel, then stores the path, the size as a decimal string (2345678 bytes becomes
     * "2345678"), the label and, if asked, the icon Drawable into the same map. Any exception,
     * including an unknown package or an unreadable file, gives false; values put before the
     * failure stay in the map.
     */
    boolean loadBaseInfo(final Map info, final boolean includeIcon) {
        final String packageName = (String)info.get(KeyTable.decode(""));
        try {
            final ApplicationInfo ai = this.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
            final FileInputStream fs = new FileInputStream(ai.sourceDir);
            final long apkSize = fs.getChannel().size();
            info.put(StringTable.decode(""), ai.sourceDir);
            info.put(KeyTable.decode(""), String.valueOf(apkSize));
            info.put(StringTable.decode(""), ai.loadLabel(this.getPackageManager()).toString());
            if (includeIcon) {
                info.put(KeyTable.decode(""), ai.loadIcon(this.getPackageManager()));
            }
            fs.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Item IDs 10 and 11 are the ones added in onPrepareOptionsMenu.
        switch (item.getItemId()) {
            case 10: {
                this.cureApp();
                return true;
            }
            case 11: {
                // With directExit the screen closes at once reporting a detection; otherwise the
                // user is asked first.
                if (this.directExit) {
                    this.setResultCode(BackgroundScanActivity.RESULT_DETECTED);
                    this.finish();
                    break;
                }
                this.showIsCureDialog();
                break;
            }
        }
        return false;
    }

    /**
     * Removes one key from the given map in place and returns that same map; callers here ignore
     * the return value and rely on the mutation.
     */
    Map loadBaseInfo_noti(final Map info) {
        final String packageName = (String)info.get(KeyTable.decode(""));
        try {
            info.remove(StringTable.decode(""));
            return info;
        }
        catch (Exception e) {
            e.printStackTrace();
            return info;
        }
    }

    /**
     * Reacts only to the result whose request code is pendingRequestIndex. For each pending index
     * it asks the PackageManager whether the package still exists: if so it optionally broadcasts
     * and moves on; if not, the row is deleted from the table, the entry leaves the list,
     * remaining entries are refreshed, and the activity either finishes with code 1010 when the
     * list is empty or updates its notifications and list view.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Global.debug) {
            Log.d(ResultLogActivity.logTag, StringTable.decode(""));
        }
        if (this.pendingRequestIndex > -1 && this.pendingRequestIndex == requestCode) {
            if (Global.debug) {
                Log.d(ResultLogActivity.logTag, KeyTable.decode("") + this.pendingRequestIndex);
            }
            if (Global.debug) {
                Log.d(ResultLogActivity.logTag, StringTable.decode("") + requestCode);
            }
            final PackageManager pm = this.getPackageManager();
            for (int i = 0; i < this.pendingIndexes.size(); ++i) {
                final int thisrequestCode = Integer.parseInt((String)this.pendingIndexes.get(i));
                if (Global.debug) {
                    Log.d(ResultLogActivity.logTag, KeyTable.decode("") + thisrequestCode);
                }
                // pendingIndexes was filled in descending order, so removals here go from high to
                // low and each later index still points at the same map; with pending [5, 2],
                // removing index 5 does not shift index 2.
                final Map info = (Map)this.packageList.get(thisrequestCode);
                final String packageName = (String)info.get(StringTable.decode(""));
                if (Global.debug) {
                    Log.d(ResultLogActivity.logTag, KeyTable.decode("") + packageName);
                }
                try {
                    final PackageInfo alivePackageinfo = pm.getPackageInfo(packageName, 0);
                    if (alivePackageinfo != null) {
                        if (Global.useBroadcast) {
                            sendBroadcastExtra(StringTable.decode(""));
                            continue;
                        }
                        continue;
                    }
                    else {
                        // A null PackageInfo is routed into the same removal path as a package
                        // that is not found.
                        throw new Exception();
                    }
                }
                catch (Exception e) {
                    // The package is gone, so it was uninstalled
                    final String vaccineId = (String)info.get(KeyTable.decode(""));
                    // Removes the flagged row by its stored identifier so the entry does not come
                    // back on the next renewalVList.
                    ResultLogActivity.dbManager.deleteVList(vaccineId);
                    this.packageList.remove(thisrequestCode);
                    if (!this.directExit) {
                        for (int j = 0; j < this.packageList.size(); ++j) {
                            // Strips that key from every remaining entry before loadBaseInfo fills
                            // their details again.
                            loadBaseInfo_noti((Map)this.packageList.get(j));
                        }
                        for (int j = 0; j < this.packageList.size(); ++j) {
                            if (this.packageList.size() > 100) {
                                loadBaseInfo((Map)this.packageList.get(j), false);
                            }
                            else {
                                loadBaseInfo((Map)this.packageList.get(j), true);
                            }
                        }
                    }
                    if (Global.useBroadcast) {
                        sendBroadcastExtra(StringTable.decode(""));
                    }
                    if (this.packageList.size() < 1) {
                        // The result is set before finish so the caller receives it;
                        // cancelNotifications still runs afterwards because finish does not end
                        // the current method.
                        setResultCode(1010);
                        this.finish();
                        cancelNotifications();
                    }
                    else {
                        if (!this.directExit) {
                            runResultLogNotification();
                        }
                        if (KeyTable.decode("").equals(this.source)) {
                            (this.notificationManager = (NotificationManager)this.getSystemService(StringTable.decode(""))).cancel(RESULT_NOTIFICATION_ID);
                        }
                    }
                    // A new adapter is attached so the view matches the shortened list.
                    final ResultListAdapter adapter = new ResultListAdapter(this, this, this.getResourceId(KeyTable.decode(""), StringTable.decode("")), this.packageList);
                    this.listView.setAdapter(adapter);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Called each time the menu is shown, so clearing first keeps the two items from piling
        // up.
        menu.clear();
        menu.add(1, 10, 1, this.getString(this.getResourceId(KeyTable.decode(""), StringTable.decode(""))));
        menu.add(1, 11, 1, this.getString(this.getResourceId(KeyTable.decode(""), StringTable.decode(""))));
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Suppresses the exit animation when this activity is paused.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back is intercepted: with directExit the activity finishes with 1230 if wasCured is set,
        // otherwise with a detection code; without it the confirmation dialog appears and the
        // activity stays open.
        if (Global.useBroadcast) {
            sendBroadcastExtra(StringTable.decode(""));
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        if (this.directExit) {
            if (this.wasCured) {
                setResultCode(1230);
            }
            else {
                setResultCode(BackgroundScanActivity.RESULT_DETECTED);
            }
            super.finish();
        }
        else {
            this.showIsCureDialog();
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its two buttons; it is kept
     * in a field so onBackPressed and onDestroy can dismiss it.
     */
    public void showIsCureDialog() {
        this.dialog = new AlertDialog.Builder(this).setTitle("").setMessage(this.getString(this.getResourceId(StringTable.decode(""), KeyTable.decode("")))).setCancelable(false).setPositiveButton(this.getString(this.getResourceId(StringTable.decode(""), KeyTable.decode(""))), new CureDialogListener(this)).setNegativeButton(this.getString(this.getResourceId(StringTable.decode(""), KeyTable.decode(""))), new CancelDialogListener(this)).create();
        // Showing a dialog on an activity that is finishing would attach it to a window that is
        // going away, so that case is skipped.
        if (!this.isFinishing() && this.dialog != null) {
            this.dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here avoids leaking the dialog's window when the activity is destroyed.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        if (ResultLogActivity.dbManager != null) {
            ResultLogActivity.dbManager.closeDatabase();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Resets notifications once nothing is flagged. The start notification is cancelled only for
     * the matching source; then, unless directExit is set, either a fresh start notification is
     * posted, which itself cancels the result one, or the result notification is cancelled
     * directly.
     */
    private void cancelNotifications() {
        if (StringTable.decode("").equals(this.source)) {
            (this.notificationManager = (NotificationManager)this.getSystemService(KeyTable.decode(""))).cancel(START_NOTIFICATION_ID);
        }
        if (!this.directExit && this.showStartNotification) {
            this.runStartNotification();
        }
        else if (!this.directExit) {
            (this.notificationManager = (NotificationManager)this.getSystemService(StringTable.decode(""))).cancel(RESULT_NOTIFICATION_ID);
        }
    }

    /**
     * Posts the result notification that reopens this activity with the current source. Before
     * building it, one key is stripped from each list entry through loadBaseInfo_noti. The icon
     * name depends on whether the device runs API 21 or later, and the start notification is
     * cancelled before the result one is posted.
     */
    public void runResultLogNotification() {
        final String contentTitle = this.getString(this.getResourceId(KeyTable.decode(""), StringTable.decode("")));
        final String contentText = this.getString(this.getResourceId(KeyTable.decode(""), StringTable.decode("")));
        final String contentDesc = this.getString(this.getResourceId(KeyTable.decode(""), StringTable.decode("")));
        final Intent notificationIntent = new Intent(this, ResultLogActivity.class);
        if (this.packageList != null) {
            for (int i = 0; i < this.packageList.size(); ++i) {
                final Map cInfo = (Map)this.packageList.get(i);
                this.loadBaseInfo_noti(cInfo);
            }
        }
        notificationIntent.putExtra(KeyTable.decode(""), this.source);
        notificationIntent.putExtra(StringTable.decode(""), false);
        // The same flag combination is used in runStartNotification.
        notificationIntent.addFlags(872415232);
        final String collapseKey = KeyTable.decode("");
        String appDefinedKey = collapseKey;
        if (Build.VERSION.SDK_INT >= 21) {
            appDefinedKey = StringTable.decode("");
        }
        // Request code 0 with an immutable PendingIntent; the extras are fixed at creation.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        final Notification n = NotificationHelper.create(this.getApplicationContext(), contentIntent, contentText, contentTitle, contentDesc, this.getResourceId(KeyTable.decode(""), appDefinedKey), this.highPriority, this.silent);
        (this.notificationManager = (NotificationManager)this.getSystemService(StringTable.decode(""))).cancel(START_NOTIFICATION_ID);
        this.notificationManager.notify(RESULT_NOTIFICATION_ID, n);
    }

    /**
     * Resolves a resource by name at runtime; getIdentifier returns 0 when nothing matches, and
     * callers pass that on unchanged.
     */
    public int getResourceId(final String type, final String resName) {
        return this.getResources().getIdentifier(resName, type, this.getPackageName());
    }

    private void sendBroadcastExtra(final String eventType) {
        // Broadcasts only when both the source matches and broadcasting is enabled, sending an
        // intent with a fixed action and the event type as its one extra.
        if (KeyTable.decode("").equals(this.source) && Global.useBroadcast) {
            final Intent in = new Intent();
            in.setAction("");
            in.putExtra(StringTable.decode(""), eventType);
            sendBroadcast(in);
        }
    }

    /**
     * Loads an image bundled as a classpath resource next to the given class, under a fixed prefix
     * plus resName; the stream is closed after BitmapDrawable has decoded it, and a missing
     * resource yields a null stream that is not closed.
     */
    public static Drawable loadDrawable(final Class pathIdx, final String resName) {
        final InputStream in = pathIdx.getResourceAsStream(KeyTable.decode("") + resName);
        final Drawable d = new BitmapDrawable(in);
        if (in != null) {
            try {
                in.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return d;
    }

    /**
     * Posts the start notification that reopens BackgroundScanActivity, forwarding the source and
     * every launch option read in onCreate so the scan starts again with the same settings. It
     * cancels the result notification and, when scheduleClose is set, queues message 20 two
     * seconds later.
     */
    public void runStartNotification() {
        final String contentTitle = this.getString(this.getResourceId(KeyTable.decode(""), StringTable.decode("")));
        final String contentText = this.getString(this.getResourceId(KeyTable.decode(""), StringTable.decode("")));
        final String contentDesc = this.getString(this.getResourceId(KeyTable.decode(""), StringTable.decode("")));
        final Intent notificationIntent = new Intent(this, BackgroundScanActivity.class);
        notificationIntent.putExtra(KeyTable.decode(""), this.source);
        notificationIntent.putExtra(StringTable.decode(""), false);
        notificationIntent.putExtra(KeyTable.decode(""), this.showStartNotice);
        notificationIntent.putExtra(StringTable.decode(""), this.fromNotification);
        notificationIntent.putExtra(KeyTable.decode(""), this.fromStart);
        notificationIntent.putExtra(StringTable.decode(""), this.showResultPage);
        notificationIntent.putExtra(KeyTable.decode(""), this.quiet);
        notificationIntent.putExtra(StringTable.decode(""), this.keepAlive);
        notificationIntent.putExtra(KeyTable.decode(""), this.hideList);
        notificationIntent.putExtra(StringTable.decode(""), this.showBack);
        notificationIntent.putExtra(KeyTable.decode(""), this.silent);
        notificationIntent.putExtra(StringTable.decode(""), this.autoFinish);
        notificationIntent.putExtra(KeyTable.decode(""), this.forceCure);
        notificationIntent.putExtra(StringTable.decode(""), this.forwardedFlag);
        notificationIntent.addFlags(872415232);
        final String collapseKey = KeyTable.decode("");
        String appDefinedKey = collapseKey;
        if (Build.VERSION.SDK_INT >= 21) {
            appDefinedKey = StringTable.decode("");
        }
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        final Notification n = NotificationHelper.create(this.getApplicationContext(), contentIntent, contentText, contentTitle, contentDesc, this.getResourceId(KeyTable.decode(""), appDefinedKey), this.highPriority, this.silent);
        (this.notificationManager = (NotificationManager)this.getSystemService(StringTable.decode(""))).notify(START_NOTIFICATION_ID, n);
        this.notificationManager.cancel(RESULT_NOTIFICATION_ID);
        if (this.scheduleClose) {
            this.handler.sendEmptyMessageDelayed(20, 2000L);
        }
    }

    void setResultCode(final int resultCode) {
        // When resultAction matches a fixed value, ignoring case, the code is delivered through
        // Notifier instead of setResult; a missing extra leaves resultAction null and falls
        // through to setResult. Codes passed here include RESULT_CLEAN, RESULT_DETECTED, 1010 and
        // 1230.
        if (this.resultAction != null && this.resultAction.equalsIgnoreCase(KeyTable.decode(""))) {
            Notifier.sendResult(this.getApplicationContext(), resultCode);
        }
        else {
            this.setResult(resultCode);
        }
    }
}
