/*
 * Wraps Bouncy Castle's PBEParameter, the salt and iteration count for PBES1. It is built from raw
 * values or from a parsed encoding; getters rewrap the fields as jcaos types and encoding
 * delegates.
 */
package com.soltato.jcaos.asn1.pbe;

import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.DERInteger;
import com.soltato.jcaos.asn1.DEROctetString;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PBEParameter;

/** PKCS#5 PBEParameter { salt, iterationCount }. */
public class PbeParameter extends ASN1Encodable {
	private final PBEParameter param;

	public PbeParameter(byte[] salt, int iterationCount) {
		this(new PBEParameter(salt, iterationCount));
	}

	private PbeParameter(PBEParameter param) {
		this.param = param;
	}

	public static PbeParameter getInstance(Object o) {
		return o instanceof PbeParameter ? (PbeParameter) o : new PbeParameter(PBEParameter.getInstance(o));
	}

	public DEROctetString getSalt() {
		return new DEROctetString(param.getSalt());
	}

	public DERInteger getIterationCount() {
		// The parsed count is a BigInteger, so the wrapper keeps it without narrowing it to int.
		return new DERInteger(param.getIterationCount());
	}

	public ASN1Primitive toASN1Primitive() {
		return param.toASN1Primitive();
	}
}
