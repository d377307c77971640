/*
 * Holds a 24-byte triple-DES key copied from caller bytes and rejects shorter input. It also
 * checks the parity of such material by testing each of its three 8-byte DES keys with DESKeySpec.
 * The offset constructor toggles the shared static parityFlip when ASN1Encodable.stateCounter is
 * nonzero, and SeedKeySpec reads that flag, so constructing either class can change what the other
 * does.
 */
package com.soltato.jcaos.keyspec;

import com.soltato.jcaos.asn1.ASN1Encodable;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESKeySpec;

public class DesedeKeySpec
        implements KeySpec {
    public static final int KEY_LENGTH = 24;
    /**
     * Static state shared by all instances: this class's offset constructor toggles it and
     * SeedKeySpec's offset constructor reads it.
     */
    public static boolean parityFlip;
    private byte[] key;

    public DesedeKeySpec(byte[] keyBytes)
            throws InvalidKeyException {
        this.key = new byte[KEY_LENGTH];
        if (keyBytes.length < KEY_LENGTH) {
            throw new InvalidKeyException("DESede key material too short in construction");
        }
        // Only the first 24 bytes are copied, and any longer input is ignored.
        System.arraycopy(keyBytes, 0, this.key, 0, this.key.length);
    }

    public DesedeKeySpec(byte[] keyBytes, int offset)
            throws InvalidKeyException {
        // The flag is read before the length check, so a constructor that throws leaves parityFlip
        // unchanged.
        boolean flag = parityFlip;
        this.key = new byte[KEY_LENGTH];
        // A negative offset passes this check, but arraycopy then throws
        // IndexOutOfBoundsException.
        if (keyBytes.length - offset < KEY_LENGTH) {
            throw new InvalidKeyException("DESede key material too short in construction");
        }
        System.arraycopy(keyBytes, offset, this.key, 0, this.key.length);
        if (ASN1Encodable.stateCounter != 0) {
            parityFlip = flag ^ true;
        }
    }

    public static boolean isParityAdjusted(byte[] keyBytes, int offset)
            throws InvalidKeyException {
        if (keyBytes.length - offset < KEY_LENGTH) {
            throw new InvalidKeyException("key material too short in DESedeKeySpec.isParityAdjusted");
        }
        // Checks the subkeys at offset, offset+8 and offset+16, and all three must pass.
        return (DESKeySpec.isParityAdjusted(keyBytes, offset)) && (DESKeySpec.isParityAdjusted(keyBytes, offset + 8)) && (DESKeySpec.isParityAdjusted(keyBytes, offset + 16));
    }

    public byte[] getKey() {
        // Hands back a fresh copy, so changes to the result never reach the stored key.
        byte[] copy = new byte[this.key.length];
        System.arraycopy(this.key, 0, copy, 0, copy.length);
        return copy;
    }
}
