/*
 * Encrypts and decrypts byte arrays with the CBC routines of KSSeed, padding on encryption and
 * stripping the pad on decryption. Each public entry point takes an explicit IV and key or, when
 * both are null, derives them by hashing two parameter arrays with KSSha1 and keeping the first 16
 * bytes of each digest. Cipher and hash failures are caught and returned as null.
 */
package com.dalleria.crypto;

import android.content.Context;

import com.dalleria.ksw.RSKSWException;

public final class KSW_EncDecCrypto {
    private final int blockSize = 16 ;
    private final int hashSize = 20 ;
    private final int ivSize = 16 ;
    Context context = null ;
    public KSW_EncDecCrypto(Context ctx) {
        context = ctx ;
    }
    /**
     * Decrypts, then reads the final plaintext byte as the pad length and returns everything
     * before it; a 32-byte plaintext ending in 0x04 gives 28 bytes. Any exception is caught and
     * yields null.
     */
    private byte[] cbcDecryptUnpad(byte[] EncMessage, byte[]ivValue, byte[]keyValue) {
        byte[] retValue = null ;
        try {

            KSSeed seed = new KSSeed();
            byte[] DecMessage = seed.CBCDecrypt(EncMessage, ivValue, keyValue) ;
            int ndx = DecMessage[DecMessage.length-1] ;
            if ( ndx > 16 ) {
                System.out.println( KSPkcs5.decodeString("")) ;
            }

            retValue = new byte[DecMessage.length-ndx] ;
            System.arraycopy(DecMessage, 0, retValue, 0, DecMessage.length-ndx);
        } catch  (Exception e) {
            e.printStackTrace();
        }
        return retValue ;
    }
    /**
     * Returns the first 16 of the 20 digest bytes of ksIvParam as the IV, or null if the digest
     * throws.
     */
    public byte[] KSH_makeIvDB(byte[] ksIvParam) {
        byte[] ksHash = new byte[hashSize];
        byte[] ivValue = new byte[ivSize] ;
        KSSha1 sha1 = new KSSha1() ;
        try {
            ksHash = sha1.digest(ksIvParam) ;
        } catch (RSKSWException e) {
            return null ;
        }
        System.arraycopy(ksHash, 0, ivValue, 0, 16);
        return ivValue ;
    }
    /**
     * Same derivation as KSH_makeIvDB, applied to ksKeyParam to give a 16-byte key.
     */
    public byte[] KSH_makeKeyDB(byte [] ksKeyParam) {
        byte[] ksHash = new byte[hashSize];
        byte[] keyValue = new byte[ivSize] ;
        KSSha1 sha1 = new KSSha1() ;
        try {

            ksHash = sha1.digest(ksKeyParam) ;
        } catch (RSKSWException e) {
            return null ;
        }
        System.arraycopy(ksHash, 0, keyValue, 0, 16);
        return keyValue ;
    }
    /**
     * padVal is 16 minus the remainder, so it is always 1 to 16 and an aligned input gains a full
     * block. A 20-byte input gets padVal 12 and becomes 32 bytes whose last 12 bytes hold 12; a
     * 32-byte input becomes 48.
     */
    private byte[] cbcEncryptPad(byte[] bs, byte [] ivValue, byte[] keyValue) {
        int size = bs.length  ;
        int padVal = blockSize - size % blockSize ;
        int totalLen = size + padVal ;

        byte[] srcBuf = new byte[totalLen] ;
        System.arraycopy(bs, 0, srcBuf, 0, size);
        for ( int i = padVal ;  i >  0 ; i--) {
            srcBuf[size + i -1] = (byte)padVal ;
        }
        KSSeed seed;
        try {
            seed = new KSSeed();
            return seed.CBCEncrypt(srcBuf, ivValue, keyValue) ;
        } catch (RSKSWException e) {
            e.printStackTrace();
            return null ;
        }
    }
    /**
     * The derived IV and key replace the arguments only when both ivValue and keyValue are null;
     * if just one is null, the given pair is passed through as is.
     */
    public byte[] KSH_SEED_CBC_Encrypt_DB(byte[] bs, byte[] ivValue,byte [] keyValue, 
            byte[] ksIvParam, byte [] ksKeyParam) {
        if ( bs  == null) return null ;
        byte[] tmpIvValue = (ivValue==null && keyValue==null)? KSH_makeIvDB(ksIvParam) : ivValue ;
        byte[] tmpKeyValue = (ivValue==null && keyValue==null)? KSH_makeKeyDB(ksKeyParam) : keyValue ;
        return cbcEncryptPad(bs, tmpIvValue, tmpKeyValue) ;
    }
    public byte[] KSH_SEED_CBC_Decrypt_DB(byte[] bs, byte[] ivValue, byte[] keyValue, 
            byte[] ksIvParam, byte[] ksKeyParam) {
        if ( bs  == null) return null ;
        byte[] tmpIvValue = (ivValue==null && keyValue==null)? KSH_makeIvDB(ksIvParam) : ivValue ;
        byte[] tmpKeyValue = (ivValue==null && keyValue==null)? KSH_makeKeyDB(ksKeyParam) : keyValue ;
        return cbcDecryptUnpad(bs, tmpIvValue, tmpKeyValue) ;
    }
    /**
     * Returns its argument unchanged, as does simpleEnc.
     */
    public byte[] simpleDec(byte[] bs) {
        return bs ;
    }
    public byte[] simpleEnc(byte[] bs) {
        return bs ;
    }
}
