/*
 * Parses a DER-encoded X.509 extensions SEQUENCE from a byte array at a given offset and keeps the
 * values of the extensions it recognizes. The constructor calls dExtensions, which steps through
 * the outer SEQUENCE by calling dExtension once per entry and adding up the bytes each call
 * consumed. dExtension compares the bytes after each entry's SEQUENCE header with patterns held in
 * KSOid, skips a leading BOOLEAN where the branch checks for one, and copies the OCTET STRING
 * contents into a field. An entry that matches no pattern is skipped by its header plus its
 * declared length.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

public final class KSX509Extension {

	/**
	 * Stays null when no certificate-policies entry was parsed; KSX509Util checks for null before
	 * it reads policyBytes.
	 */
	public KSCertificatePolicies certificatePolicies;
	
	/**
	 * Each array holds its own copy of the OCTET STRING contents of its extension, or null if that
	 * extension was not seen; a repeated extension overwrites the earlier copy.
	 */
	private byte[] authorityKeyIdentifier;
	private byte[] subjectKeyIdentifier;
	private byte[] keyUsage;
	public byte[] subjectAltName;
	private byte[] issuerAltName;
	private byte[] crlDistributionPoint;
	private byte[] authorityInfoAccess;

	/**
	 * Returns the number of bytes consumed, counted from offset, so dExtensions can advance to the
	 * next entry.
	 */
	public int dExtension (byte[] c, int offset) throws RSKSWException {
		
		KSDerType inner_der = KSDer.dSEQUENCE(c, offset);
		 
		// nByteRet starts just past the SEQUENCE header, where the OID element begins.
		int nByteRet = inner_der.ret;

		// The match is a raw byte comparison against the KSOid pattern. After a match the cursor
		// moves forward by that pattern's full length.
		if (0 == KSDer.byteCompare(KSOid.authorityKeyIdentifier, 0, c, offset+nByteRet, KSOid.authorityKeyIdentifier.length)) {
			
			nByteRet += KSOid.authorityKeyIdentifier.length;
			
			KSDerType out = KSDer.dOCTETSTRING(c, offset+nByteRet);
			nByteRet += out.ret;

			authorityKeyIdentifier = new byte[out.dest.length];
			System.arraycopy(out.dest, 0, authorityKeyIdentifier, 0, out.dest.length);
			return nByteRet;
			
		} else if (0 == KSDer.byteCompare(KSOid.subjectKeyIdentifier, 0, c, offset+nByteRet, KSOid.subjectKeyIdentifier.length)) {
			nByteRet += KSOid.subjectKeyIdentifier.length;

			KSDerType out = KSDer.dOCTETSTRING(c, offset+nByteRet);
			nByteRet += out.ret;

			subjectKeyIdentifier = new byte[out.dest.length];
			System.arraycopy(out.dest, 0, subjectKeyIdentifier, 0, out.dest.length);
			return nByteRet;
			
		} else if (0 == KSDer.byteCompare(KSOid.keyUsage, 0, c, offset+nByteRet, KSOid.keyUsage.length)) {
			nByteRet += KSOid.keyUsage.length;

			// Peeks at the next tag so that an optional BOOLEAN, the critical flag, is decoded
			// only to step over it. Reading past the array end throws
			// ArrayIndexOutOfBoundsException rather than RSKSWException. The two identifier
			// branches above make no such check.
			if (c[offset+nByteRet] == KSDer.DERTYPE_BOOLEAN) {
				KSDerType out = KSDer.dBOOLEAN(c, offset+nByteRet);
				nByteRet += out.ret;
			}

			KSDerType out = KSDer.dOCTETSTRING(c, offset+nByteRet);
			nByteRet += out.ret;

			keyUsage = new byte[out.dest.length];
			System.arraycopy(out.dest, 0, keyUsage, 0, out.dest.length);
			return nByteRet;
			
		} else if (0 == KSDer.byteCompare(KSOid.certificatePolicies, 0, c, offset+nByteRet, KSOid.certificatePolicies.length)) {
			nByteRet += KSOid.certificatePolicies.length;

			if (c[offset+nByteRet] == KSDer.DERTYPE_BOOLEAN) {
				KSDerType out = KSDer.dBOOLEAN(c, offset+nByteRet);
				nByteRet += out.ret;
			}

			KSDerType out = KSDer.dOCTETSTRING(c, offset+nByteRet);
			nByteRet += out.ret;

			// The policies value is handed to KSCertificatePolicies for further parsing instead of
			// being kept as raw bytes.
			this.certificatePolicies = new KSCertificatePolicies(out.dest);
			return nByteRet;
			
		} else if (0 == KSDer.byteCompare(KSOid.subjectAltName, 0, c, offset+nByteRet, KSOid.subjectAltName.length)) {

			nByteRet += KSOid.subjectAltName.length;

			if (c[offset+nByteRet] == KSDer.DERTYPE_BOOLEAN) {
				KSDerType out = KSDer.dBOOLEAN(c, offset+nByteRet);
				nByteRet += out.ret;
			}

			KSDerType out = KSDer.dOCTETSTRING(c, offset+nByteRet);
			nByteRet += out.ret;

			subjectAltName = new byte[out.dest.length];
			System.arraycopy(out.dest, 0, subjectAltName, 0, out.dest.length);
			return nByteRet;
			
		} else if (0 == KSDer.byteCompare(KSOid.issuerAltName, 0, c, offset+nByteRet, KSOid.issuerAltName.length)) {

			nByteRet += KSOid.issuerAltName.length;

			if (c[offset+nByteRet] == KSDer.DERTYPE_BOOLEAN) {
				KSDerType out = KSDer.dBOOLEAN(c, offset+nByteRet);
				nByteRet += out.ret;
			}

			KSDerType out = KSDer.dOCTETSTRING(c, offset+nByteRet);
			nByteRet += out.ret;

			issuerAltName = new byte[out.dest.length];
			System.arraycopy(out.dest, 0, issuerAltName, 0, out.dest.length);
			return nByteRet;
			
		} else if (0 == KSDer.byteCompare(KSOid.crlDistributionPoint, 0, c, offset+nByteRet, KSOid.crlDistributionPoint.length)) {

			nByteRet += KSOid.crlDistributionPoint.length;

			if (c[offset+nByteRet] == KSDer.DERTYPE_BOOLEAN) {
				KSDerType out = KSDer.dBOOLEAN(c, offset+nByteRet);
				nByteRet += out.ret;
			}

			KSDerType out = KSDer.dOCTETSTRING(c, offset+nByteRet);
			nByteRet += out.ret;

			crlDistributionPoint = new byte[out.dest.length];
			System.arraycopy(out.dest, 0, crlDistributionPoint, 0, out.dest.length);
			return nByteRet;
			
		} else if (0 == KSDer.byteCompare(KSOid.authorityInfoAccess, 0, c, offset+nByteRet, KSOid.authorityInfoAccess.length)) {

			nByteRet += KSOid.authorityInfoAccess.length;

			if (c[offset+nByteRet] == KSDer.DERTYPE_BOOLEAN) {
				KSDerType out = KSDer.dBOOLEAN(c, offset+nByteRet);
				nByteRet += out.ret;
			}

			KSDerType out = KSDer.dOCTETSTRING(c, offset+nByteRet);
			nByteRet += out.ret;

			authorityInfoAccess = new byte[out.dest.length];
			System.arraycopy(out.dest, 0, authorityInfoAccess, 0, out.dest.length);
			return nByteRet;
		}

		// unknown extension: skip the whole sequence
		return nByteRet + inner_der.len;
	}

	/**
	 * Loops until the consumed count covers the header plus the declared content length, then
	 * returns that count. For example, a 2-byte header with 20 content bytes holding two 10-byte
	 * entries moves nOffsetOut through 2, 12 and 22, and the loop stops at 22 >= 20 + 2.
	 */
	public int dExtensions(byte[] c, int offset) throws RSKSWException {
		
		KSDerType der = KSDer.dSEQUENCE(c, offset);
		// totalret stays 0, so both the stop test and the result depend on nOffsetOut alone.
		int totalret = 0;
		int ret = der.len;
		int nOffsetOut = der.ret;
		
		while(true) {
			
			nOffsetOut += dExtension(c, offset+nOffsetOut);

			// A negative position, such as one caused by int overflow of the running sum, is
			// rejected with RSKSWException.
			if (offset+nOffsetOut < 0)
				throw new RSKSWException(KSBigInt.decode(""));
			  
			// Because the test is >= rather than ==, an entry that runs past the declared end
			// still ends the loop.
			if (nOffsetOut - totalret >= ret+der.ret)
				break;
		}

		
		return nOffsetOut - totalret;
	}
	
	/**
	 * All parsing happens here. Afterwards ret holds the byte length of the whole extensions
	 * block, starting at offset.
	 */
	public KSX509Extension(byte[] c, int offset) throws RSKSWException {
		
		ret = dExtensions(c, offset);

	}

	public int ret;

}
