/*
 * Gates the library behind a one-time license check run by a lazily built singleton, then keeps
 * the licensed feature set as a bit mask in the static libraryState. getInstance builds the
 * object. The constructor stores the context and skips every check for exempt packages. Otherwise
 * it validates the license file, runs a second check, loads the native layer and turns the schema
 * options into flags. A negative libraryState holds an error code, which checkState stores and
 * throws. getLibraryState tests a required flag combination against that shared state.
 */
package com.dalleria.ksw;

import android.content.Context;
import android.os.Build;

import com.dalleria.crypto.KSBigInt;
import com.dalleria.crypto.KSNative;
import com.dalleria.crypto.ReqInfoBean;
import com.dalleria.license.RSLLog;
import com.dalleria.license.RSLicenseChecker;

public final class RSKSWLibrary {
    
    /**
     * Set by the constructor before any check. If nonCheckLicensePackage runs before getInstance,
     * the package lookup throws a NullPointerException, which is caught and logged.
     */
    static Context appContext;

    /**
     * Tags are matched with String.contains, a substring test, so the CERT test also succeeds for
     * a schema that only carries FINCERT or CLOUDCERT.
     */
    protected static String cloudCertTag = "CLOUDCERT";
    protected static String certTag = "CERT";
    protected static String finCertTag = "FINCERT";
    protected static String licenseTag32 = "";
    protected static String crpushTag = "CRPUSH";
    protected static String mydataTag = "MYDATA";
    protected static String licenseTag16 = "";
    protected static String icrpTag = "ICRP";
    protected static String licenseTag4 = "";
    
    protected static int errorCode = 0;
    /**
     * Each flag is a single bit, so flags can be OR-ed into libraryState; a schema with the
     * certificate and push tags yields at least 1 | 64 = 65.
     */
    protected static int certFlag = 1;
    protected static int licenseFlag4 = 4;
    protected static int icrpFlag = 8;
    protected static int licenseFlag16 = 16;
    protected static int licenseFlag32 = 32;
    protected static int crpushFlag = 64;
    protected static int finCertFlag = 128;
    protected static int mydataFlag = 256;
    protected static int cloudCertFlag = 512;

    /**
     * Stays null when construction throws, so the next getInstance call tries again.
     */
    private static RSKSWLibrary instance;

    /**
     * Stays at -8010 until a constructor run reaches applyLicenseString. Negative values are error
     * codes and non-negative values are flag masks.
     */
    protected static int libraryState = -8010;
    
    private final static String coreLibraryFileName = "/libRSKSW_Android_Core.so";
    
    /**
     * Returns null when the constructor throws RSKSWException; the stack trace is logged instead
     * of rethrown.
     */
    public static synchronized RSKSWLibrary getInstance(Context appContext) {
        if (RSKSWLibrary.instance == null) {
            try {
                RSKSWLibrary.instance = new RSKSWLibrary(appContext);
            } catch (RSKSWException e) {
                RSKSWLibrary.instance = null;
                RSKSWLog.printStackTrace(e);
            }
        }
        
        return RSKSWLibrary.instance;
    }
    
    private static final String[] exemptPackages = {
    };
    
    /**
     * Exceptions in either step are logged and count as no match. The stack scan repeats on every
     * call, including each getLibraryState call.
     */
    public static boolean nonCheckLicensePackage() {
        // 1. check package
        try {
            String packageName = appContext.getPackageName();
            if (null != packageName) {
                for (String exemptPackage : exemptPackages) {
                    if (packageName.equals(exemptPackage)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            RSKSWLog.printStackTrace(e);
        }

        // 2. check call stack
        try {
            // A fresh Exception captures the current call stack, so frames of every caller are
            // compared as text.
            StackTraceElement[] traces = new Exception().getStackTrace();
            if (null != traces) {
                for (StackTraceElement stackElem : traces) {
                    for (String exemptPackage : exemptPackages) {
                        if (stackElem.toString().contains(exemptPackage)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            RSKSWLog.printStackTrace(e);
        }
        
        return false;
    }
    
    /**
     * Any failing check throws before the native layer loads and leaves libraryState at the
     * negative code. Exempt packages return early and leave libraryState unchanged.
     */
    private RSKSWLibrary(final Context context) throws RSKSWException {
        RSKSWLibrary.appContext = context;

        // exempt packages skip the license check
        if (RSKSWLibrary.nonCheckLicensePackage() == true)
            return;
        
        RSLicenseChecker lc = RSLicenseChecker.getInstance(appContext);
        
        final int nCheckResult = lc.checkLicenseFile(KSBigInt.decodeString(""));
        RSLLog.d(ReqInfoBean.decodeString(""), KSBigInt.decodeString("") + nCheckResult);
        // A negative result is stored in libraryState and thrown, which aborts construction.
        checkState(nCheckResult);
        
        final boolean bDblCheckLicense = lc.doubleCheckLicense();
        if (!bDblCheckLicense) {
        	// -8011 marks a failed second license check.
        	checkState(-8011);
        }
        RSLLog.d(ReqInfoBean.decodeString(""), KSBigInt.decodeString("") + bDblCheckLicense);
        
        // Load library
        initJniLib(appContext);
        
        final String retSchema = lc.getSchema_Options();
        applyLicenseString(retSchema);
    }
    
    /**
     * Resets libraryState to 0, then ORs in the flag of each tag found. A null or empty string
     * leaves 0; a non-empty string with no tags gives -8012.
     */
    private void applyLicenseString(String licenseStr) throws RSKSWException {
        libraryState = 0;
        if (null != licenseStr && 0 < licenseStr.length()) {
            final String strLicense = licenseStr;
            if (strLicense.contains(RSKSWLibrary.certTag)) {
                libraryState |= certFlag;
            }

            if (strLicense.contains(RSKSWLibrary.licenseTag4) == true) {
                libraryState |= licenseFlag4;
            }
            if (strLicense.contains(RSKSWLibrary.icrpTag)) {
                libraryState |= icrpFlag;
            }

            if (strLicense.contains(RSKSWLibrary.licenseTag16) == true) {
                libraryState |= licenseFlag16;
            }

            if (strLicense.contains(RSKSWLibrary.licenseTag32) == true) {
                libraryState |= licenseFlag32;
            }

            if (strLicense.contains(RSKSWLibrary.crpushTag)) {
                libraryState |= crpushFlag;
            }

            if (strLicense.contains(RSKSWLibrary.finCertTag)) {
                libraryState |= finCertFlag;
            }

            if (strLicense.contains(RSKSWLibrary.mydataTag)) {
                libraryState |= mydataFlag;
            }

            if (strLicense.contains(RSKSWLibrary.cloudCertTag)) {
                libraryState |= cloudCertFlag;
            }
            
            if (libraryState == 0) {
                libraryState = -8012;
            }
        }
        
        RSLLog.d(ReqInfoBean.decodeString(""), KSBigInt.decodeString("")
                + String.format(ReqInfoBean.decodeString(""), libraryState));
    }

    /**
     * Exempt packages always get 0. With a non-negative state and a non-zero mask, the mask is
     * returned only when every bit is present, otherwise -8013. For example, state 65 with mask 64
     * returns 64, and mask 128 returns -8013. A mask of 0 or a negative state returns libraryState
     * itself.
     */
    public static int getLibraryState(int checkState) {
        // exempt packages skip the license check
        if (RSKSWLibrary.nonCheckLicensePackage() == true)
            return 0;
        
        if (RSKSWLibrary.libraryState >= 0 && checkState != 0) {
            if ((RSKSWLibrary.libraryState & checkState) == checkState) {
                return RSKSWLibrary.libraryState & checkState;
            }
            return -8013;
        }
        
        return RSKSWLibrary.libraryState;
    }
    
    /**
     * Logs the expiry date when the type equals one decoded constant, and reports true only when
     * it equals another.
     */
    public boolean isTempLicense() {
        RSLicenseChecker lc = RSLicenseChecker.getInstance(appContext);

        String type = lc.getLicenseType();
        if (type.equals(ReqInfoBean.decodeString(""))) {
            RSLLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString("")
                    + lc.getExpireDate());
        }

        if (RSLicenseChecker.getInstance(appContext).getLicenseType()
                .equals(KSBigInt.decodeString("")))
            return true;
        else
            return false;
    }
    
    /**
     * nativeLibraryDir exists from API level 9; earlier releases fall back to the data directory
     * with a suffix.
     */
    public static String getLibraryDirAPI(Context context) {
        String strAppLibPath;

        if (Build.VERSION.SDK_INT >= 9) {
            strAppLibPath = context.getApplicationContext()
                    .getApplicationInfo().nativeLibraryDir + KSBigInt.decodeString("");
        } else {
            // doesn't support nativeLibraryDir field if Android version is
            // under 2.3
            strAppLibPath = context.getApplicationInfo().dataDir + ReqInfoBean.decodeString("");
        }

        return strAppLibPath;
    }
    
    /**
     * Non-negative results are ignored. A negative one overwrites libraryState and is thrown as
     * RSKSWException.
     */
    private static void checkState(int ret) throws RSKSWException {
        if (ret < 0) {
            libraryState = ret;
            if (libraryState < 0) {
                throw new RSKSWException(libraryState);
            }
        }
    }
    
    /**
     * Loading consists of obtaining the KSNative singleton; the return value is always 0.
     */
    public static synchronized int initJniLib(final Context context) throws RSKSWException {
        KSNative.getInstance();
        return 0;
    }
}
