/*
 * Copies native library files from the installed package (the directory given by
 * Util.getSourceDir) into the app's private files directory, and unpacks a bundled archive when
 * packaged copies are missing. It then loads the chosen library through SmartMedicJni. init is the
 * entry point: holding the shared ReentrantLock, it runs one of two install routines, optionally
 * checks the result with CheckIntegrity.verify, and escalates to a forced reinstall and then
 * archive extraction, throwing if verification still fails. Update decisions compare integer
 * version strings read from files against values from a freshly built SmartMedicUpdaterImpl.
 * preloadLibrary replaces that flow when Constants.IS_PRELOAD is set. The static fields hold the
 * loader mode, the integrity switch and the resource path prefixes that all methods share.
 */
package com.solrelia.smartmedic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.dalleria.mvaccine.crypto.MessageStrings;
import com.dalleria.mvaccine.crypto.StringDecoder;
import com.solrelia.smartmedic.core.Constants;
import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;
import com.solrelia.smartmedic.core.SmartMedicUpdaterImpl;
import com.solrelia.smartmedic.core.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

public final class SmartMedic {
	public static boolean useSecondaryLib;
	/**
	 * Appended to the files directory path to form the destination folder in extractResource and
	 * extractNativeResource; when empty, files go straight into the files directory.
	 */
	static String subDir = "";
	/**
	 * When false, init treats libraries as verified without calling CheckIntegrity.verify, so only
	 * SmartMedicJni.loaded decides whether to escalate.
	 */
	public static boolean integrityCheckEnabled = true;
	/**
	 * Class-resource path prefix used only by extractNativeResource; resourceDir serves the same
	 * purpose for extractResource.
	 */
	static String resourcePrefix = "";
	/**
	 * Chooses installLibraries (true) or installLibrariesNonLegacy (false) in init, and is passed
	 * to every CheckIntegrity.verify call.
	 */
	public static boolean useLegacyLoader = true;
	/**
	 * Prefix for the source path given to Class.getResourceAsStream, while subDir sets the
	 * destination.
	 */
	static String resourceDir = "";
	/**
	 * Shared by init and preloadLibrary so that only one thread installs and loads at a time;
	 * every exit path releases it only after checking isHeldByCurrentThread.
	 */
	static ReentrantLock lock = new ReentrantLock();
	public static String defaultValue = "";

	/**
	 * Copies each packaged file named in resourceLibs to the same-index name in contextLibs under
	 * the files directory, then copies the ABI-specific library to a version-stamped name and
	 * loads it. The two arrays are paired by index, so they must keep the same length and order.
	 * updateRequired is a local copy: setting it here forces existing internal copies to be
	 * deleted and recopied, but the change does not reach the caller.
	 */
	public static void installLibraries(Context context, boolean updateRequired) {

		// sCpu is inserted into the sixth entry of both arrays, so an ABI-specific name is used
		// when Build.CPU_ABI contains the decoded marker.
		String sCpu = "";
		if (Build.CPU_ABI.contains(MessageStrings.decode("")))
			sCpu = StringDecoder.decode("");

		String[] resourceLibs = new String[] { MessageStrings.decode(""), StringDecoder.decode(""), MessageStrings.decode(""), StringDecoder.decode(""),
				MessageStrings.decode(""), StringDecoder.decode("") + sCpu + MessageStrings.decode(""), StringDecoder.decode("") };
		String[] contextLibs = new String[] { MessageStrings.decode(""), StringDecoder.decode(""), MessageStrings.decode(""), StringDecoder.decode(""),
				MessageStrings.decode(""), StringDecoder.decode("") + sCpu + MessageStrings.decode(""), StringDecoder.decode("") };

		// Cleared when a file exists neither in the package nor internally; that triggers the
		// archive fallback further down.
		boolean librariesExist = true;

		String secLibPath = context.getFilesDir().getAbsolutePath() + "";
		// The first contextLibs entry serves as the sign of a previous install; the version
		// comparison runs only when it exists.
		File versionFile = new File(secLibPath + contextLibs[0]);
		if (versionFile.exists()) {
			VLog.d(MessageStrings.decode(""), StringDecoder.decode(""));
			File apkurl = new File(Util.getSourceDir(context) + MessageStrings.decode(""));
			if (apkurl.exists()) {
				String verName = getUpdater(context).getVersion();
				// A null version from the updater means no known installed version, so the else
				// branch forces a full recopy.
				if (verName != null) {
					verName = verName.replaceAll(StringDecoder.decode(""), "");
					// Both strings are stripped by the decoded patterns before Integer.parseInt,
					// so each must reduce to a plain integer; otherwise NumberFormatException
					// leaves this method.
					String verVal = Util.readValue(context, Util.getSourceDir(context) + MessageStrings.decode(""),
							StringDecoder.decode(""));
					verVal = verVal.replaceAll(MessageStrings.decode(""), "");
					VLog.d(StringDecoder.decode(""), MessageStrings.decode("") + verVal + StringDecoder.decode("") + verName);
					// Only a strictly higher packaged value forces an update. For example,
					// packaged 12 against installed 11 recopies everything, while 11 against 11
					// keeps the existing copies.
					if (Integer.parseInt(verVal) > Integer.parseInt(verName)) {
						updateRequired = true;
					}
				} else {
					updateRequired = true;
				}
			}
		}
		// Ensures the files directory exists before any FileOutputStream writes into it.
		File dir = new File(context.getFilesDir().getAbsolutePath());
		if (!dir.exists()) {
			dir.mkdirs();
		}

		for (int i = 0; i < resourceLibs.length; i++) {
			File apkFile = new File(Util.getSourceDir(context) + resourceLibs[i]);
			File internalFile = new File(secLibPath + contextLibs[i]);

			// During an update each internal copy is deleted first, so the exists check below
			// copies it again from the package.
			if (updateRequired) {
				internalFile.delete();
			}

			// Copies only when the file is absent internally and present in the package; an
			// existing internal copy is kept as it is.
			if (!internalFile.exists() && apkFile.exists()) {
				// pkg exists
				InputStream pkgin = null;
				OutputStream pkgout = null;
				try {
					pkgin = new FileInputStream(apkFile);
					// Append mode is harmless here because the target was just confirmed absent,
					// so writing starts from an empty file.
					pkgout = new FileOutputStream(internalFile, true);
				} catch (IOException e) {
				}
				try {
					// copyStream closes both streams itself; the finally block closes them again
					// to cover the case where copyStream throws before reaching its own close
					// calls.
					copyStream(pkgin, pkgout);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (pkgin != null) {
						try {
							pkgin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (pkgout != null) {
						try {
							pkgout.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// pkg does not exists
				if (!internalFile.exists() && !apkFile.exists()) {
					// A file missing in both places marks the set as incomplete.
					librariesExist = false;
				}
			}
		}

		// The ABI-specific library is copied to a name that embeds the updater's version, so a new
		// version produces a new file name.
		File apkFile = new File(Util.getSourceDir(context) + MessageStrings.decode("") + sCpu
				+ StringDecoder.decode(""));
		File internalFile = new File(secLibPath + MessageStrings.decode("") + getUpdater(context).getVersion() + StringDecoder.decode(""));
		VLog.d(MessageStrings.decode(""), secLibPath + StringDecoder.decode("") + getUpdater(context).getVersion() + MessageStrings.decode("")
				+ internalFile.exists());

		if (updateRequired) {
			internalFile.delete();
		}

		if (!internalFile.exists() && apkFile.exists()) {
			InputStream pkgin = null;
			OutputStream pkgout = null;
			try {
				pkgin = new FileInputStream(apkFile);
				// Truncating mode, so any earlier content at this name is replaced.
				pkgout = new FileOutputStream(internalFile, false);
			} catch (IOException e) {
			}
			try {
				copyStream(pkgin, pkgout);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				CompressionUtil.close(pkgin);
				CompressionUtil.close(pkgout);
			}
		} else {
			if (!internalFile.exists() && !apkFile.exists()) {
				librariesExist = false;
			}
		}

		// Fallback when anything was missing: extract the bundled archive from class resources,
		// then unpack it and place the versioned library with installNativeLibrary.
		if (!librariesExist) {
			extractResource(context, StringDecoder.decode(""));
			installNativeLibrary(context);
		}

		// Loads only if the versioned file now exists; otherwise the method returns without
		// loading, and init detects this through SmartMedicJni.loaded.
		if (internalFile.exists()) {
			SmartMedicJni.load(internalFile.getAbsolutePath());
		}
	}

	/**
	 * Writes the class resource resourceDir + fileName to the files directory + subDir + fileName,
	 * but only when that target does not already exist, so an existing file is never refreshed
	 * here. If the resource cannot be found, the method logs and returns without creating
	 * anything.
	 */
	public static void extractResource(Context context, String fileName) {
		String libPath = context.getFilesDir().getAbsolutePath() + subDir;
		File libDir = new File(libPath);
		if (!libDir.exists()) {
			libDir.mkdirs();
		}
		VLog.d(StringDecoder.decode(""), MessageStrings.decode("") + context.getFilesDir().getAbsolutePath() + subDir + StringDecoder.decode("")
				+ libDir.exists());

		String resourceLoc = libPath + fileName;
		File libFile = new File(resourceLoc);
		VLog.d(MessageStrings.decode(""), StringDecoder.decode("") + libFile.exists());
		VLog.d(MessageStrings.decode(""), StringDecoder.decode("") + resourceDir + fileName);

		if (!libFile.exists()) {
			// Class.getResourceAsStream resolves the name against SmartMedicScannerImpl's package
			// unless it starts with '/', so resourceDir decides which form is used.
			InputStream is = SmartMedicScannerImpl.class.getResourceAsStream(resourceDir + fileName);
			if (is != null) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(libFile);
					byte[] buff = new byte[4096];
					int len = is.read(buff, 0, buff.length);
					// Copies in 4096-byte chunks until read reports no more data.
					while (len > 0) {
						fos.write(buff, 0, len);
						len = is.read(buff, 0, buff.length);
					}
					fos.flush();
				} catch (Exception e) {
					VLog.d(MessageStrings.decode(""), StringDecoder.decode(""));
					e.printStackTrace();
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						VLog.d(MessageStrings.decode(""), StringDecoder.decode(""));
					}
				}
			} else {
				Log.d(MessageStrings.decode(""), StringDecoder.decode(""));
				return;
			}
		}
		VLog.d(MessageStrings.decode(""), StringDecoder.decode("") + libFile.exists());
		VLog.d(MessageStrings.decode(""), StringDecoder.decode("") + libFile.length());
	}

	/**
	 * Mirrors installLibraries, pairing sLibResources with sLibs by index. It differs in two ways:
	 * the installed version is read before the packaged version marker is checked, and the final
	 * load runs only while SmartMedicJni.loaded is still false.
	 */
	public static void installLibrariesNonLegacy(Context context, boolean updateRequired) {
		String sCpu = "";
		if (Build.CPU_ABI.contains(StringDecoder.decode("")))
			sCpu = MessageStrings.decode("");

		String[] sLibResources = new String[] { StringDecoder.decode(""), MessageStrings.decode(""), StringDecoder.decode(""),
				MessageStrings.decode(""), StringDecoder.decode(""), MessageStrings.decode("") + sCpu + StringDecoder.decode(""), MessageStrings.decode("") };

		String[] sLibs = new String[] { StringDecoder.decode(""), MessageStrings.decode(""), StringDecoder.decode(""), MessageStrings.decode(""),
				StringDecoder.decode(""), MessageStrings.decode("") + sCpu + StringDecoder.decode(""), MessageStrings.decode("") };
		String secLibPath = context.getFilesDir().getAbsolutePath() + "";

		File versionFile = new File(secLibPath + sLibs[0]);

		if (versionFile.exists()) {
			VLog.d(StringDecoder.decode(""), MessageStrings.decode(""));
			String verName = getUpdater(context).getVersion();
			verName = verName.replaceAll(StringDecoder.decode(""), "");
			File apkurl = new File(Util.getSourceDir(context) + MessageStrings.decode(""));
			if (apkurl.exists()) {
				String verVal = Util.readValue(context, Util.getSourceDir(context) + StringDecoder.decode(""),
						MessageStrings.decode(""));
				verVal = verVal.replaceAll(StringDecoder.decode(""), "");
				VLog.d(MessageStrings.decode(""), StringDecoder.decode("") + verVal + MessageStrings.decode("") + verName);
				// Only a strictly greater packaged version forces a recopy; if the packaged marker
				// is absent, updateRequired keeps the caller's value.
				if (Integer.parseInt(verVal) > Integer.parseInt(verName)) {
					updateRequired = true;
				}
			}
		}

		File dir = new File(context.getFilesDir().getAbsolutePath());
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Set when any file is missing from both the package and internal storage; it triggers the
		// archive fallback below.
		boolean skiploader = false;

		for (int i = 0; i < sLibs.length; i++) {
			File apkFile = new File(Util.getSourceDir(context) + sLibResources[i]);
			File internalFile = new File(secLibPath + sLibs[i]);

			// When updateRequired is true, each internal copy is deleted so the following check
			// recopies it from the package.
			if (updateRequired) {
				internalFile.delete();
			}

			if (!internalFile.exists() && apkFile.exists()) {
				InputStream pkgin = null;
				OutputStream pkgout = null;
				try {
					pkgin = new FileInputStream(apkFile);
					pkgout = new FileOutputStream(internalFile, true);
				} catch (IOException e) {
				}
				try {
					copyStream(pkgin, pkgout);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					CompressionUtil.close(pkgin);
					CompressionUtil.close(pkgout);
				}
			} else {
				if (!internalFile.exists() && !apkFile.exists()) {
					skiploader = true;
				}
			}
		}

		File apkFile = new File(Util.getSourceDir(context) + StringDecoder.decode("") + sCpu
				+ MessageStrings.decode(""));
		File internalFile = new File(secLibPath + StringDecoder.decode("") + getUpdater(context).getVersion() + MessageStrings.decode(""));

		if (updateRequired) {
			internalFile.delete();
		}

		if (!internalFile.exists() && apkFile.exists()) {
			InputStream pkgin = null;
			OutputStream pkgout = null;
			try {
				pkgin = new FileInputStream(apkFile);
				pkgout = new FileOutputStream(internalFile, false);
			} catch (IOException e) {
			}
			try {
				copyStream(pkgin, pkgout);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				CompressionUtil.close(pkgin);
				CompressionUtil.close(pkgout);
			}
		} else {
			if (!internalFile.exists() && !apkFile.exists()) {
				skiploader = true;
			}
		}

		if (skiploader) {
			extractResource(context, StringDecoder.decode(""));
			installNativeLibrary(context);
		}

		// Skips loading when a library is already loaded in this process, for example after an
		// earlier stage of init.
		if (!SmartMedicJni.loaded && internalFile.exists()) {
			SmartMedicJni.load(internalFile.getAbsolutePath());
		}
	}

	/**
	 * Deletes the destination before opening the source, so a missing source file leaves no
	 * destination at all. IOExceptions are printed, not rethrown.
	 */
	public static void copyFile(String srFile, String dtFile) {
		InputStream inS = null;
		OutputStream ops = null;

		File sourceFile = new File(srFile);
		File destFile = new File(dtFile);

		try {
			destFile.delete();
			inS = new FileInputStream(sourceFile);
			ops = new FileOutputStream(destFile, false);
			copyStream(inS, ops);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			CompressionUtil.close(inS);
			CompressionUtil.close(ops);
		}
	}

	/**
	 * Copies through a 40960-byte buffer until read returns -1, then flushes and closes both
	 * streams, so callers must not use either stream afterwards.
	 */
	public static void copyStream(InputStream inputstream, OutputStream outputstream) throws IOException {
		byte buffer[] = new byte[40960];
		int numRead = -1;
		while ((numRead = inputstream.read(buffer)) != -1) {
			outputstream.write(buffer, 0, numRead);
		}
		outputstream.flush();
		outputstream.close();
		inputstream.close();
	}

	/**
	 * Returns true when FLAG_DEBUGGABLE is set on the app, and also when looking up the package
	 * info throws; hasAbiLibrary relies on this to choose its test.
	 */
	public static boolean isDebuggable(Context context) {

		try {
			PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				VLog.d(MessageStrings.decode(""), StringDecoder.decode(""));
				return true;
			}
			VLog.d(MessageStrings.decode(""), StringDecoder.decode(""));
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}

	/**
	 * Unzips the archive in the files directory and deletes it afterwards. It then replaces the
	 * version-stamped library with the unpacked ABI-specific file. On devices where hasAbiLibrary
	 * is true but CPU_ABI lacks the marker, it also copies baseLib to a separate file name.
	 */
	public static void installNativeLibrary(Context context) {
		String libPath = context.getFilesDir().getAbsolutePath() + "";
		String cpuSpec = "";
		// hasAbiLibrary is checked second, so when it is true it overrides the choice based on
		// CPU_ABI.
		if (Build.CPU_ABI.contains(StringDecoder.decode("")))
			cpuSpec = MessageStrings.decode("");
		if (hasAbiLibrary(context))
			cpuSpec = StringDecoder.decode("");

		File rawLib = new File(libPath + MessageStrings.decode(""));
		VLog.d(StringDecoder.decode(""), MessageStrings.decode("") + libPath + StringDecoder.decode(""));
		VLog.d(MessageStrings.decode(""), StringDecoder.decode("") + rawLib.exists());
		File appDest = new File(context.getFilesDir().getAbsolutePath());
		CompressionUtil cu = new CompressionUtil();
		InputStream rawLibIS = null;
		try {
			rawLibIS = new FileInputStream(rawLib);
			// A missing archive raises FileNotFoundException, which is only logged; the copy steps
			// below still run using whatever files already exist.
			cu.unzip(new FileInputStream(rawLib), appDest);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(rawLibIS);
		}

		// The archive is removed after unpacking, so a later call has nothing to unzip unless
		// extractResource writes it again.
		rawLib.delete();
		getUpdater(context).getVersion();

		File newLib = new File(libPath + MessageStrings.decode("") + cpuSpec + StringDecoder.decode(""));
		File validLib = new File(libPath + MessageStrings.decode("") + getUpdater(context).getVersion() + StringDecoder.decode(""));
		// The existing versioned copy is always deleted, so the freshly unpacked newLib replaces
		// it whenever newLib exists.
		if (validLib.exists()) {
			validLib.delete();
		}
		if (!validLib.exists() && newLib.exists()) {
			InputStream pkgin = null;
			OutputStream pkgout = null;
			try {
				pkgin = new FileInputStream(newLib);
				pkgout = new FileOutputStream(validLib, false);
			} catch (IOException e) {
			}
			try {
				copyStream(pkgin, pkgout);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				CompressionUtil.close(pkgin);
				CompressionUtil.close(pkgout);
			}
			VLog.d(MessageStrings.decode(""),
					StringDecoder.decode("") + libPath + MessageStrings.decode("") + cpuSpec + StringDecoder.decode("")
							+ newLib.exists());

		}

		VLog.d(MessageStrings.decode(""), StringDecoder.decode("") + validLib.exists());

		File baseLib = new File(libPath + MessageStrings.decode("") + cpuSpec + StringDecoder.decode(""));

		// Runs only when CPU_ABI lacks the decoded marker but hasAbiLibrary reports true.
		if (!Build.CPU_ABI.contains(MessageStrings.decode("")) && hasAbiLibrary(context)) {
			File cfgFile = new File(libPath + StringDecoder.decode(""));
			VLog.d(MessageStrings.decode(""),
					StringDecoder.decode("") + libPath + MessageStrings.decode("") + cfgFile.exists());

			// The file at cfgFile is deleted and rewritten from baseLib on every call that reaches
			// this branch.
			if (cfgFile.exists()) {
				cfgFile.delete();
			}
			VLog.d(StringDecoder.decode(""), MessageStrings.decode("") + libPath + StringDecoder.decode("") + cfgFile.exists());
			VLog.d(MessageStrings.decode(""),
					StringDecoder.decode("") + libPath + MessageStrings.decode("") + baseLib.exists());

			if (!cfgFile.exists() && baseLib.exists()) {
				InputStream pkgin = null;
				OutputStream pkgout = null;
				try {
					pkgin = new FileInputStream(baseLib);
					pkgout = new FileOutputStream(cfgFile, false);
				} catch (IOException e) {
				}
				try {
					copyStream(pkgin, pkgout);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					CompressionUtil.close(pkgin);
					CompressionUtil.close(pkgout);
				}

				if (Constants.debug)
					Log.d(StringDecoder.decode(""), MessageStrings.decode("") + libPath + StringDecoder.decode("") + getUpdater(context).getVersion()
							+ MessageStrings.decode("") + cfgFile.exists());

			}

			VLog.d(StringDecoder.decode(""), MessageStrings.decode("") + cfgFile.exists());
		}
	}

	/**
	 * Extracts the class resource resourcePrefix + fileName to a name that embeds the updater's
	 * version, only when that file is missing, and then loads it. Unlike extractResource, any copy
	 * failure is printed and rethrown, so the load below is skipped.
	 */
	public static void extractNativeResource(Context context, String fileName) throws Exception {
		String libPath = context.getFilesDir().getAbsolutePath() + subDir;

		String libLoc = libPath + fileName + MessageStrings.decode("") + getUpdater(context).getVersion() + StringDecoder.decode("");
		File libFile = new File(libLoc);

		if (!libFile.exists()) {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = SmartMedicScannerImpl.class.getResourceAsStream(resourcePrefix + fileName);
				fos = new FileOutputStream(libFile);
				byte[] buff = new byte[4096];
				int len = is.read(buff, 0, buff.length);
				while (len > 0) {
					fos.write(buff, 0, len);
					len = is.read(buff, 0, buff.length);
				}
				fos.flush();
			} catch (Exception e) {
				e.printStackTrace(System.out);
				throw e;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (Constants.debug) {
			System.out.println(MessageStrings.decode("") + libFile.exists());
		}

		// Loads whatever file exists at the versioned name, including one written by an earlier
		// call.
		SmartMedicJni.load(libFile.getAbsolutePath());

	}

	/**
	 * In debuggable builds, or when package info cannot be read, the answer depends on whether a
	 * decoded path exists under the package source directory. Otherwise it depends on whether the
	 * lower-cased CPU_ABI contains a decoded marker.
	 */
	public static boolean hasAbiLibrary(Context context) {
		if (isDebuggable(context)) {
			File dir = new File(Util.getSourceDir(context) + MessageStrings.decode(""));
			return dir.exists();
		} else {
			return (Build.CPU_ABI.toLowerCase().contains(StringDecoder.decode("")));
		}
	}

	/**
	 * Holding the lock, it extracts and unpacks the archive when needsUpdate says so, verifies,
	 * and loads the versioned file. If verification fails or nothing is loaded, it extracts once
	 * more and throws if verification still fails. On success it finally loads one more library,
	 * whose name is built from cpuSpec, and then releases the lock.
	 */
	public static void preloadLibrary(Context context) throws Exception {
		lock.lock();
		try {
			VLog.d(StringDecoder.decode(""), MessageStrings.decode("") + useLegacyLoader);
			boolean forceReload = needsUpdate(context);

			VLog.d(StringDecoder.decode(""), MessageStrings.decode("") + forceReload);
			if (forceReload) {
				extractResource(context, StringDecoder.decode(""));
				installNativeLibrary(context);
			}

			// Stays true when integrity checking is disabled, leaving SmartMedicJni.loaded as the
			// only test.
			boolean libsLoaded = true;
			if (integrityCheckEnabled) {
				VLog.d(MessageStrings.decode(""), StringDecoder.decode(""));
				libsLoaded = CheckIntegrity.verify(context, getUpdater(context).getVersion(), useLegacyLoader);
				VLog.d(MessageStrings.decode(""), StringDecoder.decode(""));
			}
			File nonLegacy = new File(context.getFilesDir().getAbsolutePath() + File.separator + MessageStrings.decode("") + getUpdater(context).getVersion()
					+ StringDecoder.decode(""));
			if (nonLegacy.exists()) {
				SmartMedicJni.load(nonLegacy.getAbsolutePath());
			}

			if (!libsLoaded || !SmartMedicJni.loaded) {
				if (Constants.debug)
					Log.d(MessageStrings.decode(""), StringDecoder.decode(""));
				extractResource(context, MessageStrings.decode(""));
				installNativeLibrary(context);
				if (integrityCheckEnabled) {
					libsLoaded = CheckIntegrity.verify(context, getUpdater(context).getVersion(), useLegacyLoader);
				}
				if (!libsLoaded) {
					// The lock is released before throwing; the catch below then finds it no
					// longer held and skips a second unlock.
					if (lock.isHeldByCurrentThread()) {
						lock.unlock();
					}
					throw new Exception(StringDecoder.decode(""));
				}

			}
			if (Constants.debug)
				Log.d(MessageStrings.decode(""), StringDecoder.decode(""));
		} catch (Exception e) {
			// Checking isHeldByCurrentThread avoids IllegalMonitorStateException when the lock was
			// already released above.
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
			e.printStackTrace();
			throw e;
		}
		String cpuSpec = "";
		if (Build.CPU_ABI.contains(MessageStrings.decode(""))) {
			cpuSpec = StringDecoder.decode("");
		}
		// Runs only when the try block completed without throwing; the lock is still held during
		// this load.
		SmartMedicJni.load(MessageStrings.decode("") + cpuSpec + StringDecoder.decode(""));
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}

	}

	/**
	 * Escalates in three stages, each followed by optional verification and a load of the
	 * versioned file. Stage one installs without forcing, stage two reinstalls with forced
	 * deletion, and stage three extracts and unpacks the archive. Each later stage runs only when
	 * the previous one left verification failed or SmartMedicJni.loaded false.
	 */
	public static void init(Context context) throws Exception {
		if (Constants.IS_PRELOAD) {
			preloadLibrary(context);
			return;
		}
		try {
			lock.lock();

			boolean libsLoaded = false;

			if (Constants.debug)
				Log.d(MessageStrings.decode(""), StringDecoder.decode("") + useLegacyLoader);

			if (useLegacyLoader) {
				installLibraries(context, false);
			} else {
				installLibrariesNonLegacy(context, false);
			}

			if (integrityCheckEnabled) {
				if (Constants.debug)
					Log.d(MessageStrings.decode(""), StringDecoder.decode(""));
				libsLoaded = CheckIntegrity.verify(context, getUpdater(context).getVersion(), useLegacyLoader);
				if (Constants.debug)
					Log.d(MessageStrings.decode(""), StringDecoder.decode(""));
			} else {
				// With checking disabled, this stage counts as passed.
				libsLoaded = true;
			}

			if (libsLoaded) {
				File nonLegacy = new File(context.getFilesDir().getAbsolutePath() + MessageStrings.decode("") + getUpdater(context).getVersion()
						+ StringDecoder.decode(""));
				if (nonLegacy.exists()) {
					SmartMedicJni.load(nonLegacy.getAbsolutePath());
				}
			}

			// Stage two: delete and recopy every internal file from the package.
			if (!libsLoaded || !SmartMedicJni.loaded) {
				if (Constants.debug)
					Log.d(MessageStrings.decode(""), StringDecoder.decode(""));
				if (useLegacyLoader) {
					installLibraries(context, true);
				} else {
					installLibrariesNonLegacy(context, true);
				}

				if (integrityCheckEnabled) {
					libsLoaded = CheckIntegrity.verify(context, getUpdater(context).getVersion(), useLegacyLoader);
				}

				if (libsLoaded) {
					File nonLegacy = new File(context.getFilesDir().getAbsolutePath() + MessageStrings.decode("") + getUpdater(context).getVersion()
							+ StringDecoder.decode(""));
					if (nonLegacy.exists()) {
						SmartMedicJni.load(nonLegacy.getAbsolutePath());
					}
				}

				// Stage three: the archive fallback, used only when the forced reinstall did not
				// produce a verified and loaded library.
				if (!libsLoaded || !SmartMedicJni.loaded) {
					if (Constants.debug)
						Log.d(MessageStrings.decode(""), StringDecoder.decode(""));
					extractResource(context, MessageStrings.decode(""));
					installNativeLibrary(context);
					if (integrityCheckEnabled) {
						libsLoaded = CheckIntegrity.verify(context, getUpdater(context).getVersion(), useLegacyLoader);
					}
					if (!libsLoaded) {
						// When verification fails, any existing versioned file is still loaded,
						// and then the lock is released and an exception thrown.
						File oldfile = new File(context.getFilesDir().getAbsolutePath() + StringDecoder.decode("") + getUpdater(context).getVersion()
								+ MessageStrings.decode(""));
						if (oldfile.exists()) {
							SmartMedicJni.load(oldfile.getAbsolutePath());
						}
						if (lock.isHeldByCurrentThread()) {
							lock.unlock();
						}
						throw new Exception(StringDecoder.decode(""));
					} else {
						File lib = new File(context.getFilesDir().getAbsolutePath() + StringDecoder.decode("") + getUpdater(context).getVersion()
								+ MessageStrings.decode(""));
						if (lib.exists()) {
							SmartMedicJni.load(lib.getAbsolutePath());
						}
					}
				}
			}
			if (Constants.debug)
				Log.d(MessageStrings.decode(""), StringDecoder.decode(""));
		} catch (Exception e) {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
			e.printStackTrace();
			throw e;
		}
		// The normal exit releases the lock; every throwing path has already released it before
		// rethrowing.
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	/**
	 * Extracts a resource first (only if missing), then returns true unless both a lookup file and
	 * a marker file exist and neither packaged version is higher. For example, app versions 5
	 * against 4 give true; app 4 against 4 with library versions 3 against 2 give true through the
	 * second comparison; equal pairs give false. A value that does not reduce to an integer throws
	 * NumberFormatException, which preloadLibrary catches, unlocks and rethrows.
	 */
	public static boolean needsUpdate(Context context) {
		boolean updated = false;

		extractResource(context, MessageStrings.decode(""));
		String secLibPath = context.getFilesDir().getAbsolutePath() + "";
		File lookupFile = new File(secLibPath + StringDecoder.decode(""));

		if (lookupFile.exists()) {
			VLog.d(MessageStrings.decode(""), StringDecoder.decode(""));
			File apkurl = new File(secLibPath + MessageStrings.decode(""));
			if (apkurl.exists()) {
				String verName = getUpdater(context).getVersion().replaceAll(StringDecoder.decode(""), "");
				String verLib = getUpdater(context).getLibVersion().replaceAll(MessageStrings.decode(""), "");
				String verVal = Util.readValue(context, secLibPath + StringDecoder.decode(""), MessageStrings.decode(""));
				String verValLib = Util.readValue(context, secLibPath + StringDecoder.decode(""), MessageStrings.decode(""));
				verVal = verVal.replaceAll(StringDecoder.decode(""), "");
				verValLib = verValLib.replaceAll(MessageStrings.decode(""), "");
				VLog.d(StringDecoder.decode(""), MessageStrings.decode("") + verVal + StringDecoder.decode("") + verName);
				VLog.d(MessageStrings.decode(""), StringDecoder.decode("") + verValLib + MessageStrings.decode("") + verLib);

				// The library version is compared only when the app version alone does not already
				// require an update.
				if (Integer.parseInt(verVal) > Integer.parseInt(verName)) {
					updated = true;
				} else if (Integer.parseInt(verValLib) > Integer.parseInt(verLib)) {
					updated = true;
				}
			} else {
				updated = true;
			}
		} else {
			updated = true;
		}

		return updated;
	}

	/**
	 * Unzips the file at a decoded name in the files directory into that same directory and
	 * deletes it; missing-file and read errors are only logged. The trailing log calls report
	 * whether two expected files exist afterwards.
	 */
	public static void cleanupOldFiles(Context context) {
		String secLibPath = context.getFilesDir().getAbsolutePath() + "";
		File libFile = new File(secLibPath + StringDecoder.decode(""));
		VLog.d(MessageStrings.decode(""), StringDecoder.decode("") + secLibPath + MessageStrings.decode(""));

		VLog.d(StringDecoder.decode(""), MessageStrings.decode("") + libFile.exists());
		File dir = new File(context.getFilesDir().getAbsolutePath());
		CompressionUtil cu = new CompressionUtil();
		InputStream rawLibIS = null;
		try {
			rawLibIS = new FileInputStream(libFile);
			cu.unzip(new FileInputStream(libFile), dir);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(rawLibIS);
		}

		libFile.delete();

		VLog.d(StringDecoder.decode(""), MessageStrings.decode("") + new File(secLibPath + StringDecoder.decode("")).exists());
		VLog.d(MessageStrings.decode(""), StringDecoder.decode("")
				+ new File(secLibPath + MessageStrings.decode("")).exists());
	}

	/**
	 * Builds a new SmartMedicUpdaterImpl on every call, so each getVersion call in this class
	 * constructs a separate updater.
	 */
	public static SmartMedicUpdater getUpdater(Context context) {
		SmartMedicUpdaterImpl updater = new SmartMedicUpdaterImpl(context);
		return updater;
	}

	/**
	 * Returns a new SmartMedicScannerImpl for each call; no instance is cached.
	 */
	public static SmartMedicScanner getScanner(Context context) {
		SmartMedicScannerImpl scanner = new SmartMedicScannerImpl(context);
		return scanner;
	}
}
