package com.soltato.jcaos.pkcs;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Key and IV of a password-based scheme. V1.5: PBKDF1 (SHA1 or MD5); an 8-byte-block cipher takes the key from
 * DK[0..8] and the IV from DK[8..16], SEED and ARIA take DK[0..16] and the IV SHA1(DK[16..20])[0..16].
 * V2.0: PBKDF2 with HmacSHA1 or HmacSHA256 and a random IV (a decryption takes the IV from the parameters).
 */
final class KeyMaterial {
	private Key key;
	private AlgorithmParameterSpec spec;

	void derive(String pbesVersion, byte[] password, byte[] salt, int iterations, String cipherName, int keyBits, String digestName)
			throws NoSuchAlgorithmException {
		String alg = cipherName.substring(0, cipherName.indexOf('/'));
		int keyLen = alg.equals("DES") ? 8 : alg.equals("DESede") ? 24 : alg.equals("ARIA") && keyBits > 0 ? keyBits / 8 : 16;
		int block = alg.startsWith("DES") ? 8 : 16;
		byte[] dk;
		byte[] iv;
		if (pbesVersion.equals("V1.5")) {
			MessageDigest md = MessageDigest.getInstance(digestName.equals("MD5") ? "MD5" : "SHA-1");
			md.update(password);
			md.update(salt);
			dk = md.digest();
			for (int i = 1; i < iterations; i++) {
				dk = md.digest(dk);
			}
			if (block == 8) {
				iv = java.util.Arrays.copyOfRange(dk, 8, 16);
			} else {
				iv = java.util.Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(java.util.Arrays.copyOfRange(dk, 16, 20)), 16);
			}
			dk = java.util.Arrays.copyOf(dk, keyLen);
		} else {
			Digest prf = digestName.equalsIgnoreCase("HmacSHA256") ? new SHA256Digest() : new SHA1Digest();
			PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(prf);
			gen.init(password, salt, iterations);
			dk = ((KeyParameter) gen.generateDerivedParameters(keyLen * 8)).getKey();
			iv = new byte[block];
			new SecureRandom().nextBytes(iv);
		}
		key = new SecretKeySpec(dk, alg);
		spec = new IvParameterSpec(iv);
	}

	Key getKey() {
		return key;
	}

	AlgorithmParameterSpec getParameterSpec() {
		return spec;
	}
}
