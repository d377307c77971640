/*
 * Holds an encrypted private key as its encryption algorithm identifier plus the encrypted bytes.
 * These are parsed by position from a sequence or built from raw bytes, and encoded back as a
 * two-element DER sequence in the same order.
 */
package com.soltato.jcaos.asn1.pkcs8;

import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.DEROctetString;
import com.soltato.jcaos.asn1.x509.AlgorithmIdentifier;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/** PKCS#8 EncryptedPrivateKeyInfo { encryptionAlgorithm, encryptedData }. */
public class EncryptedPrivateKeyStructure extends ASN1Encodable {
	private final AlgorithmIdentifier algorithm;
	private final DEROctetString data;

	public EncryptedPrivateKeyStructure(AlgorithmIdentifier algorithm, byte[] encryptedData) {
		this.algorithm = algorithm;
		// The bytes are wrapped once here, so getEncryptedData and encoding share the same octet
		// string.
		this.data = new DEROctetString(encryptedData);
	}

	public static EncryptedPrivateKeyStructure getInstance(Object o) {
		if (o instanceof EncryptedPrivateKeyStructure) {
			return (EncryptedPrivateKeyStructure) o;
		}
		ASN1Sequence s = ASN1Sequence.getInstance(o);
		// Parsing extracts the octets and wraps them again through the byte-array constructor.
		return new EncryptedPrivateKeyStructure(AlgorithmIdentifier.getInstance(s.getObjectAt(0)),
				DEROctetString.getInstance(s.getObjectAt(1)).getOctets());
	}

	public AlgorithmIdentifier getEncryptionAlgorithm() {
		return algorithm;
	}

	public DEROctetString getEncryptedData() {
		return data;
	}

	public ASN1Primitive toASN1Primitive() {
		return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { algorithm, data });
	}
}
