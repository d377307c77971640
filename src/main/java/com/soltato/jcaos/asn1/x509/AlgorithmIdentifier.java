/*
 * Extends Bouncy Castle's AlgorithmIdentifier with a table pairing JCA names with object
 * identifiers. Name lookups scan the table in order and build an identifier, adding NULL
 * parameters for hash, HMAC and RSA names. Cipher lookups attach an IV as the parameters.
 * getString runs the table the other way, from identifier to name.
 */
package com.soltato.jcaos.asn1.x509;

import com.soltato.jcaos.asn1.DEROctetString;
import com.soltato.jcaos.asn1.oid.AlgorithmObjectIdentifiers;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;

/**
 * An AlgorithmIdentifier with the JCA name of its algorithm (getString) and lookups by name.
 */
public class AlgorithmIdentifier extends org.bouncycastle.asn1.x509.AlgorithmIdentifier {
	/**
	 * Several rows share a name, and lookup by name takes the first: ARIA/CBC gives the 128-bit
	 * identifier, HmacSHA1 gives hmacWithSHA1. Lookup by identifier can reach every row.
	 */
	private static final Object[][] NAMES = {
			{ "SEED/CBC", AlgorithmObjectIdentifiers.seedCBC },
			{ "ARIA/CBC", AlgorithmObjectIdentifiers.nsri_aria128_cbc },
			{ "ARIA/CBC", AlgorithmObjectIdentifiers.nsri_aria192_cbc },
			{ "ARIA/CBC", AlgorithmObjectIdentifiers.nsri_aria256_cbc },
			{ "DESede/CBC", AlgorithmObjectIdentifiers.des_EDE3_CBC },
			{ "DES/CBC", AlgorithmObjectIdentifiers.desCBC },
			{ "HmacSHA1", AlgorithmObjectIdentifiers.id_hmacWithSHA1 },
			{ "HmacSHA1", AlgorithmObjectIdentifiers.id_HMAC_SHA1 },
			{ "HmacSHA256", AlgorithmObjectIdentifiers.id_hmacWithSHA256 },
			{ "RSA", AlgorithmObjectIdentifiers.rsaEncryption },
			{ "KCDSA", AlgorithmObjectIdentifiers.kcdsa },
			{ "SHA1", AlgorithmObjectIdentifiers.sha1 },
			{ "SHA256", AlgorithmObjectIdentifiers.sha256 },
			{ "SHA256withRSA", AlgorithmObjectIdentifiers.sha256WithRSAEncryption },
			{ "SHA1withRSA", AlgorithmObjectIdentifiers.sha1WithRSAEncryption } };

	public AlgorithmIdentifier(ASN1ObjectIdentifier algorithm) {
		super(algorithm);
	}

	public AlgorithmIdentifier(ASN1ObjectIdentifier algorithm, ASN1Encodable parameters) {
		super(algorithm, parameters);
	}

	public static AlgorithmIdentifier getInstance(Object o) {
		// Null passes through as null and a jcaos instance passes through unchanged; other inputs
		// are parsed and copied into a new jcaos instance.
		if (o == null || o instanceof AlgorithmIdentifier) {
			return (AlgorithmIdentifier) o;
		}
		org.bouncycastle.asn1.x509.AlgorithmIdentifier a = org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(o);
		return new AlgorithmIdentifier(a.getAlgorithm(), a.getParameters());
	}

	/** @return the identifier of a named algorithm ("SHA256", "RSA", "SHA256withRSA", ...), matched case-insensitively */
	public static AlgorithmIdentifier getInstance(String name) throws java.security.NoSuchAlgorithmException {
		for (Object[] n : NAMES) {
			if (((String) n[0]).equalsIgnoreCase(name)) {
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) n[1];
				// Example: "sha256withrsa" matches the SHA256withRSA row and starts with SHA, so
				// it gets DERNull parameters; "KCDSA" or "SEED/CBC" get no parameters.
				return name.toUpperCase().startsWith("HMAC") || name.toUpperCase().startsWith("SHA") || name.equalsIgnoreCase("RSA")
						? new AlgorithmIdentifier(oid, DERNull.INSTANCE) : new AlgorithmIdentifier(oid);
			}
		}
		throw new java.security.NoSuchAlgorithmException(name);
	}

	/** @return a cipher's identifier ("SEED/CBC", "ARIA/CBC" with 128/192/256 bits, 0 = 128, "DESede/CBC", "DES/CBC") with its IV */
	public static AlgorithmIdentifier getInstance(String cipher, int keyBits, DEROctetString iv) throws java.security.NoSuchAlgorithmException {
		ASN1ObjectIdentifier oid;
		if (cipher.equals("ARIA/CBC")) {
			// Any key size other than 192 or 256, including 0, falls to the 128-bit identifier.
			oid = keyBits == 192 ? AlgorithmObjectIdentifiers.nsri_aria192_cbc
					: keyBits == 256 ? AlgorithmObjectIdentifiers.nsri_aria256_cbc : AlgorithmObjectIdentifiers.nsri_aria128_cbc;
		} else {
			// Other names go through the name table, so an unknown name throws
			// NoSuchAlgorithmException; the IV replaces whatever parameters that lookup chose.
			// "aria/cbc" also lands here, matches the first ARIA row and gets the 128-bit
			// identifier.
			oid = getInstance(cipher).getAlgorithm();
		}
		return new AlgorithmIdentifier(oid, iv);
	}

	/** @return the JCA name of the algorithm, or its OID when the name is not known */
	public String getString() {
		for (Object[] n : NAMES) {
			if (n[1].equals(getAlgorithm())) {
				return (String) n[0];
			}
		}
		return getAlgorithm().getId();
	}
}
