/*
 * Presents a PKCS#1 RSA private key, parsed by Bouncy Castle, as jcaos integers. getInstance
 * parses once. Each getter wraps one stored component in a new DERInteger, and encoding delegates
 * to the parsed key.
 */
package com.soltato.jcaos.asn1.crypto;

import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.DERInteger;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

/** PKCS#1 RSAPrivateKey. */
public class RsaPrivateKeyStructure extends ASN1Encodable {
	private final RSAPrivateKey key;

	private RsaPrivateKeyStructure(RSAPrivateKey key) {
		this.key = key;
	}

	public static RsaPrivateKeyStructure getInstance(Object o) {
		// An object already of this type is returned as is; anything else must parse as an
		// RSAPrivateKey sequence.
		return o instanceof RsaPrivateKeyStructure ? (RsaPrivateKeyStructure) o : new RsaPrivateKeyStructure(RSAPrivateKey.getInstance(o));
	}

	public DERInteger getModulus() {
		// Each call builds a new wrapper, so callers comparing results must use equals, not
		// identity.
		return new DERInteger(key.getModulus());
	}

	public DERInteger getPublicExponent() {
		return new DERInteger(key.getPublicExponent());
	}

	public DERInteger getPrivateExponent() {
		return new DERInteger(key.getPrivateExponent());
	}

	public DERInteger getPrime1() {
		return new DERInteger(key.getPrime1());
	}

	public DERInteger getPrime2() {
		return new DERInteger(key.getPrime2());
	}

	public DERInteger getExponent1() {
		return new DERInteger(key.getExponent1());
	}

	public DERInteger getExponent2() {
		return new DERInteger(key.getExponent2());
	}

	public DERInteger getCoefficient() {
		return new DERInteger(key.getCoefficient());
	}

	public ASN1Primitive toASN1Primitive() {
		return key.toASN1Primitive();
	}
}
