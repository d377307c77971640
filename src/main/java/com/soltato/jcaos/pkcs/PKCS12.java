package com.soltato.jcaos.pkcs;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** The PKCS#12 key derivation (SHA-1) used by the legacy PBE schemes. */
final class PKCS12 {
	static final int KEY_ID = 1;
	static final int IV_ID = 2;

	/** @return the password as a BMPString with two trailing zero bytes */
	static byte[] formatPassword(byte[] password) {
		return PBEParametersGenerator.PKCS12PasswordToBytes(new String(password).toCharArray());
	}

	static byte[] deriveKey(byte[] formattedPassword, byte[] salt, int id, int iterations, int len) {
		PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA1Digest());
		gen.init(formattedPassword, salt, iterations);
		if (id == IV_ID) {
			return ((ParametersWithIV) gen.generateDerivedParameters(8, len * 8)).getIV();
		}
		return ((KeyParameter) gen.generateDerivedParameters(len * 8)).getKey();
	}
}
