/*
 * Runs one certificate import through MagicMRSPhone on a background thread and publishes progress
 * in static fields that the page polls. init must be called before Start: it stores the connection
 * and user data, sets the status to 100 and creates the phone object that Start hands to the
 * thread. move takes the phone through host and user setup, then the auth code (status 200), the
 * certificate download and saving to CertDatabase (status 500). On any stop, fail sets status 999
 * and iResult.
 */
package com.soltato.xsignweb;

import android.content.Context;

import com.soltato.magicxsign.CertDatabase;
import com.soltato.magicxsign.MagicXSign;
import com.soltato.mobile.MagicMRSPhone.MagicMRSPhone;

/**
 * Certificate move from a PC through the relay server, run on its own thread. States for the page:
 * 100 running, 200 auth code ready, 300 auth code shown (set by the bridge), 500 certificate saved, 999 error
 * (iResult: the MagicMRSPhone error code, 104 stopped, 107 timeout).
 */
public class MagicMRSWeb {
	/**
	 * One of the status codes in the class comment; 0 until init runs.
	 */
	public static int iMRSStat = 0;
	public static String m_AuthCode = null;
	public static int iResult = 0;
	public static byte[] byCert = null;
	public static String CERT_OPTION = null;
	public static MagicMRSPhone m_magicMRSPhone = null;

	static String sIP;
	static int iPort;
	static String sID;
	static String sCode;

	public static void init(String ip, int port, String id, String code, String certOption) {
		sIP = ip;
		iPort = port;
		sID = id;
		sCode = code;
		CERT_OPTION = certOption;
		iMRSStat = 100;
		iResult = 0;
		m_AuthCode = null;
		byCert = null;
		m_magicMRSPhone = new MagicMRSPhone();
	}

	public void setStorage(int storage) {
	}

	public void Start() {
		// Captured now, so a later init cannot swap the phone that this run uses.
		final MagicMRSPhone phone = m_magicMRSPhone;
		final Context context = XSignWebPlugin.gSystemContext;
		new Thread(new Runnable() {
			public void run() {
				move(phone, context);
			}
		}).start();
	}

	void move(MagicMRSPhone phone, Context context) {
		try {
			phone.MagicMRSPhone_Init(context);
			phone.MagicMRSPhone_SetHostInfo(sIP, iPort);
			phone.MagicMRSPhone_SetUserInfo(sID, sCode, MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_IMPORT, context.getPackageName());
			String code = phone.MagicMRSPhone_GetAuthCode();
			if (code == null) {
				fail(phone.MagicMRSPhone_GetErrCode());
				return;
			}
			m_AuthCode = code;
			iMRSStat = 200;
			// A negative result ends the run, and the phone's error code becomes iResult.
			if (phone.MagicMRSPhone_GetCertUsage() < 0) {
				fail(phone.MagicMRSPhone_GetErrCode());
				return;
			}
			byte[] signCert = phone.MagicMRSPhone_GetSignCert();
			// The sign certificate is preferred, and the km certificate is used only when there is
			// none; byCert exposes whichever was chosen.
			byte[] cert = signCert != null ? signCert : phone.MagicMRSPhone_GetKmCert();
			if (!save(context, cert, signCert, phone.MagicMRSPhone_GetSignPri(), phone.MagicMRSPhone_GetKmCert(), phone.MagicMRSPhone_GetKmPri())) {
				fail(XSignWebPlugin.XSIGN_ERR_MRS_SAVE_CERT);
				return;
			}
			byCert = cert;
			iMRSStat = 500;
		} catch (Exception e) {
			e.printStackTrace();
			fail(XSignWebPlugin.XSIGN_ERR_MRS_SAVE_CERT);
		} finally {
			// Runs on every path, including the early returns after fail.
			phone.MagicMRSPhone_UnInit();
		}
	}

	/** Saves the moved certificate into the certificate store under one PKI type (the bridge's, NPKI for "all"). */
	private boolean save(Context context, byte[] cert, byte[] signCert, byte[] signKey, byte[] kmCert, byte[] kmKey) throws Exception {
		if (cert == null) {
			return false;
		}
		int pkiType = XSignWebPlugin.iPKIType;
		// Any value other than 1, 2, 4 or 8, such as a combined mask, falls back to 1.
		if (pkiType != 1 && pkiType != 2 && pkiType != 4 && pkiType != 8) {
			pkiType = 1;
		}
		// The subject DN (attribute 6) is stored with the record.
		String dn = new MagicXSign().CERT_GetAttribute(cert, 6, true);
		CertDatabase db = new CertDatabase(context);
		try {
			db.loadCerts(pkiType, 3, 0);
			return db.insertCert(pkiType, 3, 0, dn, signCert, signKey, kmCert, kmKey);
		} finally {
			// The database is closed even when the insert throws.
			db.close();
		}
	}

	private static void fail(int code) {
		iResult = code;
		iMRSStat = 999;
	}
}
