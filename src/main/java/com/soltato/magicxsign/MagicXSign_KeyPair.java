package com.soltato.magicxsign;

import java.security.KeyPair;

public class MagicXSign_KeyPair {
	final KeyPair keyPair;

	MagicXSign_KeyPair(KeyPair keyPair) {
		this.keyPair = keyPair;
	}

	/** @return the private key as PKCS#8 DER */
	public byte[] getPrivateKeyBinData() {
		return keyPair.getPrivate().getEncoded();
	}
}
