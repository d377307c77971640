/*
 * Builds and reads DER pieces with Bouncy Castle. Each set method returns one complete TLV, and
 * setSequence wraps elements that are already encoded, so callers join set results and pass them
 * to setSequence. The get methods work the other way: they take an element out of a SEQUENCE by
 * index, or unwrap an OCTET STRING or UTF8String.
 */
package com.soltato.magicxsign.util;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;

/** DER nodes of the IROS signature (SignedData, file name, time, content). */
public class ASN1Util {
	public static byte[] setUTF8String(String s) throws IOException {
		return new DERUTF8String(s).getEncoded("DER");
	}

	public static byte[] setUtcTime(Date date) throws IOException {
		return new DERUTCTime(date).getEncoded("DER");
	}

	public static byte[] setOctetString(byte[] data) throws IOException {
		return new DEROctetString(data).getEncoded("DER");
	}

	/** @return content wrapped as a SEQUENCE (tag 0x30 and its length) */
	public static byte[] setSequence(byte[] content) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(0x30);
		int len = content.length;
		// Lengths under 128 use the short form. Longer ones use 0x80 plus the count of length
		// bytes, so 300 gives 82 01 2C.
		if (len < 0x80) {
			out.write(len);
		} else {
			int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				// write keeps only the low 8 bits, so each shift emits one byte, most significant
				// first.
				out.write(len >> (8 * i));
			}
		}
		out.write(content);
		return out.toByteArray();
	}

	/** @return the i-th element of a SEQUENCE, DER encoded */
	public static byte[] getNode(byte[] seq, int i) throws IOException {
		// i counts from zero; an index past the end, or input that is not a SEQUENCE, throws.
		return ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(seq)).getObjectAt(i).toASN1Primitive().getEncoded("DER");
	}

	public static byte[] getOctetString(byte[] tlv) throws IOException {
		return ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(tlv)).getOctets();
	}

	public static byte[] getUTF8String(byte[] tlv) throws IOException {
		// Returns the string's UTF-8 bytes rather than a String.
		return ASN1UTF8String.getInstance(ASN1Primitive.fromByteArray(tlv)).getString().getBytes("UTF-8");
	}
}
