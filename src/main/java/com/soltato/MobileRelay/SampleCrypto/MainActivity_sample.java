/*
 * Runs a sample screen for an on-device scanning library. onCreate writes the library's site,
 * license and debug settings, inflates the layout by name, registers two broadcast receivers on
 * the application context and gives this activity to seven button listeners. Scans started under
 * REQUEST_CODE_SCAN return through onActivityResult, and onDestroy unregisters both receivers.
 * Every key, message and action string comes from decryptString, whose output depends on the
 * calling method and class, so moving a call to another method changes the string it yields.
 */
package com.soltato.MobileRelay.SampleCrypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.WellaVik.mVaccine.b2b2c.activity.ScanActivity;
import com.WellaVik.mVaccine.b2b2c.receiver.ScanReceiver;
import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.mVaccine.b2b2c.util.Global;
import com.solrelia.smartmedic.core.Constants;

import java.io.File;

import unnamed.BackPressedNegativeListener;
import unnamed.BackPressedPositiveListener;
import unnamed.FifthButtonClickListener;
import unnamed.FirstButtonClickListener;
import unnamed.FourthButtonClickListener;
import unnamed.SecondButtonClickListener;
import unnamed.SeventhButtonClickListener;
import unnamed.SixthButtonClickListener;
import unnamed.ThirdButtonClickListener;
import unnamed.VersionInfoPositiveListener;

public class MainActivity_sample extends Activity {

	public static final int REQUEST_CODE_SCAN = 777;
	private static final int ALERT_NOTIFICATION_ID = 12345;
	private static final int SCAN_NOTIFICATION_ID = 123456;
	public BroadcastReceiver scanReceiver;
	public BroadcastReceiver codeReceiver;

	public Button firstButton;
	public Button secondButton;
	public Button thirdButton;
	public Button fourthButton;
	public Button fifthButton;
	public Button sixthButton;
	public Button seventhButton;

	private int count = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Library settings are written before super.onCreate and before any receiver or scan is
		// set up.
		Constants.site_id = "";
		Constants.license_key = "";
		Constants.debug = true;
		Global.debug = true;

		super.onCreate(savedInstanceState);

		// A lookup miss gives resource ID 0, and setContentView then throws.
		setContentView(getResourceId(decryptString(""), decryptString("")));

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(decryptString(""));
		iFilter.addAction(decryptString(""));
		iFilter.addAction(decryptString(""));
		iFilter.addAction(decryptString(""));
		iFilter.addDataScheme(decryptString(""));

		scanReceiver = new ScanReceiver();
		// Exported, so broadcasts from other apps matching these actions and data scheme reach
		// ScanReceiver; onDestroy unregisters it from the same application context.
		getApplication().registerReceiver(scanReceiver, iFilter, RECEIVER_EXPORTED);

		// A fresh filter keeps the second receiver from inheriting the first filter's actions and
		// data scheme; its only action is the package name plus a decoded suffix.
		iFilter = new IntentFilter();
		iFilter.addAction(getPackageName() + decryptString(""));

		codeReceiver = new CodeReceiver();
		// Not exported, so only broadcasts from this app reach CodeReceiver.
		getApplication().registerReceiver(codeReceiver, iFilter, RECEIVER_NOT_EXPORTED);

		firstButton = (Button)findViewById(R.id.button1);
		secondButton = (Button)findViewById(R.id.button2);
		thirdButton = (Button)findViewById(R.id.button3);
		fourthButton = (Button)findViewById(R.id.button4);
		fifthButton = (Button)findViewById(R.id.button5);
		sixthButton = (Button)findViewById(R.id.button6);
		seventhButton = (Button)findViewById(R.id.button7);

		firstButton.setOnClickListener(new FirstButtonClickListener(this));

		secondButton.setOnClickListener(new SecondButtonClickListener(this));
		
		thirdButton.setOnClickListener(new ThirdButtonClickListener(this));

		fourthButton.setOnClickListener(new FourthButtonClickListener(this));

		fifthButton.setOnClickListener(new FifthButtonClickListener(this));

		sixthButton.setOnClickListener(new SixthButtonClickListener(this));

		seventhButton.setOnClickListener(new SeventhButtonClickListener(this));
	}

	public void launchScan() {
		// Sixteen option extras follow; the result returns to onActivityResult under
		// REQUEST_CODE_SCAN.
		Intent intent = new Intent(this, ScanActivity.class);

		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), false);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), 0);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), false);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), false);
		startActivityForResult(intent, REQUEST_CODE_SCAN);
	}

	//background scan
	public void launchBackgroundScan() {
		// Twenty extras and the same request code as launchScan, so onActivityResult handles both
		// scans alike; keys here decode with this method's name, not launchScan's.
		Intent intent = new Intent(this, BackgroundScanActivity.class);

		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), false);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);

		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), 0);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), false);
		intent.putExtra(decryptString(""), false);
		intent.putExtra(decryptString(""), true);

		intent.putExtra(decryptString(""), false);
		intent.putExtra(decryptString(""), true);
		intent.putExtra(decryptString(""), false);
		intent.putExtra(decryptString(""), false);

		startActivityForResult(intent, REQUEST_CODE_SCAN);
	}
	
	public void showRootingStatus(int totalMethodCount)
	{
		String result;
		String[] arrayResult = new String[2];
		// Zero or negative counts are passed as 0; only slot 0 of the two-slot arrayResult is
		// read, as the prefix of one message.
		if(totalMethodCount > 0)
			result = CommonUtil.checkRooting(this, true, arrayResult, totalMethodCount);
		else
			result = CommonUtil.checkRooting(this, true, arrayResult, 0);

		String strResultCount = arrayResult[0];

		// The first matching result string picks the toast; equals is called on result, so
		// checkRooting must return non-null, and anything unmatched gets the last message.
		if(result.equals(decryptString("")))
			Toast.makeText(this, decryptString(""), Toast.LENGTH_SHORT).show();
		else if(result.equals(decryptString("")) || result.equals(decryptString("")))
			Toast.makeText(this, decryptString(""), Toast.LENGTH_SHORT).show();
		else if(result.equals(decryptString("")))
		{
			Toast.makeText(this, strResultCount+ decryptString(""), Toast.LENGTH_SHORT).show();
		}
		else if(result.equals(decryptString("")))
			Toast.makeText(this, decryptString(""), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, decryptString(""), Toast.LENGTH_SHORT).show();

	}
	
	public void showVersionInfo()
	{
		String strPattern = CommonUtil.getLocalPatternVersion(getApplicationContext());
		String strEngine = CommonUtil.getLocalEngineVersion(getApplicationContext());
		String strDate = CommonUtil.getDualEngineDate(getApplicationContext());

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

		alertbox.setPositiveButton(decryptString(""), new VersionInfoPositiveListener(this));
		alertbox.setMessage(decryptString("") + strPattern + decryptString("") + strDate + decryptString("") + strEngine);

		alertbox.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled, not-available and 1210 results close this activity; clean, 1010, other codes
		// and other request codes leave it open.
		if (requestCode == REQUEST_CODE_SCAN) {
			switch (resultCode) {
				case ScanActivity.RESULT_CANCELED_SCAN:
				case 1210:
				case ScanActivity.RESULT_NOT_AVAILABLE:
					finish();
					break;
				case ScanActivity.RESULT_CLEAN:
				case 1010:
					return;
			}
		}
	}

	/**
	 * Depth first because File.delete fails on a non-empty directory; returns false at the first
	 * child that cannot be removed, leaving the rest of that tree.
	 */
	private boolean deleteRecursive(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursive(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	private void clearCacheFiles() {
		File dir = getCacheDir();
		// The cache directory's parent is the app's data directory, so every top-level entry there
		// except the one name skipped below is removed; failures are ignored, so one does not stop
		// the rest.
		File downloadDir = new File(dir.getParent());

		if (downloadDir.exists()) {
			for (String file : downloadDir.list()) {
				if (!file.equals(decryptString("")))
				{
					deleteRecursive(new File(downloadDir, file));
				}
			}
		}
	}

	private void restartApp() {
		// The restart intent must be started before System.exit ends the process and all its
		// in-memory state, including the registered receivers.
		startActivity(Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent()));
		System.exit(0);
	}

	// public entry points to the private helpers
	public static void callClearCacheFiles(MainActivity_sample activity) {
		activity.clearCacheFiles();
	}

	public static void callRestartApp(MainActivity_sample activity) {
		activity.restartApp();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never leaves directly; the dialog cannot be cancelled, so
		// one of its two buttons must be picked.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(decryptString(""));
		builder.setMessage(decryptString(""))
				.setCancelable(false)
				.setPositiveButton(decryptString(""), new BackPressedPositiveListener(this))
				.setNegativeButton(decryptString(""), new BackPressedNegativeListener(this));

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (scanReceiver != null)
			getApplication().unregisterReceiver(scanReceiver);
		if (codeReceiver != null)
			getApplication().unregisterReceiver(codeReceiver);

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(decryptString(""));
		// cancel does nothing for an ID with no posted notification.
		mNotifyMgr.cancel(ALERT_NOTIFICATION_ID);
		mNotifyMgr.cancel(SCAN_NOTIFICATION_ID);

		Toast.makeText(getApplicationContext(), decryptString(""), Toast.LENGTH_SHORT).show();
		finish();
	}


	public int getResourceId (String pVariableName, String pResourcename){
		// The parameters come as type then name but getIdentifier takes name then type; the result
		// is 0 when this package has no such resource.
		return getResources().getIdentifier(pResourcename, pVariableName, getPackageName());
	}

	// XOR-decodes a string with a key built from the caller's method and class name
	public static String decryptString(Object obj)
	{
		// Frame 1 is the caller, as frame 0 is this method, so the key is the caller's method name
		// followed by its fully qualified class name.
		StackTraceElement localStackTraceElement = new LinkageError().getStackTrace()[1];
		String key = new StringBuffer(localStackTraceElement.getMethodName()).append(localStackTraceElement.getClassName()).toString();
		int lastKeyIndex = key.length() - 1;
		String str = (String)obj;
		int length = str.length();
		char[] arrayOfChar = new char[length];
		int keyIndex = lastKeyIndex;
		// Walks backwards in pairs, each pair sharing one key character taken from the key's end
		// and wrapping back there after index 0; the later character also gets 0x7A, the earlier
		// 0x4B. For five characters and key length K: positions 4 and 3 use key[K-1], 2 and 1 use
		// key[K-2], and 0 uses key[K-3] before j goes negative.
		for (int k = length - 1; k >= 0; )
		{
			int j = k - 1;
			arrayOfChar[k] = ((char) ((str.charAt(k) ^ key.charAt(keyIndex)) ^ 0x7A));
			if (j < 0) {
				break;
			}
			arrayOfChar[j] = ((char) ((str.charAt(j) ^ key.charAt(keyIndex)) ^ 0x4B));
			k = j - 1;
			keyIndex--;
			if (keyIndex < 0)
			{
				keyIndex = lastKeyIndex;
			}
		}
		return new String(arrayOfChar);
	}
}
