package com.dalleria.crypto;

/**
 * Language pack for dates, policy names and error messages. The message texts are hidden strings.
 */
public final class KSTranslator {
	public static final KSTranslator KOREAN = new KSTranslator("%04d.%02d.%02d %02d:%02d:%02d");
	public static final KSTranslator ENGLISH = new KSTranslator("%04d-%02d-%02d %02d:%02d:%02d");

	private final String datePattern;

	private KSTranslator(String datePattern) {
		this.datePattern = datePattern;
	}

	public String TranslateDate(int year, int month, int day, int hour, int minute, int second) {
		return String.format(datePattern, year, month, day, hour, minute, second);
	}

	/** @return the dotted form of the policy OID (content octets) */
	public String TranslatePolicy(byte[] oidContent) {
		byte[] tlv = new byte[oidContent.length + 2];
		tlv[0] = 0x06;
		tlv[1] = (byte) oidContent.length;
		System.arraycopy(oidContent, 0, tlv, 2, oidContent.length);
		return org.bouncycastle.asn1.ASN1ObjectIdentifier.getInstance(tlv).getId();
	}

	public String TranslateKSExceptionErrorMessage(int code) {
		return KSBigInt.decodeString("") + code;
	}
}
