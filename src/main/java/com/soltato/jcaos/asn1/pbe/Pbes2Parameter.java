/*
 * Holds the two algorithm identifiers of PBES2 parameters, the key derivation function first and
 * the encryption scheme second. getInstance reads them by position, and toASN1Primitive writes
 * them back in that order as a DER sequence.
 */
package com.soltato.jcaos.asn1.pbe;

import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.x509.AlgorithmIdentifier;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/** PKCS#5 PBES2-params { keyDerivationFunc, encryptionScheme }. */
public class Pbes2Parameter extends ASN1Encodable {
	private final AlgorithmIdentifier kdf;
	private final AlgorithmIdentifier scheme;

	public Pbes2Parameter(AlgorithmIdentifier kdf, AlgorithmIdentifier scheme) {
		this.kdf = kdf;
		this.scheme = scheme;
	}

	public static Pbes2Parameter getInstance(Object o) {
		if (o instanceof Pbes2Parameter) {
			return (Pbes2Parameter) o;
		}
		ASN1Sequence s = ASN1Sequence.getInstance(o);
		// Only the first two elements are read; any further elements are ignored.
		return new Pbes2Parameter(AlgorithmIdentifier.getInstance(s.getObjectAt(0)), AlgorithmIdentifier.getInstance(s.getObjectAt(1)));
	}

	public AlgorithmIdentifier getKeyDerivationFunc() {
		return kdf;
	}

	public AlgorithmIdentifier getEncryptionScheme() {
		return scheme;
	}

	public ASN1Primitive toASN1Primitive() {
		// Swapping the two entries would make the encoding unreadable as PBES2-params.
		return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { kdf, scheme });
	}
}
