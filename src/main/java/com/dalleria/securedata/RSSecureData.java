/*
 * Holds a key, an IV, ciphertext and the last decrypted plaintext, encrypting in setData and
 * decrypting in getData through javax.crypto.Cipher with lookup-supplied algorithm names. The
 * version field doubles as a mode flag: toString includes the key and IV only when it is 0, and
 * the string constructor reads them from the text for 0 and from its arguments otherwise. The
 * listed checked crypto exceptions are caught and turned into lastError codes with a negative
 * return or null. Instances cross Android process boundaries as a Parcelable, and the wipe helpers
 * overwrite arrays in place with random bytes.
 */
package com.dalleria.securedata;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.dalleria.crypto.KSBigInt;
import com.dalleria.crypto.KSPkcs5;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class RSSecureData implements android.os.Parcelable {
    public static final String TAG = "";
    public static final int ERR_RSSECUREDATA_NORMAL = 0;
    public static final int ERR_RSSECUREDATA_NOSUCHALGORITHM = -1;
    public static final int ERR_RSSECUREDATA_NOSUCHPADDING = -2;
    public static final int ERR_RSSECUREDATA_INVALIDKEY = -3;
    public static final int ERR_RSSECUREDATA_INVALIDALGORITHM = -4;
    public static final int ERR_RSSECUREDATA_INVALIDALGORITHMPARAM = -5;
    public static final int ERR_RSSECUREDATA_ILLEGALBLOCKSIZE = -6;
    public static final int ERR_RSSECUREDATA_BADPADDING = -7;
    public static final int ERR_RSSECUREDATA_PLAINTEXTISEMPTY = -20;
    public static final int ERR_RSSECUREDATA_INVALID_INPUT = -21;


    public static final int RSSECUREDATA_FLAG_RAND = 0;
    public static final int RSSECUREDATA_FLAG_SET_AES = 1;

    public static final String DELIM = "";
    private int version;
    private byte[] iv;
    private byte[] key;
    private byte[] cipherData;
    private SecureRandom random;
    private byte[] plainData;
    /**
     * Starts at -1. The string constructor on success and the Parcel constructor never assign it,
     * so it keeps that value there.
     */
    private int lastError = -1;

    public static final Parcelable.Creator CREATOR = new RSSecureDataCreator();

    public RSSecureData() {
        this(RSSECUREDATA_FLAG_RAND, null, null);
    }

    /**
     * Expects fields split by DELIM: a version integer, Base64 ciphertext and, for version 0,
     * Base64 key and IV. A non-numeric version or missing fields throw instead of setting
     * lastError.
     */
    public RSSecureData(String serializedData, byte[] aesIV, byte[] aesKey) {
        iv = null;
        key = null;
        cipherData = null;
        plainData = null;

        String[] vals = serializedData.split(DELIM);
        int versionId = Integer.valueOf(vals[0]);
        String dataInfoStr = vals[1];

        version = versionId;

        cipherData = Base64.decode(dataInfoStr, Base64.DEFAULT);
        // Returns with key and iv left null.
        if ( cipherData == null || cipherData.length == 0 ) {
            lastError = ERR_RSSECUREDATA_INVALID_INPUT;
            return;
        }

        // RSSECUREDATA_FLAG_RAND
        if ( versionId == RSSECUREDATA_FLAG_RAND ) {
            String keyStr = vals[2];
            String ivStr = vals[3];

            key = Base64.decode(keyStr, Base64.DEFAULT);
            iv = Base64.decode(ivStr, Base64.DEFAULT);

            if ( key  == null || iv == null || key.length == 0 || iv.length == 0 ) {
                lastError = ERR_RSSECUREDATA_INVALID_INPUT;
                return;
            }

        } else {
            // Caller arrays are kept by reference with no length check, unlike the flag
            // constructor, which copies them.
            key = aesKey;
            iv = aesIV;
        }

    }

    /**
     * If both arguments are null, a fresh random key and IV are generated. If both are given, each
     * must be exactly 16 bytes and is copied; any other mix sets ERR_RSSECUREDATA_INVALID_INPUT
     * and leaves key and iv null.
     */
    public RSSecureData(int flag, byte[] setIv, byte[] setKey) {

        iv = null;
        key = null;
        cipherData = null;
        plainData = null;
        random = null;

        version = flag;

        if ( setIv== null && setKey == null ) {
            lastError = ERR_RSSECUREDATA_NORMAL;

            random = new SecureRandom();

            iv = new byte[16];
            random.nextBytes(iv);

            key = new byte[16];
            random.nextBytes(key);
        } else {
            if ( setIv == null || setIv.length != 16 || setKey == null || setKey.length != 16 ) {
                lastError = ERR_RSSECUREDATA_INVALID_INPUT;
            } else {
                iv = new byte[16];
                // Because these are copies, clearAll overwrites only them, never the caller's
                // arrays, and later changes to the caller's arrays do not reach this object.
                System.arraycopy(setIv, 0, iv, 0, 16);

                key = new byte[16];
                System.arraycopy(setKey, 0, key, 0, 16);

                lastError = ERR_RSSECUREDATA_NORMAL;
            }
        }
    }

    /**
     * Reads fields in writeToParcel's order, each array as an int length followed by its bytes; a
     * length of 0 leaves the field null. random stays null until a wipe creates it.
     */
    public RSSecureData(Parcel in) {
        int size;

        version = in.readInt();

        size = in.readInt();
        if ( size > 0 ) {
            key = new byte[size];
            in.readByteArray(key);
        }

        size = in.readInt();
        if ( size > 0 ) {
            iv = new byte[size];
            in.readByteArray(iv);
        }

        size = in.readInt();
        if ( size > 0 ) {
            cipherData = new byte[size];
            in.readByteArray(cipherData);
        }

        size = in.readInt();
        if ( size > 0 ) {
            plainData = new byte[size];
            in.readByteArray(plainData);
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The leading length lets the Parcel constructor allocate an array of exactly the size that
     * readByteArray expects. Null and empty arrays are both written as 0 and read back as null.
     */
    private void writeArray(Parcel dest, byte[] data) {
        if ( data == null || data.length == 0 ) {
            dest.writeInt(0);
        } else {
            dest.writeInt(data.length);
            dest.writeByteArray(data);
        }
    }

    /**
     * This field order must stay in step with the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        writeArray(dest, key);
        writeArray(dest, iv);
        writeArray(dest, cipherData);
        writeArray(dest, plainData);
    }

    /**
     * Static, so it does not read the instance version field.
     */
    public static final String getVersion() {
        return KSBigInt.get("");
    }

    /**
     * Overwrites plainData in place without nulling it. getData returns this same array, so the
     * caller's reference sees the random bytes too.
     */
    public void clearPlain() {
        if ( plainData != null ) {
            if ( random == null ) {
                random = new SecureRandom();
            }
            random.nextBytes(plainData);
        }
    }

    /**
     * random is created here on demand, because only the key-generating constructor path sets it.
     */
    private void wipe(byte[] arr) {
        if ( arr != null ) {
            if ( random == null ) {
                random = new SecureRandom();
            }
            random.nextBytes(arr);
        }
    }

    /**
     * All four arrays end up holding random bytes but stay non-null, so hasSecureData still
     * returns true afterwards.
     */
    public void clearAll() {
        wipe(iv);
        wipe(key);
        wipe(cipherData);
        wipe(plainData);
    }

    public int getLastError() {
        return lastError;
    }

    /**
     * Needs non-null cipherData, plus key and iv for version 0, or encodeToString throws
     * NullPointerException. The output is the layout the string constructor parses.
     */
    public String toString() {

        String txt = Integer.toString(version);

        txt += DELIM;
        txt += Base64.encodeToString(cipherData, 0, cipherData.length, Base64.DEFAULT);

        if ( version == RSSECUREDATA_FLAG_RAND ) {
            txt += DELIM;
            txt += Base64.encodeToString(key, 0, key.length, Base64.DEFAULT);
            txt += DELIM;
            txt += Base64.encodeToString(iv, 0, iv.length, Base64.DEFAULT);
        }

        return txt;

    }

    public boolean hasSecureData() {
        return ( cipherData != null );
    }

    /**
     * Returns ERR_RSSECUREDATA_NORMAL on success, or a negative code that is also stored in
     * lastError. Success does not reset an earlier lastError.
     */
    public int setData(byte[] data) {

        if ( data == null || data.length == 0 ) {
            lastError = ERR_RSSECUREDATA_PLAINTEXTISEMPTY;
            return ERR_RSSECUREDATA_PLAINTEXTISEMPTY;
        }

        // The old ciphertext is overwritten before encryption starts, so if encryption fails,
        // cipherData holds random bytes.
        wipe(cipherData);

        SecretKeySpec skeyspec = new SecretKeySpec(key, KSPkcs5.get(""));

        try {
            Cipher cipher = Cipher.getInstance(KSBigInt.get(""));

            cipher.init(Cipher.ENCRYPT_MODE, skeyspec, new IvParameterSpec(iv));
            cipherData = cipher.doFinal(data);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            lastError = ERR_RSSECUREDATA_NOSUCHALGORITHM;
            return ERR_RSSECUREDATA_NOSUCHALGORITHM;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            lastError = ERR_RSSECUREDATA_NOSUCHPADDING;
            return ERR_RSSECUREDATA_NOSUCHPADDING;
        } catch ( InvalidKeyException e ) {
            e.printStackTrace();
            lastError = ERR_RSSECUREDATA_INVALIDKEY;
            return ERR_RSSECUREDATA_INVALIDKEY;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            lastError = ERR_RSSECUREDATA_INVALIDALGORITHMPARAM;
            return ERR_RSSECUREDATA_INVALIDALGORITHMPARAM;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            lastError = ERR_RSSECUREDATA_ILLEGALBLOCKSIZE;
            return ERR_RSSECUREDATA_ILLEGALBLOCKSIZE;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            lastError = ERR_RSSECUREDATA_BADPADDING;
            return ERR_RSSECUREDATA_BADPADDING;
        }

        // On success the caller's input array is overwritten with random bytes, so its contents
        // cannot be reused afterwards.
        wipe(data);
        return ERR_RSSECUREDATA_NORMAL;

    }

    /**
     * Returns null when there is no ciphertext, or on any caught failure, in which case lastError
     * is set. On success the plaintext is kept in plainData, and that same array is returned.
     */
    public byte[] getData() {

        if ( cipherData == null || cipherData.length == 0 ) {
            return null;
        }

        SecretKeySpec skeyspec = new SecretKeySpec(key, KSPkcs5.get(""));

        try {
            Cipher cipher = Cipher.getInstance(KSBigInt.get(""));
            cipher.init(Cipher.DECRYPT_MODE, skeyspec, new IvParameterSpec(iv));
            plainData = cipher.doFinal(cipherData);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            lastError = ERR_RSSECUREDATA_NOSUCHALGORITHM;
            return null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            lastError = ERR_RSSECUREDATA_NOSUCHPADDING;
            return null;
        } catch ( InvalidKeyException e ) {
            e.printStackTrace();
            lastError = ERR_RSSECUREDATA_INVALIDKEY;
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            lastError = ERR_RSSECUREDATA_INVALIDALGORITHMPARAM;
            return null;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            lastError = ERR_RSSECUREDATA_ILLEGALBLOCKSIZE;
            return null;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            lastError = ERR_RSSECUREDATA_BADPADDING;
            return null;
        }

        return plainData;

    }

}
