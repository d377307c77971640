package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1EncodableVector;
import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.DERSequence;
import com.soltato.jcaos.asn1.cmpbody.ASN1CertChainBody;
import com.soltato.jcaos.asn1.cmpbody.ASN1CryptoSession;
import com.soltato.jcaos.x509.X509CertPath;

import java.io.IOException;
import java.util.ArrayList;

/**
 * CertChainBodyAlt ASN1Sequence to CertChainBodyAlt Object
 */
public class CertChainBodyAlt implements PKIBody{
	/**
	 * ASN1Object to CertChainBodyAlt Object
	 */
	ASN1CertChainBody content;

	/**
	 * constructor
	 * @param content is ASN1CertChainBody
	 */
	CertChainBodyAlt(
			ASN1CertChainBody content)
	{
	    this.content = content;
	}
	/**
	 * To DER Encoding CertChainBodyAlt Object
	 * @param encoded is CertChainBodyAlt to byte[] Object
	 * @throws IOException if its input byte[] does not conform to the SC DER format
	 */
	CertChainBodyAlt(
		byte[] encoded)
		throws IOException
	{
		this(
		ASN1CertChainBody.getInstance(
						new ASN1InputStream(encoded).readObject()));
	}

	/**
	 * @param obj Object to CertChainBodyAlt instance Object
	 * @return a CertChainBodyAlt instance.
	 * @throws IOException If its parameter Object does not conform to the SC DER format
	 */
	public static CertChainBodyAlt getInstance(
			Object obj)
			throws IOException
	{
		// Accepts DER bytes or an ASN1CertChainBody, the same input type CertChainBody takes; any
		// other type raises IllegalArgumentException.
		if (obj instanceof byte[])
			return new CertChainBodyAlt((byte[])obj);

		if (obj instanceof ASN1CertChainBody)
			return new CertChainBodyAlt((ASN1CertChainBody)obj);

		throw new IllegalArgumentException("unknown object.");
	}

	/**
     * Return a byte[] encoding of this CertChainBodyAlt Object.
     */
	public byte[] getEncoded()
	{
	    return content.getDEREncoded();
	}

	/**
	 * Return a X509CertPath content of this CertChainBodyAlt Object
     */
	public X509CertPath getCertPath() throws IOException
	{
		if(content.getCertChain() == null)
			return null;

		// Re-encodes the chain elements inside a new DER SEQUENCE so X509CertPath can parse them
		// from bytes. A missing chain returns null above.
		byte[] path = (new DERSequence(content.getCertChain())).getDEREncoded();
		return new X509CertPath(path);
	}

	/**
	 * Builds a raw list of CryptoSession objects in element order, each parsed with
	 * ASN1CryptoSession.getInstance. An empty vector yields an empty list.
	 */
	public ArrayList getCertificates()
	{
		ArrayList certs = new ArrayList();

		ASN1EncodableVector sequence = content.getCertificates();
		for(int i=0; i<sequence.size(); i++)
		{
			certs.add(new CryptoSession(ASN1CryptoSession.getInstance(sequence.get(i))));
		}

		return certs;
	}
}
