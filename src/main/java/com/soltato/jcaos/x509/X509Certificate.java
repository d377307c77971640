/*
 * Wraps a Bouncy Castle Certificate structure and reads its serial number, public key and subject
 * key identifier from it. getInstance is the only way to build one. It parses DER bytes and turns
 * any runtime parse error into a ParsingException. getPublicKey turns the key's algorithm OID into
 * a JCA name and rebuilds the key with a KeyFactory.
 */
package com.soltato.jcaos.x509;

import com.soltato.jcaos.Environment;
import com.soltato.jcaos.exception.ParsingException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/** An X.509 certificate (over Bouncy Castle's Certificate structure). */
public class X509Certificate {
	private final Certificate cert;

	private X509Certificate(Certificate cert) {
		this.cert = cert;
	}

	public static X509Certificate getInstance(byte[] der) throws ParsingException {
		try {
			return new X509Certificate(Certificate.getInstance(der));
		} catch (RuntimeException e) {
			// The cause is not kept, so callers see only this fixed message.
			throw new ParsingException("invalid certificate.");
		}
	}

	/** the BC structure, for the cms classes */
	public Certificate getCertificateStructure() {
		return cert;
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber().getValue();
	}

	public PublicKey getPublicKey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
		// The jcaos AlgorithmIdentifier turns the key's OID into a name, and that name also
		// selects the provider through Environment.
		String alg = new com.soltato.jcaos.asn1.x509.AlgorithmIdentifier(cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm()).getString();
		try {
			// The DER SubjectPublicKeyInfo is exactly the input that X509EncodedKeySpec expects.
			return KeyFactory.getInstance(alg, Environment.getJCEProvider(alg))
					.generatePublic(new X509EncodedKeySpec(cert.getSubjectPublicKeyInfo().getEncoded("DER")));
		} catch (IOException e) {
			// An encoding failure is reported as a key spec failure, so the method keeps its
			// declared exceptions.
			throw new InvalidKeySpecException(e.getMessage());
		}
	}

	/** @return the subjectKeyIdentifier extension's key id, or null */
	public byte[] getSubjectKeyIdentifier() {
		Extensions ext = cert.getTBSCertificate().getExtensions();
		// Both checks are needed because the extensions block is optional and so is this extension
		// inside it.
		if (ext == null || ext.getExtension(Extension.subjectKeyIdentifier) == null) {
			return null;
		}
		return SubjectKeyIdentifier.fromExtensions(ext).getKeyIdentifier();
	}
}
