package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

/**
 * HMAC-SHA helper.
 */
public final class KSHmacSha {

	/**
	 * Computes an HMAC-SHA.
	 * 
	 * @param key
	 *            key
	 * @param data
	 *            data to authenticate
	 * @throws RSKSWException
	 *             if the HMAC computation fails
	 * @return HMAC value
	 */
	public byte[] hmacSha(byte[] key, byte[] data) throws RSKSWException {
		return KSCrypto.hmac(key, data, KSCrypto.HMAC_SHA1);
	}
	
	
	public static String decodeString(String s)
	{
		char c[] = new char[s.length()];
		for(int i = s.length() - 1; i >= 0; i--)
		{
			c[i] = (char)(s.charAt(i) ^ 0x43);
			i--;
			if(i < 0)
				break;
			c[i] = (char)(s.charAt(i) ^ 0x6b);
		}
		return new String(c);
	}

	public static String decryptString(String s) {
		return decodeString(s);
	}
}
