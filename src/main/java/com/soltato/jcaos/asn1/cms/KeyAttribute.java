/*
 * Holds an attribute as an object identifier plus a vector of values, converting to and from
 * Bouncy Castle's CMS Attribute. getInstance parses an encoding and copies each set member into
 * the vector. toASN1Primitive wraps the vector in a DER SET for encoding.
 */
package com.soltato.jcaos.asn1.cms;

import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.ASN1EncodableVector;
import com.soltato.jcaos.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

/** An Attribute { type, SET OF values }. */
public class KeyAttribute extends ASN1Encodable {
	private final DERObjectIdentifier type;
	private final ASN1EncodableVector values;

	public KeyAttribute(DERObjectIdentifier type, ASN1EncodableVector values) {
		this.type = type;
		this.values = values;
	}

	public static KeyAttribute getInstance(Object o) {
		if (o instanceof KeyAttribute) {
			return (KeyAttribute) o;
		}
		Attribute a = Attribute.getInstance(o);
		ASN1EncodableVector v = new ASN1EncodableVector();
		ASN1Set set = a.getAttrValues();
		for (int i = 0; i < set.size(); i++) {
			v.add(set.getObjectAt(i));
		}
		// The type is re-created as the jcaos identifier subclass so that getType can return that
		// type.
		return new KeyAttribute(new DERObjectIdentifier(a.getAttrType().getId()), v);
	}

	public DERObjectIdentifier getType() {
		return type;
	}

	public ASN1EncodableVector getValues() {
		return values;
	}

	public ASN1Primitive toASN1Primitive() {
		return new Attribute(type, new DERSet(values)).toASN1Primitive();
	}
}
