/*
 * Holds the fields of a decoded QR payload, filled through setters. Only url, authNumber and key
 * have getters.
 */
package com.dalleria.crypto;

/** The fields of a decrypted QR payload. */
public class QRByteDataBean {
	private byte type;
	private byte version;
	private byte serviceCode;
	/**
	 * The array fields keep the caller's reference, so later changes to that array show through
	 * the getters.
	 */
	private byte[] url;
	private byte[] authNumber;
	private byte[] key;

	public void setType(byte type) {
		this.type = type;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public void setServiceCode(byte serviceCode) {
		this.serviceCode = serviceCode;
	}

	public byte[] getUrl() {
		return url;
	}

	public void setUrl(byte[] url) {
		this.url = url;
	}

	public byte[] getAuthNumber() {
		return authNumber;
	}

	public void setAuthNumber(byte[] authNumber) {
		this.authNumber = authNumber;
	}

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}
}
