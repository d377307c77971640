/*
 * Parses a DER-encoded X.501 name, a SEQUENCE of SETs each holding one attribute type and string
 * value, into one byte-array field per recognised attribute. The constructor reads the outer
 * SEQUENCE header, then dRelativeDistinguishedName calls dRdnSequence once per SET; each call
 * matches the attribute OID against the KSOid constants and stores the value read by dRdnVal. The
 * total bytes consumed are kept as the name length so a certificate parser can copy the raw name
 * and move past it, and encodeDn then joins cn, every OU, o and c into a comma-separated dn.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

public final class KSX501Name  {

    /**
     * Size of the ou array; parsing throws as soon as a tenth OU has been stored, so only names
     * with at most nine OUs parse.
     */
    public static final int OUMAX = 10;

    public byte[] cn;
    public byte[][] ou = new byte[OUMAX][];
    public byte[] o;
    public byte[] c;
    public byte[] l;
    public byte[] st;
    private byte[] dn;
    private int nameLength;
    public byte[] s;//serialNumber
    public byte[] street;
    public byte[] rdn ;      //dnQualifier
    public byte[] dc; //domainComponent
    public byte[] e;        //emailAddress
    /**
     * Number of filled ou slots; encodeDn reads only this many.
     */
    public int ouCount = 0 ;
    public byte[] getCn() {
        return cn ;
    }

    /**
     * Reads a one-byte string tag, which must be one of the four listed string types, and a single
     * length byte, then copies that many following bytes; callers advance by the value length plus
     * 2 for the tag and length byte.
     */
    public byte []dRdnVal(byte[] source, int offset) throws RSKSWException {
        byte[] ncopy = null ;
        int pos = offset ;
        byte atID = source[pos++] ;
        // PrintableString, UTF8String, IA5String, TeletexString
        if ( atID != KSDer.DERTYPE_PRINTABLESTRING && atID != KSDer.DERTYPE_UTF8STRING && 
                atID != KSDer.DERTYPE_IA5STRING && atID != KSDer.DERTYPE_T61STRING)
        {
            throw new RSKSWException(KSBigInt.decodeString(""));
        }
        byte atIDLen = source[pos++] ;
        ncopy = new byte[atIDLen] ;
        System.arraycopy(source, pos, ncopy, 0, atIDLen);
        return ncopy ;
    }
    public byte[] getO() {
        return o ;
    }

    /**
     * Consumes one SET: skips the SET and SEQUENCE headers, compares the bytes at pos with each
     * attribute OID constant in turn, skips the matching constant and stores the value. Returns
     * the bytes consumed from offset.
     */
    public int dRdnSequence(byte[] source, int offset) throws RSKSWException {
        int  pos = offset ;
        KSDerType type = KSDer.dSET(source, pos) ;
        pos += type.ret ;
        pos += KSDer.dSEQUENCE(source, pos).ret ;
        if ( KSDer.byteCompare( KSOid.country, 0,
                source, pos, KSOid.country.length) == 0) {
            pos += KSOid.country.length  ;
            c = dRdnVal(source, pos) ;
            pos += (c.length + 2);
        } else if( KSDer.byteCompare( KSOid.organizationName, 0,
                source, pos, KSOid.organizationName.length) == 0) {
            pos += KSOid.organizationName.length  ;
            o = dRdnVal(source, pos) ;
            pos += (o.length + 2);
        } else if( KSDer.byteCompare( KSOid.organizationalUnit , 0, 
                source, pos, KSOid.organizationalUnit .length) == 0)
        {
            pos += KSOid.organizationalUnit.length  ;
            // Each OU fills the next slot, so repeated OUs accumulate, while every other attribute
            // keeps only the last value seen.
            ou[ouCount] = dRdnVal(source, pos) ;
            pos += (ou[ouCount].length + 2);
            ouCount++ ;
            if ( ouCount >= OUMAX ) {
                throw new RSKSWException( KSHmacSha.decodeString("")) ;
            }
        }else if( KSDer.byteCompare( KSOid.commonName, 0,
                source, pos, KSOid.commonName.length) == 0)
        {
            pos += KSOid.commonName.length  ;
            cn = dRdnVal(source, pos) ;
            pos += (cn.length + 2);
        }  else if( KSDer.byteCompare( KSOid.serialNumber, 0, 
                source, pos, KSOid.serialNumber.length) == 0)
        {
            pos += KSOid.serialNumber.length  ;
            this.s = dRdnVal(source, pos) ;
            pos += (this.s.length + 2);
        }  else if( KSDer.byteCompare( KSOid.localityName, 0,
                source, pos, KSOid.localityName.length) == 0)
        {
            pos +=  KSOid.localityName.length  ;
            this.l = dRdnVal(source, pos) ;
            pos += (this.l.length + 2);
        }  else if( KSDer.byteCompare( KSOid.stateOrProvinceName , 0,
                source, pos, KSOid.stateOrProvinceName.length) == 0)
        {
            pos +=  KSOid.stateOrProvinceName.length  ;
            this.st = dRdnVal(source, pos) ;
            pos += (this.st.length + 2);
        }else if( KSDer.byteCompare( KSOid.streetAddress, 0, 
                source, pos, KSOid.streetAddress.length) == 0)
        {
            pos += KSOid.streetAddress.length  ;
            this.street = dRdnVal(source, pos) ;
            pos += (this.street.length + 2);
        }else if  ( KSDer.byteCompare( KSOid.dnQualifier, 0,
                source, pos, KSOid.dnQualifier.length) == 0) {
            pos += KSOid.dnQualifier.length  ;
            this.rdn = dRdnVal(source, pos) ;
            pos +=  (this.rdn.length + 2);
        }else if ( KSDer.byteCompare( KSOid.domainComponent, 0,
                source, pos, KSOid.domainComponent.length) == 0) {
            pos += KSOid.domainComponent.length  ;
            this.dc = dRdnVal(source, pos) ;
            pos +=   (this.dc.length + 2);
        }else if ( KSDer.byteCompare( KSOid.emailAddress, 0,
                source, pos, KSOid.emailAddress .length) == 0) {
            pos += KSOid.emailAddress.length  ;
            this.e = dRdnVal(source, pos) ;
            pos += (this.e.length+2);
        }
        else {
            // An unrecognised attribute returns the SET header plus content length, so the whole
            // SET is skipped and the loop goes on.
            return type.ret+type.len ;
        }
        return (pos-offset)  ;
    } 
    public KSX501Name(byte[] source, int offset) throws RSKSWException {
        KSDerType type  ;
        int pos =offset ;
        int len ;
        type = KSDer.dSEQUENCE(source, pos) ;
        pos += type.ret ;
        len = type.len ;
        // len becomes the end position of the name, so the stored name length is the outer header
        // plus all SETs consumed.
        len = pos + dRelativeDistinguishedName(source, pos, len);
        setNameLen(len-offset);
        encodeDn() ;
    }
    public int getNameLen() {
        return nameLength;
    }
    public byte[] getStreet() {
        return street ;
    }
    public byte[] getDc() {
        return dc ;
    }
    public byte[] getDn() {
        return dn ;
    }
    public byte[] getC() {
        return c ;
    }
    public void setNameLen(int nameLen) {
        nameLength = nameLen;
    }
    public byte[] getSt() {
        return st ;
    }
    public byte[] getS() {
        return s ;
    }
    public byte[] getRdn() {
        return rdn ;
    }

    public byte[][] getOu() {
        return ou ;
    }
    /**
     * Calls dRdnSequence at successive offsets, summing consumed bytes until the sum reaches len;
     * at least one SET is always read, even when len is 0.
     */
    public int dRelativeDistinguishedName(byte[] X501NameBytes, int offset, int len) throws RSKSWException {
        int retVal = 0;
        do {
            retVal += dRdnSequence(X501NameBytes, offset+retVal);
        } while (retVal < len && retVal >= 0 );//더했을 때 -면 오류임..
        return retVal;
    }
    public byte[] getL() {
        return l ;
    }
    public byte[] getE() {
        return e ;
    }
    /**
     * Joins cn, each OU in parse order, o and c with commas and encodes them with the platform
     * default charset. If cn, o or c was never parsed, new String on null throws and dn is left
     * null; the other attributes are not included.
     */
    public void encodeDn() throws RSKSWException{
        StringBuffer strBuf  ;
        try {
            strBuf = new StringBuffer() ;   
            strBuf.append("") ;
            strBuf.append( new String(cn)).append(',') ;
            for ( int i= 0 ; i < ouCount ;  i++) {
                strBuf.append("") ;      
                strBuf.append( new String( ou[i])).append(',') ;
            }
            strBuf.append("") ;      
            strBuf.append( new String( o)).append(',') ;
            strBuf.append("") ;
            strBuf.append( new String(c)) ;
            dn = strBuf.toString().getBytes() ;             
        } catch ( Exception e) {
            dn =  null ;
        }   
    }
}
