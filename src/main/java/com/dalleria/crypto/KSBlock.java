/*
 * Runs CBC encryption or decryption over any Bouncy Castle block engine, with no padding, for the
 * cipher classes of this package.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * CBC without padding over a Bouncy Castle block engine (SEED, ARIA, DESede); callers pad themselves.
 */
final class KSBlock {
	static byte[] cbc(BlockCipher engine, boolean encrypt, byte[] data, byte[] iv, byte[] key) throws RSKSWException {
		try {
			BufferedBlockCipher c = new BufferedBlockCipher(CBCBlockCipher.newInstance(engine));
			c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
			// Without padding, the data must be a whole number of blocks: 32 bytes under a 16-byte
			// block give 32 bytes out, while 30 bytes make doFinal throw.
			byte[] out = new byte[c.getOutputSize(data.length)];
			int n = c.processBytes(data, 0, data.length, out, 0);
			n += c.doFinal(out, n);
			// The output is trimmed only when doFinal wrote fewer bytes than getOutputSize
			// reserved.
			if (n == out.length)
				return out;
			byte[] r = new byte[n];
			System.arraycopy(out, 0, r, 0, n);
			return r;
		} catch (Exception e) {
			// Every failure, such as a wrong key or IV length, becomes RSKSW_ERR_INVALID_INPUT.
			throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
		}
	}
}
