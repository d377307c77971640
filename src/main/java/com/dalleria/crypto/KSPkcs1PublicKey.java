/*
 * Parses a DER PKCS#1 RSAPublicKey with Bouncy Castle into its modulus and public exponent.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import java.math.BigInteger;

/** A PKCS#1 RSAPublicKey: modulus and public exponent. */
public final class KSPkcs1PublicKey {
	public BigInteger modulus;
	public BigInteger publicExponent;

	public KSPkcs1PublicKey(byte[] der) throws RSKSWException {
		try {
			org.bouncycastle.asn1.pkcs.RSAPublicKey k = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(der);
			modulus = k.getModulus();
			publicExponent = k.getPublicExponent();
		} catch (Exception e) {
			throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_CERT);
		}
	}
}
