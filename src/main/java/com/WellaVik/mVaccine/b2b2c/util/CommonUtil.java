/*
 * Gathers static helpers for the app: it persists settings to a properties file and a serialized
 * list of maps in the app's files directory, runs the SmartMedic rooting scan, answers package,
 * network and emulator questions, and posts JSON reports to a server. Each scanning entry point
 * first sets SmartMedicJni.checkSUFile, and one also sets SmartMedic.integrityCheckEnabled, then
 * delegates to one of three private runners. All three runners hold checkRootLock around
 * SmartMedic.init and the scanner call. The background check is one RootingCheckThread kept in a
 * static field. The report senders block on HttpPostThread.join and then read the thread's result
 * JSON.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.WellaVik.mVaccine.b2b2c.KeyTable;
import com.solrelia.smartmedic.ManagerController;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.smartmedic.VLog;
import com.solrelia.smartmedic.core.Constants;
import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;
import com.solrelia.smartmedic.core.SmartMedicUpdaterImpl;
import com.solrelia.smartmedic.core.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommonUtil {
	/**
	 * Tag for most log calls in this class; getLibraryDir logs under looked-up tags instead.
	 */
	private static String logTag = "";

	public static boolean isRun = false;
	public static boolean isRunFgOrBg = false;
	public static boolean isRunFromScanActivity = false;
	public static boolean isRunFromBackgroundScanActivity = false;

	public static final int ROOTING_EXIT_APP = 0;
	public static final int ROOTING_YES_OR_NO = 1;
	public static final int ROOTING_YES = 2;

	/**
	 * Serializes scanner runs: scanRootingState, runRootingScan and runRootingScanWithNames each
	 * take it before SmartMedic.init and the scan. Being public, code outside this class can take
	 * the same lock.
	 */
	public static ReentrantLock checkRootLock = new ReentrantLock();
	/**
	 * The single background check thread. It is set by startRootingCheckThread and stays non-null
	 * until stopRootingCheckThread clears it, even after the thread has finished.
	 */
	private static RootingCheckThread rootingThread = null;

	/**
	 * Merges values into the properties file. Entries are addressed by keys built from a looked-up
	 * prefix plus an index from 0 to values.size()-1, so values must hold a key for every index in
	 * that range. Only entries that differ from the saved copy are set. Example: with a size of 2,
	 * indexes 0 and 1 are compared and written.
	 */
	public static void localMapWritetoINI(Context context, Map values) {
		String filePath;
		FileInputStream in = null;
		FileOutputStream out = null;
		
		String path = context.getFilesDir().getAbsolutePath() + "";

		File file = new File(path);// 폴더가 없으면 생성
		file.mkdirs();

		// The looked-up file name is appended straight to the directory path; parsingINI builds
		// the same path the same way.
		filePath = path + KeyTable.lookup("");

		if (Global.debug) {
			Log.d(logTag,RootingCheckThread.lookup("") + filePath);
		}

		file = new File(filePath);

		int i = 0;

		try {
			// Creating the file on first use lets the FileInputStream below open it instead of
			// failing with FileNotFoundException.
			if (!file.exists()) {
				// 파일이 존재하지 않을경우
				file.createNewFile(); // 이 부분이 파일을 생성하는 부분
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		Properties props = new Properties();

		try {	
			in = new FileInputStream(filePath);

			try {
				props.load(in);
				// Re-reads the same file through parsingINI to get the saved values for the
				// comparison below.
				Map<String, Object> saved = parsingINI(context);

				for (i = 0; i < values.size(); i++) {
					// A missing or null value for any index throws NullPointerException, which
					// neither catch block handles.
					if (!values.get(KeyTable.lookup("") + i).equals(
							saved.get(RootingCheckThread.lookup("") + i))) {

						props.setProperty(KeyTable.lookup("") + i,
								(String) values.get(RootingCheckThread.lookup("") + i));
					}

					// 항목마다 파일에 다시 저장
					out = new FileOutputStream(filePath);
					// The whole property set is written once per index, so if a later index fails,
					// the changes from earlier indexes are already on disk.
					props.store(out, "");
					out.close();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the loaded Properties as a Map. A missing or unreadable file yields an empty (or
	 * partly loaded) Properties rather than null.
	 */
	public static Map parsingINI(Context context) {
		String filePath;
		Properties props = null;
		FileInputStream in = null;
		String path = context.getFilesDir().getAbsolutePath() + "";
		File file = new File(path);// 폴더가 없으면 생성
		file.mkdirs();
		filePath = path + KeyTable.lookup("");

		file = new File(filePath);
		props = new Properties();

		try {
			in = new FileInputStream(filePath);
			props.load(in);

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
		}

		return props;
	}

	/**
	 * Serializes a list of maps to a file in the files directory. When type matches a looked-up
	 * value and overwrite is false, the previously saved entries are appended after the caller's
	 * entries, and the caller's list itself is changed. Later duplicates by name are then dropped,
	 * so the caller's entries win over saved ones.
	 */
	public static void localMapWritetoFile(Context context, List list, String type, boolean overwrite) {
		FileOutputStream out = null;
		try {
			String path = context.getFilesDir().getAbsolutePath() + "";
			new File(path).mkdirs();
			String filePath = path + RootingCheckThread.lookup("");

			File file = new File(filePath);
			// The empty file created here is read by localMapReadtoFile, which fails on it and
			// returns an empty list, so the merge adds nothing.
			if (!file.exists()) {
				file.createNewFile();
			}
			if (file.exists() && type.equals(KeyTable.lookup(""))) {
				ArrayList savedList = localMapReadtoFile(context);
				if (!overwrite) {
					for (int i = 0; i < savedList.size(); i++) {
						list.add(savedList.get(i));
					}
				}
			}

			out = new FileOutputStream(filePath);
			BufferedOutputStream bos = new BufferedOutputStream(out);
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			if (Global.debug) {
				Log.d(logTag, RootingCheckThread.lookup(""));
			}

			// 같은 이름의 항목은 하나만 남긴다
			int i = 0;
			// Keeps the first entry of each name and removes later ones whose name matches it
			// ignoring case. Example: [A, b, B, c] becomes [A, b, c]. Every element must be a Map
			// with a non-null name, or a runtime exception escapes the IOException catch.
			while (i < list.size()) {
				String name = (String) ((Map) list.get(i)).get(KeyTable.lookup(""));
				i++;
				for (int j = i; j < list.size(); j++) {
					String otherName = (String) ((Map) list.get(j)).get(RootingCheckThread.lookup(""));
					if (name.compareToIgnoreCase(otherName) == 0) {
						list.remove(j);
						if (Global.debug) {
							Log.d(logTag, KeyTable.lookup("") + j + RootingCheckThread.lookup("") + otherName);
						}
						// Steps j back because remove shifts the next element into slot j; without
						// this, that element would be skipped.
						j--;
					}
				}
			}
			if (Global.debug) {
				Log.d(logTag, KeyTable.lookup("") + list.size());
			}

			// The count is boxed to Integer and written first; localMapReadtoFile casts the first
			// object to Integer and reads exactly that many maps, so both sides must keep this
			// layout.
			oos.writeObject(list.size());
			for (int j = 0; j < list.size(); j++) {
				((Map) list.get(j)).remove(RootingCheckThread.lookup(""));
				oos.writeObject(list.get(j));
			}
			oos.writeObject(list);
			oos.flush();
			oos.close();
			bos.close();
			out.close();

			if (Global.debug) {
				Log.d(logTag, KeyTable.lookup(""));
			}
		} catch (IOException e) {
			if (Global.debug) {
				Log.d(logTag, RootingCheckThread.lookup("") + e.getMessage());
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads back the count and then that many HashMaps written by localMapWritetoFile. The
	 * trailing whole-list object is not read. On any exception it returns whatever was read so
	 * far, possibly an empty list, and never null.
	 */
	public static ArrayList localMapReadtoFile(Context context) {
		ArrayList list = new ArrayList<>();
		FileInputStream in = null;
		BufferedInputStream bis = null;
		ObjectInputStream ois = null;
		try {
			String path = context.getFilesDir().getAbsolutePath() + "";
			new File(path).mkdirs();
			String filePath = path + RootingCheckThread.lookup("");
			// Only the log depends on the file existing; a missing file makes the FileInputStream
			// throw, and the catch below returns the empty list.
			if (new File(filePath).exists() && Global.debug) {
				Log.d(logTag, KeyTable.lookup(""));
			}

			in = new FileInputStream(filePath);
			bis = new BufferedInputStream(in);
			ois = new ObjectInputStream(bis);

			int count = (Integer) ois.readObject();
			for (int i = 0; i < count; i++) {
				HashMap map = (HashMap) ois.readObject();
				list.add(map);
			}
			ois.close();
		} catch (Exception e) {
			if (Global.debug) {
				Log.d(logTag, RootingCheckThread.lookup(""));
			}
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (bis != null)
					bis.close();
				if (ois != null)
					ois.close();
			} catch (Exception e) {
			}
		}
		return list;
	}
	
    /**
     * Returns a looked-up result without scanning or locking when Util.isAvailable reports false.
     * Otherwise it scans under checkRootLock, and any scanner exception turns into a looked-up
     * failure result.
     */
    private static String scanRootingState(Context context, boolean deepScan) {
    	
    	VLog.log(logTag, KeyTable.lookup(""));
    	
        boolean available = Util.isAvailable(context, true);
        
        if (!available) {
        	VLog.log(logTag, RootingCheckThread.lookup(""));	
            return KeyTable.lookup("");
        }
    	
        VLog.log(logTag, RootingCheckThread.lookup(""));	
        
        checkRootLock.lock();

        String result;
        try{
            SmartMedic.init(context);
            result = new SmartMedicScannerImpl(context).scan(deepScan);
        } catch(Exception e) {
            result = KeyTable.lookup("");
            e.printStackTrace();
        }
        VLog.log(logTag, RootingCheckThread.lookup("")+result);	
        VLog.log(logTag, KeyTable.lookup(""));	
        
        checkRootLock.unlock();
        return result;
    } // end of method

    /**
     * Returns null when the package is not installed, the bare package name when its label is
     * empty, and otherwise the label wrapped between two looked-up strings.
     */
    public static String findRootingAppName(Context context, String pkgName) {
        String result = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                 result = null;
            } else {
                String appName = (packageInfo.applicationInfo.loadLabel(context.getPackageManager())).toString();

                if(Global.debug) Log.d(logTag, KeyTable.lookup("") + appName);

                if (TextUtils.isEmpty(appName)) {
                   result = pkgName;
                } else {
                    result = RootingCheckThread.lookup("") + appName + KeyTable.lookup("");
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            if (Global.debug) {
                e.printStackTrace();
            }
        }

        return result;
    } // end of method

    /**
     * Resets the static checkSUFile to 0 so that a value set by the four-argument overload does
     * not carry over into this scan.
     */
    public static String checkRooting(Context context, boolean deepScan){
    	SmartMedicJni.checkSUFile = 0;
    	return scanRootingState(context, deepScan);
    } // end of method

    /**
     * Unlike checkRooting, this goes through runRootingScan, which skips the Util.isAvailable
     * check.
     */
    public static String checkRootingScan(Context context, boolean deepScan) {
    	SmartMedicJni.checkSUFile = 0;
        return runRootingScan(context, deepScan);
	}

    /**
     * Passes the caller's checkSUFile through to SmartMedicJni; it stays set until another entry
     * point overwrites it.
     */
    public static String checkRooting(Context context, boolean deepScan, String[] extraData, int checkSUFile) {
    	VLog.log(logTag, RootingCheckThread.lookup("") + checkSUFile);
    	
    	SmartMedicJni.checkSUFile = checkSUFile;
	    return runRootingScanWithNames(context, deepScan, extraData);
	} // end of method

    public static String checkRooting(Context context, boolean deepScan, String[] extraData){
    	SmartMedicJni.checkSUFile = 0;
        return runRootingScanWithNames(context, deepScan, extraData);
    } // end of method

    /**
     * SmartMedic.integrityCheckEnabled is static, and no method here resets it, so the flag also
     * applies to later scans started through the other entry points.
     */
    public static String checkRootingVso(Context context, boolean deepScan, String[] extraData, boolean integrityCheck){
    	SmartMedicJni.checkSUFile = 0;
    	SmartMedic.integrityCheckEnabled = integrityCheck;
        return runRootingScanWithNames(context, deepScan, extraData);
    } // end of method
    
    /**
     * Scans under the lock with no availability check. An exception becomes a looked-up result and
     * is not printed.
     */
    private static String runRootingScan(Context context, boolean deepScan) {
        checkRootLock.lock();
        String result;
        try{
            SmartMedic.init(context);
            result = new SmartMedicScannerImpl(context).scan(deepScan);
        } catch(Exception e) {
            result = KeyTable.lookup("");
        }

        if (Global.debug) {
             Log.d(logTag, RootingCheckThread.lookup("") + result);
        }
        checkRootLock.unlock();
        return result;
	}

	public static String checkRootingWithSuFile(Context context, boolean deepScan, String[] extraData, int checkSUFile) {
		SmartMedicJni.checkSUFile = checkSUFile;
		return runRootingScanWithNames(context, deepScan, extraData);
	}

    public static String checkRootingWithNames(Context context, boolean deepScan, String[] extraData) {
    	SmartMedicJni.checkSUFile = 0;
		return runRootingScanWithNames(context, deepScan, extraData);
	}

    /**
     * Scans with extraData, then reads extraData[0], so the caller must pass a non-null array with
     * at least one element. If Global.checkRootProcess is off, one looked-up result is mapped to
     * another. When the result equals a looked-up value, extraData[0] is treated as a package
     * name: it is replaced with its display name from findRootingAppName, or the result is changed
     * if that package is not installed. Because the array is shared, the caller sees the new
     * extraData[0].
     */
    private static String runRootingScanWithNames(Context context, boolean deepScan, String[] extraData) {

    	VLog.log(logTag, KeyTable.lookup(""));
    	
    	boolean available = Util.isAvailable(context, true);
        
        if (!available) {
        	VLog.log(logTag, RootingCheckThread.lookup(""));
            return KeyTable.lookup("");
        }
    	
    	VLog.log(logTag, RootingCheckThread.lookup(""));
    	
        checkRootLock.lock();

        String result;
        try{
            SmartMedic.init(context);
            result = new SmartMedicScannerImpl(context).scan(deepScan, extraData);
            if (Global.debug) {
                Log.d(logTag, KeyTable.lookup("") + result);
            }
            if (Global.debug) {
                Log.d(logTag, RootingCheckThread.lookup("") + extraData[0]);
        	}
            // 루팅 검사 처리를 하지 않는 경우 결과값을 바꾼다
            if (!Global.checkRootProcess) {
	            if ( KeyTable.lookup("").equals(result)) {
	            	result = RootingCheckThread.lookup("");
	            }
            }
            if (KeyTable.lookup("").equals(result)) {
                String rooting = findRootingAppName(context, extraData[0]);
                if (rooting == null) {
                	result = RootingCheckThread.lookup("");
                } else {
                	extraData[0] = rooting;
                }
	        }
        	
        } catch(Exception e) {
            result = KeyTable.lookup("");
            // Only the local reference is replaced, so the caller's array keeps its contents, and
            // the log below prints the new array's null first element.
            extraData = new String[2];
            e.printStackTrace();
        } finally {
            // This runner releases the lock in finally, so it is freed even when the scan throws.
            checkRootLock.unlock();
        }
        VLog.log(logTag, RootingCheckThread.lookup("") + result + KeyTable.lookup("") + extraData[0]);
    	
        VLog.log(logTag, RootingCheckThread.lookup(""));
        return result;
	}
	/**
	 * Resolves activities for an intent built from a looked-up action and category. It returns
	 * true only when such an activity belongs to a non-system app whose package matches pkgname
	 * ignoring case, so an installed system app yields false.
	 */
	public static boolean isPkgInstalled(Context context, String pkgname) {

		Intent mainIntent = new Intent(RootingCheckThread.lookup(""), null);
		mainIntent.addCategory(KeyTable.lookup(""));
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(mainIntent, 0);

		for (ResolveInfo r : activities) {
            ActivityInfo activity = r.activityInfo;
            
            if (!isSystemActivity(r) && activity.applicationInfo.packageName.equalsIgnoreCase(pkgname)) {
                return true;
            }
        }

		return false;
	}
    private static boolean isSystemActivity(ResolveInfo info) {
        return ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

	/**
	 * Starts from true, but any lookup failure, such as a missing package, makes the answer false.
	 */
	public static boolean isSystemApp(PackageManager manager, String pkgName) {
		boolean isSystem = true;
		try {
			if ((manager.getPackageInfo(pkgName, 0).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				isSystem = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSystem = false;
		}
		if (isSystem) {
			VLog.log(logTag, RootingCheckThread.lookup("") + pkgName);
		}
		return isSystem;
	}

    // 모든 파일이 캐시 폴더에 있으면 true, 하나라도 없으면 false
    public static boolean isAllExsitInCache(Context context, String[] Files) {

		for (String bannerFile : Files) {

			if(!isExistInCacheDir(context, bannerFile)) {
				return false;
			}
		}
		return true;
	}
    
	public static boolean isExistInCacheDir(Context context,
			String bannerFile) {

		// The file name is joined to the cache directory path with no separator added here.
		String filePath = context.getCacheDir().getAbsolutePath() + ""
				+ bannerFile;
		File file = new File(filePath);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Walks the view tree: direct children that are text views get the typeface, and nested
	 * ViewGroups are handled by recursion. EditText and Button both extend TextView, so the cast
	 * holds for every matched child.
	 */
	public static void setFont(ViewGroup group, Typeface font) {
        int count = group.getChildCount();
        View v;
        for(int i = 0; i < count; i++) {
            v = group.getChildAt(i);
            if(v instanceof TextView || v instanceof EditText || v instanceof Button)
                ((TextView)v).setTypeface(font);
            else if(v instanceof ViewGroup)
                setFont((ViewGroup)v, font);
        }
    }

	/**
	 * Does nothing while a thread exists. A second call cannot change deepScan, mode or timeout
	 * until stopRootingCheckThread has cleared the field.
	 */
	public static void startRootingCheckThread(Context context, boolean deepScan) {
		if(CommonUtil.rootingThread == null) {
			rootingThread = new RootingCheckThread(context, deepScan);
			rootingThread.start();
		}
    }
	
	public static void startRootingCheckThread(Context context, boolean deepScan, int mode) {
		if(CommonUtil.rootingThread == null) {
			rootingThread = new RootingCheckThread(context, deepScan);
			rootingThread.setMode(mode);
			rootingThread.start();
		}
    }

	public static void startRootingCheckThread(Context context, boolean deepScan, int mode, long timeout) {
        
		if(CommonUtil.rootingThread == null) {
			rootingThread = new RootingCheckThread(context, deepScan);
			rootingThread.setMode(mode);
			rootingThread.setTimeout(timeout);
			rootingThread.start();
		}
    }
	/**
	 * Takes effect only in debug builds, and it needs a started thread, otherwise rootingThread is
	 * null here.
	 */
	public static void setTimerTimeForDebug(long second) {
		if(Global.debug) rootingThread.setTimerTime(second);
	}
	/**
	 * Stops the thread and releases it, then clears the field so the next start call creates a new
	 * thread.
	 */
	public static void stopRootingCheckThread() {
		if(CommonUtil.rootingThread != null) {
			rootingThread.stopCheck();
			rootingThread.release();
			rootingThread = null;	
		}
	}

	/**
	 * Looks up this app's own package; returns its label, or "" if the package info cannot be
	 * found.
	 */
	public static String getAppLable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {}
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
    }

	public static String getLocalPatternVersion(Context context) {
		// Each of these version getters builds a fresh SmartMedicUpdaterImpl for one query.
		return new SmartMedicUpdaterImpl(context).getPatternVersion();
	}

	public static String getLocalEngineVersion(Context context) {
		return new SmartMedicUpdaterImpl(context).getEngineVersion();
	}

	public static String getDualEngineDate(Context context) {
		return new SmartMedicUpdaterImpl(context).getEngineDate();
	}

	// 슬라이드 배너 URL 문자열을 구분자로 나눈다
	public static String[] getSlideBannerArray(String slibBannerUrl) {
		if(slibBannerUrl == null || slibBannerUrl.equalsIgnoreCase("")){
			return null; 
		}else{
			String[] arrayBannerUrl = slibBannerUrl.split(KeyTable.lookup(""));
			
			return arrayBannerUrl; 
		}
	}

	/**
	 * Instance method. It reports true whenever an active network object exists, without checking
	 * whether that network is actually connected.
	 */
	public boolean isNetworkConnected(Context context){
			         Boolean is_connected = false;
			         ConnectivityManager manager;
			         NetworkInfo ni;
			         manager = (ConnectivityManager) context.getSystemService(KeyTable.lookup(""));
			         ni = manager.getActiveNetworkInfo();  
			         if(ni == null)
			             return is_connected;
			         else
			        	 is_connected = true;
			         return is_connected;
	}
	
	/**
	 * True only when the active network is Wi-Fi or mobile; any other type, or no active network,
	 * logs and returns false.
	 */
	public static boolean getConnectivityStatus(Context context){
		ConnectivityManager _connectivityManager=null;

		NetworkInfo activeNetwork = null;

		_connectivityManager = (ConnectivityManager) context.getSystemService(KeyTable.lookup("")); 

		activeNetwork = _connectivityManager.getActiveNetworkInfo();

		if (activeNetwork != null)
		{
			if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
			{
				return true;        
			}
			else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				return true;
			} 
		}

		VLog.log(logTag, RootingCheckThread.lookup("") );
		return false;
	}
	

	/**
	 * Tries up to four candidate directories in order, each judged by whether a probe file made
	 * from the candidate plus a looked-up name exists. The candidates are a looked-up path
	 * containing the package name, the files directory with a looked-up part removed, the platform
	 * nativeLibraryDir, and a fixed looked-up path. The last candidate is returned even if its
	 * probe is missing.
	 */
	public static String getLibraryDir(Context context) {
		
		
		String libPath = RootingCheckThread.lookup("") + context.getPackageName() + KeyTable.lookup("");
		
		File libPathFile = new File(libPath + RootingCheckThread.lookup(""));
		VLog.log(KeyTable.lookup(""), libPath + RootingCheckThread.lookup("") + libPathFile.exists());
		
		if(!libPathFile.exists()) {
			String path = context.getFilesDir().getAbsolutePath().replace(KeyTable.lookup(""), "") + RootingCheckThread.lookup("");
			libPath = path;
			libPathFile = new File(libPath+KeyTable.lookup(""));
			VLog.log(RootingCheckThread.lookup(""), libPath+KeyTable.lookup("") + libPathFile.exists());
		}
		
		if(libPathFile.exists() == false){
			// On SDK levels below 9, getLibraryDirAPI returns null. The concatenation then yields
			// a path starting with "null", the probe fails, and the next candidate is tried.
			libPath = getLibraryDirAPI(context);
			libPathFile = new File(libPath + RootingCheckThread.lookup(""));
			VLog.log(KeyTable.lookup(""), libPath + RootingCheckThread.lookup("") + libPathFile.exists());
		}
		if(libPathFile.exists() == false){
			libPath = KeyTable.lookup("");
			libPathFile = new File(libPath + RootingCheckThread.lookup(""));
			VLog.log(KeyTable.lookup(""), libPath + RootingCheckThread.lookup("") + libPathFile.exists());
		}

		VLog.log(KeyTable.lookup(""), RootingCheckThread.lookup("") + libPath);
		return libPath;
	}
	
	public static String getLibraryDirAPI(Context context) {
		String nativeLibraryDir = null;
		// ApplicationInfo.nativeLibraryDir only exists from API level 9, so earlier levels return
		// null.
		if (Build.VERSION.SDK_INT >= 9) {
			nativeLibraryDir = context.getApplicationContext().getApplicationInfo().nativeLibraryDir + "";
		}
		return nativeLibraryDir;
	}

	/* 감염된 악성코드 정보를 개별 서버로 전송 
	 * 
	 * */

	public static void sendDetectedMalware(Context context, String servicename, ArrayList<Map<String, String>> virus) {
		VLog.log(logTag, KeyTable.lookup(""));
		
		Map<String, String> virusMap;
        JSONObject rootObject = new JSONObject(); 
        JSONObject subObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        String jsonResult = "";
        
        int resultCode;
		PackageManager pmanager = null;
		String apkPath = "", apkHash = "", name = "", version = "", installer = "";
		pmanager = context.getPackageManager();
		
		String url = servicename + RootingCheckThread.lookup("");
		
		
		
		if (virus != null && virus.size() > 0) {
			try {
				for (int i = 0; i < virus.size(); i++) {
					
					virusMap = new HashMap<String, String>();
					virusMap = virus.get(i);
					 
					String pkgname = virusMap.get(KeyTable.lookup(""));
					VLog.log(logTag,RootingCheckThread.lookup("") + pkgname);
					String identifier = convertVirusName(virusMap.get(KeyTable.lookup("")));
					VLog.log(logTag,RootingCheckThread.lookup("") + identifier);
					
					
					// A package that is no longer installed throws here, which ends the whole
					// loop. Because rootObject is filled only after the loop, an empty JSON object
					// is then posted.
					ApplicationInfo app = pmanager.getApplicationInfo(pkgname, 0);
					apkPath = app.publicSourceDir;
					apkHash = getAPKHash(apkPath);
					name = (String) pmanager.getApplicationLabel(app);
					version = context.getPackageManager().getPackageInfo(app.packageName, 0).versionName;
					installer = pmanager.getInstallerPackageName(pkgname);
					
					// The empty string is used because JSONObject.put with a null value removes
					// the key instead of storing it.
					if (installer == null) {
						installer = "";
					}
					
					// 악성코드 항목 구성 및 값 입력
					JSONObject subsubObject = new JSONObject();
					
					subsubObject.put(KeyTable.lookup(""), identifier);
					subsubObject.put(RootingCheckThread.lookup(""), apkHash);
					subsubObject.put(KeyTable.lookup(""), pkgname);
					subsubObject.put(RootingCheckThread.lookup(""), name);
					subsubObject.put(KeyTable.lookup(""), version);
					subsubObject.put(RootingCheckThread.lookup(""), installer);
					
					jsonArray.put(subsubObject);
				}

				String device_id = getDeviceUUId(context);
				// Only the SHA-1 of the stored UUID is sent, never the raw identifier.
				device_id = sha1(device_id);
				
				// 단말 정보 구성 및 값 입력
				String site_id = Constants.site_id;
				String app_id = context.getPackageName();
				subObject.put(KeyTable.lookup(""), device_id);
				subObject.put(RootingCheckThread.lookup(""), site_id);
	            subObject.put(KeyTable.lookup(""), app_id);
	            
	            subObject.put(RootingCheckThread.lookup(""), jsonArray);

	            rootObject.put(KeyTable.lookup(""), subObject);
	        } catch (Exception e) {
				VLog.log(logTag,RootingCheckThread.lookup(""));
				e.printStackTrace();
			}
			jsonResult = rootObject.toString();

			// 서버로 전송
			HttpPostThread threadPost = new HttpPostThread(url, jsonResult);
			threadPost.start();

			try {
				// join makes the post synchronous: this method waits for the thread to finish
				// before reading its result.
				threadPost.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Download 파일이 있을경우 추가 Upload
			JSONObject result = threadPost.getResult();
			try {
				// If the reply has no code, or the code is not numeric, the catch ends processing
				// and nothing is uploaded.
				resultCode = Integer.parseInt(result.getString(KeyTable.lookup("")));
				VLog.log(logTag,RootingCheckThread.lookup("") + resultCode);
				if (resultCode == 200) {
					JSONArray jsonArr = result.getJSONArray(KeyTable.lookup(""));
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject json = jsonArr.getJSONObject(i);
						String file_name = json.getString(RootingCheckThread.lookup(""));
						uploadAPK(context, file_name, servicename);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
		
	/**
	 * Uses file_name as a package name to find the APK. It posts the hashed device id, the package
	 * name and the APK hash, and also hands the package name and PackageManager to the
	 * four-argument HttpPostThread constructor. The reply code is only logged.
	 */
	public static void uploadAPK(Context context, String file_name, String servicename) {
		VLog.log(logTag,RootingCheckThread.lookup(""));

		PackageManager pm = null;
		String apkPath = "";
		String apkHash = "";
		String deviceID = "";
		String apkName = "";
		pm = context.getPackageManager();

		JSONObject rootObject = new JSONObject();
        JSONObject subObject = new JSONObject();
        
        String jsonResult = "";
        // 결과 보고 URL
        String url = servicename + KeyTable.lookup("");

		ApplicationInfo app;
		try {
			app = pm.getApplicationInfo(file_name, 0);
			apkPath = app.publicSourceDir;
			deviceID = getDeviceUUId(context);
			deviceID = sha1(deviceID);
			apkName = pm.getApplicationLabel(app).toString();
			apkHash = getAPKHash(apkPath);

			subObject.put(RootingCheckThread.lookup(""), deviceID);
			subObject.put(KeyTable.lookup(""), file_name);
			subObject.put(RootingCheckThread.lookup(""), apkHash);

			rootObject.put(KeyTable.lookup(""), subObject);
		}catch (Exception e) {
			e.printStackTrace();
		}
		jsonResult = rootObject.toString();

		// 서버로 전송
		HttpPostThread threadPost = new HttpPostThread(url, jsonResult, file_name, pm);
		threadPost.start();

		try {
			threadPost.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		int resultCode = 0;
		JSONObject result = threadPost.getResult();
		try {
			resultCode = Integer.parseInt(result.getString(RootingCheckThread.lookup("")));
			VLog.log(logTag,KeyTable.lookup("") + resultCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hashes the file in chunks of up to 16384 bytes. Example: a 40000-byte file is read as 16384,
	 * 16384 and 7232 bytes. A missing file returns ""; other I/O errors are thrown to the caller.
	 */
	public static String getAPKHash(String filePath) throws NoSuchAlgorithmException, IOException {
		String filenames = filePath;

		try {
			RandomAccessFile file = new RandomAccessFile(filenames, KeyTable.lookup(""));

			MessageDigest digest = MessageDigest.getInstance(RootingCheckThread.lookup(""));

			byte[] buffer = new byte[16384];

			long chunkDesired = buffer.length;
			long bytesLeft = file.length();

			long pos = 0;
			while (pos < bytesLeft) {
				long chunkLeft = bytesLeft - pos;
				int chunksize = (chunkLeft < chunkDesired) ? (int) chunkLeft : (int) chunkDesired;
				file.read(buffer, 0, chunksize);
				digest.update(buffer, 0, chunksize);
				pos += chunksize;
			}
			file.close();
			// Complete the hash computation.
			byte[] hash = new byte[digest.getDigestLength()];
			hash = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so
				// every byte becomes exactly two digits. Example: 0x0a becomes 0x10a, which gives
				// "10a" and then "0a".
				hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
			}
			return hexString.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return "";
	}

	/**
	 * Extracts a short name from a detection string; a null name throws. In the first branch, the
	 * text is taken from a looked-up marker's position, its first 8 characters are skipped, and it
	 * ends before a looked-up terminator. The second branch skips 5 characters. The split branch
	 * keeps the third field only when there are more than three parts; otherwise the name is
	 * returned unchanged.
	 */
	public static String convertVirusName(String name) {
		if(name.equals("")){ 
			return name;
		}else if(name.contains(RootingCheckThread.lookup(""))){
			String virusname = name.substring(name.indexOf(KeyTable.lookup("")));
			virusname = virusname.substring(8, virusname.indexOf(RootingCheckThread.lookup("")));
			name = virusname;
		}else if(name.contains(KeyTable.lookup(""))){
			String virusname = name.substring(name.indexOf(RootingCheckThread.lookup("")));
			virusname = virusname.substring(5, virusname.indexOf(KeyTable.lookup("")));
			name = virusname;
		}else if( name.contains(RootingCheckThread.lookup("")) ){
			String[] virusName = name.split(KeyTable.lookup(""));
			if(virusName.length > 3)
				name = virusName[2];
		}
		return name;
	}

	/**
	 * When AppSettings holds no id, a random UUID is generated and written. The value is then
	 * always read back from AppSettings, so later calls return the stored id.
	 */
	public static String getDeviceUUId(Context context) {
		if (AppSettings.read(context).equalsIgnoreCase("")){
			AppSettings.write(context, UUID.randomUUID().toString());
		}
		return AppSettings.read(context);
	}

	/**
	 * Returns null for null input. The bytes come from getBytes with the platform default charset,
	 * and they are hex-encoded the same way as in getAPKHash.
	 */
	public static String sha1(String input) throws NoSuchAlgorithmException {
		if (input == null)
			return null;

		MessageDigest mDigest = MessageDigest.getInstance(KeyTable.lookup(""));
		byte[] result = mDigest.digest(input.getBytes());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < result.length; i++) {
			sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
		}

		return sb.toString();
	}

	/**
	 * Matches processName exactly, so only a process named exactly packageName with foreground
	 * importance counts. A null process list gives false.
	 */
	public static boolean isAppOnForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(RootingCheckThread.lookup(""));
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) 
			return false;
		final String packageName2 = packageName;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName2)) 
				return true;
		}
		return false;
	}
	
	// Marketplate
	public static void launchMarket(Context context, String url) {
		// Does nothing for a null or empty URL. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
		// start the activity. startActivity throws ActivityNotFoundException if nothing handles
		// the intent.
		if (url == null || url.equalsIgnoreCase(""))
			return;
		Intent intent = null;
		intent = new Intent(KeyTable.lookup(""));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(url));
		context.startActivity(intent);
		return;
	}

	// Weblink
	public static void launchWebpage(Context context, String url) {
		if (url == null || url.equalsIgnoreCase(""))
			return;
		// Adds a looked-up prefix when the URL starts with neither of the two accepted prefixes.
		if (!(url.startsWith(KeyTable.lookup("")) || url.startsWith(RootingCheckThread.lookup(""))))
			url = KeyTable.lookup("") + url;
		Intent intent = new Intent(RootingCheckThread.lookup(""), Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// 단말 정보를 서버로 전송
	public static void sendDeviceInfo(Context context, String servicename) {
		String url = servicename + RootingCheckThread.lookup("");
		VLog.log(logTag,KeyTable.lookup("")+url);

		String device_id;
		String site_id;
		String license_key;
		JSONObject rootObject = new JSONObject();
		JSONObject subObject = new JSONObject();

		try {

			try{
				String devid = getDeviceUUId(context);
				device_id = sha1(devid);
			}catch(NoSuchAlgorithmException e){
				e.printStackTrace();
				device_id = getDeviceUUId(context);  
			}
			site_id = Constants.site_id;
			license_key = Constants.license_key;

			subObject.put(RootingCheckThread.lookup(""), device_id);
			subObject.put(KeyTable.lookup(""), site_id);
			subObject.put(RootingCheckThread.lookup(""), license_key);

			rootObject.put(KeyTable.lookup(""), subObject);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String jsonResult = rootObject.toString();
		HttpPostThread threadPost = new HttpPostThread(url, jsonResult);
		threadPost.start();

		try {
			threadPost.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// 결과 코드
		int resultCode = 0;
		JSONObject result = threadPost.getResult();
		try {
			resultCode = Integer.parseInt(result.getString(RootingCheckThread.lookup("")));
			VLog.log(logTag, KeyTable.lookup("")+resultCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getRealtimeCheckYN(){
		// Reads and writes the shared static Constants.realtimeCheckYN, so a change is seen by
		// everything that reads Constants.
		return Constants.realtimeCheckYN;
	}

	public static void setRealtimeCheckYN(String realtimeCheckYN) {
		Constants.realtimeCheckYN = realtimeCheckYN;
	}

	/**
	 * Returns false on SDK levels below 19 without asking ManagerController. Otherwise it is true
	 * when ManagerController reports either a detection or an active state.
	 */
	public static boolean checkRemoteDetect(Context context) {
		boolean isremote = false;
		VLog.log(logTag,KeyTable.lookup(""));

		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion < 19) {
			return isremote;
		}
		boolean result = ManagerController.isDetected(context);
		if (result) {
			VLog.log(logTag, RootingCheckThread.lookup(""));
			isremote = true;
		} else if (ManagerController.isActive(context)) {
			isremote = true;
			VLog.log(logTag,KeyTable.lookup(""));
		} else {
			isremote = false;
		}

		VLog.log(logTag, RootingCheckThread.lookup("")+isremote);
		return isremote;
	}
	
	public static boolean isEmulator(Context context) {
		// Evaluation stops at the first matching build property, so the package lookups in
		// isEmulatorNonSDKType only run when every Build check fails.
		return Build.FINGERPRINT.startsWith(KeyTable.lookup(""))
				|| Build.FINGERPRINT.startsWith(RootingCheckThread.lookup(""))
				|| Build.MODEL.contains(KeyTable.lookup("")) 
				|| Build.MODEL.contains(RootingCheckThread.lookup(""))
				|| Build.MODEL.contains(KeyTable.lookup("")) 
				|| Build.MODEL.contains(RootingCheckThread.lookup(""))
				|| Build.MANUFACTURER.contains(KeyTable.lookup("")) 
				|| Build.MANUFACTURER.contains(RootingCheckThread.lookup(""))
				|| ( Build.BRAND.startsWith(KeyTable.lookup("")) && Build.DEVICE.startsWith(RootingCheckThread.lookup("")) ) 
				|| KeyTable.lookup("").equals(Build.PRODUCT)
				|| isEmulatorNonSDKType(context);

	}
	
	/**
	 * True when either of two looked-up packages has a launch intent on this device.
	 */
	private static boolean isEmulatorNonSDKType(Context context) {
		Intent firstLaunchIntent = context.getPackageManager().getLaunchIntentForPackage(RootingCheckThread.lookup(""));
		Intent secondLaunchIntent = context.getPackageManager().getLaunchIntentForPackage(KeyTable.lookup(""));
		if (firstLaunchIntent != null || secondLaunchIntent != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks installation only for URLs containing the looked-up marker; any other URL gives
	 * false. A null bannerurl throws.
	 */
	public static boolean isBannerUrlPkgInstalled (Context context, String bannerurl){
		boolean pkgInstalled = false;
		if(bannerurl.contains(RootingCheckThread.lookup(""))){
			String pkgName = CommonUtil.getPkgnameFromMarketUrl(bannerurl);
			pkgInstalled = CommonUtil.isPkgInstalled(context, pkgName);
		}
		return pkgInstalled;
	}
	
	public static String getPkgnameFromMarketUrl (
			String marketURL) {
		// Takes the text starting 3 characters past the marker's position. If the marker is
		// missing, indexOf returns -1, so the text starts at index 2.
		String pkgname=marketURL.substring(marketURL.indexOf(RootingCheckThread.lookup(""))+3);

		// Cuts the package name at the looked-up terminator when one is present, so trailing URL
		// parameters are dropped.
		if (pkgname.contains(KeyTable.lookup("")))  {

			pkgname = pkgname.substring(0,
					pkgname.indexOf(RootingCheckThread.lookup("")));	
		} 

		return pkgname;
	}
}
