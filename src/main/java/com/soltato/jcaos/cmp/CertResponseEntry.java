/*
 * Wraps a parsed certificate response entry, exposing its DER encoding and, when present, its
 * certificate info and status info as CertificateInfo and PKIStatusInfo2 objects, with null for an
 * absent part. getInstance accepts raw DER bytes, which are parsed first, or an already parsed
 * entry.
 */
package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.cmptype.ASN1CertResponseEntry;

import java.io.IOException;

public class CertResponseEntry {

	ASN1CertResponseEntry entry;

	CertResponseEntry(ASN1CertResponseEntry entry)
	{
		this.entry = entry;
	}

	CertResponseEntry(byte[] encoded)throws IOException
	{
	    this(ASN1CertResponseEntry.getInstance(new ASN1InputStream(encoded).readObject()));
	}

	public static CertResponseEntry getInstance(Object obj)throws IOException
	{
		if (obj instanceof byte[])
			return new CertResponseEntry((byte[])obj);

		if (obj instanceof ASN1CertResponseEntry)
			return new CertResponseEntry((ASN1CertResponseEntry)obj);

		// Anything else, null included, fails here because instanceof is false for null.
		throw new IllegalArgumentException("unknown object.");
	}

	/**
     * Return a byte[] encoding of this CertResponseEntry Object.
     */
	public byte[] getEncoded()
	{
	    return entry.getDEREncoded();
	}

	public CertificateInfo getCertInfo() throws IOException
	{
		// An absent certificate info yields null rather than an exception.
		if(entry.getCertInfo() != null)
			return CertificateInfo.getInstance(entry.getCertInfo());
		else
			return null;
	}

	public PKIStatusInfo2 getStatusInfo() throws IOException
	{
		if(entry.getStatusInfo() != null)
			return PKIStatusInfo2.getInstance(entry.getStatusInfo());
		else
			return null;
	}


}
