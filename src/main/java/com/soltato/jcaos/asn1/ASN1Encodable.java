package com.soltato.jcaos.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Object;

/**
 * Base of the jcaos ASN.1 structures (over Bouncy Castle's ASN1Object). The static counters are
 * the obfuscation counters the code touches; they stay 0.
 */
public abstract class ASN1Encodable extends ASN1Object {
	public static int stateCounter;
	public static int toggleCounter;
	public static int counter;
	public static int controlFlag;

	public byte[] getDEREncoded() {
		try {
			return getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			return null;
		}
	}
}
