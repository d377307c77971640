/*
 * Builds DER-encoded identifiers once, at class load, as shared byte arrays. Three private helpers
 * wrap a fixed tag, length and prefix around one varying last byte. Constants whose prefix differs
 * are written out in full.
 */
package com.dalleria.crypto;

/**
 * Object identifiers as complete DER TLVs (tag, length, content); the signature algorithms are whole
 * AlgorithmIdentifier SEQUENCEs with NULL parameters.
 */
public final class KSOid {
	/**
	 * The result is five bytes: tag 0x06, length 3, then three content bytes. The last arc must be
	 * below 0x80 to fit in one base-128 byte. For example, at(0x03) yields 06 03 55 04 03.
	 */
	private static byte[] at(int last) {
		return new byte[] { 0x06, 0x03, 0x55, 0x04, (byte) last };
	}

	/**
	 * Same five-byte shape as at, with a different second content byte; only the last arc varies.
	 */
	private static byte[] ext(int last) {
		return new byte[] { 0x06, 0x03, 0x55, 0x1D, (byte) last };
	}

	/**
	 * A 15-byte SEQUENCE (tag 0x30) whose length 0x0D = 13 covers two parts: the 11-byte OID TLV
	 * (tag, length 9, nine content bytes) and the two-byte NULL 05 00 that serves as the
	 * parameters.
	 */
	private static byte[] rsa(int last) {
		return new byte[] { 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, (byte) last, 0x05, 0x00 };
	}

	public static final byte[] country = at(0x06);
	public static final byte[] organizationName = at(0x0A);
	public static final byte[] organizationalUnit = at(0x0B);
	public static final byte[] commonName = at(0x03);
	public static final byte[] serialNumber = at(0x05);
	public static final byte[] localityName = at(0x07);
	public static final byte[] stateOrProvinceName = at(0x08);
	public static final byte[] streetAddress = at(0x09);
	public static final byte[] dnQualifier = at(0x2E);
	/**
	 * Spelled out because this prefix does not fit the helpers; the second byte (0x0A here, 0x09
	 * below) is the content length.
	 */
	public static final byte[] domainComponent = { 0x06, 0x0A, 0x09, (byte) 0x92, 0x26, (byte) 0x89, (byte) 0x93, (byte) 0xF2, 0x2C, 0x64, 0x01, 0x19 };
	public static final byte[] emailAddress = { 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x09, 0x01 };

	public static final byte[] authorityKeyIdentifier = ext(0x23);
	public static final byte[] subjectKeyIdentifier = ext(0x0E);
	public static final byte[] keyUsage = ext(0x0F);
	public static final byte[] certificatePolicies = ext(0x20);
	public static final byte[] subjectAltName = ext(0x11);
	public static final byte[] issuerAltName = ext(0x12);
	public static final byte[] crlDistributionPoint = ext(0x1F);
	public static final byte[] authorityInfoAccess = { 0x06, 0x08, 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x01, 0x01 };

	public static final byte[] SHA1WithRSAEncryption = rsa(0x05);
	public static final byte[] SHA256WithRSAEncryption = rsa(0x0B);
	public static final byte[] MD5WithRSAEncryption = rsa(0x04);
}
