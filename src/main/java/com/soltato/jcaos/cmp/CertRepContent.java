package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.cmpbody.ASN1CertRepContent;
import com.soltato.jcaos.asn1.cmpbody.ASN1InfoItem;
import com.soltato.jcaos.asn1.oid.CMPObjectIdentifiers;
import com.soltato.jcaos.asn1.x509.Certificate;
import com.soltato.jcaos.x509.X509Certificate;

import java.io.IOException;

/**
 * CertRepContent ASN1Sequence to CertRepContent Object
 */
public class CertRepContent implements PKIBody{
	/**
	 * ASN1Object to CertRepContent Object
	 */
	ASN1CertRepContent content;

	/**
	 * constructor
	 * @param content is ASN1CertRepContent
	 */
	CertRepContent(
			ASN1CertRepContent content)
	{
	    this.content = content;
	}

	/**
	 * To DER Encoding CertRepContent Object
	 * @param encoded is CertRepContent to byte[] Object
	 * @throws IOException if its input byte[] does not conform to the SC DER format
	 */
	CertRepContent(
		byte[] encoded)
		throws IOException
	{
		this(
		ASN1CertRepContent.getInstance(
						new ASN1InputStream(encoded).readObject()));
	}

	/**
	 * @param obj Object to CertRepContent instance Object
	 * @return a CertRepContent instance.
	 * @throws IOException If its parameter Object does not conform to the SC DER format
	 */
	public static CertRepContent getInstance(
			Object obj)
			throws IOException
	{
		// Accepts only DER bytes or an ASN1CertRepContent; any other type, null included, raises
		// IllegalArgumentException.
		if (obj instanceof byte[])
			return new CertRepContent((byte[])obj);

		if (obj instanceof ASN1CertRepContent)
			return new CertRepContent((ASN1CertRepContent)obj);

		throw new IllegalArgumentException("unknown object.");
	}

	/**
     * Return a byte[] encoding of this CertRepContent Object.
     */
	public byte[] getEncoded()
	{
	    return content.getDEREncoded();
	}

	/**
     * Return a id-it-caProtEncCert content of this CertRepContent Object.
	 * @throws IOException if content does not conform to a id-it-caProtEncCert
	 */
	public X509Certificate getCaProtEncCert() throws IOException
	{
		// Expects the id-it-caProtEncCert item to be present. Its value is parsed as an X.509
		// Certificate and wrapped in X509Certificate.
		return X509Certificate.getInstance(Certificate.getInstance(content.getInfo(CMPObjectIdentifiers.id_it_caProtEncCert).getValue()));
	}

	/**
     * Return a id-ca-km-cert content of this CertRepContent Object.
	 * @throws IOException if content does not conform to a id-ca-km-cert
	 */
	public X509Certificate getCaKmCert() throws IOException
	{
		// id-ca-km-cert is optional: an absent item gives null, and a present one is parsed as an
		// X.509 Certificate, with a malformed value raising IOException.
		ASN1InfoItem it = content.getInfo(CMPObjectIdentifiers.id_ca_km_cert);
		if(it == null)
			return null;
		else
			return X509Certificate.getInstance(Certificate.getInstance(it.getValue()));
	}
}
