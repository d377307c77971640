/*
 * Formats the fields of a parsed certificate, inherited from KSX509, for display and lookup. It
 * produces dates, serial numbers, distinguished-name strings and bytes, policy codes and OIDs,
 * public-key hex and PEM text. The byte-array constructor lets KSX509 parse the input and keeps a
 * private copy of it for getCert and getPEMCert. The DN builders share one separator and a set of
 * per-attribute prefixes held in private fields. Policy and alternative-name lookups read the
 * extension object built during parsing.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWSidManager;
import com.dalleria.ksw.RSKSWUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public final class KSX509Util extends KSX509 {

	/**
	 * how selects the format: 0 returns the raw notAfter text, 1 to 3 pass it through getInnerDate
	 * with a separator argument, and any other value returns an empty string.
	 */
	public String getDateAfter(int how) {
		if (how == 0)
			return new String(notAfter);
		else if (how == 1) {
			
			return getInnerDate(new String(notAfter), KSBigInt.decode(""));
			
		} else if (how == 2) {
			
			return getInnerDate(new String(notAfter), RSKSWSidManager.decode(""));
			
		} else if (how == 3) {
			
			return getInnerDate(new String(notAfter), KSBigInt.decode(""));
			
		}
		else
			return "";
	}
	/**
	 * The result comes straight from RSKSWUtils.diffTime, called with t's default-charset bytes
	 * and the raw notAfter bytes.
	 */
	public int getRemain(String t) {
		return RSKSWUtils.diffTime(t.getBytes(), notAfter);
	}
	public byte[] getCn(KSX501Name name) throws UnsupportedEncodingException {
		return name.cn;
	}
	public String getSerialNumberHex() {
		return KSHex.encodeLower(this.serialNumber);
	}
	/**
	 * super(original) does the parsing first, so a parse failure throws before the copy is made.
	 */
	public KSX509Util(byte[] original) throws RSKSWException {
		super(original);

		certificateBytes = new byte[original.length];
		System.arraycopy(original, 0, certificateBytes, 0, original.length);
	}
	
	/**
	 * These private fields are set only here and are shared by getDnByteArray, getDn and
	 * getDnUtf8.
	 */
	private String separator = "";
	private String cnPrefix = "";
	private String ouPrefix = "";
	private String oPrefix = "";
	private String cPrefix = "";
	
	public String getSerialNumberInt() {
		return "" + this.serialNumberValue;
	}
	public String getNotAfter() {
		String pszNotAfter = getDateAfter(0);
		int nYear, nMonth, nDay, nHour, nMinute, nSecond;
		// A 15-character value is read as GeneralizedTime with a four-digit year
		// (YYYYMMDDHHMMSSZ). Any other length is read as UTCTime (YYMMDDHHMMSSZ), whose two-digit
		// year first gets a prefix string from RSKSWSidManager.decode. Non-digit text makes
		// Integer.parseInt throw NumberFormatException.
		if (pszNotAfter.length() == 15) {
			nYear = Integer.parseInt(pszNotAfter.substring(0,4));
			nMonth = Integer.parseInt(pszNotAfter.substring(4,6));
			nDay = Integer.parseInt(pszNotAfter.substring(6,8));
			nHour = Integer.parseInt(pszNotAfter.substring(8,10));
			nMinute = Integer.parseInt(pszNotAfter.substring(10,12));
			nSecond = Integer.parseInt(pszNotAfter.substring(12,14));
		}
		else {
			nYear = Integer.parseInt(RSKSWSidManager.decode("")+pszNotAfter.substring(0,2));
			nMonth = Integer.parseInt(pszNotAfter.substring(2,4));
			nDay = Integer.parseInt(pszNotAfter.substring(4,6));
			nHour = Integer.parseInt(pszNotAfter.substring(6,8));
			nMinute = Integer.parseInt(pszNotAfter.substring(8,10));
			nSecond = Integer.parseInt(pszNotAfter.substring(10,12));
		}
		return RSKSWUtils.getTranslator().TranslateDate(nYear, nMonth, nDay, nHour, nMinute, nSecond);
	}
	
	/**
	 * Splits the date at the same positions as getNotAfter but keeps only year, month and day, so
	 * the time of day is dropped.
	 */
	public String getInnerDate(String fromdate, String delim) {
		String year, month, day;
		
		if (fromdate.length() == 15) {
			
			year =  fromdate.substring(0, 4);
			month = fromdate.substring(4, 6);
			day =   fromdate.substring(6, 8);
			
		} else {
			year =  RSKSWSidManager.decode("") + fromdate.substring(0, 2);
			month = fromdate.substring(2, 4);
			day =   fromdate.substring(4, 6);
		}
		
		return year + KSBigInt.decode("")+ month + RSKSWSidManager.decode("") + day;
	}
	
	public String getSubjectOu() {
		// The length check below stops substring from getting a negative end index when the
		// subject has no OU values.
		String tempOu = getOu(subject, "");
		/* 마지막 한 글자를 제거한다. */
		return tempOu.length() == 0 ? tempOu : tempOu.substring(0, tempOu.length() - 1 );
	}
	
	public String getDateBefore(int how) {
		if (how == 0)
			return new String(notBefore);
		else if (how == 1) {
			return getInnerDate(new String(notBefore), KSBigInt.decode(""));
		} else if (how == 2) {
			return getInnerDate(new String(notBefore), RSKSWSidManager.decode(""));
		} else if (how == 3) {
			return getInnerDate(new String(notBefore), KSBigInt.decode(""));
		}
		else
			return "";
	}
	
	public KSX509Util() {
		super();
	}
	
	public boolean isGPKI() 
	{
		// The issuer O value is compared against a fixed set of names. An encoding failure counts
		// as no match.
		boolean gpki = false;
		try 
		{
			String orgName = getIssuerOrg();
			if(KSBigInt.decode("").equals(orgName)
					|| "".equals(orgName)
					|| RSKSWSidManager.decode("").equals(orgName)
					|| KSBigInt.decode("").equals(orgName))					
				gpki = true;
		} 
		catch (UnsupportedEncodingException x) 
		{
			gpki = false;
		}
	
		return gpki; 
	}

	public String getCname(KSX501Name name) throws UnsupportedEncodingException {
		return new String(getCn(name));
	}
	public String getVersion() {
		return RSKSWSidManager.decode("")+version;
	}
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
	/**
	 * Turns DER OID content bytes into dotted-decimal text. Each arc is built 7 bits at a time and
	 * is complete at the first byte whose high bit is clear.
	 */
	public String getOID(byte[] t) {
		StringBuffer s = new StringBuffer();
    	long tag = 0;
    	BigInteger tagBig = null;
    	boolean bFirst = true;
    	
    	for (int i = 0; i != t.length; i++) {
    		
    		int b = t[i] & 0xff;
    		// integer value
    		if (tag <  (1L << 55)) {
    			tag = tag * 128 + (b & 0x7f);
    			// not end value
        		if ((b&0x80) != 0)
        			continue;
    		} else { // 큰 값
    			if (tagBig == null)
    				tagBig = BigInteger.valueOf(tag);
    			tagBig = tagBig.shiftLeft(7).or(BigInteger.valueOf(b&0x7f));
    			// not end value
        		if ((b&0x80) != 0)
        			continue;
    			s.append('.');
    			s.append(tagBig);
    			tagBig = null;
    			tag = 0;
    			continue;
    		}
			
    		// The first encoded value holds two arcs. For bytes 2A 86 48, 42 / 40 = 1 gives "1"
    		// and 42 - 40 = 2, then 6 * 128 + 72 = 840 gives "1.2.840".
    		if (bFirst) {
    			int x = (int)tag / 40;
    			switch (x)
	    		{
    			case 0:
    				s.append('0');
	    			break;
    			case 1:
    				s.append('1');
	    			tag -= 40;
	    			break;
    			default:
    				s.append('2');
	    			tag -= 80;
	    			break;
    			}
        		bFirst = false;
    		}
    		s.append('.');
    		s.append(tag);
    		tag = 0;
    	}
    	return s.toString();
	}
	
	/**
	 * OU values are written from the last stored to the first, each followed by msg. For ou = [A,
	 * B] and msg "/", the result is "B/A/".
	 */
	public String getOu(KSX501Name name, String msg) {
		StringBuffer s = new StringBuffer();
		
		for (int i = name.ouCount - 1; i >= 0; i--)
			s.append(new String(name.ou[i]) + msg);
		
		return s.toString();
	}
	
	public String getOu(KSX501Name name, String prefixmsg, String sufmsg) throws UnsupportedEncodingException {
		StringBuffer s = new StringBuffer();
		
		for (int i = name.ouCount - 1; i >= 0; i--)
			s.append(new String(name.ou[i]) + sufmsg);
		
		return s.toString();
	}

	/**
	 * Returns the trailing len bytes of the subjectAltName value, or empty bytes when that
	 * extension is absent.
	 */
	public byte[] getVidMsg() {
		byte[] altname = getSubjectAltName();
		
		if (altname == null)
			return "".getBytes();

		// len is 20 or 32 depending on the signature-algorithm checks, and 0 when neither matches.
		// An altname shorter than len makes arraycopy throw.
		int len = (getSignatureAlgorithm() == "" ? 20 : (getSignatureAlgorithm() == "" ? 32 : 0));
		byte[] tmp = new byte[len];
		System.arraycopy(altname, altname.length - len, tmp, 0, len);
		return tmp;
	}
	public String getPolicyCode() {
		// Without a policies extension the method returns an empty string instead of dereferencing
		// null.
		if (extension.certificatePolicies == null)
			return "";
		return KSHex.encodeLower(extension.certificatePolicies.policyBytes);
	}
	public byte[] getIssuerDer() {
		return issuerBytes;
	}
	public String getSubjectNameOnly() {
		if (subject.cn == null)
			return "";
		return new String(subject.cn);
	}
	public String getIssuerDn() {
		return getDn(issuer);
	}
	/**
	 * When no policies extension exists, null is passed on to TranslatePolicy.
	 */
	public String getPolicy() throws RSKSWException {
		byte[] oid = null;
		if (extension.certificatePolicies != null)
			oid = 	extension.certificatePolicies.policyBytes;
		return RSKSWUtils.getTranslator().TranslatePolicy(oid);
	}
	public String getSubjectOrg() throws UnsupportedEncodingException {
		return getOrg(subject);
	}
	/**
	 * An encoding failure becomes a null return instead of an exception; the other Utf8 and
	 * ByteArray wrappers do the same.
	 */
	public String getSubjectDnUtf8() {
		try {
			return getDnUtf8(subject);
		} catch (UnsupportedEncodingException x) {
			return null;
		}
	}
	public String getPolicyOID() {
		if (extension.certificatePolicies == null)
			return "";
		else
			return getOID(extension.certificatePolicies.policyBytes);
	}
	public byte[] getSubjectPublicKey_ByteArray()
	{
		return publicKey;
	}
	public String getSubjectOu(String msg, String suf) throws UnsupportedEncodingException {
		return getOu(subject, suf);
	}
	public byte[] getSubjectDnByteArray() {
		try {
			return getDnByteArray(subject);
		} catch (UnsupportedEncodingException x) {
			return null;
		}
	}
	public byte[] getSubjectAltName() {
		return extension.subjectAltName;
	}
	public String getOrg(KSX501Name name) throws UnsupportedEncodingException {
		return new String(name.o);
	}
	public String getSubjectOu(String msg) throws UnsupportedEncodingException {
		return getOu(subject, msg, "");
	}
	public byte[] getSubjectDer() {
		return subjectBytes;
	}
	public byte[] getSerialNumberDer() {
		return serialNumberEncoded;
	}
	public byte[] getPublickeyDer() {
		return this.publicKey;
	}
	public KSPkcs1PublicKey getPkcs1PublicKey() throws RSKSWException {
		return new KSPkcs1PublicKey(this.publicKey);
	}
	public String getIssuerNameOnly() {
		if (issuer.cn == null)
			return "";
		return new String(issuer.cn);
	}
	public byte[] getSubjectPublicKeyDer() {
		return publicKey;
	}
	
	public String getSubjectDn() {
		return getDn(subject);	
	}
	public String getIssuerDnUtf8() {
		try {
			return getDnUtf8(this.issuer);
		} catch (UnsupportedEncodingException x) {
			return null;
		}
	}
	public String getSubjectPublicKey() {
        return KSHex.encodeLower(this.publicKey);		
   }
	public byte[] getIssuerDnByteArray() {
		try {
			return getDnByteArray(this.issuer);
		} catch (UnsupportedEncodingException x) {
			return null;
		}
	}

	
	
	 public byte[] getOIDBytes() {
	     if (extension.certificatePolicies == null)
	    	 return null;
	     return extension.certificatePolicies.policyBytes;	     
	  }
	 
	public String getIssuerOrg() throws UnsupportedEncodingException {
		return getOrg(issuer);
	}
	
	/**
	 * Writes cn, each OU, o and c in that order, each after its prefix and with the separator
	 * between parts. A null cn, o or c throws NullPointerException at its .length.
	 */
	public byte[] getDnByteArray(KSX501Name name) throws UnsupportedEncodingException {

        ByteArrayOutputStream t = new ByteArrayOutputStream(200);
        int n;
        
        n = cnPrefix.getBytes().length;
        t.write(cnPrefix.getBytes(), 0, n);
        
        n = name.cn.length;
        t.write(name.cn, 0, n);
        
        n = separator.getBytes().length;
        t.write(separator.getBytes(), 0, n);
        
        // Reverse OU order, matching getDn and getOu.
        for (int i = name.ouCount - 1; i >= 0; i--)
        {
        	n = ouPrefix.getBytes().length;
	        t.write(ouPrefix.getBytes(), 0, n);
        
	        n = name.ou[i].length;
	        t.write(name.ou[i], 0, n);
	        
	        n = separator.getBytes().length;
	        t.write(separator.getBytes(), 0, n);
        }
        
        n = oPrefix.getBytes().length;
        t.write(oPrefix.getBytes(), 0, n);
        
        n = name.o.length;
        t.write(name.o, 0, n);
        
        n = separator.getBytes().length;
        t.write(separator.getBytes(), 0, n);
        
        n = cPrefix.getBytes().length;
        t.write(cPrefix.getBytes(), 0, n);
        
        n = name.c.length;
        t.write(name.c, 0, n);
        
        return t.toByteArray();
	}
	
	/**
	 * Uses the same order as getDnByteArray but without prefixes. Locality and state are appended
	 * only when present, each after the separator and its own label.
	 */
	public String getDn(KSX501Name name) {
		
		StringBuffer s = new StringBuffer();
		s.append(new String(name.cn) + separator);
        
        for (int i = name.ouCount - 1; i >= 0; i--)
			s.append(new String(name.ou[i]) + separator);
		
		s.append(new String(name.o) + separator);
		s.append(new String(name.c));
		
		if (name.l != null)
			s.append(separator + KSBigInt.decode("") + new String(name.l));		
		if (name.st != null)
			s.append(separator + RSKSWSidManager.decode("") + new String(name.st));
		
		return s.toString();
	}
	
	/**
	 * Set only by the byte-array constructor. After the no-argument constructor it stays null, so
	 * getCert and getPEMCert see null.
	 */
	private byte[] certificateBytes = null;
	
	public byte[] getCert() {
		return certificateBytes;
	}
	
	// Decodes UTF-8 bytes; a missing value stays "null"
	private static String utf8(byte[] b) throws UnsupportedEncodingException {
		return b == null ? "null" : new String(b, "UTF-8");
	}
	
	/**
	 * Unlike getDn, this leaves out locality and state.
	 */
	public String getDnUtf8(KSX501Name name) throws UnsupportedEncodingException {
		StringBuffer s = new StringBuffer();
		s.append(utf8(name.cn) + separator);
		
        for (int i = name.ouCount - 1; i >= 0; i--)
			s.append(utf8(name.ou[i]) + separator);
		
		s.append(utf8(name.o) + separator);
		s.append(utf8(name.c));
		
		return s.toString();
	}
	/**
	 * PEM-encodes the stored copy of the original input bytes, not a re-encoding of the parsed
	 * fields.
	 */
	public String getPEMCert() throws RSKSWException {
		return KSPem.encode("", certificateBytes);
	}
}
