/*
 * Encrypts and decrypts byte arrays with CbcBlockCipher after padding them to whole 16-byte
 * blocks, where every pad byte holds the pad count. Each operation first turns a password and salt
 * into 16 derived bytes. It does this either by repeated SHA-1 hashing in deriveSessionKey, which
 * also replaces the instance key according to mode, or by an HMAC-SHA1 expansion in expandKey,
 * which leaves the key as it is. The instance key and mode are shared state read by every cipher
 * call. Decryption returns null when the first byte is not '0' or the pad bytes disagree.
 */
package com.dalleria.mvaccine.crypto;

public final class PaddedKeyedCipher {
    /**
     * Selects how deriveSessionKey rebuilds key; only 4 and 15 are accepted there. The key-taking
     * constructor keeps 4 and the no-argument constructor sets 15.
     */
    public int mode = 4;
    public byte[] key;
    public static final int VARIANT_12 = 12;
    public static final int VARIANT_3 = 3;
    public static final int VARIANT_15 = 15;
    public static final int VARIANT_4 = 4;
    public static final int VARIANT_13 = 13;

    /**
     * Copies exactly the first 16 bytes, so a longer array is truncated and a shorter one makes
     * System.arraycopy throw IndexOutOfBoundsException.
     */
    public PaddedKeyedCipher(byte[] keyBytes) {
        this.key = new byte[16];
        System.arraycopy(keyBytes, 0, this.key, 0, this.key.length);
    }

    public PaddedKeyedCipher() {
        this.mode = 15;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Goes through deriveSessionKey with 1024 iterations, while encryptDefault below goes through
     * expandKey with the same count.
     */
    public byte[] encrypt(byte[] plainText, byte[] password, byte[] salt) throws CryptoException {
        return this.encryptPadded(plainText, password, salt, 1024);
    }

    public byte[] encryptDefault(byte[] plainText, byte[] password, byte[] salt) throws CryptoException {
        return this.encryptDerived(plainText, password, salt, 1024);
    }

    public byte[] encryptPadded(byte[] plainText, byte[] password, byte[] salt, int iterations) throws CryptoException {
        byte[] derivedKey = this.deriveSessionKey(password, salt, iterations, 16);
        byte[] activeKey = this.key;

        // The pad is always between 1 and 16 bytes: a 20-byte input gets 12 bytes of value 12 (32
        // total), and a 32-byte input gets a full extra block of sixteen 16s.
        int padding = 16 - plainText.length % 16;
        byte[] padded = new byte[plainText.length + padding];
        System.arraycopy(plainText, 0, padded, 0, plainText.length);

        int i;
        for(i = 0; i < padding; ++i) {
            padded[plainText.length + i] = (byte)padding;
        }

        // The key is read only after deriveSessionKey has replaced it, so the constructor's key is
        // not what encrypts here.
        byte[] cipherText = (new CbcBlockCipher()).encrypt(padded, activeKey, derivedKey);

        DebugLog.log(LabelStrings.resolve(""));
        DebugLog.log(MessageStrings.resolve(""));
        DebugLog.log(LabelStrings.resolve(""), salt);
        DebugLog.log(MessageStrings.resolve("") + iterations);

        // Wipe key material and salt once the data is encrypted
        i = derivedKey.length;

        while(i-- > 0) {
            derivedKey[i] = 0;
        }

        // activeKey is the same array as this.key, and salt is the caller's array, so both are all
        // zeros on return. A later encryptPadded still works because deriveSessionKey rebuilds the
        // key before it is read.
        i = activeKey.length;

        while(i-- > 0) {
            activeKey[i] = 0;
        }

        i = salt.length;

        while(i-- > 0) {
            salt[i] = 0;
        }

        DebugLog.log(LabelStrings.resolve(""), derivedKey);
        DebugLog.log(MessageStrings.resolve(""), activeKey);
        DebugLog.log(LabelStrings.resolve(""), salt);
        DebugLog.log(MessageStrings.resolve("") + 0);
        return cipherText;
    }

    public byte[] decryptPadded(byte[] cipherText, byte[] password, byte[] salt, int iterations) throws CryptoException {
        byte[] derivedKey = this.deriveSessionKey(password, salt, iterations, 16);
        byte[] activeKey = this.key;

        byte[] decrypted = (new CbcBlockCipher()).decrypt(cipherText, activeKey, derivedKey);

        // Masking with 255 reads the last byte as 0 to 255, so that byte gives the pad count.
        int padding = decrypted[decrypted.length - 1] & 255;

        // Valid plaintext starts with '0'
        if(decrypted[0] != 48) {
            return null;
        } else {
            // With a last byte of 3, the last three bytes must all be 3, and the result then drops
            // those three bytes.
            for(int i = 0; i < padding; ++i) {
                if(decrypted[decrypted.length - 1 - i] != (byte)padding) {
                    return null;
                }
            }

            byte[] result = new byte[decrypted.length - padding];
            System.arraycopy(decrypted, 0, result, 0, result.length);
            return result;
        }
    }

    public byte[] encryptDerived(byte[] plainText, byte[] password, byte[] salt, int iterations) throws CryptoException {
        byte[] derivedKey = this.expandKey(password, salt, iterations, 16);
        // Unlike encryptPadded, this path does not reset the key, so it uses this.key as set by
        // the constructor or an earlier deriveSessionKey call.
        byte[] activeKey = this.key;

        int padding = 16 - plainText.length % 16;
        byte[] padded = new byte[plainText.length + padding];
        System.arraycopy(plainText, 0, padded, 0, plainText.length);

        for(int i = 0; i < padding; ++i) {
            padded[plainText.length + i] = (byte)padding;
        }

        return (new CbcBlockCipher()).encrypt(padded, activeKey, derivedKey);
    }

    // Iterated SHA-1 over password || salt; also sets the cipher key according to the mode
    public byte[] deriveSessionKey(byte[] password, byte[] salt, int iterations, int length) throws CryptoException {
        DebugLog.log(LabelStrings.resolve(""));
        DebugLog.log(MessageStrings.resolve(""));
        DebugLog.log(LabelStrings.resolve(""), salt);
        DebugLog.log(MessageStrings.resolve("") + iterations);
        // Both modes cap length at 20, the size of one SHA-1 hash, and any other mode is refused
        // before hashing.
        if(length > 20 && this.mode == 4 || length > 20 && this.mode == 15) {
            throw new CryptoException(LabelStrings.resolve(""));
        } else if(this.mode != 4 && this.mode != 15) {
            throw new CryptoException(MessageStrings.resolve(""));
        } else {
            byte[] combined = new byte[password.length + salt.length];
            System.arraycopy(password, 0, combined, 0, password.length);
            System.arraycopy(salt, 0, combined, password.length, salt.length);
            Sha1Digest digest = new Sha1Digest();
            byte[] hash = digest.digest(combined);

            // The post-increment gives iterations minus one further hashes: 1024 means 1 initial
            // plus 1023 more, while 0 or 1 leave the single first hash.
            int i = 1;

            while(i++ < iterations) {
                hash = digest.digest(hash);
            }

            byte[] derivedKey = new byte[length];
            System.arraycopy(hash, 0, derivedKey, 0, length);
            byte[] activeKey;

            // Mode 4 fills the key from the first 16 bytes of a resolved string rather than from
            // the hash.
            if(this.mode == 4) {
                this.key = new byte[16];
                System.arraycopy(LabelStrings.resolve("").getBytes(), 0, this.key, 0, 16);
            } else {
                if(this.mode != 15) {
                    throw new CryptoException(MessageStrings.resolve(""));
                }

                // Mode 15 hashes bytes 16 to 19 of the final hash and keeps the first 16 bytes of
                // that as the key. With length 16, the returned bytes and these four bytes do not
                // overlap.
                activeKey = new byte[4];
                System.arraycopy(hash, 16, activeKey, 0, activeKey.length);
                byte[] expanded = digest.digest(activeKey);
                this.key = new byte[16];
                System.arraycopy(expanded, 0, this.key, 0, this.key.length);
            }

            DebugLog.log(LabelStrings.resolve(""));
            DebugLog.log(MessageStrings.resolve(""));
            return derivedKey;
        }
    }

    // PBKDF2-style expansion with HMAC-SHA1 (20-byte blocks)
    public byte[] expandKey(byte[] password, byte[] salt, int iterations, int length) throws CryptoException {
        // Each 20-byte block i is HMAC(password, salt followed by i), then iterations minus one
        // further HMACs of the previous output, all XORed together into digest.
        byte[] derivedKey = new byte[length];
        byte[] counter = new byte[4];
        byte[] digest = new byte[20];
        int blockIndex = 1;
        int offset = 0;
        int remaining = length;

        while(remaining > 0) {
            // The block index is written big-endian, starting at 1 for the first block.
            counter[0] = (byte)(blockIndex >>> 24);
            counter[1] = (byte)(blockIndex >>> 16);
            counter[2] = (byte)(blockIndex >>> 8);
            counter[3] = (byte)blockIndex;
            ++blockIndex;

            HmacSha1 hmac = new HmacSha1(password);
            hmac.update(salt);
            hmac.update(counter);
            byte[] block = hmac.doFinal();

            System.arraycopy(block, 0, digest, 0, 20);

            int iter = 2;

            // With iterations of 1 or less the loop does not run and digest is just the first
            // HMAC.
            while(iter <= iterations) {
                hmac = new HmacSha1(password);
                hmac.update(block);
                System.arraycopy(hmac.doFinal(), 0, block, 0, 20);

                for(int i = 0; i < 20; ++i) {
                    digest[i] = (byte)(digest[i] ^ block[i]);
                }

                ++iter;
            }

            // Only the last block may be partial: length 16 takes 16 of the first 20 bytes, and
            // length 45 takes 20, 20, then 5.
            if(remaining < 20) {
                System.arraycopy(digest, 0, derivedKey, offset, remaining);
                offset += remaining;
                remaining = 0;
            } else {
                System.arraycopy(digest, 0, derivedKey, offset, 20);
                remaining -= 20;
                offset += 20;
            }
        }

        return derivedKey;
    }

    public byte[] decryptVerbose(byte[] cipherText, byte[] password, byte[] salt, int iterations) throws CryptoException {
        DebugLog.log(MessageStrings.resolve(""), cipherText);
        DebugLog.log(LabelStrings.resolve(""));
        DebugLog.log(MessageStrings.resolve(""), salt);
        DebugLog.log(LabelStrings.resolve("") + iterations);
        // Same checks as decryptPadded, but the derived bytes come from expandKey, so this pairs
        // with encryptDerived and encryptDefault.
        byte[] derivedKey = this.expandKey(password, salt, iterations, 16);
        byte[] activeKey = this.key;

        byte[] decrypted = (new CbcBlockCipher()).decrypt(cipherText, activeKey, derivedKey);

        int padding = decrypted[decrypted.length - 1] & 255;

        // Each rejection path logs before returning null, so a failed check is recorded rather
        // than thrown.
        if(decrypted[0] != 48) {
            DebugLog.log(MessageStrings.resolve(""), LabelStrings.resolve(""));
            return null;
        } else {
            for(int i = 0; i < padding; ++i) {
                if(decrypted[decrypted.length - 1 - i] != (byte)padding) {
                    DebugLog.log(MessageStrings.resolve(""), LabelStrings.resolve(""));
                    return null;
                }
            }

            byte[] result = new byte[decrypted.length - padding];
            System.arraycopy(decrypted, 0, result, 0, result.length);
            DebugLog.log(MessageStrings.resolve(""));
            return result;
        }
    }
}
