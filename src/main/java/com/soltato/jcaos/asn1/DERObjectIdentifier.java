/*
 * Bouncy Castle's object identifier as a jcaos type, built from dotted-decimal text.
 */
package com.soltato.jcaos.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DERObjectIdentifier extends ASN1ObjectIdentifier {
	public DERObjectIdentifier(String id) {
		super(id);
	}
}
