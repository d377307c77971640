/*
 * Keeps one shared manager for certificate and private-key files on the device, and wraps the
 * signing, verification, issuance and PKCS#12 calls that use them. Bit-flag modes choose where
 * certificates are read from (loadPaths) and where they are written to (savePath). reloadCerts
 * rebuilds the certs list that count and getCertBySubjectDn read, so those see nothing until a
 * reload has run. Each password-taking method first passes the caller's bytes through the
 * inherited decodePassword and zeroes the decoded copy in a finally block. The save helpers build
 * per-subject directories and check the resulting paths against the base directory's canonical
 * path before writing.
 */
package com.dalleria.ksw;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.dalleria.crypto.KSCertificateDirectory;
import com.dalleria.crypto.KSCertificateLoader;
import com.dalleria.crypto.KSCmp;
import com.dalleria.crypto.KSHmacSha;
import com.dalleria.crypto.KSNative;
import com.dalleria.crypto.KSPkcs12;
import com.dalleria.crypto.KSPkcs8Util;
import com.dalleria.crypto.KSSha1;
import com.dalleria.crypto.KSSign;
import com.dalleria.crypto.KSX501Name;
import com.dalleria.crypto.KSX509Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RSKSWCertManager extends RSKSWShared implements KSCertificateDirectory {
    /**
     * These two values are also reused as the starting values of certType and hashMode below.
     */
    public static final int PBES = 1;
    public static final int PBES2 = 2;
    public static String InnerNativeLibraryPath;
    private static final String emptyValue = "";
    private static RSKSWCertManager instance;
    /**
     * Read by reloadCerts; when true, expired certificates are removed before the issuer, CN and
     * policy filters run.
     */
    public boolean filterExpiredCert = false;
    public boolean filterBioPin = false;
    /**
     * 11 is 8 | 2 | 1, that is CERT_IN_SDCARD | CERT_FILTER_GPKI | CERT_FILTER_NPKI, the same
     * combination the constructor sets again.
     */
    private int loadingMode = 11;
    /**
     * Rebuilt from scratch on every setCertLoadingMode call and handed to the loader by
     * reloadCerts, so its order (app, then SD card, then custom) is the search order the loader
     * receives.
     */
    private ArrayList loadPaths;
    /**
     * Stays null until reloadCerts runs, which is why count guards against null; each reload
     * replaces the list rather than appending to it.
     */
    ArrayList certs;
    /**
     * These three arrays are passed to the loader's filters on every reload, even when they are
     * null.
     */
    public String[] filterIssuer = null;
    public String[] filterIssuerCn = null;
    public String[] filterPolicyOid = null;
    /**
     * Set by setCertSavingMode; the save helpers return false without writing while it is null.
     */
    private String savePath = null;
    private int savingMode = CERT_IN_SDCARD;
    /**
     * Storage bits 4, 8 and 16 and filter bits 1 and 2 do not overlap, so loadingMode can hold
     * both kinds in one int; savingMode, by contrast, is compared for equality with a single
     * storage value.
     */
    public static final int CERT_IN_APP = 4;
    public static final int CERT_IN_SDCARD = 8;
    public static final int CERT_IN_APP_CUSTOM = 16;
    public static final int CERT_FILTER_NPKI = 1;
    public static final int CERT_FILTER_GPKI = 2;
    protected static int certType = PBES;
    protected static int keyLength = 128;
    protected static int hashMode = PBES2;
    protected static int rsaKeyBits = 256;
    protected static String keyStorePath = "";
    protected static int pinLength = 16;
    protected static int hashLength = 32;
    protected static String appDataPath = "";
    protected static String sdPath = "";
    protected static String pathPrefix = "";
    protected static String pathSuffix = "";
    protected static String subjectPrefix = "";
    protected static String issuerPrefix = "";
    protected static String keyFileSuffix = "";
    protected static int modeCode = 0;
    protected static int savingModeApp = CERT_IN_APP;
    protected static int savingModeSd = CERT_IN_SDCARD;
    
    public static final int KSW_OPT_CHKPWD_ISSAME = 1;
    public static final int KSW_OPT_CHKPWD_KISA = 2;
    private static boolean makeFullCaDir = true;

    /**
     * Before GINGERBREAD there is no nativeLibraryDir, so the data directory is used as the base
     * instead; in both cases a decoded suffix is appended.
     */
    public static String getLibraryDirAPI(Context context) {
		String inst;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            inst = context.getApplicationContext().getApplicationInfo().nativeLibraryDir
                    + KSHmacSha.decodeString("");
        } else {
            inst = context.getApplicationInfo().dataDir + KSHmacSha.decodeString("");
        }
		return inst;
	}
    
    /**
     * The PSS and OAEP switches below are stored in the KSNative singleton, not in this object, so
     * they affect every caller of that native layer.
     */
    public void setIsPss(boolean isPss) {
		KSNative.getInstance().setRSAPSS(isPss);
	}
    
    public void setIsPSS_STANDARD(int pssStandard){
    	KSNative.getInstance().setRSAPSS_STANDARD(pssStandard);
    }
    
    public boolean isPss() {
    	return KSNative.getInstance().getRSAPSS();
    }

    public int isPss_STANDARD(){
    	return KSNative.getInstance().getRSAPSS_STANDARD();
    }

    public void setIsOaep(boolean isOaep) {
		KSNative.getInstance().setRSAOAEP(isOaep);
	}

    public boolean isOaep() {
		return KSNative.getInstance().getRSAOAEP();
	}

    public int getCertLoadingMode() {
		return loadingMode;
	}

    /**
     * Any RSKSWException is discarded. If mode includes CERT_IN_APP_CUSTOM, the two-argument call
     * throws for the null path after loadingMode has been stored and after the app and SD paths
     * have been added, so the object keeps that partly built state.
     */
    public void setCertLoadingMode(int mode) {
		try {
			setCertLoadingMode(mode, null);
		} catch (RSKSWException e) {
		}
	}

    /**
     * Filter bits add no path; only the storage bits do. Example: mode 11 has bit 8 set and bits 4
     * and 16 clear, so loadPaths ends up with just the SD-card path.
     */
    public void setCertLoadingMode(int mode, String certSavePath)
            throws RSKSWException {
        loadingMode = mode;
        loadPaths = new ArrayList();
        // The custom path is checked only after loadingMode and the earlier paths are already
        // stored, so a throw here leaves those updates in place.
        if ((loadingMode & CERT_IN_APP) > 0) {
            loadPaths.add(KSCertificateLoader.getAbsolutePath(KSHmacSha.decodeString(""),
                    appContext));
        }
        if ((loadingMode & CERT_IN_SDCARD) > 0) {
            loadPaths
                    .add(KSCertificateLoader
                            .getAbsolutePath(Environment.getExternalStorageState(), KSHmacSha.decodeString(""),
                                    appContext));
        }
        if ((loadingMode & CERT_IN_APP_CUSTOM) > 0) {
            if (certSavePath == null || certSavePath.length() == 0)
                throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
            else {
                loadPaths.add(KSCertificateLoader.getAbsolutePath(
                        KSHmacSha.decodeString(""), certSavePath, appContext));
            }
        }  
    }

    public int getCertSavingMode() {
		return savingMode;
	}

    /**
     * Discards the exception. For CERT_IN_APP_CUSTOM with no path, the throw happens before
     * this.savingMode is assigned, so both savingMode and savePath keep their previous values.
     */
    public void setCertSavingMode(int savingMode) {
		try {
			setCertSavingMode(savingMode, null);
		} catch (RSKSWException e) {
		}
	}

    /**
     * Unlike loading, this tests for equality, not bits. A combined value such as 12 (4 | 8)
     * matches no branch: savePath is left as it was while savingMode still becomes 12.
     */
    public void setCertSavingMode(int savingMode, String certSavePath)
            throws RSKSWException {
        if (savingMode == CERT_IN_APP)
            savePath = KSCertificateLoader.getAbsolutePath(KSHmacSha.decodeString(""),
                    appContext);
        else if (savingMode == CERT_IN_SDCARD)
            savePath = KSCertificateLoader.getAbsolutePath(
                    Environment.getExternalStorageState(), KSHmacSha.decodeString(""), appContext);
        else if (savingMode == CERT_IN_APP_CUSTOM) {
            if (certSavePath == null || certSavePath.length() == 0)
                throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
            else
                savePath = KSCertificateLoader.getAbsolutePath(
                        KSHmacSha.decodeString(""), certSavePath, appContext);
        }
        this.savingMode = savingMode;
    }

    public static boolean getMakeFullCaDir() {
		return makeFullCaDir;
	}

    public static void setMakeFullCaDir(boolean makeFullCaDir) {
		RSKSWCertManager.makeFullCaDir = makeFullCaDir;
	}

    /**
     * Stores the context in the inherited static appContext before anything else, because the
     * library check and both mode setters read it. A negative library state aborts construction
     * with that code.
     */
    private RSKSWCertManager(Context context) throws RSKSWException {
        super();
        RSKSWCertManager.appContext = context;
        RSKSWLibrary.getInstance(appContext);
        int retCode = RSKSWLibrary.getLibraryState(RSKSWLibrary.certFlag);
        if (retCode < 0) {
            throw new RSKSWException(retCode);
        }
        // The one-argument setters swallow errors, and neither of these defaults includes the
        // custom bit, so they cannot fail on a missing path.
        setCertLoadingMode(CERT_IN_SDCARD | CERT_FILTER_GPKI | CERT_FILTER_NPKI);
        setCertSavingMode(CERT_IN_SDCARD);
    }

    /**
     * The context matters only on the first successful creation; later calls return the cached
     * instance whatever context they pass. After a failed construction this returns null and tries
     * again on the next call.
     */
    public static synchronized RSKSWCertManager getInstance(Context context) {
		if (instance == null)
			try {
				instance = new RSKSWCertManager(context);
			} catch (RSKSWException e) {
				instance = null;
				RSKSWLog.printStackTrace(e);
			}
		return instance;
	}

    /**
     * Builds NPKI results first and GPKI results second, then optionally drops expired
     * certificates, then applies the issuer, issuer-CN and policy-OID filters in that order.
     */
    public void reloadCerts() throws RSKSWException {
        try {
            // Assigned before any loading, so if an exception follows, certs keeps whatever was
            // collected up to that point while the caller receives RSKSW_ERR_GET_CERTLIST_FAILED.
            certs = new ArrayList();
            if ((loadingMode & CERT_FILTER_NPKI) != 0) {
                List npkiCerts = (List) KSCertificateLoader.getNPKICerts(appContext, loadPaths);
                if (null != npkiCerts && npkiCerts.size() > 0) {
                    certs.addAll(npkiCerts);
                }
            }
            if ((loadingMode & CERT_FILTER_GPKI) != 0) {
                List gpkiCerts = (List) KSCertificateLoader.getGPKICerts(appContext, loadPaths);
                if (null != gpkiCerts && gpkiCerts.size() > 0) {
                    certs.addAll(gpkiCerts);
                }
            }

            if (filterExpiredCert) {
                certs = KSCertificateLoader.FilterByExpiredTime(certs);
            }

            certs = KSCertificateLoader.issuerCertFilter(certs, filterIssuer);
            certs = KSCertificateLoader.cnCertFilter(certs, filterIssuerCn);
            certs = KSCertificateLoader.policyOidCertFilter(certs, filterPolicyOid);
        } catch (Exception e) {
            RSKSWLog.printStackTrace(e);
            throw new RSKSWException(RSKSWException.RSKSW_ERR_GET_CERTLIST_FAILED);
        }
    }

    /**
     * Reports failures as a return code instead of throwing. If decoding the old password fails,
     * the method returns at once and nothing is changed. Otherwise the result of
     * KSPkcs8Util.changePwd on the key file is returned, and both decoded buffers are zeroed
     * whatever the outcome.
     */
    public int changePassword(RSKSWCertificate cert, byte[] oldPassword,
            byte[] newPassword) {
        int result;
        String keyPath = cert.getKeyPath();
        byte[] encryptedNewPw = null;
        byte[] encodedOldPw;
        try {
            encodedOldPw = decodePassword(cert, oldPassword);
        } catch (RSKSWException e) {
            return e.errorCode;
        }

        try {
            encryptedNewPw = decodePassword(cert, newPassword);
            result = new KSPkcs8Util().changePwd(keyPath, encodedOldPw, encryptedNewPw);
        } catch (RSKSWException e) {
            result = e.errorCode;
        } finally {
            if (encodedOldPw != null) {
                Arrays.fill(encodedOldPw, (byte) 0);
            }
            if (encryptedNewPw != null) {
                Arrays.fill(encryptedNewPw, (byte) 0);
            }
        }
        return result;
    }

    /**
     * Removes only regular files and ignores each delete result, so it reports true unless an
     * exception escapes the loop, even when some files were left behind.
     */
    private boolean deleteFiles(List paths) {
        boolean isSuccess = false;
        try {
            Iterator it = paths.iterator();
            while (it.hasNext()) {
                String path = (String) it.next();
                File file = new File(path);
                if (file.isFile()) {
                    file.delete();
                }
            }
            isSuccess = true;
        } catch (Exception ex) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Directory paths are collected too, but deleteFiles skips them; the caller deletes the top
     * directory itself.
     */
    private boolean deleteRecursively(File dir) {
        List listFiles = new LinkedList();
        listFiles = collectFilePaths(dir, listFiles);
        return deleteFiles(listFiles);
    }

    /**
     * Walks depth-first and adds each child after its own contents. Subdirectories that cannot be
     * read are not entered but are still listed. A null from listFiles (not a directory, or an I/O
     * error) returns the list unchanged.
     */
    private List collectFilePaths(File dir, List filePaths) {
        File[] children = dir.listFiles();
        if (children == null) {
            return filePaths;
        }
        for (File child : children) {
            if (child.isDirectory() && child.canRead()) {
                filePaths = collectFilePaths(child, filePaths);
            }
            filePaths.add(child.getAbsolutePath());
        }
        return filePaths;
    }

    /**
     * The return code is settled in two steps. It starts as the cert-delete failure, becomes 0 if
     * the first file is deleted, and is then replaced by the key-delete failure if the second
     * delete fails. A key failure therefore wins over a cert success.
     */
    private int removeCertFiles(String certPath) {
        int ret = RSKSWException.RSKSW_ERR_DELETE_CERT_FAILED;
        String certDirPath = "";
        // A null or empty path skips all deletion and returns RSKSW_ERR_DELETE_CERT_FAILED.
        if (certPath != null && !certPath.equals(emptyValue)) {
            if (certPath.contains(KSHmacSha.decodeString(""))) {
                certDirPath = certPath.replace(KSHmacSha.decodeString(""), "");
            } else if (certPath.contains(KSHmacSha.decodeString(""))) {
                certDirPath = certPath.replace(KSHmacSha.decodeString(""), "");
            } else {
                certDirPath = certPath;
            }

            String keyPath = RSKSWUtils.makeCertFilePath(certPath);
            String kmKeyPath = RSKSWUtils.makeKeyFilePath(certPath);

            File file = new File(keyPath);

            if (file.delete()) {
                ret = 0;
            }

            file = new File(kmKeyPath);

            if (!file.delete()) {
                ret = RSKSWException.RSKSW_ERR_DELETE_KEY_FAILED;
            }

            // These two extra files are removed only if they exist, and their delete results do
            // not affect the return code.
            file = new File(certDirPath + KSHmacSha.decodeString(""));
            if (file.exists()) {
                file.delete();
            }
            file = new File(certDirPath + KSHmacSha.decodeString(""));
            if (file.exists()) {
                file.delete();
            }
            if (!certPath.contains("")) {
            	file = new File(certDirPath);
            	if (file.exists()) {
            		file.delete();
            	}
            }
        }
        return ret;
    }

    /**
     * Returns 0 on success or a delete error code; it never throws for a failed delete.
     */
    public int delCert(RSKSWCertificate cert) {
        int result;
        String certiCurrentPath = cert.getDirPath();
        // In this branch the certificate file is deleted before the key file, and the method
        // returns as soon as either delete fails, so a key failure leaves the certificate already
        // gone.
        if(certiCurrentPath.contains("")) {
        	RSKSWCertificate mCert = cert;
        	File file;
        	file = new File(mCert.getCertPath());
        	if (!file.delete()) {
        		return RSKSWException.RSKSW_ERR_DELETE_CERT_FAILED;
        	}
        	file = new File(mCert.getKeyPath());
        	if (!file.delete()) {
        		return RSKSWException.RSKSW_ERR_DELETE_KEY_FAILED;
        	}
        	// The two km files are deleted only when the certificate holds both km certificate and
        	// km key data, and their delete results are ignored.
        	if(mCert.getKmCertData() != null && mCert.getKmKeyData() != null) {
        		file = new File(certiCurrentPath + KSHmacSha.decodeString("")  + mCert.getSubjectCn()  + KSHmacSha.decodeString(""));
        		file.delete();
        		file = new File(certiCurrentPath + KSHmacSha.decodeString("")  + mCert.getSubjectCn()  + KSHmacSha.decodeString(""));
        		file.delete();
        	}
        	return 0;
        }
        else {
	        File delFiles = new File(cert.getCertPath());
	        File delFiles2 = new File(cert.getKeyPath());
	        File delDir = new File(cert.getDirPath());
	
	        // When either path names a directory, cleanup goes through removeCertFiles. Otherwise
	        // the whole certificate directory is emptied and then removed, and failure at either
	        // step is reported as RSKSW_ERR_DELETE_KEY_FAILED.
	        if(delFiles.isDirectory() || delFiles2.isDirectory()) {
	        	result = removeCertFiles(certiCurrentPath);
	        }
	        else {
		        // delDir.delete() runs only if deleteRecursively reported success, because &&
		        // short-circuits.
		        if (deleteRecursively(delDir) && delDir.delete()) {
		            result = 0;
		        } else {
		            result = RSKSWException.RSKSW_ERR_DELETE_KEY_FAILED;
		        }
	        }
	        return result;
        }
    }

    /**
     * Reloads on every call, so the returned list reflects the loading mode and filters in force
     * at that moment, and it replaces the list count and getCertBySubjectDn use.
     */
    public ArrayList getArrCert() throws RSKSWException {
        reloadCerts();
        return certs;
    }

    /**
     * Does not reload; this counts the list from the last reloadCerts and is 0 before the first
     * one.
     */
    public int count() {
        return certs == null ? 0 : certs.size();
    }

    /**
     * Static so callers can check library state without creating the singleton, though it still
     * initialises RSKSWLibrary with the given context.
     */
    public static int getLibraryState(Context context) {
        RSKSWLibrary.getInstance(context);
        return RSKSWLibrary.getLibraryState(RSKSWLibrary.certFlag);
    }

    /**
     * Turns each input map into one JSON object, keeping input order, and returns the whole array
     * as a string. A null list, a null or empty map, a map missing any required key, or a process
     * entry missing its key all fail with RSKSW_ERR_INVALID_INPUT before any output is returned.
     */
    public String genUCPIDRequestData(ArrayList arrData) throws RSKSWException {
        JSONArray jsonArr = new JSONArray();

        if (arrData == null) {
            throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
        }
        for (int ii = 0; ii < arrData.size(); ii++) {

            HashMap data = (HashMap) arrData.get(ii);

            if (data == null || data.isEmpty()) {
                throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
            }
            else if (!data.containsKey(KSHmacSha.decodeString("")) || !data.containsKey(KSHmacSha.decodeString("")) || !data.containsKey(KSHmacSha.decodeString(""))
                    || !data.containsKey(KSHmacSha.decodeString("")) || !data.containsKey(KSHmacSha.decodeString("")) || !data.containsKey(KSHmacSha.decodeString(""))
                    || !data.containsKey(KSHmacSha.decodeString("")) || !data.containsKey(KSHmacSha.decodeString("")) || !data.containsKey(KSHmacSha.decodeString(""))
                    || !data.containsKey(KSHmacSha.decodeString("")) || !data.containsKey(KSHmacSha.decodeString("")) || !data.containsKey(KSHmacSha.decodeString(""))) {
                throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
            }

            JSONObject jsonObject = new JSONObject();
            new JSONObject();
            JSONObject personalInfo = new JSONObject();
            JSONObject consentInfo = new JSONObject();
            JSONObject ifoccurityInfo = new JSONObject();
            JSONObject ubikeyInfo = new JSONObject();
            try {
                jsonObject.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));

                personalInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));
                // Each consent entry is copied when present and defaults to true when its key is
                // absent.
                consentInfo.put(KSHmacSha.decodeString(""), data.containsKey(KSHmacSha.decodeString("")) ? data.get(KSHmacSha.decodeString("")) : true);
                consentInfo.put(KSHmacSha.decodeString(""), data.containsKey(KSHmacSha.decodeString("")) ? data.get(KSHmacSha.decodeString("")) : true);
                consentInfo.put(KSHmacSha.decodeString(""), data.containsKey(KSHmacSha.decodeString("")) ? data.get(KSHmacSha.decodeString("")) : true);
                consentInfo.put(KSHmacSha.decodeString(""), data.containsKey(KSHmacSha.decodeString("")) ? data.get(KSHmacSha.decodeString("")) : true);
                consentInfo.put(KSHmacSha.decodeString(""), data.containsKey(KSHmacSha.decodeString("")) ? data.get(KSHmacSha.decodeString("")) : true);
                personalInfo.put(KSHmacSha.decodeString(""), consentInfo);
                personalInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));
                personalInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));
                jsonObject.put(KSHmacSha.decodeString(""), personalInfo);

                ubikeyInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));
                ubikeyInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));
                ubikeyInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));

                JSONObject usimInfo = new JSONObject();
                // The value is unboxed as a Boolean, so it must be a non-null Boolean; the usim
                // sub-object is added only when it is true.
                if ((Boolean) data.get(KSHmacSha.decodeString(""))) {
                    usimInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));
                    usimInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));
                    ubikeyInfo.put(KSHmacSha.decodeString(""), usimInfo);
                }

                ubikeyInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));
                ubikeyInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));
                ubikeyInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));

                JSONArray processInfoArray = new JSONArray();
                // The process list is cast and iterated directly, so it must be a non-null
                // ArrayList of HashMap entries.
                ArrayList processInfoList = (ArrayList) data.get(KSHmacSha.decodeString(""));

                for (int processInfoIterator = 0; processInfoIterator < processInfoList
                        .size(); processInfoIterator++) {
                    if (!((HashMap) processInfoList.get(processInfoIterator)).containsKey(KSHmacSha.decodeString(""))) {
                        throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
                    }

                    JSONObject processJsonObject = new JSONObject();
                    processJsonObject.put(
                            KSHmacSha.decodeString(""),
                            ((HashMap) processInfoList.get(processInfoIterator))
                                    .get(KSHmacSha.decodeString("")));
                    // The common-input array is optional: it is added only when its key is present
                    // and the list is not empty.
                    if (((HashMap) processInfoList.get(processInfoIterator)).containsKey(KSHmacSha.decodeString(""))) {
                        ArrayList commonInputList = (ArrayList) ((HashMap) processInfoList
                                .get(processInfoIterator)).get(KSHmacSha.decodeString(""));
                        if (commonInputList.size() > 0) {
                            JSONArray cmnInArray = new JSONArray();
                            for (int commonIn = 0; commonIn < commonInputList
                                    .size(); commonIn++) {
                                JSONObject cmnInObj = new JSONObject();
                                cmnInObj.put(KSHmacSha.decodeString(""),
                                        ((HashMap) commonInputList
                                                .get(commonIn))
                                                .get(KSHmacSha.decodeString("")));
                                cmnInObj.put(KSHmacSha.decodeString(""),
                                        ((HashMap) commonInputList
                                                .get(commonIn))
                                                .get(KSHmacSha.decodeString("")));
                                cmnInArray.put(cmnInObj);
                            }
                            processJsonObject.put(KSHmacSha.decodeString(""), cmnInArray);
                        }
                    }
                    processInfoArray.put(processJsonObject);
                }

                ubikeyInfo.put(KSHmacSha.decodeString(""), processInfoArray);
                // These three fields are optional and are copied into ubikeyInfo only when their
                // keys exist.
                if (data.containsKey(KSHmacSha.decodeString("")))
                    ubikeyInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));
                if (data.containsKey(KSHmacSha.decodeString("")))
                    ubikeyInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));
                if (data.containsKey(KSHmacSha.decodeString("")))
                    ubikeyInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));

                ifoccurityInfo.put(KSHmacSha.decodeString(""), ubikeyInfo);
                ifoccurityInfo.put(KSHmacSha.decodeString(""), data.get(KSHmacSha.decodeString("")));
                jsonObject.put(KSHmacSha.decodeString(""), ifoccurityInfo);

            } catch (JSONException e) {
                e.printStackTrace();
                throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
            }
            jsonArr.put(jsonObject);
        }

        return jsonArr.toString();
    }

    /**
     * Decodes the key password, and also the signature when one is given, then builds the verify
     * buffer from msg and the decoded signature. With both null it returns
     * RSKSW_ERR_INVALID_INPUT, and the finally block still runs. Example: a 3-byte msg and a
     * 5-byte decoded signature give an 8-byte buffer.
     */
    public int selfVerify(RSKSWCertificate cert, byte[] msg,
            byte[] signature, byte[] keyPw) {
        int ret;
        String certPath = cert.getCertPath();
        String keyPath = cert.getKeyPath();

        KSPkcs8Util pkcs8 = new KSPkcs8Util();
        byte[] encodePassword = null;
        byte[] genMsg = null;
        byte[] verifyData = null;

        try {
            encodePassword = decodePassword(cert, keyPw);
            if (signature != null) {
                genMsg = decodePassword(cert, signature);
                if (msg != null) {
                    // the decoded signature is appended to msg
                    verifyData = new byte[msg.length + genMsg.length];
                    System.arraycopy(msg, 0, verifyData, 0, msg.length);
                    System.arraycopy(genMsg, 0, verifyData, msg.length, genMsg.length);
                } else {
                    verifyData = genMsg;
                }
            } else if (msg == null) {
                return RSKSWException.RSKSW_ERR_INVALID_INPUT;
            } else {
                verifyData = msg;
            }
            ret = pkcs8.selfVerify(certPath, keyPath, verifyData, encodePassword);
        } catch (RSKSWException e) {
            ret = e.errorCode;
        } finally {
        	if (genMsg != null) {
        		Arrays.fill(genMsg, (byte) 0);
        	}
        	// The reference check keeps the caller's msg array from being zeroed when it is used
        	// directly as verifyData. When verifyData is genMsg, it is simply zeroed a second
        	// time.
        	if (verifyData != null && verifyData != msg) {
        		Arrays.fill(verifyData, (byte) 0);
        	}
            if (encodePassword != null) {
                Arrays.fill(encodePassword, (byte) 0);
            }
        }
        return ret;
    }

    /**
     * Signature-only form: with msg null, the decoded signature alone is verified.
     */
    public int selfVerify(RSKSWCertificate cert, byte[] signature,
            byte[] keyPw) {
        return selfVerify(cert, null, signature, keyPw);
    }
    
    /**
     * Requires the library's mydata feature state to be non-negative before touching the password.
     * A null or empty password is rejected with -8501.
     */
    public String cmsSignUCPID(RSKSWCertificate cert, byte[] keyPw, String vidRandom, byte[] dataToBeSigned) throws RSKSWException {
    	int result = RSKSWLibrary.getLibraryState(RSKSWLibrary.mydataFlag);
    	if (result < 0) {
	        throw new RSKSWException(result);
	    }
    	
    	byte[] encodePassword = null;
	    try {
	        if (keyPw == null || keyPw.length == 0) {
	        	throw new RSKSWException(-8501);
	        }
	        encodePassword = decodePassword(cert, keyPw);
	        return KSSign.cmsSignUCPID(cert, encodePassword, vidRandom, dataToBeSigned);
	    } catch (RSKSWException e) {
	        throw e;
	    } finally {
	        if (encodePassword != null) {
	            Arrays.fill(encodePassword, (byte) 0);
	        }
	    }
    }

    /**
     * Validates every argument up front. The password is decoded without a certificate, and
     * issuance uses 256 together with the new-certificate or recovery type.
     */
    public Hashtable issue(String refNumber, String authCode, byte[] keyPw, String caHost, int caPort,
            int caTimeout, boolean recovery) throws RSKSWException {
        if (refNumber == null || refNumber.length() == 0 || authCode == null || authCode.length() == 0
                || keyPw == null || keyPw.length == 0 || caHost == null || caHost.length() == 0
                || caPort <= 0 || caTimeout <= 0) {
            throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
        }
        byte[] encodePassword = null;
        Hashtable result = null;
        try {
            encodePassword = decodePassword(null, keyPw);
            KSCmp cmp = new KSCmp();
            result = cmp.issue(refNumber, authCode, encodePassword, caHost, caPort, caTimeout, 256,
                    recovery ? RSKSWDefine.CERT_RECOVERY : RSKSWDefine.CERT_NEW, appContext);
            // After a successful issue, PIN-bio mode stores the server certificate and key with
            // type 25865 (the same default savePinBioCert uses), and local-bio mode stores them
            // with the current mode id. Other modes save nothing here.
            if (result != null) {
                String issuedInfo = (String) result.get(KSHmacSha.decodeString(""));
                String issuedDetail = (String) result.get(KSHmacSha.decodeString(""));
                if (isPinBioMode(certPwdMode.getId())) {
                    if (!savePinBioCert(cmp.getUserCertFromServer(), cmp.getUserKeyFromServer(), pinBioData, 25865))
                        throw new RSKSWException(RSKSWException.RSKSW_ERR_SAVE_CERT_FAILED);
                } else if (isLocalBioMode(certPwdMode.getId())) {
                    if (!savePinBioCert(cmp.getUserCertFromServer(), cmp.getUserKeyFromServer(), pinBioData,
                            certPwdMode.getId()))
                        throw new RSKSWException(RSKSWException.RSKSW_ERR_SAVE_CERT_FAILED);
                }
            }
        } catch (RSKSWException e) {
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RSKSWException(RSKSWException.RSKSW_ERR_SAVE_CERT_FAILED);
        } finally {
            if (encodePassword != null) {
                Arrays.fill(encodePassword, (byte) 0);
            }
        }
        return result;
    }

    /**
     * Rejects null or empty data with -8501 before decoding. The decoded buffer handed to KSSign
     * is zeroed in finally, so the signing call must be finished with it before this method
     * returns.
     */
    public byte[] cmsSign(RSKSWCertificate cert, byte[] keyPw,
            byte[] dataToBeSigned) throws RSKSWException {
        byte[] encodePassword = null;
        try {
            if (dataToBeSigned == null || dataToBeSigned.length == 0) {
                throw new RSKSWException(-8501);
            }
            encodePassword = decodePassword(cert, dataToBeSigned);
            return KSSign.cmsSign(cert, keyPw, encodePassword);
        } catch (RSKSWException e) {
            throw e;
        } finally {
            if (encodePassword != null) {
                Arrays.fill(encodePassword, (byte) 0);
            }
        }
    }

    /**
     * Same as the three-argument form, with the extra condition bytes passed through to KSSign
     * unchanged.
     */
    public byte[] cmsSign(RSKSWCertificate cert, byte[] keyPw,
            byte[] dataToBeSigned, byte[] condition) throws RSKSWException {
        byte[] encodePassword = null;
        try {
            if (dataToBeSigned == null || dataToBeSigned.length == 0) {
                throw new RSKSWException(-8501);
            }
            encodePassword = decodePassword(cert, dataToBeSigned);
            return KSSign.cmsSign(cert, keyPw, encodePassword, condition);
        } catch (RSKSWException e) {
            throw e;
        } finally {
            if (encodePassword != null) {
                Arrays.fill(encodePassword, (byte) 0);
            }
        }
    }

    /**
     * Same validation and zeroing as cmsSign, but the call goes to KSSign.cmsSignedData.
     */
    public byte[] cmsSignedData(RSKSWCertificate cert, byte[] keyPw,
            byte[] dataToBeSigned, byte[] condition) throws RSKSWException {
        byte[] encodePassword = null;
        try {
        	if (dataToBeSigned == null || dataToBeSigned.length == 0) {
                throw new RSKSWException(-8501);
            }
            encodePassword = decodePassword(cert, dataToBeSigned);
            return KSSign.cmsSignedData(cert, keyPw, encodePassword, condition);
        } catch (RSKSWException e) {
            throw e;
        } finally {
            if (encodePassword != null) {
                Arrays.fill(encodePassword, (byte) 0);
            }
        }
    }

    /**
     * Renewal works from the certificate and key bytes already held by cert, with a decoded
     * password and the same 256 value used by issue.
     */
    public Hashtable update(RSKSWCertificate cert, byte[] keyPw, String caHost, int caPort, int caTimeout)
            throws RSKSWException {
        if (keyPw == null || keyPw.length == 0 || caHost == null || caHost.length() == 0 || caPort <= 0
                || caTimeout <= 0) {
            throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
        }
        byte[] encodePassword = null;
        try {
            encodePassword = decodePassword(cert, keyPw);
            return new KSCmp().update(cert.getCertData(), cert.getKeyData(), encodePassword, caHost, caPort,
                    caTimeout, 256, appContext);
        } catch (RSKSWException e) {
            throw e;
        } finally {
            if (encodePassword != null) {
                Arrays.fill(encodePassword, (byte) 0);
            }
        }
    }

    /**
     * Unlike cmsSign, there is no empty-data check here, so null or empty input is left to
     * decodePassword and KSSign.
     */
    public byte[] simpleSign(RSKSWCertificate cert, byte[] keyPw,
            byte[] dataToBeSigned) throws RSKSWException {
        byte[] encodePassword = null;
        try {
            encodePassword = decodePassword(cert, dataToBeSigned);
            return KSSign.briefSign(cert, keyPw, encodePassword);
        } catch (RSKSWException e) {
            throw e;
        } finally {
            if (encodePassword != null) {
                Arrays.fill(encodePassword, (byte) 0);
            }
        }
    }

    /**
     * The key password is decoded; msg and signedData reach KSSign unchanged.
     */
    public byte[] cmsSignDetached(RSKSWCertificate cert, byte[] keyPw,
            byte[] msg, byte[] signedData) throws RSKSWException {
        byte[] encodePassword = null;

        try {
            encodePassword = decodePassword(cert, keyPw);
            return KSSign.cmsSignDetached(cert, msg, encodePassword, signedData);
        } catch (RSKSWException e) {
            throw e;
        } finally {
            if (encodePassword != null) {
                Arrays.fill(encodePassword, (byte) 0);
            }
        }
    }

    /**
     * Works on the private-key bytes held by cert rather than the key file on disk; xwVid builds
     * on this result.
     */
    public byte[] getRandom(RSKSWCertificate cert, byte[] keyPw) throws RSKSWException {
        KSPkcs8Util pkcs8 = new KSPkcs8Util();
        byte[] encodePassword = null;
        try {
            encodePassword = decodePassword(cert, keyPw);
            return pkcs8.getRandom(cert.getKeyData(), encodePassword);
        } catch (RSKSWException e) {
            throw e;
        } finally {
            if (encodePassword != null) {
                Arrays.fill(encodePassword, (byte) 0);
            }
        }
    }

    /**
     * Any decoding failure becomes false, so a caller cannot tell a wrong password from a decoding
     * error.
     */
    public boolean checkPassword(RSKSWCertificate cert, byte[] keyPw) {
        byte[] encodedPw = null;
        boolean result = false;
        try {
            encodedPw = decodePassword(cert, keyPw);
            result = cert.checkPassword(encodedPw);
        } catch (RSKSWException e) {
            return result;
        } finally {
            if (encodedPw != null) {
                Arrays.fill(encodedPw, (byte) 0);
            }
        }
        return result;
    }

    /**
     * Same decode-and-zero pattern as simpleSign, sending the call to KSSign.koscomSign.
     */
    public byte[] koscomSign(RSKSWCertificate cert, byte[] keyPw, byte[] dataToBeSigned) throws RSKSWException {
        byte[] encodePassword = null;
        try {
            encodePassword = decodePassword(cert, dataToBeSigned);
            return KSSign.koscomSign(cert, keyPw, encodePassword);
        } catch (RSKSWException e) {
            throw e;
        } finally {
            if (encodePassword != null) {
                Arrays.fill(encodePassword, (byte) 0);
            }
        }
    }

    /**
     * Same pattern again, sending the call to KSSign.koscomBriefSign.
     */
    public byte[] koscomSimpleSign(RSKSWCertificate cert, byte[] keyPw, byte[] dataToBeSigned) throws RSKSWException {
        byte[] encodePassword = null;
        try {
            encodePassword = decodePassword(cert, dataToBeSigned);
            return KSSign.koscomBriefSign(cert, keyPw, encodePassword);
        } catch (RSKSWException e) {
            throw e;
        } finally {
            if (encodePassword != null) {
                Arrays.fill(encodePassword, (byte) 0);
            }
        }
    }

    /**
     * Fetches the key's random value first, so a wrong password fails in getRandom before any
     * output is built. current_random must be non-null because its length is read.
     */
    public byte[] xwVid(RSKSWCertificate cert, byte[] keyPw, String idn, byte[] current_random) throws RSKSWException {

        byte[] random = getRandom(cert, keyPw);
        // Fixed 10000-byte scratch buffer; the native call returns the number of bytes it used,
        // and only that many are copied out below.
        byte[] outputVid = new byte[10000];
        int outputVidSize = 0;

        // A null or empty idn selects the variant without IDN; otherwise idn is encoded with the
        // platform default charset.
        if (idn == null || idn.equals(emptyValue)) {
            outputVidSize = KSSign.envIDNandRandomWhitoutIDN(outputVid, random, random.length, current_random, current_random.length);
        } else {
            byte[] idnBytes = idn.getBytes();
            outputVidSize = KSSign.envIDNandRandom(outputVid, idnBytes, idnBytes.length, random, random.length, current_random, current_random.length);
        }

        // A negative size is an error code and is thrown with that number as the exception text.
        if (outputVidSize < 0) {
            throw new RSKSWException(Integer.toString(outputVidSize));
        }

        byte[] realVid = new byte[outputVidSize];
        System.arraycopy(outputVid, 0, realVid, 0, outputVidSize);
        return realVid;
    }

    /**
     * Exports the km pair as well only when a km certificate exists. Its key is then read without
     * a null check, as is password, which must be non-null.
     */
    public byte[] pfxEncode(RSKSWCertificate cert, byte[] password) throws RSKSWException {
		KSPkcs12 pkcs12 = new KSPkcs12();
		byte[] result = null;
		if (cert.getKmCertData() != null) {
			result = pkcs12.RSKSW_PKCS12_PFX_EncodeEx(cert.getCertData(), cert.getCertData().length, cert.getKeyData(), cert.getKeyData().length, 
					cert.getKmCertData(), cert.getKmCertData().length ,cert.getKmKeyData(), cert.getKmKeyData().length, password, password.length);
		}
        else {
        	result = pkcs12.RSKSW_PKCS12_PFX_Encode(cert.getCertData(), cert.getCertData().length, 
        			cert.getKeyData(), cert.getKeyData().length, password, password.length);
        }
		return result;
	}
    
    /**
     * A negative decode result is returned unchanged and nothing is saved. With no certDir the
     * contents go to savePath, including the km pair when both parts exist. With a certDir only
     * the main pair is saved. The boolean results of the save calls are not checked; only
     * IOException becomes RSKSW_ERR_SAVE_CERT_FAILED.
     */
    public int pfxDecode(byte[] pfxData, byte[] password, int mode, String certDir) throws RSKSWException {
		KSPkcs12 pkcs12 = new KSPkcs12();
		int result = pkcs12.RSKSW_PKCS12_PFX_DecodeEx(pfxData, pfxData.length, password, password.length, mode);
		if (result < 0) {
			return result;
		}
		try {
            if (certDir == null) {
				if (pkcs12.getKmCert() != null && pkcs12.getKmKey() != null) {
					saveCert(pkcs12.getCert(), pkcs12.getPriKey(), pkcs12.getKmCert(), pkcs12.getKmKey());
				}
                else {
                    saveCert(pkcs12.getCert(), pkcs12.getPriKey());
                }
            }
            else {
            	savePrivateCert(pkcs12.getCert(), pkcs12.getPriKey(), certDir);
            }
        } catch (IOException e) {
			throw new RSKSWException(RSKSWException.RSKSW_ERR_SAVE_CERT_FAILED);
        }
		pkcs12.reset();
		return result;
	}

    public int pfxDecode(byte[] pfxData, byte[] password, int mode) throws RSKSWException {
		return pfxDecode(pfxData, password, mode, null);
	}
    
    /**
     * Linear scan of the last loaded list using exact string equality; returns the first match, or
     * null if nothing matches or no reload has run yet.
     */
    public RSKSWCertificate getCertBySubjectDn(String subjectDn) {
        for(int idx = 0; idx < count(); ++idx) {
            RSKSWCertificate cert = (RSKSWCertificate) certs.get(idx);
            if(cert.getSubjectDn().equals(subjectDn)) {
                return cert;
            }
        }
        return null;
    }

    /**
     * Bio modes skip the check and return 0. Otherwise only an exception thrown while decoding or
     * validating yields a nonzero code; the return value of isValidPassword is not used.
     */
    public int checkComplexity(byte[] keyPw) {
		byte[] password = null;
		if (isPinBioMode(certPwdMode.getId()) || isLocalBioMode(certPwdMode.getId())) {
			return 0;
		}
		try {
			password = decodePassword(null, keyPw);
            RSKSWUtils.isValidPassword(password);
		} catch (RSKSWException e) {
			return e.errorCode;
		} finally {
			if (password != null)
				Arrays.fill(password, (byte) 0);
		}
		return 0;
		
	}

    /**
     * The directory name is an encoded SHA-1 digest of a string built from CN, then the OUs from
     * last to first, then O and C. The same subject therefore always maps to the same directory,
     * and its files are overwritten because append is false.
     */
    public boolean savePrivateCert_xecure(byte[] cert, byte[] key, byte[] pinCert, byte[] pinKey, String path) throws RSKSWException {
        if (path == null) return false;
        else {
            if (!path.endsWith(KSHmacSha.decodeString("")))
                path += (KSHmacSha.decodeString(""));
        }

        KSX509Util certUtil = new KSX509Util(cert);
        KSX501Name subject = certUtil.subject;
        KSSha1 sha1 = new KSSha1();

        StringBuffer buffer = new StringBuffer();

        if (subject.cn != null) {
            buffer.append("" + new String(subject.cn) + "");
        }

        for (int i = subject.ouCount - 1; i >= 0; i--) {
            buffer.append("" + new String(subject.ou[i]) + "");
        }

        if (subject.o != null) {
            buffer.append("" + new String(subject.o) + "");
        }

        if (subject.c != null) {
            buffer.append("" + new String(subject.c));
        }
        String subjectDn = buffer.toString();
        byte[] subjectBytes = null;
        try {
            subjectBytes = subjectDn.getBytes(KSHmacSha.decodeString(""));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return false;
        }
        // Any subject field that is absent is simply left out of the string before hashing.
        String encoder = RSKSWUtils.encode(sha1.digest(subjectBytes), 2);

        String certPath = path + encoder;

        File folder = new File(certPath);
        if (!folder.exists())
            folder.mkdirs();

        try {
            RSKSWUtils.saveFileAppend(certPath + KSHmacSha.decodeString(""), cert, false);
            RSKSWUtils.saveFileAppend(certPath + KSHmacSha.decodeString(""), key, false);
            if (pinCert != null && pinKey != null) {
                RSKSWUtils.saveFileAppend(certPath + KSHmacSha.decodeString(""), pinCert, false);
                RSKSWUtils.saveFileAppend(certPath + KSHmacSha.decodeString(""), pinKey, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes into a directory named by the subject DN under path. Example: base /x/certs/ with DN
     * ../../etc resolves to /etc, which is outside the base, so the method returns false without
     * writing.
     */
    public boolean savePrivateCert(byte[] cert, byte[] key, String path) throws RSKSWException {

        if (path == null)
            return false;
        else {
            if (!path.endsWith(KSHmacSha.decodeString("")))
                path += (KSHmacSha.decodeString(""));
        }

        KSX509Util certUtil = new KSX509Util(cert);

        String subjectDname = certUtil.getSubjectDn();

        String baseDir = path;
        path += subjectDname;

        if (!isInsideDir(baseDir, path))
            return false;

        File folder = new File(path);
        if (!folder.exists())
            folder.mkdirs();

        try {
            RSKSWUtils.saveFileAppend(path + KSHmacSha.decodeString(""), cert, false);
            RSKSWUtils.saveFileAppend(path + KSHmacSha.decodeString(""), key, false);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * The tree path must pass the end check or the call fails with invalid input. For each issuer
     * name from the loader, it looks for a matching child directory, then a subdirectory inside
     * that, and imports every entry found there. Issuers with no matching directory are skipped
     * quietly.
     */
    public void saveCerts(Uri treeUri) throws RSKSWException {
    	
    	RSKSWLog.e(KSHmacSha.decodeString(""), KSHmacSha.decodeString("") + treeUri.getPath());
    	
    	if(!treeUri.getPath().toUpperCase().endsWith("")) {
    		throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
    	}
    	
    	for (String caDirName : KSCertificateLoader.getIssuerList()) {
    		RSKSWLog.e(KSHmacSha.decodeString(""), KSHmacSha.decodeString("") + caDirName);
    		
    		Uri caDirUri = findDirectoryUri(caDirName, treeUri);
    		
    		if (caDirUri != null) {
    			
    			RSKSWLog.e(KSHmacSha.decodeString(""), KSHmacSha.decodeString("") + caDirUri.getPath());
    			
    			Uri certDirUri = findDirectoryUri("", caDirUri);
    			
        		if (certDirUri != null) {
        			
        			RSKSWLog.e(KSHmacSha.decodeString(""), KSHmacSha.decodeString("") + certDirUri.getPath());
        			
        			saveCertsFromUri(certDirUri);
        		}
    		}
    	}
    }
    
    /**
     * Returns the first child directory whose URI path ends with directoryName, ignoring case, or
     * null if none matches; plain files are ignored.
     */
    private Uri findDirectoryUri(String directoryName, Uri parentDirUri) {
    	
    	Uri targetUri = null;
		
		DocumentFile[] files = DocumentFile.fromTreeUri(appContext, parentDirUri).listFiles();
		
		RSKSWLog.e(KSHmacSha.decodeString(""), KSHmacSha.decodeString("") + parentDirUri.getPath());
		
		for (int i = 0; i < files.length; i++) {
			
			DocumentFile file = files[i];
			
			if (file.isDirectory()) {

				if (file.getUri().getPath().toLowerCase().endsWith(directoryName.toLowerCase())) {
					targetUri = file.getUri();
					RSKSWLog.e(KSHmacSha.decodeString(""), KSHmacSha.decodeString("") + targetUri.getPath());
					break;
				}
			}
		}
		
		return targetUri;
    }
    
    /**
     * Each child is treated as a tree URI of its own and imported through saveCert(Uri); the
     * boolean results are not collected.
     */
    private void saveCertsFromUri(Uri certsDirUri) throws RSKSWException {
    	
    	DocumentFile[] files = DocumentFile.fromTreeUri(appContext, certsDirUri).listFiles();
    	
    	for (DocumentFile file : files) {
    		RSKSWLog.e(KSHmacSha.decodeString(""), KSHmacSha.decodeString("") + file.getUri().getPath());
    		saveCert(file.getUri());
    	}
    }
    
    /**
     * A null km certificate and type 0 make saveCertToDir write only the main certificate and key.
     */
    private static boolean saveCertFiles(String path, byte[] cert, byte[] key, Context appContext) throws IOException {
    	return saveCertToDir(path, cert, key, null, 0, appContext);
    }
    
    /**
     * Creates the base directory, then derives the file paths. For GPKI the subfolder depends on
     * the policy OID prefix and the file names use the subject CN. Otherwise loader-initialised
     * directories are used, with organisation and subject DN as the path. Any exception is logged
     * and returns false.
     */
    private static boolean saveCertToDir(String path, byte[] cert, byte[] key,
			byte[] kmCert, int kmCertType, Context appContext) throws IOException {

		if(path == null) return false;
		String userPath = null;
		String certFilePath = null;
		String keyFilePath = null;
		File folder = null;

		try {
			
			folder = new File(path);
            if (!folder.exists())
                folder.mkdirs();
			
			if (!path.endsWith(KSHmacSha.decodeString("")))
				path += (KSHmacSha.decodeString(""));
			String baseDir = path;
			
			KSX509Util certUtil = new KSX509Util(cert);
			if (certUtil.isGPKI()) {
				String policyOid = KSHmacSha.decodeString("");
				if(new String(certUtil.getPolicyOID()).startsWith(policyOid)) {
					userPath = path + KSHmacSha.decodeString("");
				}
				else {
					userPath = path + KSHmacSha.decodeString("");
				}
				String file = new String(certUtil.subject.getCn());
				folder = new File(userPath);
				certFilePath = userPath + file + KSHmacSha.decodeString("");
				keyFilePath = userPath + file + KSHmacSha.decodeString("");
				
			} else {
				String orgName = new String(certUtil.subject.getO());
				String userDn = certUtil.getSubjectDn();
				KSCertificateLoader.initDir(path,appContext);
				path = buildUserPath(path + "", orgName, userDn);
				certFilePath = path + KSHmacSha.decodeString("");
				keyFilePath = path + KSHmacSha.decodeString("");
				folder = new File(path);
			}
			
			// Both target files must resolve inside baseDir; a CN or DN that climbs out through
			// separators or dot segments makes the save return false.
			if (!isInsideDir(baseDir, certFilePath) || !isInsideDir(baseDir, keyFilePath)) {
				return false;
			}
			
			// an existing certificate with an equal or newer serial number is kept
			if(new File(certFilePath).exists() &&
					(certPwdMode == RSKSWShared.RSKSWConstCertPwdMode.DEFAULT ||
						certPwdMode == RSKSWShared.RSKSWConstCertPwdMode.MTRANSKEY ||
						certPwdMode == RSKSWShared.RSKSWConstCertPwdMode.RSSECUREDATA ||
						certPwdMode == RSKSWShared.RSKSWConstCertPwdMode.SECUREKEYPAD ||
						certPwdMode == RSKSWShared.RSKSWConstCertPwdMode.NFILTER)) {
				// The serial check applies only to these five password modes; in any other mode an
				// existing file is overwritten. Example: an old serial 0A (10) against a new 09
				// (9) keeps the old file and still returns true.
				RSKSWCertificate oldCert = new RSKSWCertificate(RSKSWUtils.readFile(certFilePath), null);
				String oldSerial = oldCert.getSerialNumber();
				String newSerial = certUtil.getSerialNumberHex();
				if(new BigInteger(oldSerial, 16).compareTo(new BigInteger(newSerial, 16)) >= 0) {
					return true;
				}
			}
			
			folder.mkdirs();
			RSKSWUtils.saveFileAppend(certFilePath, cert, false);
			RSKSWUtils.saveFileAppend(keyFilePath, key, false);
			if(kmCert != null) {
				// kmPath starts from path, which in the GPKI branch is still the base directory
				// and in the other branch is the user directory.
				String kmPath = path + KSHmacSha.decodeString("");
				// Types other than 25865 put their offset from 25856 into the name; for example
				// 25858 gives 2 and 25866 gives 10.
				if(kmCertType != 25865) {
					kmPath += String.format(KSHmacSha.decodeString(""), (kmCertType - 25856));
				}
				else {
					kmPath += KSHmacSha.decodeString("");
				}
				// The log shows the low byte of the type; for 25865 (0x6509) that is 9.
				RSKSWLog.i(KSHmacSha.decodeString(""), (kmCertType & 0xff) + KSHmacSha.decodeString("") + kmPath);
				RSKSWUtils.saveFileAppend(kmPath, kmCert, false);
			}
			return true;
		} catch (Exception e) {
			RSKSWLog.printStackTrace(e);
		}

		return false;
	}
    
    /**
     * Compares canonical paths, so symbolic links and dot segments are resolved first. The
     * trailing separator on the prefix stops a sibling such as /a/certs2 from counting as inside
     * /a/certs. A canonicalisation error returns false.
     */
    private static boolean isInsideDir(String baseDir, String filePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The loader turns the organisation path into the body directory, and the subject DN is
     * appended under it.
     */
    private static String buildUserPath(String path, String orgName, String userDn) {

        String bodyPath = KSCertificateLoader.getUserPathFromOrgPath(path + KSHmacSha.decodeString("") + orgName);
        String userPath = bodyPath + KSHmacSha.decodeString("") + userDn;

        return userPath;
    }

    private static String buildCertDirPath(String name, Context context) {
        if (!Environment.getExternalStorageState().equals(KSHmacSha.decodeString(""))) {
            if (name.equals("")) {
                return context.getApplicationInfo().dataDir + KSHmacSha.decodeString("") + ""
                        + KSHmacSha.decodeString("") + "";
            }
            if (name.equals("")) {
                return context.getApplicationInfo().dataDir + KSHmacSha.decodeString("") + ""
                        + KSHmacSha.decodeString("") + "";
            }
            if (name.equals("")) {
                return context.getApplicationInfo().dataDir + KSHmacSha.decodeString("") + ""
                        + KSHmacSha.decodeString("") + "";
            }
            if (name.equals("")) {
                return context.getApplicationInfo().dataDir + KSHmacSha.decodeString("") + ""
                        + KSHmacSha.decodeString("") + "";
            }
            if (name.equals("")) {
                return context.getApplicationInfo().dataDir + KSHmacSha.decodeString("") + ""
                        + KSHmacSha.decodeString("") + "";
            }
            if (name.equals("")) {
                return context.getApplicationInfo().dataDir + KSHmacSha.decodeString("") + ""
                        + KSHmacSha.decodeString("") + "";
            }
            return context.getApplicationInfo().dataDir + KSHmacSha.decodeString("") + ""
                    + KSHmacSha.decodeString("") + name;
        }
        String dirPath;
        if (Environment.getExternalStorageState().equals(KSHmacSha.decodeString(""))) {
            if (name.equals("")) {
                return SDCARD_ROOT + KSHmacSha.decodeString("") + "" + KSHmacSha.decodeString("") + "";
            }
            if (name.equals("")) {
                return SDCARD_ROOT + KSHmacSha.decodeString("") + "" + KSHmacSha.decodeString("") + "";
            }
            if (name.equals("")) {
                return SDCARD_ROOT + KSHmacSha.decodeString("") + "" + KSHmacSha.decodeString("") + "";
            }
            if (name.equals("")) {
                return SDCARD_ROOT + KSHmacSha.decodeString("") + "" + KSHmacSha.decodeString("") + "";
            }
            if (name.equals("")) {
                return SDCARD_ROOT + KSHmacSha.decodeString("") + "" + KSHmacSha.decodeString("") + "";
            }
            if (name.equals("")) {
                return SDCARD_ROOT + KSHmacSha.decodeString("") + "" + KSHmacSha.decodeString("") + "";
            }
            dirPath = SDCARD_ROOT + KSHmacSha.decodeString("") + "" + KSHmacSha.decodeString("") + name;
        } else {
            dirPath = null;
        }
        return dirPath;
    }

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1 and returns everything read.
	 */
	private byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			bo.write(buf, 0, n);
		}
		return bo.toByteArray();
	}
	
	/**
	 * Returns null when the URI cannot be opened or read, so callers receive null bytes rather
	 * than an exception.
	 */
	private byte[] readUri(Uri uri) {
		try {
			InputStream is = appContext.getContentResolver().openInputStream(uri);
			return readStream(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
    
	/**
	 * Classifies each child by its name. A file can match one of the cert/key tests and one of the
	 * km tests, because the two if/else chains are independent. The four-file save is used only
	 * when the km certificate bytes pass isAsnPrefix. Children that never match leave their slot
	 * null.
	 */
	public boolean saveCert(Uri treeUri) throws RSKSWException {
		if(treeUri == null) throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
		DocumentFile[] files = DocumentFile.fromTreeUri(appContext, treeUri).listFiles();
		
		byte[] cert = null;
		byte[] key = null;
		byte[] kmCert = null;
		byte[] kmKey = null;
		for (int i = 0; i < files.length; i++) {
			DocumentFile file = files[i];
			if(file.getName().contains(KSHmacSha.decodeString(""))) {
				cert = readUri(file.getUri());
			}
			else if(file.getName().contains(KSHmacSha.decodeString(""))) {
				key = readUri(file.getUri());
			}
			
			if(file.getName().contains(KSHmacSha.decodeString(""))) {
				kmCert = readUri(file.getUri());
			}
			else if(file.getName().contains(KSHmacSha.decodeString(""))) {
				kmKey = readUri(file.getUri());
			}
		}
		try {
			if(RSKSWUtils.isAsnPrefix(kmCert)) {
				return saveCert(cert, key, kmCert, kmKey);
			}
			else {
				return saveCert(cert, key);	
			}
			
		} catch (IOException e) {
			// An IOException from saving becomes false, while a null treeUri is thrown as invalid
			// input.
			return false;
		}
	}
	
	/**
	 * Switches the saving mode to CERT_IN_APP and does not restore it, so later saves through this
	 * object also go to app storage.
	 */
	public boolean saveCert(Uri cert, Uri key) throws RSKSWException {
		if(cert == null || key == null) throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
		byte[] certData = readUri(cert);
		byte[] keyData = readUri(key);
		setCertSavingMode(CERT_IN_APP);
		try {
			return saveCert(certData, keyData);
		} catch (IOException e) {
			return false;
		}
	}
	
    /**
     * Uses whatever savePath the current saving mode set; returns false if that path is null.
     */
    public boolean saveCert(byte[] cert, byte[] key) throws IOException {
        return saveCertFiles(savePath, cert, key, appContext);
    }

    public boolean saveCert(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey) throws IOException {
    	// The km pair is written with saveCertFilesTo, laid out by the km certificate's own
    	// subject, and only if the main pair saved, because && short-circuits.
    	return saveCertFiles(savePath, cert, key, appContext) && saveCertFilesTo(savePath, kmCert, kmKey, appContext);
    }

    /**
     * Three-argument form defaulting the type to 25865, the fixed-name km file in saveCertToDir.
     */
    public boolean savePinBioCert(byte[] cert, byte[] key, byte[] pinCert)
    													throws IOException, RSKSWException {
    	return savePinBioCert(cert, key, pinCert, 25865);
    }

    /**
     * Switches to app storage only for the write and then restores the caller's saving mode, so
     * savePath returns to its earlier value afterwards.
     */
    public boolean savePinBioCert(byte[] cert, byte[] key, byte[] pinCert, int type)
			throws IOException, RSKSWException {
	
	boolean isRes = false;
	int originalSavingMode = this.savingMode;
	
	setCertSavingMode(CERT_IN_APP);
	String tmpSavePath = savePath;
	isRes = saveCertToDir(tmpSavePath, cert, key, pinCert, 
			type, appContext);
	
	setCertSavingMode(originalSavingMode);
	if(isRes == false) {
		return false;
	}
	return true;
}
    
    /**
     * Same temporary switch to app storage as savePinBioCert, passing the km type through to
     * choose the km file name.
     */
    protected boolean saveCertInApp(byte[] cert, byte[] key, 
    									byte[] kmCert, int kmCertType) throws IOException, RSKSWException {
    	boolean isRes = false;
    	int originalSavingMode = this.savingMode;
    	
    	setCertSavingMode(CERT_IN_APP);
     	String tmpSavePath = savePath;
    	isRes = saveCertToDir(tmpSavePath, cert, key, kmCert, kmCertType, appContext);
    	
		setCertSavingMode(originalSavingMode);
		return isRes;
    }

    /**
     * Same directory layout and containment check as saveCertToDir, but with no serial comparison
     * and no km file; the base directory is not created up front, only the user folder below it.
     */
    private static boolean saveCertFilesTo(String path, byte[] cert, byte[] key, Context appContext) {

		if(path == null) return false;
		String userPath = null;
		String file = null;
		File folder = null;

		try {
			if (!path.endsWith(KSHmacSha.decodeString("")))
				path += (KSHmacSha.decodeString(""));
			String baseDir = path;
			

			KSX509Util certUtil = new KSX509Util(cert);
			String certFilePath;
			String keyFilePath;
			if (certUtil.isGPKI()) {
				String policyOid = KSHmacSha.decodeString("");
				if(new String(certUtil.getPolicyOID()).startsWith(policyOid)) {
					userPath = path + KSHmacSha.decodeString("");
				}
				else {
					userPath = path + KSHmacSha.decodeString("");
				}
				file = new String(certUtil.subject.getCn());
				certFilePath = userPath + file + KSHmacSha.decodeString("");
				keyFilePath = userPath + file + KSHmacSha.decodeString("");
				
			} else {
				file = new String(certUtil.subject.getO());
				String userDn = certUtil.getSubjectDn();
				KSCertificateLoader.initDir(path,appContext);		
				userPath = buildUserPath(path + "", file, userDn);
				certFilePath = userPath + KSHmacSha.decodeString("");
				keyFilePath = userPath + KSHmacSha.decodeString("");
			}
			if (!isInsideDir(baseDir, certFilePath) || !isInsideDir(baseDir, keyFilePath)) {
				return false;
			}
			folder = new File(userPath);
			folder.mkdirs();
			RSKSWUtils.saveFileAppend(certFilePath, cert, false);
			RSKSWUtils.saveFileAppend(keyFilePath, key, false);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Works only in local-bio or multi-authenticator mode. Empty PIN or bio input returns -8501
	 * and an empty algorithm returns invalid input; other failures are returned as codes or
	 * thrown.
	 */
	public int addMultiAuthnrKey(RSKSWCertificate cert, int mode, byte[] pinBio, int oldAuthnrMode, byte[] pinBioBytes, String algo) throws Exception {
		
		byte[] newKeyBytes = null;
		if(!isLocalBioMode(getCertPwdMode().getId()) &&
				!isMultiAuthnrMode(getCertPwdMode().getId())) {
			
			return RSKSWException.RSKSW_ERR_BIO_NOT_SUPPORTED_IN_DEFAULT_KEY_TYPE;
		}
		if (pinBio == null || pinBio.length == 0 || pinBioBytes == null || pinBioBytes.length == 0) {
    		return -8501;
    	}
		if (algo == null || algo.length() == 0) {
			return RSKSWException.RSKSW_ERR_INVALID_INPUT;
		}
		if(isMultiAuthnrMode(getCertPwdMode().getId())) {
			
			String curPath = cert.getDirPath();
		
			// Switches the shared password mode to the requested authenticator so that
			// MULTI_AUTHNR_KEY_FILE names that mode's key file. The mode is not switched back
			// afterwards.
			setCertPwdModeMultiAuthnr(mode);
			
			if(new File(curPath + MULTI_AUTHNR_KEY_FILE(getCertPwdMode().getId())).exists() == false) return RSKSWException.RSKSW_ERR_IO;
			
			byte[] oldKeyBytes = RSKSWUtils.readFile(curPath + MULTI_AUTHNR_KEY_FILE(getCertPwdMode().getId()));
			byte[] newPin = decodePasswordForMode(cert, pinBio, mode);
			byte[] oldPin = decodePasswordForMode(cert, pinBioBytes, oldAuthnrMode);
			
			// The existing key file is re-encrypted from the old authenticator's decoded secret to
			// the new one's and overwrites the same file; a null result returns -8501 and nothing
			// is written.
			newKeyBytes = new KSPkcs8Util().makeChangedBytePwdPrivateKey(oldKeyBytes, newPin, oldPin);
			if(newKeyBytes == null) return -8501;
			
			RSKSWUtils.saveFileAppend(curPath + MULTI_AUTHNR_KEY_FILE(getCertPwdMode().getId()), newKeyBytes, false);
		}
		else {
			if(!isLocalBioMode(getCertPwdMode().getId())) {
				return RSKSWException.RSKSW_ERR_BIO_NOT_SUPPORTED_IN_DEFAULT_KEY_TYPE;
			}
			byte[] newPin = decodePasswordForMode(cert, pinBio, mode);
			byte[] oldPin = decodePasswordForMode(cert, pinBioBytes, oldAuthnrMode);
			
			// In local-bio mode the combined key is rebuilt by the certificate and saved through
			// app storage, with the shared pinBioData as the km data and oldAuthnrMode as its
			// type.
			setCertPwdModeLocalBio(null);
			newKeyBytes = cert.makeMultiAuthnrKey(mode, newPin, oldAuthnrMode, oldPin, algo);
			saveCertInApp(cert.getCertData(), newKeyBytes, pinBioData, oldAuthnrMode);
		}
		return 0;
	}

	/**
	 * In multi-authenticator mode, reads the certificate directory and returns one id per matching
	 * key file, in listing order. Files are mapped to 25858, 25865 or 25866, or 0 when no known
	 * mode's name matches. In local-bio mode the ids come from the certificate itself.
	 */
	public int[] oidListOfAuthnrKey(RSKSWCertificate cert) throws RSKSWException {
		
		if(!isLocalBioMode(getCertPwdMode().getId()) &&
				!isMultiAuthnrMode(getCertPwdMode().getId())) {
			
			throw new RSKSWException(RSKSWException.RSKSW_ERR_BIO_NOT_SUPPORTED_IN_DEFAULT_KEY_TYPE);
		}
		
		if(isMultiAuthnrMode(getCertPwdMode().getId())) {
			
			// Sized for four key files. Matches are collected here and then copied into an array
			// of exactly count entries.
			int[] tmpAuthnrIds = new int[4];
			int count = 0;
			
			String domainPath = cert.getDirPath();
			File[] files = new File(domainPath).listFiles();
			for (File file : files) {
				if(file.getName().contains(KSHmacSha.decodeString(""))) {
					if(file.getName().contains(MULTI_AUTHNR_KEY_FILE(RSKSWConstCertPwdMode.MULTIAUTHNR_FINGER.getId()))) {
						tmpAuthnrIds[count++] = 25858;
					}
					else if(file.getName().contains(MULTI_AUTHNR_KEY_FILE(RSKSWConstCertPwdMode.MULTIAUTHNR_PIN.getId()))) {
						tmpAuthnrIds[count++] = 25865;
					}
					else if(file.getName().contains(MULTI_AUTHNR_KEY_FILE(RSKSWConstCertPwdMode.MULTIAUTHNR_PATTERN.getId()))) {
						tmpAuthnrIds[count++] = 25866;
					}
					else {
						tmpAuthnrIds[count++] = 0;
					}
				}
			}
			
			int[] authnrIds = new int[count];
			System.arraycopy(tmpAuthnrIds, 0, authnrIds, 0, count);
			return authnrIds;
		}
		else {    	
			setCertPwdModeLocalBio(null);
			return cert.getAuthnrOids();
		}
	}

	/**
	 * Multi-authenticator mode deletes that mode's key file. Local-bio mode strips the mode from
	 * the key data, saves it in app storage (the saving mode is left switched), and deletes the
	 * mode's extra file if it exists.
	 */
	public int delMultiAuthnrKey(RSKSWCertificate cert, int mode) throws Exception {
		
		if(!isLocalBioMode(getCertPwdMode().getId()) &&
				!isMultiAuthnrMode(getCertPwdMode().getId())) {
			
			return RSKSWException.RSKSW_ERR_BIO_NOT_SUPPORTED_IN_DEFAULT_KEY_TYPE;
		}
		
		if(isMultiAuthnrMode(getCertPwdMode().getId())) {
			
			// Mode 0 is refused so the default key file is never removed this way.
			if(mode == 0) return RSKSWException.RSKSW_ERR_BIO_SHOULD_LEFT_DEFAULT_KEY;
			setCertPwdModeMultiAuthnr(mode);
			String curPath = cert.getDirPath();
			String keyName = MULTI_AUTHNR_KEY_FILE(getCertPwdMode().getId());
			curPath += keyName;
			
			File file = new File(curPath);
			if(file.exists() == false) return RSKSWException.RSKSW_ERR_BIO_NONEXIST_KEYTYPE;
			file.delete();
		}
		else {
			if(!isLocalBioMode(getCertPwdMode().getId())) {
				return RSKSWException.RSKSW_ERR_BIO_NOT_SUPPORTED_IN_DEFAULT_KEY_TYPE;
			}
			
			setCertPwdModeLocalBio(null);
			
			byte[] newKeyBytes = cert.removeAuthnrKey(mode);
			setCertSavingMode(CERT_IN_APP);
			saveCert(cert.getCertData(), newKeyBytes);
			
			File file = new File(cert.getE1Path(mode));
			if(file.exists()) file.delete();
		}
		
		return 0;
	}

    /**
     * The base multi-authenticator id maps to a fixed file name; any other mode puts its offset
     * from that base id into a formatted name, which oidListOfAuthnrKey matches file names
     * against.
     */
    public static String MULTI_AUTHNR_KEY_FILE(int mode) {
    	
    	if(mode == RSKSWShared.RSKSWConstCertPwdMode.MULTIAUTHNR.getId())
    		return KSHmacSha.decodeString("");
    	else
    		return String.format(KSHmacSha.decodeString(""), mode - RSKSWShared.RSKSWConstCertPwdMode.MULTIAUTHNR.getId());
    }

}
