/*
 * Holds one javax.crypto Mac, whose init takes raw key bytes under the Mac's own algorithm name;
 * toInt is a separate static helper.
 */
package com.soltato.mobile.MagicMRSPhone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Unsigned big-endian reads, and the record MAC (javax.crypto.Mac). */
final class ByteCodec
{
	private final Mac mac;

	private ByteCodec(Mac mac)
	{
		this.mac = mac;
	}

	static int toInt(byte[] buf, int off, int len)
	{
		int v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (buf[off + i] & 0xff);
		return v;
	}

	static ByteCodec getInstance(String algorithm) throws Exception
	{
		return new ByteCodec(Mac.getInstance(algorithm));
	}

	void init(byte[] key) throws Exception
	{
		mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
	}

	byte[] doFinal(byte[] data)
	{
		return mac.doFinal(data);
	}
}
