/*
 * Keeps the state of one signing round across two calls. getTBSData stores the signer's
 * certificate, identifier, digest algorithm and signed attributes in fields. composeSignedData
 * reads them back to build the SignerInfo and the outer structure. Content and the include flag
 * should be set first, because the digest is taken in getTBSData.
 */
package com.soltato.jcaos.cms;

import com.soltato.jcaos.exception.AlreadyExistSignerException;
import com.soltato.jcaos.exception.UseOrderException;
import com.soltato.jcaos.x509.X509Certificate;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.DERNull;

/**
 * Builds a CMS SignedData whose signature the caller makes: getTBSData gives the DER SET of signed attributes
 * (contentType, signingTime, messageDigest) to sign with the signer's key, composeSignedData takes the signature.
 * Built on an existing SignedData it adds a signer, keeping the earlier signers and certificates.
 */
public class SignedDataGenerator {
	/**
	 * Null for a fresh message; otherwise the parsed earlier signed data, whose signers,
	 * certificates and digest algorithms are merged in.
	 */
	private final org.bouncycastle.asn1.cms.SignedData previous;
	/**
	 * True by default, so the content is embedded unless dontIncludeContent is called before
	 * composing.
	 */
	private boolean includeContent = true;
	private byte[] content;
	private Certificate signerCert;
	private IssuerAndSerialNumber signerId;
	private AlgorithmIdentifier digestAlg;
	private ASN1Set signedAttrs;

	public SignedDataGenerator() {
		previous = null;
	}

	public SignedDataGenerator(SignedData existing) {
		previous = org.bouncycastle.asn1.cms.SignedData.getInstance(existing.contentInfo.getContent());
	}

	public void dontIncludeContent() {
		includeContent = false;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public Object getTBSData(X509Certificate cert, String hashAlg)
			throws NoSuchAlgorithmException, AlreadyExistSignerException, IOException {
		signerCert = cert.getCertificateStructure();
		signerId = new IssuerAndSerialNumber(signerCert.getIssuer(), signerCert.getSerialNumber().getValue());
		if (previous != null) {
			for (int i = 0; i < previous.getSignerInfos().size(); i++) {
				SignerInfo si = SignerInfo.getInstance(previous.getSignerInfos().getObjectAt(i));
				// An earlier signer counts as the same when its identifier equals the new issuer
				// and serial number.
				if (signerId.equals(si.getSID().getId())) {
					throw new AlreadyExistSignerException("The signer already signed.");
				}
			}
		}
		// Any name other than SHA1, in any case, selects SHA-256; for example, "MD5" also gives
		// SHA-256.
		boolean sha1 = hashAlg.equalsIgnoreCase("SHA1");
		digestAlg = new AlgorithmIdentifier(sha1 ? OIWObjectIdentifiers.idSHA1 : NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
		// The digest covers the content as it is now; content set afterwards is not reflected in
		// the messageDigest attribute.
		byte[] digest = MessageDigest.getInstance(sha1 ? "SHA-1" : "SHA-256").digest(content);
		ASN1EncodableVector attrs = new ASN1EncodableVector();
		attrs.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
		attrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
		attrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
		// Stored so that composeSignedData embeds exactly the attributes the caller signed. A DER
		// SET sorts its elements, and this sorted encoding is what gets signed.
		signedAttrs = new DERSet(attrs);
		return signedAttrs.getEncoded("DER");
	}

	public SignedData composeSignedData(byte[] signature) throws UseOrderException {
		// Only getTBSData sets signedAttrs, so a null value means the required call order was not
		// followed.
		if (signedAttrs == null) {
			throw new UseOrderException("getTBSData must come first.");
		}
		// The signature algorithm is written as SHA-256 with RSA on every call, so the caller's
		// signature must be made that way.
		SignerInfo signer = new SignerInfo(
				new SignerIdentifier(signerId),
				digestAlg, signedAttrs, new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE),
				new DEROctetString(signature), null);
		ASN1EncodableVector digests = new ASN1EncodableVector();
		ASN1EncodableVector certs = new ASN1EncodableVector();
		ASN1EncodableVector signers = new ASN1EncodableVector();
		// Earlier digest algorithms, certificates and signers are copied first, so the new signer
		// is appended after them.
		if (previous != null) {
			addAll(digests, previous.getDigestAlgorithms());
			if (previous.getCertificates() != null) {
				addAll(certs, previous.getCertificates());
			}
			addAll(signers, previous.getSignerInfos());
		}
		// A digest algorithm already listed is skipped; for example, a second SHA-256 signer adds
		// nothing.
		if (!contains(digests, digestAlg)) {
			digests.add(digestAlg);
		}
		certs.add(signerCert);
		signers.add(signer);
		// Without content, the encapsulated info carries only the data type, which makes a
		// detached signature to be verified with the content supplied separately.
		ContentInfo encap = includeContent ? new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(content))
				: new ContentInfo(CMSObjectIdentifiers.data, null);
		org.bouncycastle.asn1.cms.SignedData sd = new org.bouncycastle.asn1.cms.SignedData(new DERSet(digests), encap,
				new DERSet(certs), null, new DERSet(signers));
		return new SignedData(new ContentInfo(CMSObjectIdentifiers.signedData, sd));
	}

	private static void addAll(ASN1EncodableVector v, ASN1Set set) {
		for (int i = 0; i < set.size(); i++) {
			v.add(set.getObjectAt(i));
		}
	}

	/**
	 * Compares by ASN.1 equality, so an identifier with NULL parameters and one without parameters
	 * count as different.
	 */
	private static boolean contains(ASN1EncodableVector v, ASN1Encodable e) {
		for (int i = 0; i < v.size(); i++) {
			if (v.get(i).equals(e)) {
				return true;
			}
		}
		return false;
	}
}
