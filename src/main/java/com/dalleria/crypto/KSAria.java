package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import org.bouncycastle.crypto.engines.ARIAEngine;

/** ARIA-CBC without padding, arguments (data, iv, key). */
public final class KSAria {
	public byte[] decryptCBC(byte[] data, byte[] iv, byte[] key) throws RSKSWException {
		return KSBlock.cbc(new ARIAEngine(), false, data, iv, key);
	}
}
