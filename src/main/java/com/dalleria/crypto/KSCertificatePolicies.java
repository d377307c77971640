/*
 * Parses a certificatePolicies extension value and keeps the content bytes of the first policy's
 * OID.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.PolicyInformation;

/** The certificatePolicies extension: policyBytes holds the content octets of the first policy's OID. */
public final class KSCertificatePolicies {
	public byte[] policyBytes;

	public KSCertificatePolicies(byte[] extnValue) throws RSKSWException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(extnValue);
			byte[] oid = PolicyInformation.getInstance(seq.getObjectAt(0)).getPolicyIdentifier().getEncoded();
			// Skipping 2 bytes drops the tag and a one-byte length, as DER uses for OIDs under 128
			// content bytes; e.g. 06 02 2A 03 for 1.2.3 leaves 2A 03.
			policyBytes = new byte[oid.length - 2];
			System.arraycopy(oid, 2, policyBytes, 0, policyBytes.length);
		} catch (Exception e) {
			throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_CERT);
		}
	}
}
