/*
 * Keeps a private key's attributes as a vector of KeyAttribute objects. getInstance converts each
 * member of a parsed SET, getAttribute searches them by type, and toASN1Primitive encodes the
 * vector as a DER SET.
 */
package com.soltato.jcaos.asn1.pkcs8;

import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.ASN1EncodableVector;
import com.soltato.jcaos.asn1.DERObjectIdentifier;
import com.soltato.jcaos.asn1.cms.KeyAttribute;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

/** The attributes of a PrivateKeyInfo. */
public class AttributeSet extends ASN1Encodable {
	/** KISA randomNum: the VID random value kept with a private key */
	public static final DERObjectIdentifier ID_RANDOM = new DERObjectIdentifier("1.2.410.200004.10.1.1.3");

	private final ASN1EncodableVector attributes;

	public AttributeSet(ASN1EncodableVector attributes) {
		this.attributes = attributes;
	}

	public static AttributeSet getInstance(Object o) {
		if (o instanceof AttributeSet) {
			return (AttributeSet) o;
		}
		ASN1Set set = ASN1Set.getInstance(o);
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < set.size(); i++) {
			// Converting here means that getAttribute's per-entry getInstance returns the stored
			// object without parsing it again.
			v.add(KeyAttribute.getInstance(set.getObjectAt(i)));
		}
		return new AttributeSet(v);
	}

	/** @return the attribute of that type, or null */
	public KeyAttribute getAttribute(DERObjectIdentifier type) {
		for (int i = 0; i < attributes.size(); i++) {
			KeyAttribute a = KeyAttribute.getInstance(attributes.get(i));
			// The first attribute with a matching type wins; later duplicates are never returned
			// by this method.
			if (a.getType().equals(type)) {
				return a;
			}
		}
		return null;
	}

	public ASN1Primitive toASN1Primitive() {
		return new DERSet(attributes);
	}
}
