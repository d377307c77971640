/*
 * Holds the settings and key material for a CMP certificate request: the CA type, the sign and KM
 * key algorithms and sizes, which key pairs to generate, the hash algorithm, and the certificates
 * and private keys. The constructor sets defaults from the CA type code, and applyConfig overrides
 * them from a '$'-separated key=value string. The certificate setters store their arguments and
 * infer the hash algorithm from the first certificate whose signature algorithm names one. The
 * getters apply fallbacks: SHA1 when no hash is set, and the sign values when the KM algorithm or
 * size is missing. Several branches depend on the static CryptoSession.flag.
 */
package com.soltato.jcaos.cmp;

import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.UseOrderException;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509CertPath;
import com.soltato.jcaos.x509.X509Certificate;

public class CMPInformation {
	protected byte[] refNum;
	protected byte[] authCode;
	protected byte[] rawData;
	protected byte[] keyBytes;
	protected byte[] pubKeyBytes;
	protected boolean vid2KmCert;
	protected PKCS8PrivateKeyInfo signPriKey, kmPriKey, newSignPriKey,
			newKmPriKey;
	protected X509Certificate signCert, kmKeyCert, caCert, newSignCert,
			newKmCert;
	private X509Certificate kmCert;
	protected String vid;
	protected String signKeyPairAlg;
	protected String kmKeyPairAlg;
	protected String genCertType;
	private String hashAlg;
	protected int type;
	protected int signKeyBits;
	protected int kmKeyPairBits;
	protected boolean keyPairByHsm;
	protected boolean kmKeyGenByCa;
	protected boolean keyPairUpdated;
	protected boolean kmKeyBackup;
	protected boolean validity;
	protected X509CertPath caCerts;
	public static int CA_KTNET = 1;
	public static int CA_YES_SIGN = 2;
	public static int CA_CROSS_CERT = 3;
	public static int CA_SIGN_GATE = 4;
	public static int CA_KOSCOM = 5;
	public static int ReasonFlags_keyCompromise = 1;
	public static int ReasonFlags_cACompromise = 2;
	public static int ReasonFlags_affiliationChanged = 3;
	public static int ReasonFlags_superseded = 4;
	public static int ReasonFlags_cessationOfOperation = 5;
	public static int ReasonFlags_certificateHold = 6;
	public static int ReasonFlags_privilegeWithdrawn = 7;
	public static int ReasonFlags_aACompromise = 8;
	protected int revocationReason;

	public CMPInformation() {
		this(0);
	}

	public CMPInformation(int i) {
		// When the flag is false, each matching branch leaves the labelled block at once; when it
		// is true, control falls through to later tests, which cannot match because type equals
		// only one constant.
		boolean flag = CryptoSession.flag;
		type = i;
		keyPairByHsm = false;
		kmKeyGenByCa = false;
		keyPairUpdated = false;
		kmKeyBackup = false;
		validity = false;
		vid2KmCert = false;
		defaultVid: {
			if (type == 0) {
				vid = "1234567890";
				if (!flag)
					break defaultVid;
			}
			if (type == CA_SIGN_GATE) {
				vid = "1234561234563";
				if (!flag)
					break defaultVid;
			}
			if (type == CA_YES_SIGN) {
				vid = "1234561234567";
				if (!flag)
					break defaultVid;
			}
			if (type == CA_KOSCOM) {
				vid = "1111112222222";
				if (!flag)
					break defaultVid;
			}
			// CA_KTNET (1) and unknown codes get no default vid, which stays null.
			if (type == CA_CROSS_CERT)
				vid = "CROSS_CERT";
		}
		// For types 0 and CA_KTNET, genCertType and signKeyPairAlg stay null here, so setGenCert
		// or applyConfig must set genCertType before generateKmKeyPair or generateSignKeyPair,
		// which call equals on it.
		if (type == CA_CROSS_CERT || type == CA_SIGN_GATE) {
			genCertType = "both";
			signKeyPairAlg = "RSA";
			if (!flag) {
				hashAlg = null;
				return;
			}
		}
		if (type == CA_YES_SIGN || type == CA_KOSCOM) {
			genCertType = "sign";
			signKeyPairAlg = "RSA";
		}
		hashAlg = null;
	}

	void inferHashAlg(X509Certificate x509certificate) throws AlgorithmException {
		// An already set hash wins. Otherwise the text before "WITH" is used, e.g. "SHA256withRSA"
		// becomes "SHA256". A name without "WITH" makes substring throw, and other prefixes such
		// as "MD5" make setHashAlg throw AlgorithmException.
		if (hashAlg != null) {
			return;
		}
		String sigAlg = x509certificate.getSigAlgName().toUpperCase();
		String hash = sigAlg.substring(0, sigAlg.indexOf("WITH"));
		setHashAlg(hash);
	}

	// parses '$'-terminated "key=value" entries
	protected void applyConfig(String s) {
		boolean flag = CryptoSession.flag;
		// Each entry ends at a '$', and text after the last '$' is ignored. When the flag is
		// false, a string with no '$' leaves every field unchanged.
		int i = s.indexOf('$', 0);
		int j = 0;
		if (!flag && i == -1)
			return;
		do {
			String entryText = s.substring(j, i);
			// Each entry must contain '=', or substring(0, -1) throws. The value is everything
			// after the first '=', so "a=b=c" gives "b=c".
			int l = entryText.indexOf('=', 0);
			String name = entryText.substring(0, l);
			String value = entryText.substring(l + 1, entryText.length());
			entry: {
				if (name.equals("gen_cert") || name.equals("post_method")) {
					genCertType = value;
					if (!flag)
						break entry;
				}
				if (name.equals("alg_name")) {
					signKeyPairAlg = value.toUpperCase();
					if (!flag)
						break entry;
				}
				if (name.equals("km_alg_name")) {
					kmKeyPairAlg = value.toUpperCase();
					if (!flag)
						break entry;
				}
				if (name.equals("alg_info") || name.equals("key_size")) {
					// A non-numeric value throws NumberFormatException. Trace of "key_size=2048$"
					// with the flag false: signKeyBits becomes 2048 and the block exits before the
					// km test. kmKeyPairBits therefore stays 0, and getKmKeyPairBits falls back to
					// 2048.
					signKeyBits = new Integer(value).intValue();
					if (!flag)
						break entry;
				}
				if (name.equals("km_alg_info") || name.equals("key_size")) {
					kmKeyPairBits = new Integer(value).intValue();
					if (!flag)
						break entry;
				}
				if (name.equals("signature_algorithm")) {
					// hashAlg is set only when the value contains "sha256" in any case; otherwise
					// it is left as it was.
					if (value.toLowerCase().indexOf("sha256") == -1)
						break entry;
					hashAlg = "SHA256";
					if (!flag)
						break entry;
				}
				if (name.equals("km_key_gen")) {
					// "ca" makes generateKmKeyPair return false. Only for CA_YES_SIGN does it also
					// force genCertType to "both"; other types exit here whatever the flag.
					kmKeyGenByCa = value.equals("ca");
					if (type != CA_YES_SIGN)
						break entry;
					genCertType = "both";
					if (!flag)
						break entry;
				}
				if (name.equals("km_key_backup")) {
					// Any value other than "user" turns backup on.
					kmKeyBackup = !value.equals("user");
					if (!flag)
						break entry;
				}
				if (name.equals("ssn"))
					vid = value;
			}
			// The next entry starts just past this '$', and the loop ends when no further '$'
			// follows.
			j = i + 1;
			i = s.indexOf('$', j);
		} while (i != -1);

	}

	public boolean generateKmKeyPair() {
		return (genCertType.equals("both") || genCertType.equals("km"))
				&& !kmKeyGenByCa;
	}

	public boolean generateSignKeyPair() {
		return genCertType.equals("both") || genCertType.equals("sign");
	}

	public void generatedKeyPairByHSM() {
		keyPairByHsm = true;
	}

	public X509CertPath getCaPubs() {
		return caCerts;
	}

	public String getHashAlg() {
		// SHA1 is the default whenever no hash was stored.
		if (hashAlg == null)
			return "SHA1";
		else
			return hashAlg;
	}

	public X509Certificate getKmCert() {
		return kmCert;
	}

	/**
	 * Falls back to the signing algorithm when km_alg_name was empty or absent.
	 */
	public String getKmKeyPairAlg() {
		if (kmKeyPairAlg != null && kmKeyPairAlg.length() > 0)
			return kmKeyPairAlg;
		else
			return signKeyPairAlg;
	}

	public int getKmKeyPairBits() {
		// A zero or negative KM size falls back to the sign key size.
		if (kmKeyPairBits > 0)
			return kmKeyPairBits;
		else
			return signKeyBits;
	}

	public X509Certificate getNewKmCert() {
		return newKmCert;
	}

	public PKCS8PrivateKeyInfo getNewKmPriKey() {
		return newKmPriKey;
	}

	public X509Certificate getNewSignCert() {
		return newSignCert;
	}

	public PKCS8PrivateKeyInfo getNewSignPriKey() {
		return newSignPriKey;
	}

	public String getSignKeyPairAlg() {
		return signKeyPairAlg;
	}

	public int getSignKeyPairBits() {
		return signKeyBits;
	}

	public void keepValidity(boolean flag) throws UseOrderException {
		// updateKeyPair(true) must be called first; otherwise UseOrderException is thrown and
		// validity is unchanged.
		if (!keyPairUpdated) {
			throw new UseOrderException(
					"You must call updateKeyPair is true.");
		} else {
			validity = flag;
			return;
		}
	}

	public void setGenCert(String s) {
		genCertType = s;
	}

	public void setHashAlg(String s) throws AlgorithmException {
		// Matching ignores case. "SHA1" is accepted without storing anything, so an earlier
		// "SHA256" is not reverted, and a null hashAlg still reads as SHA1 through getHashAlg.
		if (s.toUpperCase().equals("SHA256")) {
			hashAlg = "SHA256";
			if (!CryptoSession.flag)
				return;
		}
		if (!s.toUpperCase().equals("SHA1")) {
			throw new AlgorithmException(
					(new StringBuffer()).append(
							"The hashAlg is not SHA1 or SHA256. (input value = ")
							.append(s).append(")").toString());
		}
	}

	public void setKmCert(X509Certificate x509certificate)
			throws AlgorithmException {
		kmCert = x509certificate;
		// The certificate is stored before inference, so it stays set even if inference throws.
		inferHashAlg(kmCert);
	}

	public void setKmCertAndKey(X509Certificate x509certificate,
			PKCS8PrivateKeyInfo pkcs8privatekeyinfo) {
		kmKeyCert = x509certificate;
		kmPriKey = pkcs8privatekeyinfo;
	}

	public void setRefNumandAuthCode(String refNumText, String authCodeText) {
		// getBytes uses the platform default charset.
		refNum = refNumText.getBytes();
		authCode = authCodeText.getBytes();
	}

	public void setRefNumandAuthCode(byte refNum[], byte authCode[]) {
		// Both arrays are stored by reference, not copied.
		this.refNum = refNum;
		this.authCode = authCode;
	}

	public void setRevocationReason(int i) {
		revocationReason = i;
	}

	public void setSignCertAndKey(X509Certificate x509certificate,
			PKCS8PrivateKeyInfo pkcs8privatekeyinfo) throws AlgorithmException {
		signCert = x509certificate;
		signPriKey = pkcs8privatekeyinfo;
		// The certificate and key are already stored if hash inference throws AlgorithmException.
		inferHashAlg(signCert);
	}

	public void setVID2KmCert(boolean flag) {
		vid2KmCert = flag;
	}

	public void setVIDInfo(String s, X509Certificate x509certificate)
			throws AlgorithmException {
		vid = s;
		// vid is assigned before setKmCert, so it remains set even if hash inference fails.
		setKmCert(x509certificate);
	}

	public void updateKeyPair(boolean flag) {
		keyPairUpdated = flag;
	}
}
