package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.cmpbody.ASN1RevDetails;
import com.soltato.jcaos.exception.ParsingException;

import java.io.IOException;

/**
 * RevDetails ASN1Sequence to RevDetails Object
 */
public class RevDetails {
	/**
	 * ASN1Object to RevDetails Object.
	 */
	ASN1RevDetails details;

	/**
	 * constructor
	 * @param details is ASN1RevDetails
	 */
	RevDetails(
			ASN1RevDetails details)
	{
	    this.details = details;
	}

	/**
	 * To DER Encoding RevDetails Object.
	 * @param encoded is RevDetails to byte[] Object
	 * @throws IOException if its input byte[] does not conform to the SC DER format
	 */
	RevDetails(
		byte[] encoded)
		throws IOException
	{
		this(
		ASN1RevDetails.getInstance(
						new ASN1InputStream(encoded).readObject()));
	}

	/**
	 * @param obj Object to RevDetails instance Object
	 * @return a RevDetails instance Object.
	 * @throws IOException If its parameter Object does not conform to the SC DER format
	 */
	public static RevDetails getInstance(
			Object obj)
			throws IOException
	{
		if (obj instanceof byte[])
			return new RevDetails((byte[])obj);

		if (obj instanceof ASN1RevDetails)
			return new RevDetails((ASN1RevDetails)obj);

		throw new IllegalArgumentException("unknown object.");
	}
	/**
     * Return a byte[] encoding of this RevDetails Object.
     */
	public byte[] getEncoded()
	{
	    return details.getDEREncoded();
	}

	/**
	 * Return certDetails contained RevDetails.
	 */
	public CertTemplate getCertDetails()
	{
		// Each call creates a new CertTemplate around the same ASN.1 certDetails object.
		return new CertTemplate(details.getCertDetails());
	}

	/**
	 * to check the RevocationReason
	 * @return ReasonFlags
	 * @throws ParsingException if all of reasonFlags are not set, or unknown flag is set
	 */
	public int getRevocationReason() throws ParsingException
	{
		// Bits are tested in a fixed order starting at 0x40 of the first byte, so when several
		// flags are set the first match wins, e.g. 0x48 gives keyCompromise. The 0x80 bit of the
		// first byte is never tested.
		byte[] revocationReason = details.getRevocationReason().getBytes();

		if((revocationReason[0] & 0x40) != 0)
			return CMPInformation.ReasonFlags_keyCompromise;

		if((revocationReason[0] & 0x20) != 0)
			return CMPInformation.ReasonFlags_cACompromise;

		if((revocationReason[0] & 0x10) != 0)
			return CMPInformation.ReasonFlags_affiliationChanged;

		if((revocationReason[0] & 0x08) != 0)
			return CMPInformation.ReasonFlags_superseded;

		if((revocationReason[0] & 0x04) != 0)
			return CMPInformation.ReasonFlags_cessationOfOperation;

		if((revocationReason[0] & 0x02) != 0)
			return CMPInformation.ReasonFlags_certificateHold;

		if((revocationReason[0] & 0x01) != 0)
			return CMPInformation.ReasonFlags_privilegeWithdrawn;

		// The length check guards the second byte, where only the 0x80 bit, mapped to
		// aACompromise, is examined.
		if(revocationReason.length>1 && ((revocationReason[1] & 0x80) != 0))
			return CMPInformation.ReasonFlags_aACompromise;

		// Reached when none of the tested bits is set.
		throw new ParsingException("Unknown reasongFlag is setted.");
	}
}
