/*
 * Keeps one session's sid, IV, key, MAC key and dummy value in a process-wide singleton, each
 * stored only in the encrypted form from simpleEnc. getEncParams hands back the decrypted values
 * only to a caller whose sid matches the stored one, ignoring case. deleteSid and reset clear the
 * store. Static helpers generate random sids, verify a certificate chain natively and XOR-decode
 * strings.
 */
package com.dalleria.ksw;

import android.content.Context;

import com.dalleria.crypto.KSHex;
import com.dalleria.crypto.KSNative;
import com.dalleria.crypto.KSRand;
import com.dalleria.crypto.KSW_EncDecCrypto;

import java.util.ArrayList;

public final class RSKSWSidManager {
    /**
     * These indexes match the order in which setEncParams adds its five entries.
     */
    public static final int DUMMY = 4;
    public static final int IV = 1;
    public static final int KEY = 2;
    public static final int MACKEY = 3;
    public static final int SID = 0;
    private static RSKSWSidManager instance = null;
    private KSW_EncDecCrypto cryptor = null;
    private ArrayList params = null;

    /**
     * Creation is lazy and synchronized; if construction fails this returns null, and the next
     * call tries again.
     */
    public static synchronized RSKSWSidManager getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new RSKSWSidManager(context);
            } catch (RSKSWException e) {
                instance = null;
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Replaces any previous session; the add order must match the index constants.
     */
    public void setEncParams(String sid, byte[] iv, byte[] key, byte[] mackey, byte[] dummy) {
        if (params == null) {
            params = new ArrayList();
        } else {
            params.removeAll(params);
        }
        params.add(cryptor.simpleEnc(sid.getBytes()));
        params.add(cryptor.simpleEnc(iv));
        params.add(cryptor.simpleEnc(key));
        params.add(cryptor.simpleEnc(mackey));
        params.add(cryptor.simpleEnc(dummy));
    }

    private RSKSWSidManager(Context context) throws RSKSWException {
        cryptor = new KSW_EncDecCrypto(context);
    }

    public void reset() {
        if (params != null) {
            params.removeAll(params);
        }
    }

    /**
     * Returns null when the stored sid differs from the argument, and an empty list when nothing
     * is stored; on a match it returns all five decrypted values in index order.
     */
    public ArrayList getEncParams(String sid) {
        ArrayList all = new ArrayList();
        if (params != null && params.size() > 0) {
            int i = 0;
            while (i < params.size()) {
                byte[] dec = cryptor.simpleDec((byte[]) params.get(i));
                if (i != SID || sid.compareToIgnoreCase(new String(dec)) == 0) {
                    all.add(dec);
                    i++;
                } else {
                    return null;
                }
            }
        }
        return all;
    }

    /**
     * Returns false only when a non-empty stored sid differs from the argument; an empty store, or
     * a matching sid that gets cleared, returns true.
     */
    public boolean deleteSid(String sid) {
        if (params != null && params.size() > 0 && params.get(SID) != null && ((byte[]) params.get(SID)).length != 0) {
            if (!sid.equalsIgnoreCase(new String(cryptor.simpleDec((byte[]) params.get(SID))))) {
                return false;
            }
            params.removeAll(params);
            return true;
        }
        return true;
    }

    private String randomHex(int len) throws RSKSWException {
        // The len argument is ignored; the result always encodes exactly 10 random bytes.
        byte[] randbyte = new KSRand().getRand(10);
        return KSHex.encodeUpper(randbyte);
    }

    public String generateSid(String hmackey) throws RSKSWException {
        return randomHex(10);
    }

    /**
     * Passes both arrays and their lengths to the native verifier and returns its result code
     * unchanged.
     */
    public static int verifyChainCert(byte[] rootcert, byte[] certchain) {
        return KSNative.getInstance().KSVerifyChain(rootcert, rootcert.length, certchain, certchain.length);
    }

    // Walks the string from the end, XOR-ing characters alternately with 'h' and '\''.
    public static String xorDecode(String src) {
        // Tracing a length of 3: index 2 is XORed with 'h', index 1 with '\'' and index 0 with
        // 'h', so the key alternates starting from the last character. XOR is its own inverse, so
        // the same call also encodes.
        char[] dstc = new char[src.length()];
        for (int i = dstc.length - 1; i >= 0; i--) {
            dstc[i] = (char) (src.charAt(i) ^ 'h');
            i--;
            if (i < 0) {
                break;
            }
            dstc[i] = (char) (src.charAt(i) ^ '\'');
        }
        return new String(dstc);
    }

    /**
     * This and the three methods below are all aliases that return xorDecode(src).
     */
    public static String decodeString(String src) {
        return xorDecode(src);
    }

    public static String decryptString(String src) {
        return xorDecode(src);
    }

    public static String getString(String src) {
        return xorDecode(src);
    }

    public static String decode(String src) {
        return xorDecode(src);
    }

    public static String decodeText(String src) {
        return xorDecode(src);
    }
}
