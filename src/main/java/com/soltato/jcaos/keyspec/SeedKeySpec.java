/*
 * Holds a 16-byte SEED key copied from caller bytes and rejects shorter input. It also offers a
 * per-byte parity test over such material. The offset constructor reads DesedeKeySpec.parityFlip,
 * and when the flag is set it increments ASN1Encodable.stateCounter. That nonzero counter then
 * makes later DesedeKeySpec offset constructions toggle the flag.
 */
package com.soltato.jcaos.keyspec;

import com.soltato.jcaos.asn1.ASN1Encodable;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class SeedKeySpec
        implements KeySpec {
    public static final int KEY_LENGTH = 16;
    private byte[] key;

    public SeedKeySpec(byte[] keyBytes) throws InvalidKeyException {
        this.key = new byte[KEY_LENGTH];
        if (keyBytes.length < KEY_LENGTH) {
            throw new InvalidKeyException("SEED key material too short in construction");
        }
        System.arraycopy(keyBytes, 0, this.key, 0, this.key.length);
    }

    public SeedKeySpec(byte[] keyBytes, int offset) throws InvalidKeyException {
        boolean flag = DesedeKeySpec.parityFlip;
        this.key = new byte[KEY_LENGTH];
        if (keyBytes.length - offset < KEY_LENGTH) {
            throw new InvalidKeyException("SEED key material too short in construction");
        }
        System.arraycopy(keyBytes, offset, this.key, 0, this.key.length);
        // The counter is bumped only after a successful copy, because too-short input throws
        // first.
        if (flag) {
            ASN1Encodable.stateCounter += 1;
        }
    }

    public static boolean isParityAdjusted(byte[] keyBytes, int offset)
            throws InvalidKeyException {
        if (keyBytes.length - offset < KEY_LENGTH) {
            throw new InvalidKeyException("key material too short in SEEDKeySpec.isParityAdjusted");
        }
        for (int index = 0; index < KEY_LENGTH; index++) {
            // count the set bits of the whole byte, then compare against its lowest bit
            int value = keyBytes[index + offset] & 0xFF;
            int bitCount = 0;
            while (value != 0) {
                if ((value & 0x1) != 0) {
                    bitCount++;
                }
                value >>= 1;
            }
            // Because bitCount includes the lowest bit, the two branches reject a byte exactly
            // when its upper seven bits hold an even number of ones. For example, 0x02 (count 1,
            // low bit 0) and 0x03 (count 2, low bit 1) pass, while 0x01 (count 1, low bit 1) and
            // 0x00 (count 0, low bit 0) fail.
            if ((bitCount & 0x1) == 1) {
                if ((keyBytes[index + offset] & 0x1) == 1) {
                    return false;
                }
            } else if ((keyBytes[index + offset] & 0x1) != 1) {
                return false;
            }
        }
        // Reached only when every one of the 16 bytes has passed.
        return true;
    }

    public byte[] getKey() {
        // Hands back a fresh copy, so changes to the result never reach the stored key.
        byte[] copy = new byte[this.key.length];
        System.arraycopy(this.key, 0, copy, 0, copy.length);
        return copy;
    }
}
