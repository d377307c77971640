/*
 * Wraps Bouncy Castle's ASN1Integer. getInstance returns a jcaos instance unchanged and otherwise
 * parses the object and copies its value into a new one.
 */
package com.soltato.jcaos.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

public class DERInteger extends ASN1Integer {
	public DERInteger(BigInteger value) {
		super(value);
	}

	public DERInteger(long value) {
		super(value);
	}

	public static DERInteger getInstance(Object o) {
		if (o instanceof DERInteger) {
			return (DERInteger) o;
		}
		return new DERInteger(ASN1Integer.getInstance(o).getValue());
	}
}
