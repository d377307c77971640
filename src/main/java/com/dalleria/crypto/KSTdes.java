package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import org.bouncycastle.crypto.engines.DESedeEngine;

/** Triple-DES-CBC without padding, arguments (data, iv, 24-byte key). */
public final class KSTdes {
	public byte[] decryptCBC(byte[] data, byte[] iv, byte[] key) throws RSKSWException {
		return KSBlock.cbc(new DESedeEngine(), false, data, iv, key);
	}
}
