/*
 * Wraps Bouncy Castle's PBKDF2Params. Construction either leaves out the pseudo-random function or
 * stores the one given. The getters return salt and count as jcaos types, and getPrf fills in
 * HMAC-SHA1 when the encoding omits it.
 */
package com.soltato.jcaos.asn1.pbe;

import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.DERInteger;
import com.soltato.jcaos.asn1.DEROctetString;
import com.soltato.jcaos.asn1.oid.AlgorithmObjectIdentifiers;
import com.soltato.jcaos.asn1.x509.AlgorithmIdentifier;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;

/** PKCS#5 PBKDF2-params { salt, iterationCount, prf DEFAULT hmacWithSHA1 }. */
public class Pbkdf2Parameter extends ASN1Encodable {
	private final PBKDF2Params param;

	public Pbkdf2Parameter(byte[] salt, int iterationCount, AlgorithmIdentifier prf) {
		// A null prf selects the two-argument form, so the encoding leaves the field out and
		// readers take the default.
		this(prf == null ? new PBKDF2Params(salt, iterationCount) : new PBKDF2Params(salt, iterationCount, prf));
	}

	private Pbkdf2Parameter(PBKDF2Params param) {
		this.param = param;
	}

	public static Pbkdf2Parameter getInstance(Object o) {
		return o instanceof Pbkdf2Parameter ? (Pbkdf2Parameter) o : new Pbkdf2Parameter(PBKDF2Params.getInstance(o));
	}

	public DEROctetString getSalt() {
		return new DEROctetString(param.getSalt());
	}

	public DERInteger getIterationCount() {
		return new DERInteger(param.getIterationCount());
	}

	public AlgorithmIdentifier getPrf() {
		if (param.isDefaultPrf()) {
			// The default is returned with explicit NULL parameters, the same form
			// AlgorithmIdentifier gives HMAC names.
			return new AlgorithmIdentifier(AlgorithmObjectIdentifiers.id_hmacWithSHA1, DERNull.INSTANCE);
		}
		return AlgorithmIdentifier.getInstance(param.getPrf());
	}

	public ASN1Primitive toASN1Primitive() {
		return param.toASN1Primitive();
	}
}
