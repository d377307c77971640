/*
 * Converts a PKCS#8 private key between its encoding and three fields: algorithm, key octets and
 * an optional attribute set. Parsing skips the version at index 0 and reads the rest by position.
 * Encoding always writes version 0 and adds the attributes only when they are present.
 */
package com.soltato.jcaos.asn1.pkcs8;

import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.DEROctetString;
import com.soltato.jcaos.asn1.x509.AlgorithmIdentifier;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/** PKCS#8 PrivateKeyInfo { version 0, privateKeyAlgorithm, privateKey, attributes [0] IMPLICIT SET OPTIONAL }. */
public class PrivateKeyStructure extends ASN1Encodable {
	private final AlgorithmIdentifier algorithm;
	private final DEROctetString key;
	private final AttributeSet attributes;

	public PrivateKeyStructure(AlgorithmIdentifier algorithm, byte[] keyOctets, AttributeSet attributes) {
		this.algorithm = algorithm;
		this.key = new DEROctetString(keyOctets);
		this.attributes = attributes;
	}

	public static PrivateKeyStructure getInstance(Object o) {
		if (o instanceof PrivateKeyStructure) {
			return (PrivateKeyStructure) o;
		}
		ASN1Sequence s = ASN1Sequence.getInstance(o);
		AttributeSet attrs = null;
		// A fourth element can only be the tagged attribute set, so its presence is judged by
		// size. A three-element key leaves the attributes null.
		if (s.size() > 3) {
			// false requests implicit tagging: the [0] tag replaces the SET tag, so the tagged
			// content is read directly as a SET.
			attrs = AttributeSet.getInstance(org.bouncycastle.asn1.ASN1Set.getInstance((ASN1TaggedObject) s.getObjectAt(3), false));
		}
		return new PrivateKeyStructure(AlgorithmIdentifier.getInstance(s.getObjectAt(1)),
				DEROctetString.getInstance(s.getObjectAt(2)).getOctets(), attrs);
	}

	public AlgorithmIdentifier getAlgorithmId() {
		return algorithm;
	}

	public DEROctetString getPrivateKey() {
		return key;
	}

	public AttributeSet getAttributes() {
		return attributes;
	}

	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(0));
		v.add(algorithm);
		v.add(key);
		if (attributes != null) {
			// Tagged implicitly, matching how parsing reads it back.
			v.add(new DERTaggedObject(false, 0, attributes));
		}
		return new DERSequence(v);
	}
}
