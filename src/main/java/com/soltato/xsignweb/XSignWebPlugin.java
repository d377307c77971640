/*
 * Exposes certificate signing, certificate-store management, end-to-end string encryption and
 * certificate transfer to JavaScript running in an Android WebView, through methods marked
 * @JavascriptInterface. Nearly every PKI call creates its own MagicXSign object, initialises it
 * and loads the certificate store from the static settings (iPKIType, iKeyType, iStorage,
 * sSDCardPath). It then does one operation and unloads in a finally block, so no open store is
 * kept between calls. Failures are not thrown to the page: methods return null or false and leave
 * a code and message in the static iLastError and sLastError, which the page reads through
 * getLastErr and getLastErrString. Encryption keeps a session string either per instance or in one
 * static slot, chosen by bUseStaticSession, and certificate transfer is watched by a one-second
 * poll that reports back to the page by loading javascript: URLs.
 */
package com.soltato.xsignweb;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.soltato.dstoolkit.util.Base64;
import com.soltato.e2e.MagicSE2;
import com.soltato.jcaos.exception.AlreadyExistSignerException;
import com.soltato.magicxsign.MagicXSign;
import com.soltato.magicxsign.MagicXSign_Exception;
import com.soltato.magicxsign.MagicXSign_KeyPair;
import com.soltato.magicxsign.util.MakeIrosSign;

import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is tied to one WebView and an optional Activity, but most configuration and both
 * error fields are static, so every instance in the process shares them; a setter called through
 * one plugin changes the store type, key type, storage, sign type and last error seen by all the
 * others.
 */
public class XSignWebPlugin {

	/** WebView 공용 Javascript Bridge Name */
    public static final String XSIGN_JAVASCRIPT_BRIDGE = "XSignWebPluginJSConnector";
    
    /** XSign PKI Option */
    public static final int XSIGN_PKI_OPT_NONE 			= 0x0;
    /**
     * The option values are distinct single bits (1, 2, 4, 8 and 32), so they can be combined with
     * bitwise OR and tested separately; for example PKCS7 with no content gives 0x01 | 0x04 =
     * 0x05.
     */
    public static final int XSIGN_PKI_OPT_USE_PKCS7 	= 0x01;
    public static final int XSIGN_PKI_OPT_USE_CONTENT_INFO = 0x02;
    public static final int XSIGN_PKI_OPT_NO_CONTENT = 0x04;
    public static final int XSIGN_PKI_OPT_SET_CAPUBS 	= 0x08;
    public static final int XSIGN_PKI_OPT_SIGNGATE 		= 0x20;
    
    /** 처리결과 관련 */
    public static final int XSIGN_OK = 0;
    /**
     * Result codes reach JavaScript as decimal integers, so these hex values appear on the page as
     * 110 (no context), 120 (null input), 130 (no server certificate) and 210 (encryption
     * failure); zero is the only success value.
     */
    public static final int XSIGN_ERR_SYSTEM_CONTEXT_NULL = 0x6E;
    public static final int XSIGN_ERR_INPUT_NULL = 0x78;
    public static final int XSIGN_ERR_SERVERCERT_NULL = 0x82;
    public static final int XSIGN_ERR_E2E = 0xD2;
    
    /** PKI 관련 */
    public static final int XSIGN_ERR_PKI_CERT_INDEX_OVER = 0x262;
    /**
     * In decimal the certificate-management codes are 610 for an index past the end, 620 and 630
     * for a failed or throwing delete, and 650 and 660 for a failed or throwing password change.
     */
    public static final int XSIGN_ERR_PKI_CERT_DEL = 0x26C;
    public static final int XSIGN_ERR_PKI_CERT_DEL_EXECEPRION = 0x276;
    public static final int XSIGN_ERR_PKI_CERT_CHANGEPASSWORD = 0x28A;
    public static final int XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION = 0x294;

    /**
     * General PKI codes in decimal: 300 generic, 310 bad input (set for an out-of-range index by
     * the read and sign helpers), 320 no certificate, 330 wrong password, 340 sign failure, 350
     * VID random failure, 360 signer already present, 500 Java error and 510 null result.
     */
    public static final int XSIGN_ERR_PKI_ERR = 0x12C;
    public static final int XSIGN_ERR_PKI_INPUT_WRONG = 0x136;
    public static final int XSIGN_ERR_PKI_NO_CERT = 0x140;
    public static final int XSIGN_ERR_PKI_WRONGPASSWORD = 0x14A;
    public static final int XSIGN_ERR_PKI_SIGN = 0x154;
    public static final int XSIGN_ERR_PKI_RANDOM = 0x15E;
    public static final int XSIGN_ERR_PKI_SAMECERT = 0x168;
    public static final int XSIGN_ERR_PKI_RESULT_NULL = 0x1FE;
    public static final int XSIGN_ERR_PKI_JAVAERROR = 0x1F4;    
    
    public static final int XSIGN_ERR_NSHC_ERR = 0x384;
    
    /** MRS 관련 */
    public static final int XSIGN_ERR_MRS_INIT = 0x320;
    /**
     * Transfer codes run from 800 to 860 in steps of ten; the polling steps send 820, 840, 850 and
     * 860 to the page through callback_return.
     */
    public static final int XSIGN_ERR_MRS_MAKE_AUTH_CODE = 0x32A;
    public static final int XSIGN_ERR_MRS_GET_CERT = 0x334;
    public static final int XSIGN_ERR_MRS_SAVE_CERT = 0x33E;
    public static final int XSIGN_ERR_MRS_STOP = 0x348;
    public static final int XSIGN_ERR_MRS_TIMEOUT = 0x352;
    public static final int XSIGN_ERR_MRS_EXECEPRION = 0x35C;
    
    /** CSR 관련 */
    public static final int XSIGN_ERR_PKI_CERT_GENCSRDATA_FAILED = 0x2BC;

    /** FinCert SDK 로드 여부 */
    public static boolean bFinCetSdkLoaded = false;
    
    /** 클래스 버전 관련 */
    public static String sVersion = " 1.4.7";    
    
    /** XSign PKI Type (NPKI = 1, PPKI = 4, GPKI = 2, MPKI = 8) */
    public static int iPKIType = 15;
    
    /** 키사용 타입 */
    public static int iKeyType = 0x01;
    
    /** 저장장치 Type */
    public static int iStorage;

    /** 서명형식 Type */
    public static int iSignType = 0x02;

    /** Debug Mode */
    public static boolean bDebug = true;
    
    /** 마지막 에러코드 */
    public static int iLastError = 0;

    /** 마지막 에러메시지 */
    public static String sLastError = null;    
    
    /** E2E용 session (Static사용가능) */
    public static String e2eSessionStatic = null;
    
    /** E2E용 session (Static 미사용시) */
    public String e2eSession = null;
    
    /** E2E용 서버 인증서 */
    public String sServerCert = null;
    
    /** E2E static session 사용 여부 */
    public static boolean bUseStaticSession = false;
    
    /** MRS용 시작 시간 (Timeout 처리용) */
    private long lMRSStartTime = 0;
    
    /** System Context */
    public static Context gSystemContext = null;
    
    /** Activity */
    public Activity lActivity = null;
    
    /** WebView */
    public WebView mWebView = null;
    
    /** CSR 생성용 KeyPair */
    private MagicXSign_KeyPair xSignKeyPair;
    
    /** NSHC 복호화용 Key */
    private String sNSHCKey = null;
    
    /** SDCard Path */
    public static String sSDCardPath = "/sdcard";

    /** E2E 세션키 생성에 사용하는 Root 인증서 */
    byte[] byRootCert = {48, -126, 3, 91, 48, -126, 2, 67, -96, 3, 2, 1, 2, 2, 1, 1, 48, 13, 6, 9, 42, -122, 72, -122,
            -9, 13, 1, 1, 11, 5, 0, 48, 93, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 75, 82, 49, 22, 48, 20, 6, 3, 85, 4,
            10, 12, 13, 68, 114, 101, 97, 109, 83, 101, 99, 117, 114, 105, 116, 121, 49, 18, 48, 16, 6, 3, 85, 4, 11,
            12, 9, 77, 97, 103, 105, 99, 83, 69, 118, 50, 49, 34, 48, 32, 6, 3, 85, 4, 3, 12, 25, 68, 114, 101, 97, 109,
            83, 101, 99, 117, 114, 105, 116, 121, 32, 114, 111, 111, 116, 67, 65, 32, 50, 48, 52, 56, 48, 30, 23, 13,
            49, 49, 48, 56, 50, 57, 48, 50, 51, 49, 49, 48, 90, 23, 13, 51, 54, 48, 56, 50, 57, 48, 50, 51, 49, 49, 48,
            90, 48, 93, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 75, 82, 49, 22, 48, 20, 6, 3, 85, 4, 10, 12, 13, 68, 114,
            101, 97, 109, 83, 101, 99, 117, 114, 105, 116, 121, 49, 18, 48, 16, 6, 3, 85, 4, 11, 12, 9, 77, 97, 103,
            105, 99, 83, 69, 118, 50, 49, 34, 48, 32, 6, 3, 85, 4, 3, 12, 25, 68, 114, 101, 97, 109, 83, 101, 99, 117,
            114, 105, 116, 121, 32, 114, 111, 111, 116, 67, 65, 32, 50, 48, 52, 56, 48, -126, 1, 34, 48, 13, 6, 9, 42,
            -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1, 0, -45, -73, 109,
            116, -113, 9, 99, 61, -41, -117, 81, 41, -31, 22, -115, -122, 33, 31, 19, -107, 123, 62, -101, -63, -24,
            -60, 125, -47, 100, -31, -120, 102, 60, -90, 20, -87, -54, -12, -26, -120, -71, -62, -104, -124, 77, -44,
            -87, 78, -67, 7, -126, 45, -28, 63, 13, 2, 7, 126, 67, -69, 127, 89, -68, 44, -64, 111, 111, -10, -98, -65,
            -39, 87, 34, 56, 110, -108, 26, 85, -28, -107, 104, -74, 10, -33, 96, -89, -17, 28, 121, -112, -32, -37,
            -117, 43, 30, -58, 78, 1, -55, -17, -65, 8, -76, 116, -34, -66, 115, -51, 9, -77, 43, 78, -73, 92, -107,
            -65, -63, 88, -3, 115, -81, 97, 68, -116, 91, 66, -70, 33, -124, 0, -68, 119, 66, -13, -6, -33, -95, -47,
            -86, 56, 60, 15, -56, -119, -12, -82, -124, -30, -8, 12, -63, 124, 47, 124, 67, -3, 28, -14, 83, -99, 106,
            -69, 11, -63, -38, 55, -16, 54, -69, 115, 29, 122, 115, 97, 108, -107, 77, -89, -13, -93, -25, 46, -21, 53,
            -120, -106, -34, -93, 52, 98, -44, -115, 109, 108, 29, 56, 108, 84, -80, 95, -10, -103, -71, 99, 46, 21, 61,
            -75, -101, -104, -13, -64, 55, 125, -1, 97, 25, 32, -15, 4, -93, 10, -87, 36, -65, -34, 70, -91, -3, 84, 73,
            -9, 26, 19, -67, -21, -7, -105, -42, 47, -27, 1, 59, 77, 39, -124, 64, 31, -79, -26, -10, 117, 106, -52, 47,
            41, 2, 3, 1, 0, 1, -93, 38, 48, 36, 48, 18, 6, 3, 85, 29, 19, 1, 1, -1, 4, 8, 48, 6, 1, 1, -1, 2, 1, 0, 48,
            14, 6, 3, 85, 29, 15, 1, 1, -1, 4, 4, 3, 2, 2, 4, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 11, 5, 0,
            3, -126, 1, 1, 0, 51, -4, -47, 82, 3, -69, 9, -96, -7, 92, -51, -105, 3, 33, -41, -75, 28, 82, -4, 80, 113,
            -101, 1, -44, -36, -106, -16, -122, 33, 96, 15, 97, 70, 0, -123, 12, 126, 24, -81, 81, 62, 124, -58, 6, 36,
            -113, 96, 10, 107, -55, -121, 72, 52, 111, -42, -81, 30, -94, -85, 93, 124, -40, -3, 115, -121, 104, -72, 5,
            -71, 79, 25, -11, 18, 4, -8, -44, -70, -85, -45, -86, -124, -17, -79, -91, 23, -27, -7, -28, -81, 123, 12,
            99, -104, -15, 64, -91, -99, -118, 36, 115, -87, -121, -18, -51, -100, 18, 34, 89, -59, -24, 22, -39, 108,
            -93, 87, 0, 80, 16, 63, 127, 122, -80, -94, -25, 9, -50, -59, -102, -47, 63, -11, 6, 15, -124, -92, -27,
            -62, -14, 110, -92, 45, -99, 46, 90, -32, 0, -19, -62, 75, 67, 39, -63, 17, -123, 18, -46, 110, -82, -62,
            -5, 19, -116, 1, 7, -64, 74, -50, -112, 57, -121, 29, 39, -85, -61, 83, 105, 76, 67, 44, -30, 43, 55, 99,
            70, 31, -15, -32, 32, 5, 33, -49, -63, 31, 31, 86, -44, 96, 115, 9, 119, 90, 84, -31, 79, 84, 33, -44, -45,
            35, 61, -20, 117, 41, -111, -49, -6, -96, -39, 89, 49, 105, -87, 62, -42, -103, -46, -12, 127, 55, -121, 52,
            98, -103, -97, 124, 71, 54, 100, -66, -71, 2, 108, 16, -42, -22, -110, 54, -52, -42, -30, 36, -57, 4, 106,
            -59, 89};
    
    /** XSignWebPlugin Constructor */
    public XSignWebPlugin(Context context, WebView webView) {
    	
        // Only a non-null context replaces the static gSystemContext, so constructing with null
        // keeps whatever context an earlier instance stored; every MagicXSign Init, every MagicSE2
        // and every Toast in this class reads that shared field.
        if (context != null) gSystemContext = context;

        // With no Activity, checkMRSThread schedules its poll through a main-Looper Handler
        // instead of runOnUiThread.
        lActivity = null;
        
        print("---------------------------------------");
        print("- XSignWebPlugin Init");
        print("---------------------------------------");
        
        e2eSession = null;
        sServerCert = null;
        // mWebView is the target of every javascript: callback sent while a certificate transfer
        // is polled, so it must be non-null before mrs_certmove is called.
        mWebView = webView;
    }

    /** XSignWebPlugin Constructor */
    public XSignWebPlugin(Context context, Activity activity, WebView webView) {
        if (context != null) gSystemContext = context;

        // A null activity leaves lActivity at its initial null, which selects the Handler-based
        // polling path.
        if (activity != null) lActivity = activity;
        
        print("---------------------------------------");
        print("- XSignWebPlugin Init");
        print("---------------------------------------");
        
        e2eSession = null;
        sServerCert = null;
        mWebView = webView;
    }    
    
    
    /** 키사용 타입 설정 */
    public int setKeyType(int keytype) {
    	// iKeyType is static and passed to every MEDIA_Load; it is also the format argument when
    	// getCertInfo reads certificates and when makeviddata reads the private key, so changing
    	// it affects listing and VID generation as well as loading.
    	iKeyType = keytype;
    	return iKeyType;
    }

    /** 저장장치 타입을 설정 */
    public int setStorage(int storage) {
    	// The storage value is static and feeds every MEDIA_Load and the storage of each new
    	// MagicMRSWeb transfer; it has no initial assignment, so it is 0 until set.
    	iStorage = storage;
    	return iStorage;
    }
    
    /** Plugin 버전 정보 */
	public String GetVersion() {
    	return sVersion;
    }
    
	/** 인증서 저장소 타입 설정 */
    public static int setPKIType(String strpkitype) {
    	// Maps a store name case-insensitively to the static iPKIType: "ppki" gives 4, "GPKI"
    	// gives 2 and "mpki" gives 8, while null, "NPKI" and any other name give 1. Any call
    	// replaces the initial 15 (1|2|4|8) with a single value. The method returns 0 on every
    	// path.
    	print("[XSignWebPlugin][pki_setPKIType][" + strpkitype + "]");
    	try {
    		if (strpkitype == null) {
    			// Null and unrecognised names fall back to 1, not to the initial combined value
    			// 15.
    			iPKIType = 1;
    		} else if ("NPKI".equalsIgnoreCase(strpkitype) == true) {
    			iPKIType = 1;
    		} else if ("PPKI".equalsIgnoreCase(strpkitype) == true) {
    			iPKIType = 4;
    		} else if ("GPKI".equalsIgnoreCase(strpkitype) == true) {
    			iPKIType = 2;
    		} else if ("MPKI".equalsIgnoreCase(strpkitype) == true) {
    			iPKIType = 8;
    		} else {
    			iPKIType = 1;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		iPKIType = 1;
    	}
    	return 0;
    }
    
    /** SD카드 경로 설정 */
    public static int setSDCardPath(String strpath) {
    	// A null path restores "/sdcard"; any other string, the empty string included, is stored
    	// as given and passed as the last argument of every MEDIA_Load.
    	print("[XSignWebPlugin][pki_setSDCardPath][" + strpath + "]");
    	try {
    		if (strpath == null) {
    			sSDCardPath = "/sdcard";
    		} else {
    			sSDCardPath = strpath;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		sSDCardPath = "/sdcard";
    	}
    	return 0;
    }    

    /** NSHC 복호화 Key 설정 */
    private void nshc_SetPublicKey(String publickey) throws NoSuchAlgorithmException {
    	// Stores a key derived from the page-supplied public key in the instance field sNSHCKey;
    	// nshc_Decrypt reads that field, so this must run first within the same call.
    	sNSHCKey = (new NshcNFilterDecrypt()).makeNshcEncKey(publickey);
    }

    private byte[] nshc_Decrypt(String sNSHCEncryptedPassword) throws Exception {
    	// Decrypts with the bytes of the key set by nshc_SetPublicKey; if that has not run,
    	// sNSHCKey is null and getBytes throws, which each caller reports as an NFilter decryption
    	// error with code 300.
    	return (new NshcNFilterDecrypt()).AES_Decode(sNSHCEncryptedPassword, sNSHCKey.getBytes());
    }
    
    /** NSHC coworkcode 설정 */
    public static void NSHC_setCoworkCode(String CoWorkCode) {
    	// Sets a static value on NshcNFilterDecrypt that applies to every decryption made
    	// afterwards by any instance.
    	NshcNFilterDecrypt.setCoworkCode(CoWorkCode);
    }    
    
    /** 전자서명 생성 NSHC Encrypted */
    @JavascriptInterface
    public String pki_makeSign_NSHC(int certindex, String sNSHCEncryptedPassword, String sPlainData, String sPublicKey) {
    	
        // Returns the bare Base64 signature string, not JSON. The password arrives encrypted and
        // is decrypted here with a key built from sPublicKey, then used to sign with the static
        // iSignType and zeroed.
        String sSign = null;
        byte[] bySign;
        
        try {
        	print("- makesign Start");
        	print("- PlainText [" + sPlainData + "]" );
        	print("- CertIndex [" + certindex + "]" );
        	print("- CertPassword NSHC Encrypted [" + sNSHCEncryptedPassword + "]" );
        	
    		// NFilter 복호화
        	byte[] byCertPassword = null;
        	// Decryption errors set 300 and return null before any certificate store is opened.
        	try {
        		// SetPublicKey
        		nshc_SetPublicKey(sPublicKey);
        		// Decrypt
        		byCertPassword = nshc_Decrypt(sNSHCEncryptedPassword);
        	} catch (Exception ex) {
                iLastError = XSIGN_ERR_PKI_ERR;
                sLastError = "[NSHC:Nfilter] nSaferDecrypt 오류\n" + ex.getMessage();
            	return null;        		
        	}

            // 전자서명
            bySign = makesigndata(certindex, sPlainData, byCertPassword, iSignType);
            // A null signature means makesigndata has already set iLastError and sLastError (for
            // example 330 for a wrong password), so they are left as they are.
            if (bySign == null) return null;

            MagicXSign mxs = new MagicXSign();
            sSign = mxs.BASE64_Encode(bySign);

            // clear buffer
            for(int i=0; i<byCertPassword.length; i++) byCertPassword[i] = 0;
            
            return sSign;
		} catch (Exception e) {
			// 어떠한 상황에도 Exception 전파 금지
			e.printStackTrace();
            iLastError = XSIGN_ERR_PKI_ERR;
            sLastError = "[PKI:Sign] 오류\n" + e.getMessage();
			return null;
		}
    }

    /** 전자서명 생성 VID Random NSHC */
    @JavascriptInterface
    public String pki_makeVIDRandom_NSHC(int certindex, String sNSHCEncryptedPassword, String sPublicKey) {
        
        // Same decryption as the signing variant; the decrypted bytes go to makeviddata, and a
        // null VID result is returned as it is, with the error fields set by makeviddata.
        try {
        	print("- makesign Start");
        	print("- CertIndex [" + certindex + "]" );
        	print("- CertPassword NSHC Encrypted [" + sNSHCEncryptedPassword + "]" );
        	
    		// NFilter 복호화
        	byte[] byCertPassword = null;
        	try {
        		// SetPublicKey
        		nshc_SetPublicKey(sPublicKey);
        		// Decrypt
        		byCertPassword = nshc_Decrypt(sNSHCEncryptedPassword);
        	} catch (Exception ex) {
                iLastError = XSIGN_ERR_PKI_ERR;
                sLastError = "[NSHC:Nfilter] nSaferDecrypt 오류\n" + ex.getMessage();
            	return null;        		
        	}
            // VID Random
        	String sVIDRandom = makeviddata(certindex, byCertPassword);
            
            // clear buffer
        	for(int i=0; i<byCertPassword.length; i++) byCertPassword[i] = 0;
            
            return sVIDRandom;
		} catch (Exception e) {
			// 어떠한 상황에도 Exception 전파 금지
			e.printStackTrace();
            iLastError = XSIGN_ERR_PKI_ERR;
            sLastError = "[PKI:VID] 오류\n" + e.getMessage();
			return null;
		}
    }

    /** 전자서명 생성 */
    @JavascriptInterface
    public String pki_makeSignAndVidRandom_NSHC(int certindex, String sNSHCEncryptedPassword, String sPlainData, String sPublicKey) {
    	
        String result = null;
        JSONObject json;
        String sSign = null;
        byte[] bySign;
        
        try {
        	print("- makesign Start");
        	print("- PlainText [" + sPlainData + "]" );
        	print("- CertIndex [" + certindex + "]" );
        	print("- CertPassword NSHC Encrypted [" + sNSHCEncryptedPassword + "]" );
        	
    		// NFilter 복호화
        	byte[] byCertPassword = null;
        	// Two separate decryptions give two independent buffers: the first is zeroed right
        	// after signing, so the VID step needs its own copy of the password.
        	byte[] byCertPassword2 = null;
        	try {
        		// SetPublicKey
        		nshc_SetPublicKey(sPublicKey);
        		// Decrypt
        		byCertPassword = nshc_Decrypt(sNSHCEncryptedPassword);
        		byCertPassword2 = nshc_Decrypt(sNSHCEncryptedPassword);
        	} catch (Exception ex) {
                iLastError = XSIGN_ERR_PKI_ERR;
                sLastError = "[NSHC:Nfilter] nSaferDecrypt 오류\n" + ex.getMessage();
            	return null;        		
        	}

            // 전자서명
            bySign = makesigndata(certindex, sPlainData, byCertPassword, iSignType);
            // The caller sees null and the error fields set inside makesigndata; this print only
            // adds a debug trace.
            if (bySign == null) { print("[XSIGN][pki_makeSignAndVidRandom] SignData NULL"); return null; }
            
            // clear buffer
           for(int i=0; i<byCertPassword.length; i++) byCertPassword[i] = 0;            
            MagicXSign mxs = new MagicXSign();
            sSign = mxs.BASE64_Encode(bySign);
            if (sSign == null) { print("[XSIGN][pki_makeSignAndVidRandom] SignData NULL"); return null; }
            

            // VID Random
        	String sVIDRandom = makeviddata(certindex, byCertPassword2);
            
            // clear buffer
        	for(int i=0; i<byCertPassword2.length; i++) byCertPassword2[i] = 0;
        	
        	// This check runs after the second buffer has been zeroed, so cleanup happens on both
        	// outcomes; a null VID keeps the error recorded by makeviddata.
        	if (sVIDRandom == null) { print("[XSIGN][pki_makeSignAndVidRandom] VID NULL"); return null; }
        	
            /**
             * 전자서명값을 json object에 저장
             */
            json = new JSONObject();
            try {
                // The page receives {"sign": Base64 signature, "vidrandom": Base64 VID random};
                // both values were checked non-null above, so both keys are always present.
                json.put("sign", sSign);
                json.put("vidrandom", sVIDRandom);
            } catch (JSONException je) {
                je.printStackTrace();
                iLastError = XSIGN_ERR_PKI_ERR;
                sLastError = "[PKI:SignV] 오류2\n" + je.getMessage();
                return null;
            }
            result = json.toString();
            
            return result;
		} catch (Exception e) {
			// 어떠한 상황에도 Exception 전파 금지
			e.printStackTrace();
            iLastError = XSIGN_ERR_PKI_ERR;
            sLastError = "[PKI:SignV] 오류\n" + e.getMessage();
			return null;
		}
    }

    /** 인증서 비밀번호 변경 NSHC Encrypted */
    @JavascriptInterface
    public boolean pki_certchagepassword_NSHC(int certindex, String sOldNSHCEncryptedPassword, String sNewNSHCEncryptedPassword, String sPublicKey) {
    	print("[XSIGN][pki_certchagepassword] Start");
        // Reset first so the boolean returned at the end reflects only this call; each failure
        // branch below overwrites the code.
        iLastError = 0;

      	try {
      		print("[XSIGN][pki_certchagepassword] Index [" + certindex + "]");
      		print("[XSIGN][pki_certchagepassword] Old NSHC Encrypt [" + sOldNSHCEncryptedPassword + "]");
      		print("[XSIGN][pki_certchagepassword] New NSHC Encrypt [" + sNewNSHCEncryptedPassword + "]");

    		// NFilter 복호화
        	byte[] oldcertpassword = null;
        	byte[] newcertpassword = null;
        	// If either password fails to decrypt, nothing is changed and the result is false with
        	// code 300.
        	try {
        		// SetPublicKey
        		nshc_SetPublicKey(sPublicKey);
        		// Decrypt
        		oldcertpassword = nshc_Decrypt(sOldNSHCEncryptedPassword);
        		newcertpassword = nshc_Decrypt(sNewNSHCEncryptedPassword);
        	} catch (Exception ex) {
                iLastError = XSIGN_ERR_PKI_ERR;
                sLastError = "[NSHC:Nfilter] nSaferDecrypt 오류\n" + ex.getMessage();
            	return false;
        	}

        	MagicXSign mgx = new MagicXSign();
			try {
				// The index is checked only against MEDIA_GetCertCount(); with three certificates,
				// index 3 gives 610 and no change is attempted.
				mgx.Init(gSystemContext, 0);
		        mgx.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
		        // 인증서 갯수 초과
		        if (certindex >= mgx.MEDIA_GetCertCount()) {
		        	iLastError = XSIGN_ERR_PKI_CERT_INDEX_OVER;
		        } else {
		        	// 인증서 패스워드 변경
		        	boolean bChanged = mgx.MEDIA_ChangePassword(certindex, oldcertpassword, newcertpassword);

		        	// clear buffer
		        	for(int i=0; i<oldcertpassword.length; i++) oldcertpassword[i] = 0;
		        	for(int i=0; i<newcertpassword.length; i++) newcertpassword[i] = 0;

		        	// A false result without an exception gives 650; no message is written here,
		        	// so sLastError keeps whatever an earlier call left.
		        	if (bChanged == false) {
		        		iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD;
		        	}
				}
			} catch (MagicXSign_Exception gex) {
    			// Library error code 2004 is reported as a wrong password (330); any other library
    			// error becomes 660 with the library's code in the message.
    			if (gex.getErrorCode() == 2004) {
    				iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
    				sLastError = "[XSIGN] 인증서 비밀번호 오류";    				
    			} else {
					iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION;
					sLastError = "[XSIGN:" + gex.getErrorCode() + "] 오류\n" + gex.getErrorMessage(); 
				}
			} catch (Exception ee) {
				ee.printStackTrace();
				iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION;
				sLastError = "[PKI] 오류\n" + ee.getMessage(); 
			} finally {
				// Unloading and finishing run after every outcome; if they throw, the outer catch
				// records 660 and the method returns false even when the change itself succeeded.
				mgx.MEDIA_UnLoad();
                mgx.Finish();
			}
        } catch(Exception e) {
			e.printStackTrace();
            iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION;
            sLastError = "[PKI] 오류2\n" + e.getMessage();
        }

    	// True only when iLastError is still 0 after every step.
    	return (iLastError == XSIGN_OK)?true:false;
    }

    /**
     * MRS 상태 값에 따른 처리
     */
    public void checkMRSThreadProcess() {
    	// Runs one step of the transfer state machine, keyed on the static MagicMRSWeb.iMRSStat:
    	// 100 and 300 only schedule the next check, 200 sends the auth code to the page and moves
    	// to 300, 500 sends the moved certificate's details and 999 sends an error. Any other
    	// value ends polling, because nothing reschedules it.
    	JSONArray jsonArray;
    	JSONObject json2;
    	
    	
    	// MRS 상태 Check
    	switch (MagicMRSWeb.iMRSStat) {		                    
            case 200:
                // The next check is scheduled before the state is set to 300; it is delivered to
                // the UI thread about a second later, after this step has finished, so it sees 300
                // and does not resend the code.
                checkMRSThread();
            	print("[XSIGN][MRSThred] get Auth Code [" + MagicMRSWeb.m_AuthCode + "]" );
            	try {
            		// 인증코드 콜백
            		mWebView.loadUrl("javascript:XSignWebViewPlugin.mrs_getauthcode('" + MagicMRSWeb.m_AuthCode + "')");
            		// If loadUrl throws, the state stays 200 after the error callback, so the
            		// already scheduled check sends the code again.
            		MagicMRSWeb.iMRSStat = 300;
            	} catch (Exception e) {
            		System.out.println("[XSIGN][MRSThred] MAGICMRS_STAT_MAKECODE Err [" + e.getMessage() + "]" );
            		e.printStackTrace();
                	// 에러 콜백
            		mWebView.loadUrl("javascript:XSignWebViewPlugin.callback_return('" + XSIGN_ERR_MRS_EXECEPRION + "','" + "인증서 이동 오류1[" + e.getMessage() + "]')");
            	}
            	break;
            // States 999 and 500 are final: neither branch calls checkMRSThread, so polling stops
            // once the page has been told.
            case 999:
                print("[XSIGN][MRSThred] Err [" + MagicMRSWeb.iMRSStat + "][" + MagicMRSWeb.iResult + "]" );
                try {
	            	// 에러 콜백
	            	if (MagicMRSWeb.iResult == 104) { // MRS Server Cancel
	                    // Result 104 maps to 840 and 107 to 850; any other result is sent as 820
	                    // with the raw value in the message, so result 5 produces
	                    // callback_return('820','[MRS:5] …').
	                    mWebView.loadUrl("javascript:XSignWebViewPlugin.callback_return('" + XSIGN_ERR_MRS_STOP + "','" + "[MRS] 인증서 이동 중지" + "')");
	                    print("[XSIGN][MRSThred] Err Stop" );
	            	} else if (MagicMRSWeb.iResult == 107) { // MRS Server Timeout
	            		mWebView.loadUrl("javascript:XSignWebViewPlugin.callback_return('" + XSIGN_ERR_MRS_TIMEOUT + "','" + "[MRS] 인증서 이동 시간 초과" + "')");
	            	} else {
	            		mWebView.loadUrl("javascript:XSignWebViewPlugin.callback_return('" + XSIGN_ERR_MRS_GET_CERT + "','" + "[MRS:" + MagicMRSWeb.iResult + "] 인증서 이동 오류" + "')");
	            	}
                } catch (Exception e) {
            		System.out.println("[XSIGN][MRSThred] MAGICMRS_STAT_ERROR Err [" + e.getMessage() + "]" );
            		e.printStackTrace();
            		mWebView.loadUrl("javascript:XSignWebViewPlugin.callback_return('" + XSIGN_ERR_MRS_EXECEPRION + "','" + "인증서 이동 오류3[" + e.getMessage() + "]')");
                }
                break;
            case 500:
            	// byCert is read for this log before the try block, so state 500 expects
            	// MagicMRSWeb.byCert to be set.
            	print("[XSIGN][MRSThred]  [" + MagicMRSWeb.byCert.length + "][" + MagicMRSWeb.CERT_OPTION + "]" );
            	try {
	            	// 이동된 인증서 정보 콜백
            		jsonArray = new JSONArray(MagicMRSWeb.CERT_OPTION);
            		json2 = getcertdata(null, MagicMRSWeb.byCert, jsonArray);
                    print("[XSIGN][MRSThred] Moved Cert [" + json2.toString() + "]" );
                    print("[XSIGN][MRSThred] Moved Cert [" + URLEncoder.encode(json2.toString(), "UTF-8") + "]" );
                	// URLEncoder escapes quotes, braces and spaces so the JSON fits inside the
                	// single-quoted script string: {"a":"b c"} becomes %7B%22a%22%3A%22b+c%22%7D,
                	// which the page must decode, reading '+' as a space.
                	mWebView.loadUrl("javascript:XSignWebViewPlugin.callback_return(0,'" + URLEncoder.encode(json2.toString(), "UTF-8") + "')");
            	} catch (Exception e) {
            		System.out.println("[XSIGN][MRSThred] Err [" + e.getMessage() + "]" );
            		mWebView.loadUrl("javascript:XSignWebViewPlugin.callback_return('" + XSIGN_ERR_MRS_EXECEPRION + "','" + "인증서 이동 오류2[" + e.getMessage() + "]')");
            	}
            	break;
                
            // 진행중인 상태는 계속 Check
            case 100:
            // In the waiting states the step only reschedules; if the state never leaves 100 or
            // 300, the elapsed-time check in checkMRSThread ends polling.
            case 300:
                checkMRSThread();
                break;

            // Unrecognised states end polling without notifying the page.
            default:
                break;
    	}
    }
    
    /**
     * MRS 상태를 주기적으로 확인 (Timeout 처리 포함)
     */
    public void checkMRSThread() {
    	
        // Timeout
    	if ((System.currentTimeMillis() - lMRSStartTime) > 310000) {
            // 310000 ms is 310 seconds, about five minutes ten seconds after mrs_certmove stored
            // lMRSStartTime; past that, an 850 callback is sent and nothing is rescheduled. If
            // lMRSStartTime were still 0, the difference would be the whole epoch time and polling
            // would time out at once, which is why mrs_certmove sets it before the first check.
            System.out.println("[XSIGN][MRSThred] TimeOut" );
        	// 에러 콜백
    		mWebView.loadUrl("javascript:XSignWebViewPlugin.callback_return('" + XSIGN_ERR_MRS_TIMEOUT + "','" + "[MRS] 인증서 이동 시간 초과" + "')");    		
    		return;
    	}
    	
    	// Both branches wait about one second and then call checkMRSThreadProcess on the UI
    	// thread, where loadUrl on the WebView must run; lActivity is read at each step, so
    	// setActivity changes the path of later steps.
    	if (lActivity != null) {
	    	// A new short-lived thread is created for each one-second step on the Activity path.
	    	new Thread(new Runnable() {
	            public void run() {
	            	// SystemClock.sleep does not throw InterruptedException, so an interrupt does
	            	// not cut the wait short.
	            	SystemClock.sleep(1000);
	            	lActivity.runOnUiThread(new Runnable() {
		    			 public void run() {
		    				 print("[XSIGN][MRSThred] runOnUiThread [" + MagicMRSWeb.iMRSStat + "][" + MagicMRSWeb.iResult + "]" );
		    				 checkMRSThreadProcess();
		    			 }
		    		});
	            }
	        }).start();
    	} else {
    		(new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
    			 // Without an Activity the step is posted to the main Looper with a 1000 ms delay,
    			 // and no thread is created.
    			 public void run() {
    				 print("[XSIGN][MRSThred] postDelayed [" + MagicMRSWeb.iMRSStat + "][" + MagicMRSWeb.iResult + "]" );
    				 checkMRSThreadProcess();
    			 }
    		}, 1000);
    	}
    }

    /** E2E session 관리 방식 설정   */
    @JavascriptInterface
    public boolean setUseStaticSession(boolean use) {
    	// bUseStaticSession is static, so switching it changes which session slot every instance
    	// reads and writes; the value in the other slot is neither copied nor cleared.
    	bUseStaticSession = use;
    	return bUseStaticSession;
    }

    /** E2E session 내부값 반환 자동처리를 위해 내부처리용 함수를 만듬   */
    public String getE2ESession() {
    	// The debug block only logs whether a session exists, never its content; the selection
    	// below is what callers get.
    	if (bDebug) {
    		String keystring = "";
	    	if (bUseStaticSession) {
	    		keystring = e2eSessionStatic;
	    	} else {
	    		keystring = e2eSession;
	    	}
	    	print("[XSIGN][getE2ESession] UseStatic[" + bUseStaticSession + "][" + (keystring != null ? "set" : "null") + "]");
    	}
    	
    	// Static mode returns the process-wide e2eSessionStatic, shared by all instances;
    	// otherwise the per-instance e2eSession.
    	if (bUseStaticSession) {
    		return e2eSessionStatic;
    	} else {
    		return e2eSession;
    	}
    }

    /** E2E session 내부값 설정 자동처리를 위해 내부처리용 함수를 만듬   */
    public void setE2ESession(String session) {
    	// Writes only the slot selected by the current mode, so a session created in one mode is
    	// not seen after the mode is switched.
    	if (bUseStaticSession) {
    		e2eSessionStatic = session;
    		print("[XSIGN][setE2ESession] Static True, sSessionData[" + (session != null ? "set" : "null") + "]");
    	} else {
    		e2eSession = session;
    		print("[XSIGN][setE2ESession] Static False, sSessionData[" + (session != null ? "set" : "null") + "]");
    	}
    }

    /** E2E session 내부값 초기화 자동처리를 위해 내부처리용 함수를 만듬   */
    public void resetE2ESession() {
    	// Clears only the currently selected slot.
    	setE2ESession(null);
    }
    
    /** Java Activity를 재설정 */
    public void setActivity(Activity actv) {
    	// Later polling steps read lActivity when they schedule the next step, so replacing it
    	// also affects a transfer already being polled.
    	lActivity = actv;
    }

    /** 전자서명 타입을 설정 */
    public static void setSignType(int signtype) {
    	// The static sign type is passed by pki_makeSign, pki_makeSignAndVidRandom and the
    	// encrypted-password signing methods to makesigndata; it starts at 2.
    	iSignType = signtype;
    }
    
    /** Debug Mode 설정 */
    public static void setDebugMode(boolean debug) {
    	// Controls print and some stack traces; several error paths write with System.out.println
    	// directly and log whatever this flag says.
    	bDebug = debug;
    }

    /** System Print 
     * - Debug가 true 일때만 출력
     */
    public static void print(String str) {
    	// Any exception from printing is caught here, so a logging failure does not reach the
    	// bridge caller.
    	try {
	    	if (bDebug) {
	    		System.out.println(str);
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		System.out.println("[print] [" + e.getMessage() + "]");
    	}
    }    
    
    /**  E2E Session 유무를 반환 
     * 
     */
    @JavascriptInterface
    public int e2e_checkSession() {
    	
    	// Returns 0 when the selected slot holds a session and 1 when it is empty; the mode flag
    	// decides which slot is checked.
    	print("[XSignWebPlugin][checkSession][" + (getE2ESession() != null ? "set" : "null") + "]");
    	
    	if (getE2ESession() == null) {
    		return 1;
    	} else {
    		return 0;
    	}
    }

    /**  E2E 서버 인증서 설정 
     *  Static 사용시 bUseStaticSession를 true로 설정
     * 
     */
    @JavascriptInterface
    public int e2e_setServerCert(String servercert) {

    	print("[XSignWebPlugin][e2e_setServerCert][" + servercert + "]");
    	
    	// The session is cleared before the new certificate is stored, so the next e2e_encrypt
    	// builds its key from this certificate with a null previous session.
    	resetE2ESession();
    	
    	// The certificate stays until e2e_encrypt has used it once and cleared it, until a failed
    	// encryption leaves it in place for the next attempt, or until another call replaces it.
    	sServerCert = servercert;
    	
    	return XSIGN_OK;
    }

    /** E2E 암호화 
     *  Static 사용시 bUseStaticSession를 true로 설정 / Static이 아닐때 문자열 암호화시마다 서버인증서를 설정해 줘야함
     */
    @JavascriptInterface
    public String e2e_encrypt(String plaindata) {
    	
    	// Only the plaintext length is logged, not its content.
    	print("[XSignWebPlugin][e2e_encrypt][" + (plaindata == null ? 0 : plaindata.length()) + "]");
    	print("[XSignWebPlugin][e2e_encrypt:sServerCert][" + sServerCert + "]");

    	// Checks run in order: context, plaintext, then certificate and session; the first failure
    	// sets its code and returns null.
    	if (gSystemContext == null) { iLastError = XSIGN_ERR_SYSTEM_CONTEXT_NULL; sLastError = "[E2E:ENC] 시스템 정보가 없습니다"; return null; }
        if (plaindata == null) { iLastError = XSIGN_ERR_INPUT_NULL; sLastError = "[E2E:ENC] 암호 원문이 없습니다"; return null; }
        // Without a server certificate, encryption goes ahead only in static mode with an existing
        // session. No certificate and no session gives 130; no certificate, a session and instance
        // mode also gives 130; no certificate, a session and static mode goes on to encrypt with
        // that session.
        if (sServerCert == null) { 
	    	if(getE2ESession() == null) {
	            iLastError = XSIGN_ERR_SERVERCERT_NULL;
	            sLastError = "[E2E:ENC] 서버인증서가 없습니다";
	        	return null;
	    	} else if (bUseStaticSession == false) {
	            iLastError = XSIGN_ERR_SERVERCERT_NULL;
	            sLastError = "[E2E:ENC] 서버인증서가 없습니다.";
	        	return null;
	    	}
        }

        try {
	        // A new MagicSE2 is made for each call; continuity between calls comes only from the
	        // stored session string.
	        MagicSE2 mse = new MagicSE2(gSystemContext);

	       	// 서버 인증서가 설정되어 있으면 세션키 생성
	       	if (sServerCert != null) {
		       	// With a certificate set, a session key is built from the certificate, the current
		       	// session (null right after e2e_setServerCert) and the built-in root certificate,
		       	// and stored before encrypting.
		       	setE2ESession(mse.MagicSE_MakeSessionKey(sServerCert, getE2ESession(), byRootCert));
		    }
	       	
	    	print("[XSignWebPlugin][e2e_encrypt:SessionKey][" + (getE2ESession() != null ? "set" : "null") + "]");
	       	
            // getBytes uses the platform default charset, UTF-8 on Android, matching the UTF-8
            // decoding in e2e_decrypt.
            String sEncData = mse.MagicSE_EncData(getE2ESession(), plaindata.getBytes());
        	
        	print("[XSignWebPlugin][e2e_encrypt:EncData][" + sEncData + "]");
         	
	       	// 서버 인증서가 설정되어 있으면 세션키 재생성
	       	if (sServerCert != null) {
		       	// After encrypting, the session is derived again from the same certificate and the
		       	// session just used, and the certificate slot is emptied. In instance mode the
		       	// next call then needs a new certificate; in static mode it reuses this session.
		       	setE2ESession(mse.MagicSE_MakeSessionKey(sServerCert, getE2ESession(), byRootCert));
		       	// 서버 인증서 설정 SLOT초기화
		       	sServerCert = null;
		    }
	       	
            return sEncData;
        } catch(Exception ex) {
			ex.printStackTrace();
            iLastError = XSIGN_ERR_E2E;
            sLastError = "[E2E:ENC] 오류\n" + ex.getMessage();
        	System.out.println("[XSignWebPlugin][e2e_encrypt:EncData][Error:" + ex.getMessage() + "]");
        	// Any failure drops the selected session, so a server certificate must be set again
        	// before the next encryption.
        	resetE2ESession();
        	return null;
        }
    }    
    
    /** E2E 복호화 
     *  Static 사용시 bUseStaticSession를 true로 설정 
     */
    @JavascriptInterface
    public String e2e_decrypt(String encdata) {

    	print("[XSignWebPlugin][e2e_decrypt][" + encdata + "]");
    	
    	if (gSystemContext == null) { iLastError = XSIGN_ERR_SYSTEM_CONTEXT_NULL; sLastError = "[E2E:DEC] 시스템 정보가 없습니다"; return null; }
        // Strings shorter than two characters are rejected as missing input (120), so a
        // one-character string never reaches the library.
        if (encdata == null || encdata.length() < 2) { iLastError = XSIGN_ERR_INPUT_NULL; sLastError = "[E2E:DEC] 암호 스트링이 없습니다"; return null; }
        // Decryption requires a session or a certificate to be present, but only the session is
        // passed to the library below; the certificate is not used here.
        if (getE2ESession() == null && sServerCert == null ) { iLastError = XSIGN_ERR_SERVERCERT_NULL; sLastError = "[E2E:DEC] 서버인증서가 없습니다"; return null; }

        try {
	        MagicSE2 mse = new MagicSE2(gSystemContext);
            // The selected session is passed as it is, which is null when only a certificate has
            // been set.
            byte[] byData = mse.MagicSE_DecData(getE2ESession(), encdata);

			// The decrypted bytes are read as UTF-8 text.
			String sOriginal = new String(byData, "utf-8");

            return sOriginal;
        } catch(Exception ex) {
			ex.printStackTrace();
            iLastError = XSIGN_ERR_E2E;
            sLastError = "[E2E:DEC] 오류\n" + ex.getMessage();
            // A failure clears the selected session, as a failed encryption does.
            resetE2ESession();
        	return null;
        }
    }
    
    /** 오류 코드 반환 */
    @JavascriptInterface
    public int getLastErr()
    {
        // The code is static and most methods write it only on failure, so read it right after a
        // call returns null or false; successful signing calls do not reset it to 0.
        return iLastError;
    }

    /** 오류 메시지 반환 */
    @JavascriptInterface
    public String getLastErrString()
    {
        // Null until the first recorded failure; messages start with a bracketed tag naming the
        // area, such as [E2E:ENC] or [PKI:Sign].
        return sLastError;
    }

    
    /** 전자서명 생성 */
    @JavascriptInterface
    public String pki_makeSign(int certindex, byte[] certpassword, String plaindata) {
    	
        String result = null;
        JSONObject json;
        String sSign = null;
        byte[] bySign;
        
        try {
        	
            // 전자서명
            bySign = makesigndata(certindex, plaindata, certpassword, iSignType);
            // makesigndata has already filled the error fields when it returns null.
            if (bySign == null) return null;

            MagicXSign mxs = new MagicXSign();
            sSign = mxs.BASE64_Encode(bySign);

            json = new JSONObject();
            try {
                // The result is JSON of the form {"sign": Base64}, unlike pki_makeSign_NSHC, which
                // returns the bare Base64 string.
                json.put("sign", sSign);
            } catch (JSONException je) {
                je.printStackTrace();
                iLastError = XSIGN_ERR_PKI_ERR;
                sLastError = "[PKI:SignV] 오류2\n" + je.getMessage();
                return null;
            }
            result = json.toString();

            return result;
		} catch (Exception e) {
			// 어떠한 상황에도 Exception 전파 금지
			e.printStackTrace();
            iLastError = XSIGN_ERR_PKI_ERR;
            sLastError = "[PKI:Sign] 오류\n" + e.getMessage();
			return null;
		}
    }
      
    /** 전자서명,서명 생성시 사용된 인증서 반환 */
    @JavascriptInterface
    public String pki_makeSign_signature(int certindex, byte[] certpassword, String plaindata) {
    	
        JSONObject json;
        
        try {
        	
            // 전자서명
        	json = makesigndata_signature(certindex, plaindata, certpassword);
        	// makesigndata_signature returns null for a bad index and an empty object when the
        	// library fails. json.get then throws, a NullPointerException or a JSONException for
        	// the missing key, and the catch below returns null without touching the error fields
        	// here.
        	if (json.get("sign") == null) { return null; }
            
            // On success the JSON holds "sign" and "cert", both Base64.
            return json.toString();
		} catch (Exception e) {
			// 어떠한 상황에도 Exception 전파 금지
			e.printStackTrace();
			return null;
		}
    }
    
    /** VID Random 생성 */
    @JavascriptInterface
    public String pki_makeVIDRandom(int certindex, byte[] certpassword) {
        
        try {
        	// Returns the Base64 VID random directly, not wrapped in JSON; makeviddata sets the
        	// error fields when it returns null.
        	String sVIDRandom = makeviddata(certindex, certpassword);
        	if (sVIDRandom == null) { return null; }
            
            return sVIDRandom;
		} catch (Exception e) {
			// 어떠한 상황에도 Exception 전파 금지
			e.printStackTrace();
            iLastError = XSIGN_ERR_PKI_ERR;
            sLastError = "[PKI:VID] 오류\n" + e.getMessage();
			return null;
		}
    }

    /** 전자서명 생성 */
    @JavascriptInterface
    public String pki_makeSignAndVidRandom(int certindex, byte[] certpassword, String plaindata) {
		// Null or empty passwords are refused before any store is opened, and no error code is set
		// for this case.
		if( certpassword == null || certpassword.length == 0 ) {
			print( "input password is null!!" );
			return null;
		} 
    	String result = null;
        JSONObject json;
        String sSign = null;
        
                
        // 전자서명
        try {
        	
            // 전자서명
            byte[] bySign;
            
            // A copy of the password is taken before signing, so the VID step receives the bytes
            // as they were passed in, whatever the signing call does with its own array.
            byte [] cert_password = new byte[certpassword.length];
            System.arraycopy(certpassword, 0, cert_password, 0, certpassword.length);
            
            // The original array goes to signing and only the copy goes to makeviddata, which
            // opens and unloads the store a second time.
            bySign = makesigndata(certindex, plaindata, certpassword, iSignType);
            
            
            if (bySign == null) { print("[XSIGN][pki_makeSignAndVidRandom] SignData NULL"); return null; }

            MagicXSign mxs = new MagicXSign();
            sSign = mxs.BASE64_Encode(bySign);
            
            if (sSign == null) { print("[XSIGN][pki_makeSignAndVidRandom] SignData NULL"); return null; }
            
            	
        	String sVIDRandom = makeviddata(certindex, cert_password);
        	if (sVIDRandom == null) { print("[XSIGN][pki_makeSignAndVidRandom] VID NULL"); return null; }

            // Both "sign" and "vidrandom" are present, since each was checked non-null above.
            json = new JSONObject();
            try {
                json.put("sign", sSign);
                json.put("vidrandom", sVIDRandom);
            } catch (JSONException je) {
                je.printStackTrace();
                iLastError = XSIGN_ERR_PKI_ERR;
                sLastError = "[PKI:SignV] 오류2\n" + je.getMessage();
                return null;
            }
            result = json.toString();
            return result;
            
		} catch (Exception e) {
			// 어떠한 상황에도 Exception 전파 금지
			e.printStackTrace();
            iLastError = XSIGN_ERR_PKI_ERR;
            sLastError = "[PKI:SignV] 오류\n" + e.getMessage();
			return null;
		}
    }

    /** 전자서명 생성 
     * 한국인증용 idn 반환 
     * */
    @JavascriptInterface
    public String pki_makeSignAndVidRandom(int certindex, byte[] certpassword, byte[] target_idn, String plaindata) {
    	String result = null;
        JSONObject json;
        String sSign = null;

        // Copied before signing so the VID step receives the password as it was passed in.
        byte [] cert_password = new byte[certpassword.length];
        System.arraycopy(certpassword, 0, cert_password, 0, certpassword.length);
                
        // 전자서명
        try {        	
            // 전자서명
            byte[] bySign;
            
            bySign = makesigndata(certindex, plaindata, certpassword, iSignType);
            
            
            if (bySign == null) { print("[XSIGN][pki_makeSignAndVidRandom] SignData NULL"); return null; }

            MagicXSign mxs = new MagicXSign();
            sSign = mxs.BASE64_Encode(bySign);
            
            if (sSign == null) { print("[XSIGN][pki_makeSignAndVidRandom] SignData NULL"); return null; }	
        	String sVIDRandom = makeviddata(certindex, cert_password);
        	if (sVIDRandom == null) { print("[XSIGN][pki_makeSignAndVidRandom] VID NULL"); return null; }

            json = new JSONObject();
            try {
                json.put("sign", sSign);
                json.put("vidrandom", sVIDRandom);
                // target_idn is converted to text with the platform default charset and returned
                // under "idn" next to "sign" and "vidrandom"; it takes no part in signing.
                json.put("idn", new String(target_idn));
            } catch (JSONException je) {
                je.printStackTrace();
                iLastError = XSIGN_ERR_PKI_ERR;
                sLastError = "[PKI:SignV] 오류2\n" + je.getMessage();
                return null;
            }
            result = json.toString();
            return result;
            
		} catch (Exception e) {
			// 어떠한 상황에도 Exception 전파 금지
			e.printStackTrace();
            iLastError = XSIGN_ERR_PKI_ERR;
            sLastError = "[PKI:SignV] 오류\n" + e.getMessage();
			return null;
		}
    }
    
    /** 사용가능 인증서 목록 생성 */
    @JavascriptInterface
    public String pki_getcertlist(String strFields) {
    	
        // strFields is a JSON array of field names, for example ["name","issuer","end"]; the
        // result is a JSON array with one object per readable certificate, holding only the
        // requested fields that had values.
        JSONArray json;
        
        try {
        	json = getCertInfo(strFields);
        	// An empty store returns null with 320 instead of an empty array.
        	if (json.length() == 0) { 
        		iLastError = XSIGN_ERR_PKI_NO_CERT;
        		sLastError = "[PKI] 인증서가 없습니다";
        		return null; 
        	}
        } catch (Exception ex) {
        	// Any exception, including a malformed field list, gives 500.
        	if (bDebug) ex.printStackTrace();
        	iLastError = XSIGN_ERR_PKI_JAVAERROR;
        	sLastError = "[PKI:List] 오류\n" + ex.getMessage();
        	return null;
        }

        if (json == null) {
    		iLastError = XSIGN_ERR_PKI_NO_CERT;
    		sLastError = "[PKI] 인증서가 없습니다";
        	return null;
        }
        
        // The array is returned as compact JSON text.
        return json.toString();
    }    
    
    /** 인증서 삭제 */
    @JavascriptInterface
    public boolean pki_certdel(int certindex) {
        // Reset first so the returned boolean reflects only this deletion.
        iLastError = 0;

        try {
        	print("[XSIGN][pki_certdel] CertIndex [" + certindex + "]" );
        	MagicXSign mgx = new MagicXSign();
        	
        	try {
        		mgx.Init(gSystemContext, 300);
        		mgx.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
        		// 인증서 갯수 초과
        		if (certindex >= mgx.MEDIA_GetCertCount()) {
        			// Only the upper bound is checked; with two certificates, index 2 gives 610
        			// and nothing is deleted.
        			iLastError = XSIGN_ERR_PKI_CERT_INDEX_OVER;
        			sLastError = "[PKI] 인증서 Index 오류";
                } else {
	        	    // 인증서 삭제
	        	    boolean bDeleted = mgx.MEDIA_DeleteCertificate(certindex);
	        	    print("[XSIGN][pki_certdel] Del Result [" + bDeleted + "]" );
	        	    // A false result from the store gives 620; a library exception gives 630 with
	        	    // the library code in the message.
	        	    if (bDeleted == false) {
	        	    	iLastError = XSIGN_ERR_PKI_CERT_DEL;
		        		sLastError = "[PKI] 인증서 삭제 오류";
	        	    }
	        	}

			} catch (MagicXSign_Exception gex) {
				iLastError = XSIGN_ERR_PKI_CERT_DEL_EXECEPRION;
				sLastError = "[XSIGN:" + gex.getErrorCode() + "] 오류\n" + gex.getErrorMessage(); 
			} catch (Exception ee) {
				ee.printStackTrace();
				iLastError = XSIGN_ERR_PKI_CERT_DEL_EXECEPRION;
				sLastError = "[PKI] 오류\n" + ee.getMessage(); 
			} finally {
				// Unload and finish run after every outcome; an exception from them reaches the
				// outer catch and is recorded as 630.
				mgx.MEDIA_UnLoad();
				mgx.Finish();
			}
        } catch(Exception e) {
			e.printStackTrace();
            iLastError = XSIGN_ERR_PKI_CERT_DEL_EXECEPRION;
            sLastError = "[PKI] 오류\n" + e.getMessage();
        }
        print("[XSIGN][pki_certdel] iLastError [" + iLastError + "]" );

    	return (iLastError == XSIGN_OK)?true:false;
    }
    
    /** 인증서 비밀번호 변경 */
    @JavascriptInterface
    public boolean pki_certchagepassword(int certindex, byte[] oldcertpassword, byte[] newcertpassword) {
    	print("[XSIGN][pki_certchagepassword] Start");
        // Same flow as the encrypted-password variant but with plain password bytes: a false
        // change result gives 650 with a message, library code 2004 gives 330 and other failures
        // 660.
        iLastError = 0;

      	try {
      		MagicXSign mgx = new MagicXSign();
			try {
				mgx.Init(gSystemContext, 0);
		        mgx.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
		        // 인증서 갯수 초과
		        if (certindex >= mgx.MEDIA_GetCertCount()) {
		        	iLastError = XSIGN_ERR_PKI_CERT_INDEX_OVER;
		        }// 인증서 패스워드 변경
		        else if (mgx.MEDIA_ChangePassword(certindex, oldcertpassword, newcertpassword) == false) {
					iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD;
					sLastError = "[XSIGN] 인증서 비밀번호 변경 오류";
				}
			} catch (MagicXSign_Exception gex) {
    			if (gex.getErrorCode() == 2004) {
    				iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
    				sLastError = "[XSIGN] 인증서 비밀번호 오류";    				
    			} else {
					iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION;
					sLastError = "[XSIGN:" + gex.getErrorCode() + "] 오류\n" + gex.getErrorMessage(); 
				}
			} catch (Exception ee) {
				ee.printStackTrace();
				iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION;
				sLastError = "[PKI] 오류\n" + ee.getMessage(); 
			} finally {
				mgx.MEDIA_UnLoad();
                mgx.Finish();
			}
        } catch(Exception e) {
			e.printStackTrace();
            iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION;
            sLastError = "[PKI] 오류2\n" + e.getMessage();
        }

    	return (iLastError == XSIGN_OK)?true:false;
    }
    
    /** 인증서 이동 */
    @JavascriptInterface
    public boolean mrs_certmove(String sCode, String sIP, int iPort, String sID, String sCertOption) {
        // Starts a background certificate transfer and returns at once; true means only that setup
        // did not throw, and the outcome reaches the page later through the javascript: callbacks
        // sent by the polling steps.
        print("[XSIGN][mrs_makecode] Start");
        iLastError = 0;

      	try {
		    print("[XSIGN][mrs_makecode] sIP [" + sIP + "]");
		    print("[XSIGN][mrs_makecode] iPort [" + iPort + "]");
		    print("[XSIGN][mrs_makecode] sID [" + sID + "]");
		    print("[XSIGN][mrs_makecode] sNo [" + sCode + "]");
		    print("[XSIGN][mrs_makecode] sCertOption [" + sCertOption + "]");
            // 설정
        	MagicMRSWeb.init(sIP, iPort, sID, sCode, sCertOption);
        	
            // The transfer parameters are held statically in MagicMRSWeb by init, and the polling
            // steps read that same static state, so only one transfer is tracked at a time.
            MagicMRSWeb mrsWeb = new MagicMRSWeb();
            // The transfer uses the same static storage setting as the store operations.
            mrsWeb.setStorage(iStorage);
            mrsWeb.Start();

        	// 인증서 이동 완료될때까지 상태 Check
            lMRSStartTime = System.currentTimeMillis();
            
            // Bridge methods are called off the UI thread, so this first check only schedules
            // work; every later step runs on the UI thread where loadUrl is allowed, and the
            // 310-second limit counts from the start time stored just above.
            checkMRSThread();
        } catch(Exception e) {
			e.printStackTrace();
            iLastError = XSIGN_ERR_MRS_EXECEPRION;
            sLastError = "[MRS] 오류\n" + e.getMessage();
        }

    	return (iLastError == XSIGN_OK)?true:false;    	
    }    
    

    /** 인증서 이동 취소 */
    @JavascriptInterface
    public boolean mrs_stopcertmove() {
    	print("[XSIGN][mrs_stopcertmove] Start");
        iLastError = 0;

      	// Stops through the static phone object of the current transfer; if none exists, the call
      	// throws and the result is false with 860.
      	try {
            // 호출
        	MagicMRSWeb.m_magicMRSPhone.MagicMRSPhone_StopAPI(0);
            
        } catch(Exception e) {
			e.printStackTrace();
            iLastError = XSIGN_ERR_MRS_EXECEPRION;
            sLastError = "[MRS] 오류\n" + e.getMessage();
        }

    	return (iLastError == XSIGN_OK)?true:false;
    }     
    
    //========================================================================================================
    // IROS(등기소) 전자서명 생성
    // 
    // pki_iros_makesign(인증서Index, 인증서 비밀번호, OID, PDF(Base64)) ==> 리턴 {"irossign" : 전자서명값(Base64)}
    //========================================================================================================
    @JavascriptInterface
    public String pki_iros_makesign(int certindex, String certpassword, String oid, String plaindata) {

        // Signs Base64-decoded document bytes with an OID through MakeIrosSign and returns
        // {"irossign": Base64}. The certificate and private key are read in two separate store
        // sessions, and the password arrives as a String that is converted with the default
        // charset each time it is used.
        JSONObject json;
        String sSign = null;
        byte[] bySign;

        try {

        	byte [] cert = this.getCert(certindex, 1);
        	byte [] priKey = this.getCertKey(certindex, 1, certpassword.getBytes());
        	
        	// A null key means getCertKey recorded the error: 310 for a bad index, or 330 or 340
        	// for library errors.
        	if (priKey == null) return null;
        	
        	MakeIrosSign mis = new MakeIrosSign();
    		MagicXSign mxs = new MagicXSign();
    		// The decode here serves only the length log; the data is decoded again for signing.
    		print("- PDF Byte [" + mxs.BASE64_Decode(plaindata).length + "]" );
    		
        	// The OID string is passed to makeSign as given, together with the certificate, key,
        	// password bytes and decoded document.
        	bySign = mis.makeSign(cert, priKey, certpassword.getBytes(), mxs.BASE64_Decode(plaindata), oid);
        	
        	sSign = mxs.BASE64_Encode(bySign);
			json = new JSONObject();
			
			try {
				json.put("irossign", sSign);
			} catch (JSONException je) {
				je.printStackTrace();
                iLastError = XSIGN_ERR_PKI_ERR;
                sLastError = "[PKI:IrosSign] 오류2\n" + je.getMessage();
                return null;				
			}

        	// Prints the whole result whatever the debug flag says, since it bypasses print.
        	System.out.println("JSON [" + json.toString() + "]" );
        	return json.toString();

        } catch (Exception e) {
            // 어떠한 상황에도 Exception 전파 금지
            e.printStackTrace();

            iLastError = XSIGN_ERR_PKI_ERR;
            sLastError = "[PKI:IrosSign] 오류\n" + e.getMessage();
            
            return null;
        }
    }

    /**
     * Adds a signature made with the selected certificate to Base64-encoded signed data and
     * returns {"irosaddsign": Base64}; if the library reports that this signer is already present,
     * 360 is set and null is returned.
     */
    @JavascriptInterface
    public String pki_iros_addsign(int certindex, byte[] certpassword, String plaindata) {

        JSONObject json;
        String sSign = null;
        byte[] bySign;

        try {

        	// Certificate and key are read with format 1, in two store sessions, before the
        	// signature is added.
        	byte [] cert = this.getCert(certindex, 1);
        	byte [] priKey = this.getCertKey(certindex, 1, certpassword);
        	if (priKey == null) return null;
        	
        	MakeIrosSign mis = new MakeIrosSign();
    		MagicXSign mxs = new MagicXSign();
        	// The returned bytes are Base64 encoded again for the page.
        	bySign = mis.addSign(cert, priKey, certpassword, mxs.BASE64_Decode(plaindata));
        	
        	sSign = mxs.BASE64_Encode(bySign);
			json = new JSONObject();
			
			try {
				json.put("irosaddsign", sSign);
			} catch (JSONException je) {
				je.printStackTrace();
                iLastError = XSIGN_ERR_PKI_ERR;
                sLastError = "[PKI:IrosAddSign] 오류2\n" + je.getMessage();
                return null;				
			}

        	return json.toString();
        } catch(AlreadyExistSignerException a) {
			iLastError = XSIGN_ERR_PKI_SAMECERT;
			sLastError = "[PKI:IrosAddSign] 서명에 인증서가 존재합니다";
			return null;
        } catch (Exception e) {
            // 어떠한 상황에도 Exception 전파 금지
            e.printStackTrace();
            iLastError = XSIGN_ERR_PKI_ERR;
            sLastError = "[PKI:IrosAddSign] 오류\n" + e.getMessage();
            
            return null;
        }
    }

    //========================================================================================================
    // 인증서의 CSR 생성하기
    // 
    // pki_genCsrData(인증서Index, subject option, extension option) ==> 리턴 {"csrdata" : csrdata(Base64), "prikey" : 개인키(Base64)}
    //========================================================================================================
    @JavascriptInterface
    public String pki_genCsrData(int certindex, String csrOption, String extOption) {

		// Builds a signing request for a new RSA 2048-bit key pair using the subject DN of the
		// certificate at certindex and returns {"csrdata": Base64, "prikey": Base64}, or null with
		// 700 set on failure.
		print("[XSIGN][pki_genCsrData] Start");
        iLastError = 0;
        String result = null;
    	//최종 결과
		JSONObject json = new JSONObject();
		try {
			MagicXSign mgx = new MagicXSign();
			Base64 base64 = new Base64();
			
			// Attribute 6 read with true is the same call getcertdata uses for "subjdn", so the
			// request carries that certificate's subject DN.
			String dn = mgx.CERT_GetAttribute(this.getCert(certindex, 1), 6, true);
    		//키 생성
			xSignKeyPair = mgx.CRYPTO_GenerateKeyPair("RSA", 2048);

			// xSignKeyPair above is replaced on each call; its private key bytes are what "prikey"
			// returns.
			String sCsrData = null;
	        String sPriKey = null;
			// subject option and extension option
			if (csrOption != null && extOption != null) {
				// The options path is taken only when both options are given: extOption must be
				// Base64 and is decoded to bytes, while csrOption is passed as text.
				byte[] extensions = base64.decode(extOption);
				sCsrData = base64.encode(mgx.CSR_GenerateCsr(xSignKeyPair, dn, csrOption, extensions));
		        sPriKey = base64.encode(xSignKeyPair.getPrivateKeyBinData());
		        json.put("csrdata", sCsrData);
		        json.put("prikey", sPriKey);
			} else {
				// If either option is null, the request is built from the key pair and DN alone.
				sCsrData = base64.encode(mgx.CSR_GenerateCsr(xSignKeyPair, dn));
		        sPriKey = base64.encode(xSignKeyPair.getPrivateKeyBinData());
		        json.put("csrdata", sCsrData);
		        json.put("prikey", sPriKey);
			}
			if (sCsrData != null && sPriKey != null) {
				result = json.toString();
			} else {
				iLastError = XSIGN_ERR_PKI_CERT_GENCSRDATA_FAILED;
				sLastError = "[XSIGN] CSR 생성 실패";
			}
		} catch (MagicXSign_Exception gex) {
			iLastError = XSIGN_ERR_PKI_CERT_GENCSRDATA_FAILED;
			sLastError = "[XSIGN:" + gex.getErrorCode() + "] 오류\n" + gex.getErrorMessage(); 
		} catch (Exception ee) {
			ee.printStackTrace();
			iLastError = XSIGN_ERR_PKI_CERT_GENCSRDATA_FAILED;
			sLastError = "[PKI] 오류\n" + ee.getMessage(); 
		}

		// result stays null on every failure.
		return result;
    }    
    
    /** 인증서 Read */
    /** 내부적으로만 사용하도록 해야됨 */
    public byte[] getCert(int certindex, int certformat) {
    	// Reads the certificate at certindex in the given format within its own init, load, unload
    	// and finish cycle, returning null with the error fields set on a bad index (310) or a
    	// library failure.
    	MagicXSign mgx = new MagicXSign();
        byte[] byData = null;        
        
       	try {
    		mgx.Init(gSystemContext, 0);
            // Same load parameters as every store operation; the count check that follows bounds
            // the index from above only, so a negative index is passed to the library as it is.
            mgx.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
            // 인증서 갯수 초과
            if (certindex >= mgx.MEDIA_GetCertCount()) {
            	iLastError = XSIGN_ERR_PKI_INPUT_WRONG;
    			sLastError = "[PKI] 인증서 Index 오류";                		
            }
        	else {
	        	byData = mgx.MEDIA_ReadCert(certindex, certformat, null);
            }

		} catch (MagicXSign_Exception gex) {
			gex.printStackTrace();
			System.out.println("- Err Code[" + gex.getErrorCode() + "]" );
			System.out.println("- Err Msg [" + gex.getErrorMessage() + "]" );
			// Library code 2004 is reported as 330 here and in every read and sign helper below;
			// any other library code becomes 340.
			if (gex.getErrorCode() == 2004) {
				iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
    			sLastError = "[PKI] 인증서 비밀번호 오류";
			} else {
				iLastError = XSIGN_ERR_PKI_SIGN;
				sLastError = "[PKI:" + gex.getErrorCode() + "] 오류\n" + gex.getErrorMessage(); 
			}

		} catch (Exception ee) {
			ee.printStackTrace();
			iLastError = XSIGN_ERR_PKI_SIGN;
			sLastError = "[PKI] 오류\n" + ee.getMessage(); 
		} finally {
			// Cleanup errors are only printed, so they cannot replace the result or error already
			// recorded.
			try {
				mgx.MEDIA_UnLoad();
				mgx.Finish();
			} catch (MagicXSign_Exception ee) {
				ee.printStackTrace();
			}
		}	
    	
    	return byData;
    }    
    
    /** 인증서 Key Read */
    /** 내부적으로만 사용하도록 해야됨 */
    public byte[] getCertKey(int certindex, int certformat) {
    	// Delegates with a null password.
    	return getCertKey(certindex, certformat, null);
    }

    /**
     * Reads the private key bytes at certindex in the given format; the index check and error
     * mapping match getCert.
     */
    public byte[] getCertKey(int certindex, int certformat, byte[] certpassword) {
    	MagicXSign mgx = new MagicXSign();
        byte[] byData = null;        
        
       	try {
    		mgx.Init(gSystemContext, 0);
            mgx.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
            // 인증서 갯수 초과
            if (certindex >= mgx.MEDIA_GetCertCount()) {
            	iLastError = XSIGN_ERR_PKI_INPUT_WRONG;
    			sLastError = "[PKI] 인증서 Index 오류";                		
            }
        	else {
        		byData = mgx.MEDIA_ReadPriKey(certindex, certformat);
            }

		} catch (MagicXSign_Exception gex) {
			gex.printStackTrace();
			System.out.println("- Err Code[" + gex.getErrorCode() + "]" );
			System.out.println("- Err Msg [" + gex.getErrorMessage() + "]" );
			if (gex.getErrorCode() == 2004) {
				iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
    			sLastError = "[PKI] 인증서 비밀번호 오류";
			} else {
				iLastError = XSIGN_ERR_PKI_SIGN;
				sLastError = "[PKI:" + gex.getErrorCode() + "] 오류\n" + gex.getErrorMessage(); 
			}

		} catch (Exception ee) {
			ee.printStackTrace();
			iLastError = XSIGN_ERR_PKI_SIGN;
			sLastError = "[PKI] 오류\n" + ee.getMessage(); 
		} finally {
			try {
				mgx.MEDIA_UnLoad();
				mgx.Finish();
			} catch (MagicXSign_Exception ee) {
				ee.printStackTrace();
			}
		}	
    	
    	return byData;
    }      
  
    /** 전자서명 생성  */
    /** 내부적으로만 사용하도록 해야됨 */
    public JSONObject makesigndata_signature(int certindex, String plaindata, byte[] certpassword) {
    	// Signs the plaintext's default-charset bytes with the certificate and private key read
    	// from the store and returns them as Base64 under "sign" and "cert".
    	MagicXSign mgx = new MagicXSign();
        JSONObject jsobj = null;     
        
       	try {
       		// The object is created before the store is opened, so a library failure returns an
       		// empty object, while a bad index returns null.
       		jsobj = new JSONObject();
    		mgx.Init(gSystemContext, 0);
            mgx.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
            // 인증서 갯수 초과
            if (certindex >= mgx.MEDIA_GetCertCount()) {
            	iLastError = XSIGN_ERR_PKI_INPUT_WRONG;
    			sLastError = "[PKI] 인증서 Index 오류";
    			jsobj = null;
            }
        	else {
        		byte[] cert = mgx.MEDIA_ReadCert(certindex, 1, null);
        		
        		// Certificate and key are both read with format 1, whatever iKeyType says.
        		byte[] bySignBin = mgx.CRYPTO_SignData(cert
        										  ,mgx.MEDIA_ReadPriKey(certindex, 1)
        										  ,certpassword
        										  ,plaindata.getBytes()
        				);
        		jsobj.put("sign", mgx.BASE64_Encode(bySignBin));
        		jsobj.put("cert", mgx.BASE64_Encode(cert));
            }

		} catch (MagicXSign_Exception gex) {
			gex.printStackTrace();
			System.out.println("- Err Code[" + gex.getErrorCode() + "]" );
			System.out.println("- Err Msg [" + gex.getErrorMessage() + "]" );
			if (gex.getErrorCode() == 2004) {
				iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
    			sLastError = "[PKI] 인증서 비밀번호 오류";
			} else {
				iLastError = XSIGN_ERR_PKI_SIGN;
				sLastError = "[PKI:" + gex.getErrorCode() + "] 오류\n" + gex.getErrorMessage(); 
			}

		} catch (Exception ee) {
			ee.printStackTrace();
			iLastError = XSIGN_ERR_PKI_SIGN;
			sLastError = "[PKI] 오류\n" + ee.getMessage(); 
		} finally {
			try {
				mgx.MEDIA_UnLoad();
				mgx.Finish();
			} catch (MagicXSign_Exception ee) {
				ee.printStackTrace();
			}
		}	
    	
    	return jsobj;
    }  
 
    /** 전자서명 생성  */
    /** 내부적으로만 사용하도록 해야됨 */
    public byte[] makesigndata(int certindex, String plaindata, byte[] certpassword, int signType) {
    	// Returns the raw CMS signature bytes of plaindata, encoded with the default charset, made
    	// with the stored key at certindex, or null with the error fields set.
    	MagicXSign mgx = new MagicXSign();
        byte[] byData = null;        
        
       	try {
    		mgx.Init(gSystemContext, 0);
            mgx.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
            // 인증서 갯수 초과
            if (certindex >= mgx.MEDIA_GetCertCount()) {
            	iLastError = XSIGN_ERR_PKI_INPUT_WRONG;
    			sLastError = "[PKI] 인증서 Index 오류";                		
            }
        	else {
	        	// The store signs by index, so no certificate or key is read here; signType comes
	        	// from the caller, which is the static iSignType at every call site in this class.
	        	byData = mgx.CMS_SignData(signType, certindex, certpassword, plaindata.getBytes());
            }

		} catch (MagicXSign_Exception gex) {
			gex.printStackTrace();
			System.out.println("- Err Code[" + gex.getErrorCode() + "]" );
			System.out.println("- Err Msg [" + gex.getErrorMessage() + "]" );
			if (gex.getErrorCode() == 2004) {
				iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
    			sLastError = "[PKI] 인증서 비밀번호 오류";
			} else {
				iLastError = XSIGN_ERR_PKI_SIGN;
				sLastError = "[PKI:" + gex.getErrorCode() + "] 오류\n" + gex.getErrorMessage(); 
			}

		} catch (Exception ee) {
			ee.printStackTrace();
			iLastError = XSIGN_ERR_PKI_SIGN;
			sLastError = "[PKI] 오류\n" + ee.getMessage(); 
		} finally {
			try {
				mgx.MEDIA_UnLoad();
				mgx.Finish();
			} catch (MagicXSign_Exception ee) {
				ee.printStackTrace();
			}
		}	
    	
    	return byData;
    }

    /** VID Random 생성 */
    /** 내부적으로만 사용하도록 해야됨 */
    public String makeviddata(int certindex, byte[] certpassword) {
    	// Returns the Base64 VID random derived from the stored private key and the password, or
    	// null with 310, 330 or 350 set.
    	MagicXSign mgx = new MagicXSign();
        String sData = null;
        
       	try {
    		mgx.Init(gSystemContext, 0);
            mgx.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
            // 인증서 갯수 초과
            if (certindex >= mgx.MEDIA_GetCertCount()) {
            	iLastError = XSIGN_ERR_PKI_INPUT_WRONG;
    			sLastError = "[PKI] 인증서 Index 오류";                		
            }
        	else {
        		// The private key is read with iKeyType as its format argument.
        		sData = mgx.BASE64_Encode(mgx.VID_GetRandom(mgx.MEDIA_ReadPriKey(certindex, iKeyType), certpassword));
            }

		} catch (MagicXSign_Exception gex) {
			gex.printStackTrace();
			System.out.println("- Err Code[" + gex.getErrorCode() + "]" );
			System.out.println("- Err Msg [" + gex.getErrorMessage() + "]" );
			if (gex.getErrorCode() == 2004) {
				iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
    			sLastError = "[PKI] 인증서 비밀번호 오류";
			} else {
				iLastError = XSIGN_ERR_PKI_RANDOM;
				sLastError = "[PKI:" + gex.getErrorCode() + "] 오류\n" + gex.getErrorMessage(); 
			}

		} catch (Exception ee) {
			iLastError = XSIGN_ERR_PKI_RANDOM;
			sLastError = "[PKI] 오류\n" + ee.getMessage();
			
			ee.printStackTrace();
		} finally {
			try {
				mgx.MEDIA_UnLoad();
				mgx.Finish();
			} catch (MagicXSign_Exception ee) {
				ee.printStackTrace();
			}
		}	
    	
    	return sData;
    }    
  
    /** 인증서 정보 반환 */
    public JSONObject getcertdata(MagicXSign mgx, byte[] bycert, JSONArray jsonfields) throws Exception {

      // Builds one JSON object with the requested certificate fields; names not handled below are
      // ignored, and a field whose lookup returns null is left out.
      JSONObject json = new JSONObject();

      MagicXSign mgxsign = null;
      try {
    	  // 외부에서 MagicXSign 객체를 넘기지 않은 경우 새로 생성
    	  if (mgx != null) {
    		  // A caller-supplied MagicXSign stays owned by the caller and is not finished here,
    		  // which lets getCertInfo keep its store loaded across the loop.
    		  mgxsign = mgx;
    	  } else {
    		  mgxsign = new MagicXSign();
    		  // A private instance is initialised only when none was passed, and it is finished
    		  // before returning.
    		  mgxsign.Init(gSystemContext, 300);
    	  }
    	  
          String value = null;
          // Called with the certificate bytes and true before the loop; most lookups below pass
          // null and false instead of the bytes, so they depend on this call having been made on
          // the same object, and it must stay first.
          mgxsign.CERT_GetAttribute(bycert, 1, true);
          for (int i = 0; i < jsonfields.length(); i++) {
        	  try {
		          // Field names are matched with equals against each array element, so only exact
		          // lower-case names such as "ver" or "subaltname" are recognised, and a number in
		          // the list matches nothing.
		          if ("ver".equals(jsonfields.get(i))) {
		      	      value = mgxsign.CERT_GetAttribute(bycert, 1, false);
			    	  if (value != null) {
					      json.put("ver", value);
					      print("[ver][" + value + "]" );
			    	  }			        
			      } else if ("oidname".equals(jsonfields.get(i))) {
		      	      // "oidname" reads the same attribute as "policyid" (14) but passes it
		      	      // through ParsePolicy.ParseOID.
		      	      value = mgxsign.CERT_GetAttribute(null, 14, false);
			    	  if (value != null) {
					      json.put("oidname", ParsePolicy.ParseOID(value));
					      print("[oidname][" + ParsePolicy.ParseOID(value) + "]" );
			    	  }			    	  
			      } else if ("issuer".equals(jsonfields.get(i))) {
		      	      value = mgxsign.CERT_GetAttribute(null, 3, false);
			    	  if (value != null) {
			    		  // "issuer" and "issuedn" both read attribute 3; "issuer" keeps only the
			    		  // result of the "o=" lookup, while "issuedn" keeps the whole value.
			    		  value = ParsePolicy.GetDataFormString("o=", value);
					      json.put("issuer", value);
					      print("[issuer][" + value + "]" );
			    	  }			    	  
			      } else if ("name".equals(jsonfields.get(i))) {
		      	      value = mgxsign.CERT_GetAttribute(null, 6, false);
			    	  if (value != null) {
		    			  // "name" narrows attribute 6 with a "cn=" lookup and is the one field
		    			  // that is not logged.
		    			  value = ParsePolicy.GetDataFormString("cn=", value);
					      json.put("name", value);
			    	  }			    	  
			      } else if ("sn".equals(jsonfields.get(i))) {
		      	      value = mgxsign.CERT_GetAttribute(null, 2, false);
			    	  if (value != null) {
				          json.put("sn", value);
					      print("[sn][" + value + "]" );
			    	  }			    	  
			      } else if ("issuedn".equals(jsonfields.get(i))) {
		      	      value = mgxsign.CERT_GetAttribute(null, 3, false);
			    	  if (value != null) {
				          json.put("issuedn", value);
					      print("[issuedn][" + value + "]" );
			    	  }			    	  
			      } else if ("start".equals(jsonfields.get(i))) {
		      	      value = mgxsign.CERT_GetAttribute(null, 4, false);
			    	  if (value != null) {
					      json.put("start", value);
					      print("[start][" + value + "]" );
			    	  }
			      } else if ("end".equals(jsonfields.get(i))) {
			    	  value = mgxsign.CERT_GetAttribute(null, 5, false);
			    	  if (value != null) {
					      json.put("end", value);
					      print("[end][" + value + "]" );
			    	  }
			      } else if ("subjdn".equals(jsonfields.get(i))) {
			    	  value = mgxsign.CERT_GetAttribute(bycert, 6, true);
			    	  if (value != null) {
					      json.put("subjdn", value);
					      print("[subjdn][" + value + "]" );
			    	  }
			      } else if ("pubkeyalgo".equals(jsonfields.get(i))) {
			    	  value = mgxsign.CERT_GetAttribute(null, 7, false);
			    	  if (value != null) {
					      json.put("pubkeyalgo", value);
					      print("[pubkeyalgo][" + value + "]" );
			    	  }
			      } else if ("pubkey".equals(jsonfields.get(i))) {
			    	  value = mgxsign.CERT_GetAttribute(null, 8, false);
			    	  if (value != null) {
					      json.put("pubkey", value);
					      print("[pubkey][" + value + "]" );
			    	  }
			      } else if ("aia".equals(jsonfields.get(i))) {
			    	  value = mgxsign.CERT_GetAttribute(null, 9, false);
			    	  if (value != null) {
					      json.put("aia", value);
					      print("[aia][" + value + "]" );
			    	  }
			      } else if ("aki".equals(jsonfields.get(i))) {
			    	  value = mgxsign.CERT_GetAttribute(null, 10, false);
			    	  if (value != null) {
					      json.put("aki", value);
					      print("[aki][" + value + "]" );
			    	  }
			      } else if ("ski".equals(jsonfields.get(i))) {
			    	  // There is no null check here, but org.json's put with a null value removes
			    	  // the key, so a missing value still leaves "ski" out.
			    	  value = mgxsign.CERT_GetAttribute(null, 11, false);
				      json.put("ski", value);
				      print("[ski][" + value + "]" );
			      } else if ("keyuse".equals(jsonfields.get(i))) {
			    	  value = mgxsign.CERT_GetAttribute(null, 12, false);
			    	  if (value != null) {
					      json.put("keyuse", value);
					      print("[keyuse][" + value + "]" );
			    	  }
			      } else if ("policy".equals(jsonfields.get(i))) {
			    	  value = mgxsign.CERT_GetAttribute(null, 13, false);
			    	  if (value != null) {
					      json.put("policy", value);
					      print("[policy][" + value + "]" );
			    	  }
			      } else if ("policyid".equals(jsonfields.get(i))) {
			    	  value = mgxsign.CERT_GetAttribute(null, 14, false);
			    	  if (value != null) {
					      json.put("policyid", value);
					      print("[policyid][" + value + "]" );
			    	  }			    	  
			      } else if ("subaltname".equals(jsonfields.get(i))) {
			    	  value = mgxsign.CERT_GetAttribute(null, 15, false);
			    	  if (value != null) {
				          json.put("subaltname", value);
				          print("[subaltname][" + value + "]" );
			    	  }
			      } else if ("crl".equals(jsonfields.get(i))) {
			    	  value = mgxsign.CERT_GetAttribute(null, 16, false);
			    	  if (value != null) {
					      json.put("crl", value);
					      print("[crl][" + value + "]" );
			    	  }
			      } 
        	  } catch (Exception e) {
        		  // A failing field is stored as a single space instead of stopping the loop, so
        		  // the page still receives the other fields.
        		  json.put("" + jsonfields.get(i), " " );
        		  e.printStackTrace();
        		  print("- [Error][getCertInfo][" + e.getMessage() + "]" );
        	  }
          }
      } catch (Exception e) {
    	  // An error outside the per-field handling, such as in Init, is printed, and the partly
    	  // built object is still returned.
    	  e.printStackTrace();
      }    	
    	
      // Only a locally created instance is finished.
      if (mgx == null) {
    	  print("- getcertdata XSIGN NULL1 [" + mgxsign + "]" );
    	  mgxsign.Finish();
    	  print("- getcertdata XSIGN NULL2 [" + mgxsign + "]" );
      }
      print("- getcertdata Resultlen [" + json.length() + "]" );
      return json;
    }

    /** 인증서 정보 반환 */
    public JSONArray getCertInfo(String strFields) throws Exception {
    	// Opens the store once and reads every certificate with the same MagicXSign, which
    	// getcertdata reuses; the store is unloaded and finished in finally, and exceptions are
    	// rethrown for pki_getcertlist to report.
    	MagicXSign mx = new MagicXSign();
    	
    	JSONArray jsonfields = null;
    	JSONArray jsoncerts = null;
    	byte[] cert = null;

    	try {
    		// The field list is parsed first, so malformed JSON throws before the store is opened,
    		// and the finally block still unloads and finishes.
    		jsonfields = new JSONArray(strFields);
    		
    		mx.Init(gSystemContext, 0);
    		mx.MEDIA_Load( iPKIType
    				     , 3
    				     , iKeyType
    					 , iStorage
    					 , sSDCardPath
    					);
    		
    		jsoncerts = new JSONArray();
    		
    		int certcount = mx.MEDIA_GetCertCount();
    	    for (int certindex = 0; certindex < certcount; certindex++) {
    	        // Certificates are read with iKeyType as the format and a one-element int array as
    	        // the third argument.
    	        cert = mx.MEDIA_ReadCert(certindex, iKeyType, new int[1]);
    	        // Null or empty reads are skipped, so the result can hold fewer entries than
    	        // MEDIA_GetCertCount and a position in it may differ from the store index used by
    	        // the signing methods.
    	        if (cert == null || cert.length <= 0) {
    	            continue;
    	        }
    	        // 모든 인증서 조회
    	        jsoncerts.put(getcertdata(mx, cert, jsonfields));
    	    }
    	    print("- [" + jsoncerts.toString().length() + "][" + jsoncerts.toString() + "]" );
    	} catch (Exception e) {
    		e.printStackTrace();
    		throw e;
		} finally {
    		mx.MEDIA_UnLoad();
    		mx.Finish();
    	}	    
    	
    	return jsoncerts;
    }
  
    /**
     * Like pki_makeSign, but plaindata is Base64 decoded first so binary data can be signed; the
     * result is {"sign": Base64}.
     */
    @JavascriptInterface
    public String pki_makeSign_UCPID(int certindex, byte[] certpassword, String plaindata) {
    	
        String result = null;
        JSONObject json;
        String sSign = null;
        byte[] bySign;
        
        try {

    		MagicXSign mxs = new MagicXSign();
        	
            // 전자서명
        	bySign = makesigndata_ucpid(certindex, mxs.BASE64_Decode(plaindata), certpassword, iSignType);
            if (bySign == null) return null;

             sSign = mxs.BASE64_Encode(bySign);

            json = new JSONObject();
            try {
                json.put("sign", sSign);
            } catch (JSONException je) {
                je.printStackTrace();
                iLastError = XSIGN_ERR_PKI_ERR;
                sLastError = "[PKI:SignV] 오류2\n" + je.getMessage();
                return null;
            }
            result = json.toString();

            return result;
		} catch (Exception e) {
			// 어떠한 상황에도 Exception 전파 금지
			e.printStackTrace();
            iLastError = XSIGN_ERR_PKI_ERR;
            sLastError = "[PKI:Sign] 오류\n" + e.getMessage();
			return null;
		}
    }
    
    /** 전자서명 생성  */
    /** 내부적으로만 사용하도록 해야됨 */
    public byte[] makesigndata_ucpid(int certindex, byte[] plaindata, byte[] certpassword, int signType) {
    	// Signs the given bytes as they are, with no string conversion, using the stored key at
    	// certindex; the index check and error mapping match makesigndata.
    	MagicXSign mgx = new MagicXSign();
        byte[] byData = null;        
        
       	try {
    		mgx.Init(gSystemContext, 0);
            mgx.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
            // 인증서 갯수 초과
            if (certindex >= mgx.MEDIA_GetCertCount()) {
            	iLastError = XSIGN_ERR_PKI_INPUT_WRONG;
    			sLastError = "[PKI] 인증서 Index 오류";                		
            }
        	else {
	        	byData = mgx.CMS_SignData(2, certindex, certpassword, plaindata);
            }

		} catch (MagicXSign_Exception gex) {
			gex.printStackTrace();
			System.out.println("- Err Code[" + gex.getErrorCode() + "]" );
			System.out.println("- Err Msg [" + gex.getErrorMessage() + "]" );
			if (gex.getErrorCode() == 2004) {
				iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
    			sLastError = "[PKI] 인증서 비밀번호 오류";
			} else {
				iLastError = XSIGN_ERR_PKI_SIGN;
				sLastError = "[PKI:" + gex.getErrorCode() + "] 오류\n" + gex.getErrorMessage(); 
			}

		} catch (Exception ee) {
			ee.printStackTrace();
			iLastError = XSIGN_ERR_PKI_SIGN;
			sLastError = "[PKI] 오류\n" + ee.getMessage(); 
		} finally {
			try {
				mgx.MEDIA_UnLoad();
				mgx.Finish();
			} catch (MagicXSign_Exception ee) {
				ee.printStackTrace();
			}
		}	
    	
    	return byData;
    }
    
    /** Toast 메시지 표시 */
	@JavascriptInterface
	public void showToast(String toast) {
		// Shows the text briefly using the shared gSystemContext.
		Toast.makeText(gSystemContext, toast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same behaviour as showToast under another name.
	 */
	@JavascriptInterface
	public void sendMessage(String message) {
		Toast.makeText(gSystemContext, message, Toast.LENGTH_SHORT).show();
	}    
    

    /**
     * Same behaviour as showToast under another name.
     */
    @JavascriptInterface
	public void sendToast(String toast) {
		Toast.makeText(gSystemContext, toast, Toast.LENGTH_SHORT).show();
	}
    
    /**
     * Stores a static flag that getFinCertSdkLoaded returns; nothing else in this class reads it.
     */
    @JavascriptInterface
	public static void setFinCertSdkLoaded(boolean n_bFinCetSdkLoaded) {
    	bFinCetSdkLoaded = n_bFinCetSdkLoaded;
	}
    
    @JavascriptInterface
	public static boolean getFinCertSdkLoaded() {
		return bFinCetSdkLoaded;
	}    

}
