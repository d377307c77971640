package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.cmptype.ASN1StatusInfo;

import java.io.IOException;

/**
 * Wraps an ASN1StatusInfo and exposes only its encoding and its failure info.
 */
public class PKIStatusInfo2 {

	ASN1StatusInfo status;

	PKIStatusInfo2(ASN1StatusInfo status)
	{
		this.status = status;
	}

	PKIStatusInfo2(byte[] encoded) throws IOException
	{
		this(ASN1StatusInfo.getInstance(
				new ASN1InputStream(encoded).readObject()));
	}

	/**
	 * @param obj Object to PKIStatusInfo2 instance Object
	 * @return a PKIStatusInfo2 instance.
	 * @throws IOException If its parameter Object does not conform to the SC DER format
	 */
	public static PKIStatusInfo2 getInstance(Object obj) throws IOException
	{
		if (obj instanceof byte[])
			return new PKIStatusInfo2((byte[])obj);

		if (obj instanceof ASN1StatusInfo)
			return new PKIStatusInfo2((ASN1StatusInfo)obj);

		throw new IllegalArgumentException("unknown object.");
	}

	/**
     * Return a byte[] encoding of this PKIStatusInfo2 Object.
     */
	public byte[] getEncoded()
	{
	    return status.getDEREncoded();
	}

	/**
	 * Returns null for any status type other than 1. The failure info integer is narrowed with
	 * intValue(), so only values that fit in an int keep all their bits.
	 */
	public PKIFailureInfo getFailInfo()
    {
    	// type 1 carries the failure info value
    	if(status.getType() == 1)
    		return PKIFailureInfo.getInstance(status.getFailInfo().getValue().intValue());
    	else
    		return null;

    }

}
