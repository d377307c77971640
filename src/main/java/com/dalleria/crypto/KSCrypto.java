/*
 * Public-key and MAC helpers that turn every failure into an RSKSWException code: hmac computes
 * HMAC-SHA1, and encode encrypts under an RSA public key.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class KSCrypto {
	public static final int HMAC_SHA1 = 258;

	/** HMAC under key of message; alg 258 is HMAC-SHA1. */
	public static byte[] hmac(byte[] key, byte[] message, int alg) throws RSKSWException {
		// Any other algorithm code is refused with RSKSW_ERR_INVALID_INPUT before a Mac is
		// created.
		if (alg != HMAC_SHA1)
			throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(message);
		} catch (Exception e) {
			throw new RSKSWException(RSKSWException.RSKSW_ERR_EXECUTE_CRYPTO_FAILED);
		}
	}

	/**
	 * RSA public-key encryption with a PKCS#1 RSAPublicKey (DER).
	 * mode 1: raw RSA; 3 and 12: PKCS#1 v1.5 padding.
	 */
	public static byte[] encode(byte[] in, byte[] rsaPublicKey, int mode) throws RSKSWException {
		try {
			org.bouncycastle.asn1.pkcs.RSAPublicKey k = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(rsaPublicKey);
			if (mode == 1) {
				// The input is read as an unsigned big-endian number, and the output is sized to
				// the modulus in bytes; e.g. a 2048-bit modulus gives 256 bytes.
				return KSPkcs1.I2OSP(new BigInteger(1, in).modPow(k.getPublicExponent(), k.getModulus()), (k.getModulus().bitLength() + 7) / 8);
			}
			if (mode != 3 && mode != 12)
				throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent())));
			// PKCS#1 v1.5 padding adds at least 11 bytes, so a 2048-bit key takes at most 245
			// input bytes; longer input fails as RSKSW_ERR_EXECUTE_CRYPTO_FAILED.
			return cipher.doFinal(in);
		} catch (RSKSWException e) {
			// Rethrown as it is, so the generic failure below does not replace the invalid-mode
			// code.
			throw e;
		} catch (Exception e) {
			throw new RSKSWException(RSKSWException.RSKSW_ERR_EXECUTE_CRYPTO_FAILED);
		}
	}
}
