/*
 * Decodes and encodes password-protected PKCS#12 (PFX) data through native calls on KSNative. Each
 * decode call writes into fixed 2048-byte buffers and throws RSKSWException on a negative return
 * code. It then trims each DER object to its encoded length and stores it in a field that a getter
 * exposes. The Ex decode also stores the km certificate and key pair, but only when both buffers
 * begin with an ASN.1 prefix; otherwise those two fields keep whatever they held before. Encode
 * calls return the native output trimmed to the length the native call reports. Stored values last
 * until reset or the next decode.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWUtils;

public final class KSPkcs12 {

	/**
	 * Set only by the decode methods; reset returns all four fields to null.
	 */
	private byte[] cert = null;
	private byte[] priKey = null;
	private byte[] kmCert = null;
	private byte[] kmKey  = null;

	public KSPkcs12() {  }

	/*
	 * KSPKCS12 초기화
	 */
	public void reset() {
		cert = null;
		priKey = null;
		kmCert = null;
		kmKey = null;
	}

	/*
	 * password 기반 pfx 복호화
	 */
	public int RSKSW_PKCS12_PFX_Decode(byte[] pfx, int pfxLen, byte[] pwd, int pwdLen)  throws RSKSWException{
		int offset = 0;
		byte cert[] = new byte[2048];
		byte key[] = new byte[2048];
		int rc = 0;

		rc = KSNative.getInstance().pkcs12PFXDecode(key, cert, pfx, pfxLen, pwd, pwdLen);
		if (rc < 0) throw new RSKSWException(rc);

		// The length field is read from offset 1, just after the tag. The 4 added bytes count the
		// header in front of the content, so a content length of 1200 gives a 1204-byte copy.
		offset = KSDer.getLen(cert, 1).len;
		offset = offset + 4;
		this.cert = new byte[offset];
		System.arraycopy(cert, 0, this.cert, 0, offset);

		offset = KSDer.getLen(key, 1).len;
		offset = offset + 4;
		this.priKey = new byte[offset];
		System.arraycopy(key, 0, this.priKey, 0, offset);

		return rc;
	}


	/*
	 * password 기반 pfx 복호화
	 */
	public int RSKSW_PKCS12_PFX_DecodeEx(byte[] pfx, int pfxLen, byte[] pwd, int pwdLen, int pfxType)  throws RSKSWException{
		int offset = 0;
		byte cert[] = new byte[2048];
		byte key[] = new byte[2048];
		byte kmCert[] = new byte[2048];
		byte kmKey[] = new byte[2048];
		int rc = 0;

		// pfxType is passed straight to the native call; its meaning is decided there.
		rc = KSNative.getInstance().pkcs12PFXDecodeEx(key, cert, kmKey, kmCert, pfx, pfxLen, pwd, pwdLen, pfxType);
		if (rc < 0) throw new RSKSWException(rc);

		//cert
		offset = KSDer.getLen(cert, 1).len;
		offset = offset + 4;
		this.cert = new byte[offset];
		System.arraycopy(cert, 0, this.cert, 0, offset);

		//signkey
		offset = KSDer.getLen(key, 1).len;
		offset = offset + 4;
		this.priKey = new byte[offset];
		System.arraycopy(key, 0, this.priKey, 0, offset);

		// 암호화/복호화 키쌍 저장되어 있을 경우 처리
		if(RSKSWUtils.isAsnPrefix(kmCert) && RSKSWUtils.isAsnPrefix(kmKey)){
			// kmCert
			offset = KSDer.getLen(kmCert, 1).len;
			offset = offset + 4;
			this.kmCert = new byte[offset];
			System.arraycopy(kmCert, 0, this.kmCert, 0, offset);

			// kmKey
			offset = KSDer.getLen(kmKey, 1).len;
			offset = offset + 4;
			this.kmKey = new byte[offset];
			System.arraycopy(kmKey, 0, this.kmKey, 0, offset);
		}
		return rc;
	}


	/*
	 * pfx 암호화
	 */
	public byte[] RSKSW_PKCS12_PFX_Encode(byte[] signCert, int signCertLen, byte[] signKey, int signKeyLen, byte[] pwd, int pwdLen)  throws RSKSWException{
		// The native call fills this 8192-byte buffer and, on success, returns the number of bytes
		// it wrote.
		byte[] encodePFX = new byte[8192];
		int rc = 0;

		rc = KSNative.getInstance().pkcs12PFXEncode(encodePFX, signKey, signKeyLen, signCert, signCertLen, pwd, pwdLen);
		if (rc < 0) throw new RSKSWException(rc);

		// Only the first rc bytes are kept, so a return of 0 yields an empty array.
		byte[] retEncode = new byte[rc];
		System.arraycopy(encodePFX, 0, retEncode, 0, rc);

		return retEncode;
	}


	/*
	 * password 기반 pfx 암호화
	 */
	public byte[] RSKSW_PKCS12_PFX_EncodeEx(byte[] signCert, int signCertLen, byte[] signKey, int signKeyLen, byte[] kmCert, int kmCertLen, byte[] kmKey, int kmKeyLen, byte[] pwd, int pwdLen)  throws RSKSWException{
		byte[] encodePFX = new byte[8192];
		int rc = 0;

		rc = KSNative.getInstance().pkcs12PFXEncodeEx(encodePFX, signKey, signKeyLen, signCert, signCertLen, kmKey, kmKeyLen, kmCert, kmCertLen, pwd, pwdLen);
		if (rc < 0) throw new RSKSWException(rc);

		byte[] retEncode = new byte[rc];
		System.arraycopy(encodePFX, 0, retEncode, 0, rc);

		return retEncode;
	}


	/*
	 * 인증서 반환
	 */
	public byte[] getCert() {
		// Returns the stored array itself, which is null before a decode or after reset.
		return cert;
	}



	/*
	 * 서명키 개인키 반환
	 */
	public byte[] getPriKey() {
		return priKey;
	}

	/**
	 * Null unless the last DecodeEx found both km buffers starting with an ASN.1 prefix.
	 */
	public byte[] getKmCert() {
		return kmCert;
	}
	
	public byte[] getKmKey() {
		return kmKey;
	}
}
