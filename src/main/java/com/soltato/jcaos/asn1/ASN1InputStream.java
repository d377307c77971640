/*
 * Bouncy Castle's ASN.1 input stream under the jcaos package, reading from a byte array.
 */
package com.soltato.jcaos.asn1;

public class ASN1InputStream extends org.bouncycastle.asn1.ASN1InputStream {
	public ASN1InputStream(byte[] input) {
		super(input);
	}
}
