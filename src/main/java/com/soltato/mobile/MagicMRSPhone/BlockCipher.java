/*
 * Wraps a JCE Cipher bound to one shared Bouncy Castle provider instance. It is set up with either
 * a symmetric key and IV or an RSA public key, and each process call then runs doFinal once.
 */
package com.soltato.mobile.MagicMRSPhone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** "RSA/NONE/NoPadding" and "SEED/CBC/PKCS5Padding" over Bouncy Castle. Mode 1 decrypts, 2 encrypts. */
final class BlockCipher
{
	/**
	 * Handed straight to Cipher.getInstance, so the provider does not need to be registered
	 * globally.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private final Cipher cipher;

	private BlockCipher(Cipher cipher)
	{
		this.cipher = cipher;
	}

	static BlockCipher getInstance(String transformation) throws Exception
	{
		return new BlockCipher(Cipher.getInstance(transformation, BC));
	}

	void init(int mode, CipherKey key) throws Exception
	{
		cipher.init(jceMode(mode), new SecretKeySpec(key.key, key.algorithm), new IvParameterSpec(key.iv));
	}

	void init(int mode, RsaPublicKey key) throws Exception
	{
		cipher.init(jceMode(mode), key.key);
	}

	byte[] process(byte[] data) throws Exception
	{
		return cipher.doFinal(data);
	}

	private static int jceMode(int mode)
	{
		// Any mode other than 1 encrypts.
		return mode == 1 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
	}
}
