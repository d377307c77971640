package com.dalleria.crypto;

/**
 * A request parameter of the QR relay (server address, parameter name and value).
 * decodeString is a hidden-string decoder that hands on to KSPkcs5.decodeText.
 */
public class ReqInfoBean {
	private String name;
	private String value;
	private String address;

	public static String decodeString(String s) {
		return KSPkcs5.decodeText(s);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
