/*
 * Exposes the signing calls a bridge makes: stored certificates and their encrypted PKCS#8 keys,
 * CMS SignedData and raw SHA256withRSA signatures, the random value kept with a key, certificate
 * attributes, key pairs and PKCS#10 requests. Init must run first, because it creates the
 * CertDatabase that store() hands to the MEDIA_ methods, which otherwise fail with code 13002.
 * Keys are decrypted on each call through decryptKey, which maps a password mismatch to 2004 and
 * other errors to 2000. CERT_GetAttribute keeps the last loaded certificate in current, so later
 * calls can pass null.
 */
package com.soltato.magicxsign;

import android.content.Context;

import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * The signing API over the certificate store (CertDatabase): certificates and their PKCS#8 keys,
 * CMS and raw signatures, the VID random value, certificate attributes and CSRs.
 * Error codes: 2004 wrong password, 2000 other failures.
 */
public class MagicXSign {
	/**
	 * Used for every failure except a wrong password; the message holds the cause's toString.
	 */
	public static final int ERR_GENERAL = 2000;
	/**
	 * Only decryptKey raises this, when PKCS8 reports a password mismatch.
	 */
	public static final int ERR_WRONG_PASSWORD = 2004;

	/** CMS_SignData options (as the bridge defines them) */
	static final int OPT_USE_PKCS7 = 0x01, OPT_USE_CONTENT_INFO = 0x02, OPT_NO_CONTENT = 0x04;

	/**
	 * Null before Init and after Finish; each access goes through store().
	 */
	private CertDatabase db;
	/**
	 * Set by MEDIA_Load with a default of 1; CMS_SignData and MEDIA_ChangePassword read it.
	 */
	private int keyType = 1;
	/**
	 * The certificate that CERT_GetAttribute reads when it is called with null.
	 */
	private X509Certificate current;

	public MagicXSign() {
	}

	/**
	 * Each call replaces the store, and Init must come before any call that reaches store().
	 */
	public void Init(Context context, int logLevel) throws MagicXSign_Exception {
		if (context == null) {
			throw new MagicXSign_Exception("no context", ERR_GENERAL);
		}
		this.db = new CertDatabase(context);
	}

	public void Finish() throws MagicXSign_Exception {
		// After this, store() fails with 13002; closing the database is left to MEDIA_UnLoad.
		db = null;
		current = null;
	}

	public void MEDIA_Load(int pkiType, int certType, int keyType, int storage, String sdPath) throws MagicXSign_Exception {
		// Kept even if the load below fails, and used later by CMS_SignData and
		// MEDIA_ChangePassword.
		this.keyType = keyType;
		try {
			store().loadCerts(pkiType, certType, keyType);
		} catch (MagicXSign_Exception e) {
			// Rethrown unchanged so that store()'s 13002 code is not turned into 2000.
			throw e;
		} catch (Exception e) {
			throw new MagicXSign_Exception(e.toString(), ERR_GENERAL);
		}
	}

	public void MEDIA_UnLoad() throws MagicXSign_Exception {
		// The null check makes UnLoad before Init or after Finish do nothing.
		if (db != null) {
			db.close();
		}
	}

	public int MEDIA_GetCertCount() throws MagicXSign_Exception {
		try {
			// Unlike MEDIA_Load, this wraps every exception as 2000, including store()'s 13002.
			return store().getCertCount();
		} catch (Exception e) {
			throw new MagicXSign_Exception(e.toString(), ERR_GENERAL);
		}
	}

	public byte[] MEDIA_ReadCert(int index, int keyType, int[] out) throws MagicXSign_Exception {
		try {
			// The key type comes from the argument here, not from the keyType field.
			return store().getCertificate(index, keyType);
		} catch (Exception e) {
			throw new MagicXSign_Exception(e.toString(), ERR_GENERAL);
		}
	}

	public byte[] MEDIA_ReadPriKey(int index, int keyType) throws MagicXSign_Exception {
		// The key is returned still encrypted; decryptKey turns it into a usable key.
		try {
			return store().getKey(index, keyType);
		} catch (Exception e) {
			throw new MagicXSign_Exception(e.toString(), ERR_GENERAL);
		}
	}

	public boolean MEDIA_DeleteCertificate(int index) throws MagicXSign_Exception {
		try {
			return store().deleteCert(index);
		} catch (Exception e) {
			throw new MagicXSign_Exception(e.toString(), ERR_GENERAL);
		}
	}

	/** Re-encrypts the key at index under the new password (PBES2, SEED), keeping its random value. */
	public boolean MEDIA_ChangePassword(int index, byte[] oldPassword, byte[] newPassword) throws MagicXSign_Exception {
		// This runs outside the try so a wrong old password keeps code 2004 instead of becoming
		// 2000; the key is read with the keyType field.
		PKCS8PrivateKeyInfo info = decryptKey(MEDIA_ReadPriKey(index, keyType), oldPassword);
		try {
			// The key info is rebuilt with the old random value, so VID_GetRandom gives the same
			// result after the change.
			byte[] enc = new PKCS8(newPassword).encrypt(new PKCS8PrivateKeyInfo(info.getPrivateKey(), info.getRandom()));
			return store().updateKey(index, keyType, enc);
		} catch (Exception e) {
			throw new MagicXSign_Exception(e.toString(), ERR_GENERAL);
		}
	}

	public String BASE64_Encode(byte[] data) throws MagicXSign_Exception {
		// NO_WRAP produces a single line with no line breaks.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public byte[] BASE64_Decode(String data) throws MagicXSign_Exception {
		try {
			// Android's decoder throws IllegalArgumentException on bad input, and that becomes
			// code 2000.
			return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new MagicXSign_Exception("invalid Base64", ERR_GENERAL);
		}
	}

	/** CMS SignedData (SHA256withRSA) with the certificate at index; options OPT_*. */
	public byte[] CMS_SignData(int options, int index, byte[] password, byte[] data) throws MagicXSign_Exception {
		// Any key type other than 2 is treated as 1.
		int kt = keyType == 2 ? 2 : 1;
		// Reading and decrypting stay outside the try so their own codes, such as 2004 for a wrong
		// password, reach the caller unchanged.
		byte[] certDer = MEDIA_ReadCert(index, kt, null);
		PKCS8PrivateKeyInfo key = decryptKey(MEDIA_ReadPriKey(index, kt), password);
		try {
			X509Certificate cert = parse(certDer);
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			// Builds one signer from the decrypted key and the certificate, which identifies the
			// signer in the SignerInfo.
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivateKey()), cert));
			List<X509Certificate> certs = new ArrayList<>();
			certs.add(cert);
			// The signer's certificate is embedded in the output, so a verifier does not need it
			// separately.
			gen.addCertificates(new JcaCertStore(certs));
			// The flag asks for encapsulated content; with OPT_NO_CONTENT set, the signature is
			// detached.
			CMSSignedData signed = gen.generate(new CMSProcessableByteArray(data), (options & OPT_NO_CONTENT) == 0);
			// Either PKCS7 option returns the full ContentInfo. For example, options 0x05 give a
			// detached signature wrapped in ContentInfo.
			if ((options & (OPT_USE_PKCS7 | OPT_USE_CONTENT_INFO)) != 0) {
				return signed.getEncoded("DER");
			}
			// Otherwise only the inner SignedData is returned, without the ContentInfo wrapper.
			return signed.toASN1Structure().getContent().toASN1Primitive().getEncoded("DER");
		} catch (Exception e) {
			throw new MagicXSign_Exception(e.toString(), ERR_GENERAL);
		}
	}

	/** @return a SHA256withRSA signature of data */
	public byte[] CRYPTO_SignData(byte[] cert, byte[] encKey, byte[] password, byte[] data) throws MagicXSign_Exception {
		// Decrypted outside the try so that a wrong password keeps code 2004.
		PKCS8PrivateKeyInfo key = decryptKey(encKey, password);
		try {
			// Uses the first installed provider that offers SHA256withRSA.
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initSign(key.getPrivateKey());
			sig.update(data);
			return sig.sign();
		} catch (Exception e) {
			throw new MagicXSign_Exception(e.toString(), ERR_GENERAL);
		}
	}

	/** @return the random value kept with the private key (identity check) */
	public byte[] VID_GetRandom(byte[] encKey, byte[] password) throws MagicXSign_Exception {
		// Decrypted outside the check, so a wrong password gives 2004; a null random value is
		// reported as 2000 instead of being returned.
		byte[] random = decryptKey(encKey, password).getRandom();
		if (random == null) {
			throw new MagicXSign_Exception("no random value", ERR_GENERAL);
		}
		return random;
	}

	/**
	 * Attribute of a certificate: with a certificate and load it becomes the current one; with null the
	 * current one is read. 1 version, 2 serial, 3 issuer DN, 4 notBefore, 5 notAfter, 6 subject DN,
	 * 7 key algorithm, 8 public key, 9 AIA, 10 AKI, 11 SKI, 12 key usage, 13 policy, 14 policy OID,
	 * 15 subjectAltName, 16 CRL distribution points. null when absent.
	 */
	public String CERT_GetAttribute(byte[] cert, int attribute, boolean load) throws MagicXSign_Exception {
		// With a null cert, the stored current is used; otherwise the argument is parsed, and an
		// invalid one gives code 2000.
		X509Certificate c = cert == null ? current : parse(cert);
		// current changes only when a certificate is given and load is true. For example, (bytes,
		// 6, false) reads the subject and leaves current as it was.
		if (cert != null && load) {
			current = c;
		}
		// Reached only when cert is null and no earlier call loaded a certificate.
		if (c == null) {
			throw new MagicXSign_Exception("no certificate", ERR_GENERAL);
		}
		// Dates are printed in the Asia/Seoul zone whatever the device's setting.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		// The certificate is re-encoded and parsed with Bouncy Castle to get its Extensions. ext
		// is null when there are none, and extension() then returns null.
		Extensions ext = org.bouncycastle.asn1.x509.Certificate.getInstance(encoded(c)).getTBSCertificate().getExtensions();
		switch (attribute) {
		case 1:
			// For a version 3 certificate, getVersion returns 3, so the text is V3.
			return "V" + c.getVersion();
		case 2:
			// toByteArray uses two's complement, so a serial with its top bit set gets a leading
			// zero byte: serial 0x80 prints as 0080.
			return Hex.toHexString(c.getSerialNumber().toByteArray());
		case 3:
			// Parsed again as an X500Name so the DN uses Bouncy Castle's string form, not the JCA
			// principal's.
			return X500Name.getInstance(c.getIssuerX500Principal().getEncoded()).toString();
		case 4:
			return df.format(c.getNotBefore());
		case 5:
			return df.format(c.getNotAfter());
		case 6:
			return X500Name.getInstance(c.getSubjectX500Principal().getEncoded()).toString();
		case 7:
			return c.getPublicKey().getAlgorithm();
		case 8:
			return Hex.toHexString(c.getPublicKey().getEncoded());
		case 13:
		case 14:
			ASN1Encodable p = extension(ext, Extension.certificatePolicies);
			// Attributes 13 and 14 give the same result: the OID of the first policy only.
			return p == null ? null : CertificatePolicies.getInstance(p).getPolicyInformation()[0].getPolicyIdentifier().getId();
		case 12:
			// Null when the extension is absent; otherwise one flag per bit in bit order. For
			// example, digitalSignature and nonRepudiation give 11 followed by zeros.
			boolean[] ku = c.getKeyUsage();
			if (ku == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (boolean b : ku) {
				sb.append(b ? '1' : '0');
			}
			return sb.toString();
		default:
			// Chooses the extension by attribute number; any unlisted number maps to a null OID,
			// so extension() returns null and so does this method.
			ASN1Encodable v = extension(ext, attribute == 9 ? Extension.authorityInfoAccess : attribute == 10 ? Extension.authorityKeyIdentifier
					: attribute == 11 ? Extension.subjectKeyIdentifier : attribute == 15 ? Extension.subjectAlternativeName
					: attribute == 16 ? Extension.cRLDistributionPoints : null);
			if (v == null) {
				return null;
			}
			List<GeneralName> names = new ArrayList<GeneralName>();
			switch (attribute) {
			case 9:
				// Only the access locations are kept; the access method OIDs are dropped.
				for (AccessDescription d : AuthorityInformationAccess.getInstance(v).getAccessDescriptions()) {
					names.add(d.getAccessLocation());
				}
				break;
			case 10:
				// Only the key identifier is printed; the issuer and serial fields are left out.
				return Hex.toHexString(AuthorityKeyIdentifier.getInstance(v).getKeyIdentifierOctets());
			case 11:
				return Hex.toHexString(SubjectKeyIdentifier.getInstance(v).getKeyIdentifier());
			case 15:
				names.addAll(Arrays.asList(GeneralNames.getInstance(v).getNames()));
				break;
			// Reached only for 16, because every other number has returned earlier.
			default:
				for (DistributionPoint d : CRLDistPoint.getInstance(v).getDistributionPoints()) {
					DistributionPointName n = d.getDistributionPoint();
					// Only full names are collected; a point named relative to the issuer, or with
					// no name, adds nothing.
					if (n != null && n.getType() == DistributionPointName.FULL_NAME) {
						names.addAll(Arrays.asList(GeneralNames.getInstance(n.getName()).getNames()));
					}
				}
			}
			StringBuilder text = new StringBuilder();
			for (GeneralName n : names) {
				// Names are joined with ", ". Directory names print as DNs, string-typed names
				// print as their text, and others use toString, so two URIs give "first, second".
				text.append(text.length() == 0 ? "" : ", ").append(n.getTagNo() == GeneralName.directoryName
						? X500Name.getInstance(n.getName()).toString() : n.getName() instanceof ASN1String
						? ((ASN1String) n.getName()).getString() : n.getName().toString());
			}
			return text.toString();
		}
	}

	public MagicXSign_KeyPair CRYPTO_GenerateKeyPair(String algorithm, int bits) throws MagicXSign_Exception {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
			// Only the key size is set, so the provider's default parameters apply.
			g.initialize(bits);
			return new MagicXSign_KeyPair(g.generateKeyPair());
		} catch (Exception e) {
			throw new MagicXSign_Exception(e.toString(), ERR_GENERAL);
		}
	}

	/** @return a PKCS#10 request (SHA256withRSA) for dn */
	public byte[] CSR_GenerateCsr(MagicXSign_KeyPair keyPair, String dn) throws MagicXSign_Exception {
		// Builds a request with no extensionRequest attribute.
		return CSR_GenerateCsr(keyPair, dn, null, null);
	}

	/** @return a PKCS#10 request with the given DER Extensions as its extensionRequest attribute */
	public byte[] CSR_GenerateCsr(MagicXSign_KeyPair keyPair, String dn, String csrOption, byte[] extensions) throws MagicXSign_Exception {
		try {
			// The DN string is parsed with Bouncy Castle's default X500 style, and a bad DN gives
			// code 2000.
			JcaPKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(new X500Name(dn), keyPair.keyPair.getPublic());
			if (extensions != null) {
				// extensions must be a DER Extensions SEQUENCE; a bad encoding gives code 2000.
				b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, Extensions.getInstance(extensions));
			}
			// Signed with the pair's own private key, which shows that the requester holds it; the
			// result is DER.
			return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.keyPair.getPrivate())).getEncoded();
		} catch (Exception e) {
			throw new MagicXSign_Exception(e.toString(), ERR_GENERAL);
		}
	}

	/**
	 * The one gate for db; 13002 is not one of this class's own codes, so an unready store can be
	 * told apart.
	 */
	private CertDatabase store() throws MagicXSign_Exception {
		if (db == null) {
			throw new MagicXSign_Exception("DB is not Ready", 13002);
		}
		return db;
	}

	/**
	 * ConfirmPasswordException from PKCS8 becomes 2004, and any other failure becomes 2000 with
	 * its toString.
	 */
	static PKCS8PrivateKeyInfo decryptKey(byte[] encKey, byte[] password) throws MagicXSign_Exception {
		try {
			return new PKCS8(password).decrypt(encKey);
		} catch (ConfirmPasswordException e) {
			throw new MagicXSign_Exception("wrong password", ERR_WRONG_PASSWORD);
		} catch (Exception e) {
			throw new MagicXSign_Exception(e.toString(), ERR_GENERAL);
		}
	}

	private static X509Certificate parse(byte[] der) throws MagicXSign_Exception {
		try {
			// Any parse failure, including null input, becomes code 2000 with a fixed message.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			throw new MagicXSign_Exception("invalid certificate", ERR_GENERAL);
		}
	}

	private static byte[] encoded(X509Certificate c) throws MagicXSign_Exception {
		try {
			return c.getEncoded();
		} catch (Exception e) {
			throw new MagicXSign_Exception("invalid certificate", ERR_GENERAL);
		}
	}

	private static ASN1Encodable extension(Extensions ext, org.bouncycastle.asn1.ASN1ObjectIdentifier oid) {
		// A null ext or a null oid both give null, so CERT_GetAttribute can pass null for unmapped
		// attributes.
		if (ext == null || oid == null || ext.getExtension(oid) == null) {
			return null;
		}
		return ext.getExtension(oid).getParsedValue();
	}
}
