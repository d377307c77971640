package com.softsecurity.transkey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

/**
 * STAND-IN for the secure keypad SDK (outside code): decrypts the keypad's cipher text
 * (hex of IV || AES-128-CBC) with the secure key that came with it.
 */
public class TransKeyCipher {
	private byte[] secureKey;

	public TransKeyCipher(String algorithm) {
	}

	public void setSecureKey(byte[] key) {
		this.secureKey = key;
	}

	/** Decrypts into out (its length is the plain length); false when the key or data do not match. */
	public boolean getDecryptCipherData(String cipherHex, byte[] out) {
		try {
			byte[] all = Hex.decode(cipherHex);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secureKey, "AES"), new IvParameterSpec(all, 0, 16));
			byte[] plain = c.doFinal(all, 16, all.length - 16);
			if (plain.length != out.length)
				return false;
			System.arraycopy(plain, 0, out, 0, out.length);
			java.util.Arrays.fill(plain, (byte) 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static String encrypt(byte[] key, byte[] plain) throws Exception {
		byte[] iv = new byte[16];
		new java.security.SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return Hex.toHexString(iv) + Hex.toHexString(c.doFinal(plain));
	}
}
