package com.soltato.xsignweb;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

/**
 * STAND-IN for the keypad SDK's password decryptor (outside code). The key is the first 16 hex digits of
 * SHA-256 over the page's public-key text; the password arrives as Base64 of AES/ECB/PKCS5Padding under it.
 */
public class NshcNFilterDecrypt {
	public static void setCoworkCode(String code) {
	}

	public String makeNshcEncKey(String publicKey) throws NoSuchAlgorithmException {
		return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(publicKey.getBytes()), 0, 8);
	}

	public byte[] AES_Decode(String encrypted, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return c.doFinal(java.util.Base64.getDecoder().decode(encrypted));
	}
}
