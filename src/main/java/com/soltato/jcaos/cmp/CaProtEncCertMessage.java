package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.cmpbody.ASN1CaProtEncCertMessage;
import com.soltato.jcaos.asn1.oid.CMPObjectIdentifiers;

import java.io.IOException;

/**
 * CaProtEncCertMessage ASN1Sequence to CaProtEncCertMessage Object
 */
public class CaProtEncCertMessage implements PKIBody{
	/**
	 * ASN1Object to CaProtEncCertMessage Object
	 */
	ASN1CaProtEncCertMessage content;

	/**
	 * constructor
	 * @param content is ASN1CaProtEncCertMessage
	 */
	CaProtEncCertMessage(
			ASN1CaProtEncCertMessage content)
	{
	    this.content = content;
	}

	/**
	 * To DER Encoding CaProtEncCertMessage Object
	 * @param encoded is CaProtEncCertMessage to byte[] Object
	 * @throws IOException if its input byte[] does not conform to the SC DER format
	 */
	CaProtEncCertMessage(
		byte[] encoded)
		throws IOException
	{
		this(
		ASN1CaProtEncCertMessage.getInstance(
						new ASN1InputStream(encoded).readObject()));
	}

	/**
	 * @param obj Object to CaProtEncCertMessage instance Object
	 * @return a CaProtEncCertMessage instance.
	 * @throws IOException If its parameter Object does not conform to the SC DER format
	 */
	public static CaProtEncCertMessage getInstance(
			Object obj)
			throws IOException
	{
		// A byte array is parsed as DER. An ASN1CaProtEncCertMessage is wrapped as is, so this
		// object shares it rather than copying it.
		if (obj instanceof byte[])
			return new CaProtEncCertMessage((byte[])obj);

		if (obj instanceof ASN1CaProtEncCertMessage)
			return new CaProtEncCertMessage((ASN1CaProtEncCertMessage)obj);

		throw new IllegalArgumentException("unknown object.");
	}

	/**
     * Return a byte[] encoding of this CaProtEncCertMessage Object.
     */
	public byte[] getEncoded()
	{
	    return content.getDEREncoded();
	}

	/**
     * Return whether this CaProtEncCertMessage Object contains id-it-caProtEncCert content.
     */
	public boolean hasCaProtEncCert()
	{
		// Checks only that an id-it-caProtEncCert info item exists; its value is not read here.
		return content.getInfo(CMPObjectIdentifiers.id_it_caProtEncCert) != null;
	}
}
