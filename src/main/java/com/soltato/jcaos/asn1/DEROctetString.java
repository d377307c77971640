/*
 * Wraps Bouncy Castle's DER octet string. getInstance passes a jcaos instance through and
 * otherwise builds one from any parsed octet string's octets.
 */
package com.soltato.jcaos.asn1;

import org.bouncycastle.asn1.ASN1OctetString;

public class DEROctetString extends org.bouncycastle.asn1.DEROctetString {
	public DEROctetString(byte[] octets) {
		super(octets);
	}

	public static DEROctetString getInstance(Object o) {
		if (o instanceof DEROctetString) {
			return (DEROctetString) o;
		}
		return new DEROctetString(ASN1OctetString.getInstance(o).getOctets());
	}
}
