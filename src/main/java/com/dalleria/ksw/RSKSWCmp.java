/*
 * Runs a certificate issue or renewal exchange with a server and stores the result. issueInit or
 * updateInit sets up the native KSNative state and opens the socket. issueMain or updateMain then
 * trades framed messages: the native layer builds or parses each one by a message code, and
 * writeMessage and readMessage handle the framing. After that, cmp supplies the user and
 * key-management certificates. issueFinal or updateFinal signs with the private key, asks cmpFinal
 * for the result and fetches the keys, and cmpSave writes everything through RSKSWCertManager.
 * These steps share net, certIndex and the certificate and key fields, so they must run in that
 * order.
 */
package com.dalleria.ksw;

import android.content.Context;
import android.util.Base64;

import com.dalleria.crypto.KSCmp;
import com.dalleria.crypto.KSNative;
import com.dalleria.crypto.KSNet;
import com.dalleria.crypto.KSPkcs5;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * CMP 프로토콜 처리를 한다.
 */
public final class RSKSWCmp extends RSKSWShared {



	KSCmp cmp;
	String host = null;
	int port = 0;
	int signType = 0;
	/**
	 * Set by issueInit to 1 for biometric issuing or 2 otherwise, and passed to cmpIssueInit.
	 */
	int mode = 1;

	/**
	 * Stays null until connect succeeds, so an init method must succeed before any main method
	 * sends or reads.
	 */
	KSNet net = null;

	/**
	 * Stored by the final methods; cmpSave adds 25856 to it when saving a PIN or biometric
	 * certificate.
	 */
	int certIndex = 0;

	byte[] userCert = null;		// 사용자 서명 인증서
	byte[] userKey = null;		// 사용자 서명 개인키
	byte[] kmCert = null;			// 키관리 암호 인증서
	byte[] kmKey = null;			// 키관리 암호 개인키
	byte[] caKey = null;
	byte[] rootKey = null;

	int certMode = RSKSWDefine.RSKSWConstCertMode_DEFAULT;

	public RSKSWCmp(Context context, String host, int port, int signType) {
		RSKSWCmp.appContext = context;
		this.host = host;
		this.port = port;
		this.signType = signType;
		this.cmp = new KSCmp();

	}

	public byte[] getmKmKey() {
		return kmKey;
	}

	public byte[] getmCert() {
		return userCert;
	}

	public byte[] getmKey() {
		return userKey;
	}

	public byte[] getmCaKey() {
		return caKey;
	}

	public byte[] getmRootKey() {
		return rootKey;
	}

	public byte[] getmKmCert() {
		return kmCert;
	}

	public int issueInit(String id, String password, byte[] certificate, byte[] privateKey, boolean biometric) {
		mode = biometric ? 1 : 2;

		// Null arrays are passed with length 0 rather than being rejected here.
		int result = KSNative.getInstance().cmpIssueInit(id, password, signType,
				certificate, (certificate != null) ? certificate.length : 0,
				privateKey, (privateKey != null) ? privateKey.length : 0,
				256, mode);

		if (result < 0)
			return result;

		// The socket is opened only after native initialisation returns a non-negative result.
		return connect();
	}

	public int issueMain() {

		int r;

		// REQ
		r = __PKIMessage(21);
		if (r < 0)
			return r;

		// REP
		r = __dPKIMessage(22);
		if (r < 0)
			return r;

		// Only the low four bits of certMode are compared, so the message pair 0/1 or 9/10 is
		// chosen regardless of the upper bits.
		if ((certMode & 0x0f) == RSKSWDefine.CERT_NEW) {
			r = __PKIMessage(0);
			if (r < 0)
				return r;

			r = __dPKIMessage(1);
			if (r < 0)
				return r;
		} else {

			r = __PKIMessage(9);
			if (r < 0)
				return r;

			r = __dPKIMessage(10);
			if (r < 0)
				return r;
		}

		// Code 19 is sent without reading a reply.
		r = __PKIMessage(19);
		if (r < 0)
			return r;

		// update UserCert
		r = 0;
		try {
			userCert = cmp.getUserCertFromServer();
		} catch (RSKSWException e) {
			return e.errorCode;
		}

		// update KeyCert
		try {
			kmCert = cmp.getKmCertFromServer();
		} catch (RSKSWException e) {
			// A missing key-management certificate is only logged, and kmCert then keeps its
			// previous value, possibly null, which cmpSave checks.
			RSKSWLog.printStackTrace(e);
		}

		return r;
	}

	public int updateInit(RSKSWCertificate certificate, byte[] priKey, byte[] pwd) throws RSKSWException {
		int result;
		byte[] signCert = certificate.getCertData();
		byte[] signPri = certificate.getKeyData();


		// The caller's key is signed before native initialisation; a null signature returns -8501
		// and no connection is made.
		byte[] msg = signData(certificate, priKey);
		if (msg == null)
			return -8501;

		result = KSNative.getInstance().cmpUpdateInit(msg, msg.length, signCert, signCert.length, signPri,
				signPri != null ? signPri.length : 0, pwd,
				pwd != null ? pwd.length : 0, signType, 256);

		if (result < 0)
			return result;

		return connect();

	}

	/**
	 * Same sequence as issueMain, but always with the 7/8 message pair.
	 */
	public int updateMain() {
		int r;
		r = __PKIMessage(21);
		if (r < 0)
			return r;

		r = __dPKIMessage(22);
		if (r < 0)
			return r;

		r = __PKIMessage(7);
		if (r < 0)
			return r;

		r = __dPKIMessage(8);
		if (r < 0)
			return r;

		r = __PKIMessage(19);
		if (r < 0)
			return r;
		/**
		 * 최신의 인증서를 가져온다.
		 */
		try {
			userCert = cmp.getUserCertFromServer();
		} catch (RSKSWException e) {
			return e.errorCode;
		}

		/**
		 * 키관리 인증서를 가져온다.
		 */
		try {
			kmCert = cmp.getKmCertFromServer();
		} catch (RSKSWException e) {
			RSKSWLog.printStackTrace(e);
		}

		return 0;
	}

	public int issueFinal(final byte[] priKey, final byte[] cert, int gn, String pwd) {
		int ret;
		int gn_mode = gn;
		byte[] signCert = null;
		signCert = cert;
		this.certIndex = gn_mode;

		RSKSWCertificate certificate = null;
		byte[] msg;
		try {
			certificate = new RSKSWCertificate(signCert, null);
			msg = signData(certificate, priKey);
		} catch (RSKSWException e) {
			RSKSWLog.printStackTrace(e);
			return e.errorCode;
		}

		// Negative codes from cmpFinal are returned as they are. A result of 2 also triggers
		// fetching the key-management private key.
		if ((ret = KSNative.getInstance().cmpFinal(msg, msg.length, gn_mode, pwd)) < 0)
			return ret;

		if (ret == 2) {
			try {
				kmKey = cmp.getKmKeyFromServer();
			} catch (RSKSWException e) {
				RSKSWLog.printStackTrace(e);
				return e.errorCode;
			}
		}

		try {
			// The user key is fetched for every non-negative result, and the method returns the
			// cmpFinal code itself, not 0.
			userKey = cmp.getUserKeyFromServer();
		} catch (RSKSWException e) {
			return e.errorCode;
		}

		return ret;
	}

	/**
	 * Same as issueFinal, but the caller supplies the certificate object instead of raw
	 * certificate bytes.
	 */
	public int updateFinal(final byte[] priKey, final RSKSWCertificate certificate, int gn, String pwd) {
		byte[] msg;
		int gn_mode = gn;
		this.certIndex = gn_mode;
		int ret;

		try {
			msg = signData(certificate, priKey);
		} catch (RSKSWException e) {
			RSKSWLog.printStackTrace(e);
			return e.errorCode;
		}

		if ((ret = KSNative.getInstance().cmpFinal(msg, msg.length, gn_mode, pwd)) < 0)
			return ret;

		if (ret == 2) {
			try {
				kmKey = cmp.getKmKeyFromServer();
			} catch (RSKSWException e) {
				RSKSWLog.printStackTrace(e);
				return e.errorCode;
			}
		}

		try {
			userKey = cmp.getUserKeyFromServer();
		} catch (RSKSWException e) {
			return e.errorCode;
		}

		return ret;
	}

	/**
	 * 인증서 저장관련 메소드이다.
	 * @return 		처리에 대한 결과값을 리턴한다.
	 */
	public int cmpSave() {
		RSKSWCertManager certManager = RSKSWCertManager.getInstance(appContext);

		try {
			// PIN and biometric IDs take identical paths. Both require non-empty pinBioData and
			// store only the user certificate and key, so the key-management pair is not saved.
			if(isPinId(userInfo.getId())){
				if(pinBioData == null || pinBioData.length == 0){
					return RSKSWException.RSKSW_ERR_BIO_INVALID_E1;
				}

				certManager.savePinBioCert(userCert, userKey, pinBioData, certIndex + 25856);
			}else if(isBioId(userInfo.getId())){
				if(pinBioData == null || pinBioData.length == 0){
					return RSKSWException.RSKSW_ERR_BIO_INVALID_E1;
				}

				certManager.savePinBioCert(userCert, userKey, pinBioData, certIndex + 25856);
			}else{
				// Uses the four-argument save only when a key-management certificate came back
				// from the server.
				if (kmCert != null) {
					certManager.saveCert(userCert, userKey, kmCert, kmKey);
				} else {
					certManager.saveCert(userCert, userKey);
				}
			}
		} catch (RSKSWException e) {
			RSKSWLog.printStackTrace(e);
			return e.errorCode;
		} catch (IOException e) {
			RSKSWLog.printStackTrace(e);
			return RSKSWException.RSKSW_ERR_SAVE_CERT_FAILED;
		}

		return 0;
	}

	public int __PKIMessage(int gn) {
		int ret;
		// The native call fills this 6144-byte buffer and returns the message length, which
		// decides how many bytes are copied out and sent.
		byte[] data = new byte[6144];
		byte[] sendSign = null;
		Hashtable<Integer, byte[]> table = new Hashtable<>();

		ret = KSNative.getInstance().cmp_PKIMessage(data, gn);

		if (ret < 0)
			return ret;

		try {
			sendSign = new byte[ret];
			System.arraycopy(data, 0, sendSign, 0, ret);

			writeMessage(sendSign);
		} catch (Exception e) {
			RSKSWLog.printStackTrace(e);
			return RSKSWException.RSKSW_ERR_CMP_SEND_FAIL;
		}


		return ret;
	}

	public int __dPKIMessage(int gn) {
		byte[] receivedData = null;

		Hashtable<Integer, byte[]> table = new Hashtable<>();

		try {
			// Any read failure, including a bad length header, is reported as a connect failure
			// rather than a send failure.
			receivedData = readMessage();
		} catch (Exception e) {
			RSKSWLog.printStackTrace(e);
			return RSKSWException.RSKSW_ERR_CMP_CONNECT_FAIL;
		}

		int ret = KSNative.getInstance().cmp_dPKIMessage(receivedData, receivedData.length, gn);

		return ret;
	}

	private int connect() {
		try {
			net = new KSNet(host, port);
		} catch (RSKSWException e) {
			RSKSWLog.printStackTrace(e);
			return RSKSWException.RSKSW_ERR_CMP_CONNECT_FAIL;
		}
		return 0;
	}

	// Frame: 4-byte big-endian length (payload + 1), one zero byte, then the payload
	private void writeMessage(final byte[] data) throws RSKSWException, IOException {
		// Example: a 100-byte payload gives size 101, a header of 00 00 00 65 00 and a 105-byte
		// buffer.
		int size = data.length;

		byte[] head = new byte[5];
		byte[] buf = new byte[5 + data.length];

		size++;


		// The frame is sent only for signType 200, 400 or a type accepted by IS_SIGNKOREA; any
		// other type throws before writing.
		if (this.signType != 200 && this.signType != 400 && !KSCmp.IS_SIGNKOREA(this.signType)) {
			throw new RSKSWException(RSKSWSidManager.decodeString("") + this.signType);
		}

		head[0] = (byte) ((size >>> 24) & 0xFF);
		head[1] = (byte) ((size >>> 16) & 0xFF);
		head[2] = (byte) ((size >>> 8) & 0xFF);
		head[3] = (byte) (size & 0xFF);
		head[4] = 0;

		System.arraycopy(head, 0, buf, 0, head.length);
		System.arraycopy(data, 0, buf, head.length, data.length);

		net.write(buf);
	}

	private byte[] readMessage() throws RSKSWException, IOException {

		byte[] head = new byte[5];
		net.readFully(head);
		// Each byte is masked after shifting so that its sign extension is dropped; for example, a
		// header byte of 0xFF adds 255, not -1.
		int size = ((head[0] << 24) & 0xFF000000) + ((head[1] << 16) & 0xFF0000) + ((head[2] << 8) & 0xFF00) + (head[3] & 0xFF);

		// The length counts the zero byte after the header, so the payload is size - 1 bytes. Size
		// 1 yields an empty payload, and any size outside 1 to 32768 throws. The fifth header byte
		// is read but never checked.
		if (size < 1 || size > 32768)
			throw new RSKSWException(KSPkcs5.decodeString("") + size);

		byte[] responseBuffer = new byte[size - 1];
		net.readFully(responseBuffer);

		return responseBuffer;
	}

	public String getCmpError(){
		return cmp.getCmpError();
	}

	public String cmpErrMsg(){
		String errMsg;
		byte[] buff = new byte[1024];
		// The native call writes the message into a 1024-byte buffer; trim removes the trailing
		// zero bytes along with any whitespace.
		KSNative.getInstance().cmpGetErrMsg(buff);

		try {
			errMsg = new String(buff, RSKSWSidManager.decodeString("")).trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return errMsg;
	}

	public void testPinbio(String strPassWord){
		String inEnc;
		byte[] pw;
		String strPinBio = "";

		// The password is Base64-encoded and signed with a certificate decoded from a fixed Base64
		// string. The Base64 of pinBioValue is then appended and the combined text is signed
		// again. Exceptions are only printed.
		String inCSignCert = KSPkcs5.decodeString("");

		try {
			inEnc = RSKSWUtils.encode(strPassWord.getBytes(), Base64.NO_WRAP);
			pw = RSKSWUtils.decode(inCSignCert, Base64.NO_WRAP);
			RSKSWCertificate certificate = new RSKSWCertificate(pw, null);
			signData(certificate, inEnc.getBytes());
			strPinBio = RSKSWUtils.encode(pinBioValue, Base64.NO_WRAP);

			inEnc = inEnc + "" + strPinBio;
			certificate = new RSKSWCertificate(pw, null);
			signData(certificate, inEnc.getBytes());

		} catch(RSKSWException e){
			e.printStackTrace();

		}
	}

}
