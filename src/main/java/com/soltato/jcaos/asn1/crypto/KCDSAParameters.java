/*
 * Reads KCDSA domain parameters from an ASN.1 sequence that is kept exactly as given. Each getter
 * decodes one position: p at 0, q at 1 and g at 2. Encoding returns the same sequence.
 */
package com.soltato.jcaos.asn1.crypto;

import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.DERInteger;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/** KCDSA domain parameters SEQUENCE { p, q, g }. */
public class KCDSAParameters extends ASN1Encodable {
	private final ASN1Sequence seq;

	private KCDSAParameters(ASN1Sequence seq) {
		this.seq = seq;
	}

	public static KCDSAParameters getInstance(Object o) {
		// No length check is made here; a sequence shorter than three fails only when a getter
		// reaches past its end.
		return o instanceof KCDSAParameters ? (KCDSAParameters) o : new KCDSAParameters(ASN1Sequence.getInstance(o));
	}

	public DERInteger getP() {
		return DERInteger.getInstance(seq.getObjectAt(0));
	}

	public DERInteger getQ() {
		return DERInteger.getInstance(seq.getObjectAt(1));
	}

	public DERInteger getG() {
		return DERInteger.getInstance(seq.getObjectAt(2));
	}

	public ASN1Primitive toASN1Primitive() {
		return seq;
	}
}
