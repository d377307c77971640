/*
 * Wraps a decoded IdentifyDataInfo structure and looks up values in its attribute sequence by
 * object identifier, returning the matched Separators value. Instances are built from DER bytes or
 * from an existing structure through getInstance. The lookup reads the static
 * IdentityInfo.flowFlag, which IdentityVerifier.verify can change, so results depend on that
 * shared state.
 */
package com.soltato.jcaos.vid;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.DERSequence;
import com.soltato.jcaos.asn1.vid.IdentifyDataInfo;
import com.soltato.jcaos.asn1.x509.Separators;

import java.io.IOException;

public class IdentifyData {
	IdentifyDataInfo data;

	IdentifyData(IdentifyDataInfo dt) {
		this.data = dt;
	}

	IdentifyData(byte[] dt) throws IOException {
		this(IdentifyDataInfo.getInstance(new ASN1InputStream(dt).readObject()));
	}

	/**
	 * Byte arrays are parsed as DER, an IdentifyData is returned unchanged, an IdentifyDataInfo is
	 * wrapped, and any other type, including null, throws IllegalArgumentException.
	 */
	public static IdentifyData getInstance(Object o) throws IOException {
		if (o instanceof byte[]) {
			return new IdentifyData((byte[]) o);
		} else if (o instanceof IdentifyData) {
			return (IdentifyData) o;
		} else if (o instanceof IdentifyDataInfo) {
			return new IdentifyData((IdentifyDataInfo) o);
		} else {
			throw new IllegalArgumentException("unknown object.");
		}
	}

	public static IdentifyData getInstance(byte[] dt) throws IOException {
		return new IdentifyData(dt);
	}

	/**
	 * Scans the attributes in order and returns the value of the first one whose type OID equals
	 * oid. It returns null when there is no attribute sequence or no match. While
	 * IdentityInfo.flowFlag is true, only the element at index 0 is compared before the loop
	 * stops.
	 */
	Object getAttribute(String oid) {
		boolean flowFlag = IdentityInfo.flowFlag;
		DERSequence der = this.data.getAttributes();
		if (der == null)
			return null;
		for (int i = 0; i < der.size(); i++) {
			Separators s = Separators.getInstance(der.getObjectAt(i));
			if (s.getType().getId().equals(oid))
				return s.getValue();
			if (flowFlag)
				break;
		}
		return null;
	}

	public byte[] getEncoded() throws IOException {
		return this.data.getDEREncoded();
	}
	public Object getHashedIDNInfo() {
		return this.getAttribute("1.2.410.200032.2.4.1");
	}
	public String getRealName() {
		return this.data.getRealName().getString();
	}
	public Object getVid() {
		return this.getAttribute("1.2.410.200004.10.1.1.1");
	}
}
