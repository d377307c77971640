package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWSidManager;

/**
 * CMS envelope helpers.
 */
public final class KSEnv {

	static byte[] buffer = new byte[100000];

	/**
	 * Envelopes an id and a random value: the content is encrypted with a
	 * fresh SEED key, and the key is encrypted with the certificate's public
	 * key.
	 * 
	 * @param pki
	 *            id
	 * @param random
	 *            random value
	 * @param org_cert
	 *            certificate whose public key encrypts the SEED key
	 * @throws RSKSWException
	 *             if an argument is null or encryption fails
	 * @return encrypted key followed by the encrypted content
	 */
	public byte[] envlopeIdAndRandom(String pki, byte[] random, byte[] org_cert)
			throws RSKSWException {
		if (pki == null) {
			throw new RSKSWException(KSPkcs5.decodeString(""));

		}
		if (random == null) {
			throw new RSKSWException(RSKSWSidManager.decodeString(""));

		}
		if (org_cert == null) {
			throw new RSKSWException(KSPkcs5.decodeString(""));

		}

		byte[] envData = encodeHashContent(pki.getBytes(), random);
		byte[] key = new KSRand().getRand(16);
		byte[] crEnv = encodeEncryptedContent(envData, key, new byte[16]);
		byte[] im_b = KSCrypto.encode(key, (new KSX509Util(org_cert))
				.getPublickeyDer(), 1);
		byte[] ret = new byte[im_b.length + crEnv.length];
		System.arraycopy(im_b, 0, ret, 0, im_b.length);
		System.arraycopy(crEnv, 0, ret, im_b.length, crEnv.length);
		return ret;
	}

	/**
	 * @param buflen
	 *            output buffer size
	 */
	public static void setBufSize(int buflen) {
		buffer = new byte[buflen];
	}

	/**
	 * @return output buffer size
	 */
	public static int getBufSize() {
		return buffer.length;
	}

	/**
	 * Builds a SEQUENCE of a PrintableString id and a BIT STRING random value.
	 * 
	 * @param id
	 *            id bytes
	 * @param rand
	 *            random value
	 * @return encoded content
	 */
	public byte[] encodeHashContent(byte[] id, byte[] rand) {
		int len = id.length + rand.length + 5;
		byte[] bPlain = new byte[len + 2];
		bPlain[0] = 0x30;
		bPlain[1] = (byte) len;
		bPlain[2] = 0x13; // PrintableString
		bPlain[3] = (byte) id.length;
		System.arraycopy(id, 0, bPlain, 4, id.length);
		bPlain[4 + id.length] = 0x03; // BitString
		bPlain[4 + id.length + 1] = (byte) (1 + rand.length);
		bPlain[4 + id.length + 2] = 0x00; // no bits unused
		System.arraycopy(rand, 0, bPlain, 4 + id.length + 3, rand.length);
		return bPlain;
	}

	/**
	 * Pads the data to a multiple of 16 bytes and encrypts it with SEED-CBC.
	 * 
	 * @param org_data
	 *            data to encrypt
	 * @param seedkey
	 *            SEED key
	 * @param iv
	 *            initialization vector
	 * @return encrypted content
	 * @throws RSKSWException
	 *             if encryption fails
	 */
	public byte[] encodeEncryptedContent(byte[] org_data, byte[] seedkey,
			byte[] iv) throws RSKSWException {
		int len = (16 - org_data.length % 16);

		byte[] ptr = new byte[org_data.length + len];
		System.arraycopy(org_data, 0, ptr, 0, org_data.length);
		for (int i = org_data.length; i < ptr.length; i++) {
			ptr[i] = (byte) len;
		}
		return (new KSSeed()).CBCEncrypt(ptr, iv, seedkey);
	}

	/**
	 * Envelopes an id and the random value taken from an encrypted private key.
	 * 
	 * @param org_pki
	 *            id
	 * @param org_cert
	 *            certificate whose public key encrypts the SEED key
	 * @param org_ppk
	 *            encrypted private key holding the random value
	 * @param passwd
	 *            password of the private key
	 * @return enveloped data
	 * @throws RSKSWException
	 *             if the random value cannot be read or enveloping fails
	 */
	public byte[] envlopeIdAndRandom(String org_pki, byte[] org_cert,
			byte[] org_ppk, String passwd) throws RSKSWException {
		KSPkcs8Util util = new KSPkcs8Util();
		byte[] pubKey = null;
		pubKey = util.getRandom(org_ppk, passwd.getBytes());
		return envlopeIdAndRandom(org_pki, pubKey, org_cert);
	}

	/**
	 * Builds a CMS enveloped-data structure in native code.
	 * 
	 * @param org_data	content to envelope
	 * @param cert		recipient certificate
	 * @return			enveloped content
	 */
	public static synchronized byte[] cmsEnv(byte[] org_data, byte[] cert)
		throws RSKSWException {
		int retval = KSNative.getInstance().cmsEnv(buffer, org_data,
			org_data.length, cert, cert.length);
		if (retval < 0)
			throw new RSKSWException(retval);
		byte[] ret = new byte[retval];
		System.arraycopy(buffer, 0, ret, 0, ret.length);
		return ret;
	}
}
