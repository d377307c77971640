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
 * CertChainBody ASN1Sequence to CertChainBody Object
 */
public class CertChainBody implements PKIBody {
	/**
	 * ASN1Object to CertChainBody Object
	 */
	ASN1CertChainBody content;

	/**
	 * constructor
	 * @param content is ASN1CertChainBody
	 */
	CertChainBody(
			ASN1CertChainBody content)
	{
	    this.content = content;
	}
	/**
	 * To DER Encoding CertChainBody Object
	 * @param encoded is CertChainBody to byte[] Object
	 * @throws IOException if its input byte[] does not conform to the SC DER format
	 */
	CertChainBody(
		byte[] encoded)
		throws IOException
	{
		this(
		ASN1CertChainBody.getInstance(
						new ASN1InputStream(encoded).readObject()));
	}

	/**
	 * @param obj Object to CertChainBody instance Object
	 * @return a CertChainBody instance.
	 * @throws IOException If its parameter Object does not conform to the SC DER format
	 */
	public static CertChainBody getInstance(
			Object obj)
			throws IOException
	{
		// Accepts DER bytes or an ASN1CertChainBody. Anything else, null included, raises
		// IllegalArgumentException.
		if (obj instanceof byte[])
			return new CertChainBody((byte[])obj);

		if (obj instanceof ASN1CertChainBody)
			return new CertChainBody((ASN1CertChainBody)obj);

		throw new IllegalArgumentException("unknown object.");
	}

	/**
     * Return a byte[] encoding of this CertChainBody Object.
     */
	public byte[] getEncoded()
	{
	    return content.getDEREncoded();
	}

	/**
	 * Return a X509CertPath content of this CertChainBody Object
     */
	public X509CertPath getCertPath() throws IOException
	{
		if(content.getCertChain() == null)
			return null;

		// The stored chain elements are wrapped in a fresh DER SEQUENCE and encoded, because
		// X509CertPath is built from bytes.
		byte[] path = (new DERSequence(content.getCertChain())).getDEREncoded();
		return new X509CertPath(path);
	}

	/**
	 * Returns a raw list of CryptoSession objects, one per element and in sequence order. Every
	 * element must parse as ASN1CryptoSession, and an empty vector gives an empty list.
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
