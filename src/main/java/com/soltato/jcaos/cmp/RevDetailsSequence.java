package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.cmpbody.ASN1RevDetailsSequence;

import java.io.IOException;

/**
 * RevDetailsSequence ASN1Sequence to RevDetailsSequence Object
 */
public class RevDetailsSequence implements PKIBody{

	/**
	 * ASN1Object to RevDetailsSequence Object.
	 */
	ASN1RevDetailsSequence items;

	/**
	 * constructor
	 * @param items is ASN1RevDetailsSequence
	 */
	RevDetailsSequence(
			ASN1RevDetailsSequence items)
	{
	    this.items = items;
	}

	/**
	 * To DER Encoding RevDetailsSequence Object.
	 * @param encoded is RevDetailsSequence to byte[] Object
	 * @throws IOException if its input byte[] does not conform to the SC DER format
	 */
	RevDetailsSequence(
		byte[] encoded)
		throws IOException
	{
		this(
		ASN1RevDetailsSequence.getInstance(
						new ASN1InputStream(encoded).readObject()));
	}

	/**
	 * @param obj Object to RevDetailsSequence instance Object
	 * @return a RevDetailsSequence instance Object.
	 * @throws IOException If its parameter Object does not conform to the SC DER format
	 */
	public static RevDetailsSequence getInstance(
			Object obj)
			throws IOException
	{
		// Accepts DER bytes or an ASN1RevDetailsSequence. Any other type, null included, raises
		// IllegalArgumentException.
		if (obj instanceof byte[])
			return new RevDetailsSequence((byte[])obj);

		if (obj instanceof ASN1RevDetailsSequence)
			return new RevDetailsSequence((ASN1RevDetailsSequence)obj);

		throw new IllegalArgumentException("unknown object.");
	}

	/**
	 * Return a RevDetails content of this RevDetailsSequence Object.
     */
	public RevDetails getRevDetails(
			int index)
	{
		// The index is forwarded without a range check, with valid values from 0 to getSize()-1.
		// Each call wraps the entry in a new RevDetails.
		return new RevDetails(items.getRevDetails(index));
	}

	/**
     * Return a byte[] encoding of this RevDetailsSequence Object.
     */
	public byte[] getEncoded()
	{
	    return items.getDEREncoded();
	}

	/**
	 * @return the size of RevDetailsSequence
	 */
	public int getSize()
	{
		// Number of RevDetails entries, the bound for getRevDetails indexes.
		return items.getSize();
	}
}
