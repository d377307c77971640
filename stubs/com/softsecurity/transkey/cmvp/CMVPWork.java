package com.softsecurity.transkey.cmvp;

import android.content.Context;

/**
 * STAND-IN for the secure keypad SDK (outside code): the module's self-test, a known-answer check of
 * the keypad cipher (AES-128, FIPS-197 C.1), reported to the listener.
 */
public class CMVPWork {
	public interface CMVPEventListener {
		void onResult(boolean passed);
	}

	private final CMVPEventListener listener;

	public CMVPWork(Context context, CMVPEventListener listener) {
		this.listener = listener;
	}

	public void StartWork(boolean background) {
		listener.onResult(selfTest());
	}

	static boolean selfTest() {
		try {
			byte[] key = new byte[16], pt = new byte[16];
			for (int i = 0; i < 16; i++) {
				key[i] = (byte) i;
				pt[i] = (byte) (i * 0x11);
			}
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
			byte[] ct = c.doFinal(pt);
			byte[] expected = new java.math.BigInteger("69c4e0d86a7b0430d8cdb78070b4c55a", 16).toByteArray();
			return java.util.Arrays.equals(ct, expected);
		} catch (Exception e) {
			return false;
		}
	}
}
