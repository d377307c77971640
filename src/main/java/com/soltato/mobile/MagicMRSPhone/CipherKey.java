package com.soltato.mobile.MagicMRSPhone;

/** A symmetric key with its IV. */
final class CipherKey
{
	final String algorithm;
	final byte[] iv;
	final byte[] key;

	CipherKey(String algorithm, byte[] iv, byte[] key)
	{
		this.algorithm = algorithm;
		this.iv = iv;
		this.key = key;
	}
}
