package com.dalleria.mvaccine.crypto;

import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

/**
 * Hidden-string decoder of the engine loader; hands on to MainActivity_sample.decryptString.
 */
public final class StringDecoder {
    public static String decode(String s) {
        return MainActivity_sample.decryptString(s);
    }
}
