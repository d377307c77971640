/*
 * Returns the SHA-1 digest of the whole input, turning any failure into the crypto-failure error
 * code.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import java.security.MessageDigest;

public final class KSSha1 {
	public byte[] digest(byte[] data) throws RSKSWException {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (Exception e) {
			throw new RSKSWException(RSKSWException.RSKSW_ERR_EXECUTE_CRYPTO_FAILED);
		}
	}
}
