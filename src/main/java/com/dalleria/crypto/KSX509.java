/*
 * Parses a DER-encoded X.509 certificate from a byte array into fields for version, serial number,
 * issuer, validity, subject, public key, unique IDs, extensions and signature. The constructor
 * checks the ASN prefix, then CertificateStructure walks the outer SEQUENCE through
 * dTBSCertificate, dSignatureAlgorithm and dSignatureValue. Each d-method that returns an int
 * takes the source array and an offset, stores what it decodes in fields and returns the bytes it
 * consumed, which the caller adds to its position, so the calls must follow the certificate's
 * field order. KSX501Name decodes issuer and subject, and validity times are shifted by 9 hours
 * before being stored.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWSidManager;
import com.dalleria.ksw.RSKSWUtils;

public class KSX509 {
    protected KSX501Name issuer ;
    protected byte[] serialNumber ;
    protected String signatureAlgorithm = "" ;
    protected byte[] publicKeyAlgorithm ;
    protected byte[] publicKey  ;
    protected int version ;
    protected int serialNumberValue ;
    public  KSX501Name subject ;
    protected byte[] issuerBytes ;
    protected byte[] subjectBytes ;
    public static final String SignatureAlgorithmSha256Rsa = "" ;
    public static final String SignatureAlgorithmShaRsa = "" ;
    public static final String SignatureAlgorithmMd5Rsa = "" ;
    protected byte[] serialNumberEncoded ;
    public byte[] notAfter ;
    protected byte[] notBefore;
    private byte[] subjectUniqueId ;
    private byte[] signatureValue ;
    private byte[] issuerUniqueId ;
    protected KSX509Extension  extension ;
    /**
     * Matches the bytes at offset against three signature OID constants and consumes only that
     * constant's length; anything else is skipped as one whole SEQUENCE and leaves
     * signatureAlgorithm empty.
     */
    public int dSignature(byte[] source, int offset) throws RSKSWException {
        int pos = offset ;
        if ( KSDer.byteCompare(KSOid.SHA1WithRSAEncryption, 0, 
                source, pos, KSOid.SHA1WithRSAEncryption.length) == 0) {
            signatureAlgorithm = SignatureAlgorithmShaRsa ;
            return KSOid.SHA1WithRSAEncryption.length ;
        }
        else if ( KSDer.byteCompare(KSOid.SHA256WithRSAEncryption, 0, 
                source, pos, KSOid.SHA256WithRSAEncryption.length) == 0) {
            signatureAlgorithm = SignatureAlgorithmSha256Rsa ;
            return KSOid.SHA256WithRSAEncryption.length ;
        }
        else if ( KSDer.byteCompare(KSOid.MD5WithRSAEncryption, 0, 
                source, pos, KSOid.MD5WithRSAEncryption.length) == 0) {
            signatureAlgorithm = SignatureAlgorithmMd5Rsa ;
            return KSOid.MD5WithRSAEncryption.length ;
        }
        else {
            signatureAlgorithm =  "" ;
            KSDerType type = KSDer.dSEQUENCE(source, offset) ;
            return type.ret+type.len ;
        }
    }
    /**
     * Reads the TBSCertificate SEQUENCE header, then the fields in certificate order, each call
     * advancing pos by what it consumed. Up to three optional context-specific fields follow while
     * the bytes consumed from offset stay below the SEQUENCE content length.
     */
    public int dTBSCertificate(byte[] source, int offset) throws RSKSWException {
        KSDerType type  ;
        int len, pos = offset ;
        type = KSDer.dSEQUENCE(source, pos) ;
        pos += type.ret ;
        len = type.len ;
        // The version is read only when the next tag is context-specific; otherwise it defaults to
        // 1.
        if (source[pos] == KSDer.DERTYPE_CONTEXTSPECIFIC ) {
            pos += dVersion(source, pos) ;
        }
        else version = 1 ;
        pos+=dSerialNumber(source, pos) ;
        pos+=dSignature(source, pos) ;
        pos+=dIssuer(source, pos) ;
        pos+=dValidity(source, pos) ;
        pos+=dSubject(source, pos) ;
        pos+=dSubjectPublicKeyInfo(source, pos) ;

        if ((pos-offset) < len ) {
            pos += dOptional(source, pos) ;
        }
        if ((pos-offset) < len ) {
            pos += dOptional(source, pos) ;
        }
        if ((pos-offset) < len ) {
            pos += dOptional(source, pos) ;
        }

        return pos-offset ;
    }
    /**
     * Reads a context-specific header and dispatches on its tag number: 1 is the issuer unique ID,
     * 2 the subject unique ID and 3 the extensions, whose length comes from KSX509Extension.ret;
     * any other tag throws.
     */
    public int dOptional(byte[] source, int offset) throws RSKSWException {
        int pos = offset ;
        KSDerType type = KSDer.dCONTEXTSPECIFIC(source, pos) ;
        pos += type.ret ;
        if( type.spec == 1 ) pos += dIssuerUniqueID(source, pos) ;
        else if ( type.spec == 2 ) pos += dSubjectUniqueID(source, pos) ;
        else if ( type.spec == 3 ) {
            KSX509Extension ext = new KSX509Extension(source, pos) ;
            extension = ext ;
            pos += ext.ret ;
        }
        else {
            throw new RSKSWException(KSHmacSha.decodeString("")) ;
        }
        return pos-offset ;
    }

    /**
     * Starts at offset 0: after the outer SEQUENCE header come the TBSCertificate, the signature
     * algorithm and the signature value, in that order.
     */
    public void CertificateStructure(byte[] source) throws RSKSWException {
        int pos =0 ;
        KSDerType type = KSDer.dSEQUENCE(source, pos) ;
        pos += type.ret ;
        pos += dTBSCertificate(source, pos) ;
        pos += dSignatureAlgorithm(source, pos) ;
        pos += dSignatureValue(source, pos) ;
    }

    /**
     * Requires context-specific tag 0 and stores the following INTEGER plus one, so an encoded 2
     * gives version 3; the return covers both headers and the integer.
     */
    public int dVersion( byte[] source, int offset ) throws RSKSWException {
        KSDerType type = KSDer.dCONTEXTSPECIFIC(source, offset) ;
        if ( type.spec != 0 ) {
            throw new RSKSWException(KSHmacSha.decodeString("")) ;
        }
        int pos = offset + type.ret ;
        type = KSDer.dINTEGER( source, pos) ;
        version = type.num+1 ;
        return pos + type.ret-offset ;
    }

    /**
     * KSX501Name reports how many bytes the name took, and exactly those bytes from offset are
     * also kept raw in issuerBytes.
     */
    public int dIssuer(byte[] source, int offset) throws RSKSWException {
        issuer = new KSX501Name( source, offset) ;
        int len = issuer.getNameLen();
        issuerBytes = new byte[len] ;
        System.arraycopy( source, offset, issuerBytes, 0, len) ;
        return issuer.getNameLen();
    }

    public KSX509(byte[] source) throws RSKSWException {
        if ( !RSKSWUtils.isAsnPrefix( source )) {
            throw new RSKSWException( RSKSWException.RSKSW_ERR_INVALID_CERT) ;
        }   
        CertificateStructure(source);
    }

    /**
     * serialNumber holds the INTEGER value bytes and serialNumberValue its int value, while
     * serialNumberEncoded copies the whole encoding from the tag on, whose length is the consumed
     * count type.ret.
     */
    public int dSerialNumber(byte[] source, int offset) throws RSKSWException {
        int len  ;
        KSDerType type = KSDer.dINTEGER(source, offset) ;
        serialNumber = type.dest ;
        serialNumberValue = type.num ;
        len = type.ret ;
        serialNumberEncoded = new byte[len] ;
        System.arraycopy( source, offset, serialNumberEncoded, 0, len) ;
        return len ;
    }

    public KSX509() {
    }

    /** Shifts a UTC or generalized time by 9 hours and reformats it. */
    private byte[] formatTime(byte[] source) {
        String time = new String(source);
        int timeOffset;
        int year, month, day, hour, minute, second;
        timeOffset= 9;  //UTC+9
        // A 15-character string is read as generalized time, YYYYMMDDHHMMSS then Z; any other
        // length is read as UTC time, YYMMDDHHMMSS, whose two-digit year is prefixed with a string
        // from RSKSWSidManager.decodeString before parsing.
        if(time.length() == 15) //GENERALIZED TIME
        {
            year  = Integer.parseInt(time.substring(0,4));
            month = Integer.parseInt(time.substring(4,6));
            day    = Integer.parseInt(time.substring(6,8));
            hour   = Integer.parseInt(time.substring(8,10));
            minute = Integer.parseInt(time.substring(10,12));
            second = Integer.parseInt(time.substring(12,14));
        }
        else                   //UTC TIME
        {
            year  = Integer.parseInt(RSKSWSidManager.decodeString("")+time.substring(0,2));
            month = Integer.parseInt(time.substring(2,4));
            day    = Integer.parseInt(time.substring(4,6));
            hour   = Integer.parseInt(time.substring(6,8));
            minute = Integer.parseInt(time.substring(8,10));
            second = Integer.parseInt(time.substring(10,12));
        }
        hour+= timeOffset ;
        int changeDateOffset = 0 ;
        // An hour past 23 wraps and carries one day: 16:30 becomes 25:30 and then 01:30 of the
        // next day.
        if ( hour >= 24) {
            hour -= 24 ;
            changeDateOffset = 1 ; 
        }
        int days;
        switch(month)
        {
        case 1 :
        case 3 :
        case 5 :
        case 7 :
        case 8 :
        case 10 :
        case 12 :
            days = 31         ;
            break;
        case 2 :
            // Years divisible by 400 get 29 days, other century years 28, other multiples of 4 get
            // 29 and the rest 28; 2000 gives 29, 1900 gives 28 and 2024 gives 29.
            days = (((year%4==0)&&(year%100==0)&&(year%400==0))?29:((year%4==0)&&(year%100==0)?28:(year%4==0?29:28)));
            break ;
        case 4 :
        case 6 :
        case 9 :
        case 11 :
        // Months 4, 6, 9 and 11, and any month outside 1 to 12, get 30 days.
        default :
            days = 30 ;
            break ;
        }
        boolean changeMonthOffset = false ;

        day += changeDateOffset ;
        // A carried day past the month's length rolls into the next month: 31 January at 20:00
        // becomes day 32, then day 1 of February.
        if ( (day-days) > 0 ) {
            changeMonthOffset = true ;
            day -= days ;
        }
        int changeYearOffset = 0 ;
        month += (changeMonthOffset == true ? 1: 0) ;
        // December rolls into January of the next year, so 31 December at 20:00 ends as 1 January
        // at 05:00 a year later.
        if ( (month-12)  > 0 ) {
            changeYearOffset  =1 ;
            month = 1 ;
        }
        year += changeYearOffset ;
        // Generalized time keeps four year digits and UTC time only the last two, matching the
        // input form.
        String yearString = (time.length()==15)?Integer.toString(year): Integer.toString(year%100);
        if(yearString.length()==1) yearString = ""+yearString;
        String monthString = Integer.toString(month);
        if(monthString.length()==1) monthString = ""+monthString;
        String dayString = Integer.toString(day);
        if(dayString.length()==1) dayString = ""+dayString;
        String hourString = Integer.toString(hour);
        if(hourString.length()==1) hourString = ""+hourString;
        String minString = Integer.toString(minute);
        if(minString.length()==1) minString = ""+minString ;
        String secondString= Integer.toString(second);
        if(secondString.length()==1) secondString = ""+secondString;

        String out =  yearString+monthString+dayString+hourString+minString+secondString+'Z';
        return out.getBytes();
    }

    /**
     * Reads the Validity SEQUENCE header, then notBefore and notAfter, each tagged as UTCTime or
     * GeneralizedTime; any other tag throws.
     */
    public int dValidity(byte[] source, int offset) throws RSKSWException {
        KSDerType type  ;
        int pos = offset ;
        type = KSDer.dSEQUENCE(source, pos) ;
        pos += type.ret ;
        byte[] tmpBytes;
        if( source[pos] == KSDer.DERTYPE_UTCTIME)
        {
            tmpBytes = dUTCTime(source, pos);
        }
        else if( source[pos] == KSDer.DERTYPE_GENERALIZEDTIME)
        {
            tmpBytes = dGeneralizedTime(source, pos);
        }
        else
        {
            throw new RSKSWException(KSHmacSha.decodeString(""));
        }
        notBefore = formatTime(tmpBytes);
        // The advance uses the raw value length plus 2 for the tag and single length byte, not
        // notBefore, because that is a rebuilt string and not the bytes in source.
        pos += (2+tmpBytes.length);
        if( source[pos] == KSDer.DERTYPE_UTCTIME)
        {
            tmpBytes = dUTCTime(source, pos);
        }
        else if( source[pos] == KSDer.DERTYPE_GENERALIZEDTIME)
        {
            tmpBytes = dGeneralizedTime(source, pos);
        }
        else
        {
            throw new RSKSWException(RSKSWSidManager.decodeString(""));
        }
        notAfter = formatTime(tmpBytes);
        pos += (2+tmpBytes.length);

        return pos-offset ;
    }

    /**
     * Only the SHA-1 with RSA OID constant is matched directly; any other algorithm is skipped as
     * one whole SEQUENCE. Nothing is stored, and the signature value follows.
     */
    public int dSignatureAlgorithm(byte[] source, int offset) throws RSKSWException {
        KSDerType type  ;
        int len ;
        int pos = offset ;
        if ( KSDer.byteCompare( KSOid.SHA1WithRSAEncryption, 0, 
                source, pos, KSOid.SHA1WithRSAEncryption.length) == 0) {
            len = KSOid.SHA1WithRSAEncryption.length ;
            pos += len ;
        } else {
            type = KSDer.dSEQUENCE(source, pos) ;
            pos = pos + type.ret + type.len ;
        }
        return pos-offset ;
    }

    /**
     * () SubjectPublicKeyInfo  ::=  SEQUENCE  { 
           algorithm            AlgorithmIdentifier, 
           subjectPublicKey     BIT STRING  }

     * () AlgorithmIdentifier  ::=  SEQUENCE  { 
           algorithm               OBJECT IDENTIFIER, 
           parameters              ANY DEFINED BY algorithm OPTIONAL 
           -- contains a value of the type 
           -- registered for use with the 
           -- algorithm object identifier value  }
     * @param source
     * @param offset
     * @return
     */
    public int dSubjectPublicKeyInfo(byte[] source, int offset) throws RSKSWException {
        KSDerType type  , algType, keyType ;
        int pos = offset ;
        int len ;
        type = KSDer.dSEQUENCE(source, pos) ;
        pos += type.ret ;
        // Inner AlgorithmIdentifier SEQUENCE; subPos marks its end, where the BIT STRING starts,
        // so any algorithm parameters after the OID are skipped.
        type = KSDer.dSEQUENCE(source, pos) ;
        pos += type.ret ;
        len = type.len ;
        int subPos = pos + len ;
        algType = KSDer.dOBJECTIDENTIFIER(source, pos) ;

        publicKeyAlgorithm = new byte[algType.len] ;
        System.arraycopy(algType.dest, 0,publicKeyAlgorithm, 0, algType.len ) ;
        keyType = KSDer.dBITSTRING(source, subPos) ;
        publicKey = new byte[keyType.len] ;
        System.arraycopy(keyType.dest , 0, publicKey, 0, keyType.len ) ;
        subPos += keyType.ret ;

        // The count runs from offset to the end of the BIT STRING, covering the outer header, the
        // algorithm SEQUENCE and the key.
        return subPos-offset ;
    }

    /**
     * Same as dIssuer for the subject name, with the raw bytes kept in subjectBytes.
     */
    public int dSubject(byte[] source, int offset) throws RSKSWException {
        int len ;
        subject = new KSX501Name( source, offset) ;
        len = subject.getNameLen();
        subjectBytes = new byte[len] ;
        System.arraycopy( source, offset, subjectBytes, 0, len) ;
        return subject.getNameLen();
    }

    /**
     * Checks the tag and reads a single length byte, so only short-form lengths up to 127 are
     * handled, then returns a copy of the value bytes.
     */
    public byte[] dGeneralizedTime(byte[] source,  int offset ) throws RSKSWException {
        int pos = offset ;
        if ( source[pos++] != KSDer.DERTYPE_GENERALIZEDTIME ) {
            throw new RSKSWException(KSHmacSha.decodeString(""));
        }
        int len = source[pos++] ;
        byte[] dest = new byte[len] ;
        System.arraycopy( source, pos, dest, 0, len) ;
        return dest ;
    }

    /**
     * Same as dGeneralizedTime for the UTCTime tag.
     */
    public byte[] dUTCTime(byte[] source,  int offset ) throws RSKSWException {
        int pos = offset ;
        if ( source[pos++] != KSDer.DERTYPE_UTCTIME ) {
            throw new RSKSWException(RSKSWSidManager.decodeString(""));
        }
        int len = source[pos++] ;
        byte[] dest = new byte[len] ;
        System.arraycopy( source, pos, dest, 0, len) ;
        return dest ;
    }
    /**
     * Copies the BIT STRING content decoded by KSDer into subjectUniqueId and returns the full
     * encoded length consumed.
     */
    public int dSubjectUniqueID(byte[] source, int offset) throws RSKSWException {
        KSDerType type ;
        int pos = offset ;
        type = KSDer.dBITSTRING(source, pos);
        subjectUniqueId = new byte[type.len] ;
        System.arraycopy( type.dest, 0, subjectUniqueId, 0, type.len) ;
        pos+=  type.ret  ;
        return pos-offset ;
    }   
    public int dIssuerUniqueID(byte[] source, int offset) throws RSKSWException {
        KSDerType type ;
        int pos = offset ;
        type = KSDer.dBITSTRING(source, pos);
        issuerUniqueId = new byte[type.len] ;
        System.arraycopy( type.dest, 0, issuerUniqueId, 0, type.len) ;
        pos+=  type.ret  ;
        return pos-offset ;
    }
    /**
     * Reads the certificate's final BIT STRING and keeps its content in signatureValue.
     */
    public int dSignatureValue(byte[] source, int offset) throws RSKSWException {
        KSDerType type ;
        int pos = offset ;
        type = KSDer.dBITSTRING(source, pos);
        signatureValue = new byte[type.len] ;
        System.arraycopy( type.dest, 0, signatureValue, 0, type.len) ;
        pos+=  type.ret  ;
        return pos-offset ;
    }
}
