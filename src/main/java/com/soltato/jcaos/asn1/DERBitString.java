/*
 * Wraps Bouncy Castle's DER bit string. fromObject returns a jcaos instance unchanged and
 * otherwise rebuilds one from the parsed bit string's bytes.
 */
package com.soltato.jcaos.asn1;

import org.bouncycastle.asn1.ASN1BitString;

public class DERBitString extends org.bouncycastle.asn1.DERBitString {
	public DERBitString(byte[] data) {
		super(data);
	}

	public static DERBitString fromObject(Object o) {
		if (o instanceof DERBitString) {
			return (DERBitString) o;
		}
		return new DERBitString(ASN1BitString.getInstance(o).getBytes());
	}
}
