package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.cmptype.ASN1ItemSequence;

import java.io.IOException;

/**
 * ItemSequenceAlt ASN1Sequence to ItemSequenceAlt Object
 */
public class ItemSequenceAlt implements PKIBody{
	/**
	 * ASN1Object to ItemSequenceAlt Object
	 */
	ASN1ItemSequence items;

	/**
	 * constructor
	 * @param items is ASN1ItemSequence
	 */
	ItemSequenceAlt(
			ASN1ItemSequence items)
	{
	    this.items = items;
	}

	/**
	 * To DER Encoding ItemSequenceAlt Object
	 * @param encoded is ItemSequenceAlt to byte[] Object
	 * @throws IOException if its input byte[] does not conform to the SC DER format
	 */
	ItemSequenceAlt(
		byte[] encoded)
		throws IOException
	{
		this(
		ASN1ItemSequence.getInstance(
						new ASN1InputStream(encoded).readObject()));
	}

	/**
	 * @param obj Object to ItemSequenceAlt instance Object
	 * @return a ItemSequenceAlt instance.
	 * @throws IOException If its parameter Object does not conform to the SC DER format
	 */
	public static ItemSequenceAlt getInstance(
			Object obj)
			throws IOException
	{
		// Accepts DER bytes or an ASN1ItemSequence, the same input type ItemSequence takes; any
		// other type raises IllegalArgumentException.
		if (obj instanceof byte[])
		{
			return new ItemSequenceAlt((byte[])obj);
		}

		if (obj instanceof ASN1ItemSequence)
		{
			return new ItemSequenceAlt((ASN1ItemSequence)obj);
		}

		throw new IllegalArgumentException("unknown object.");
	}

	/**
	 * Return a FieldSet content of this ItemSequenceAlt Object in the position of indicated index.
     */
	public FieldSet getItem(
			int index)
	{
		// The index goes to the wrapped sequence as given, with valid values from 0 to
		// getSize()-1. A new FieldSet is created on each call.
		return new FieldSet(items.getItem(index));
	}

	/**
     * Return a byte[] encoding of this ItemSequenceAlt Object
     */
	public byte[] getEncoded()
	{
	    return items.getDEREncoded();
	}

	/**
	 * @return the size of ItemSequenceAlt
	 */
	public int getSize()
	{
		// Number of items in the wrapped sequence.
		return items.getSize();
	}
}
