/*
 * Runs SEED in CBC mode through the shared KSBlock.cbc helper. The padded variant decrypts raw
 * first, then checks and strips the trailing PKCS#5 bytes.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import org.bouncycastle.crypto.engines.SEEDEngine;

/**
 * SEED-CBC. Arguments are (data, iv, key); CBCEncrypt / CBCDecrypt do no padding, CBCDecryptPKCS strips PKCS#5 padding.
 */
public final class KSSeed {
	public byte[] CBCEncrypt(byte[] data, byte[] iv, byte[] key) throws RSKSWException {
		return KSBlock.cbc(new SEEDEngine(), true, data, iv, key);
	}

	public byte[] CBCDecrypt(byte[] data, byte[] iv, byte[] key) throws RSKSWException {
		return KSBlock.cbc(new SEEDEngine(), false, data, iv, key);
	}

	public byte[] CBCDecryptPKCS(byte[] data, byte[] iv, byte[] key) throws RSKSWException {
		byte[] plain = CBCDecrypt(data, iv, key);
		// The last byte gives the pad count; an empty result yields 0, which the check below
		// rejects. For example, a final byte 0x04 on 32 plain bytes leaves 28.
		int pad = plain.length == 0 ? 0 : plain[plain.length - 1] & 0xff;
		// The count must be between 1 and the 16-byte block size and no longer than the data.
		if (pad < 1 || pad > 16 || pad > plain.length)
			throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
		byte[] out = new byte[plain.length - pad];
		System.arraycopy(plain, 0, out, 0, out.length);
		return out;
	}
}
