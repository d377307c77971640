package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.cmptype.ASN1ItemSequence;

import java.io.IOException;

/**
 * ItemSequence ASN1Sequence to ItemSequence Object
 */
public class ItemSequence implements PKIBody{

	/**
	 * ASN1Object to ItemSequence Object
	 */
	ASN1ItemSequence items;

	/**
	 * constructor
	 * @param items is ASN1ItemSequence
	 */
	ItemSequence(
			ASN1ItemSequence items)
	{
	    this.items = items;
	}

	/**
	 * To DER Encoding ItemSequence Object
	 * @param encoded is ItemSequence to byte[] Object
	 * @throws IOException if its input byte[] does not conform to the SC DER format
	 */
	ItemSequence(
		byte[] encoded)
		throws IOException
	{
		this(
		ASN1ItemSequence.getInstance(
						new ASN1InputStream(encoded).readObject()));
	}

	/**
	 * @param obj Object to ItemSequence instance Object
	 * @return a ItemSequence instance.
	 * @throws IOException If its parameter Object does not conform to the SC DER format
	 */
	public static ItemSequence getInstance(
			Object obj)
			throws IOException
	{
		// Accepts DER bytes or an ASN1ItemSequence. The latter is wrapped without being copied.
		if (obj instanceof byte[])
		{
			return new ItemSequence((byte[])obj);
		}

		if (obj instanceof ASN1ItemSequence)
		{
			return new ItemSequence((ASN1ItemSequence)obj);
		}

		throw new IllegalArgumentException("unknown object.");
	}

	/**
	 * Return a FieldSet content of this ItemSequence Object in the position of indicated index.
     */
	public FieldSet getItem(
			int index)
	{
		// The index is passed straight to the underlying sequence, so valid values run from 0 to
		// getSize()-1. Each call creates a new FieldSet wrapper.
		return new FieldSet(items.getItem(index));
	}

	/**
     * Return a byte[] encoding of this ItemSequence Object
     */
	public byte[] getEncoded()
	{
	    return items.getDEREncoded();
	}

	/**
	 * @return the size of ItemSequence
	 */
	public int getSize()
	{
		// Element count of the wrapped sequence, which is the upper bound for getItem indexes.
		return items.getSize();
	}
}
