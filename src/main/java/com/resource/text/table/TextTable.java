package com.resource.text.table;

import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

/**
 * Hidden-string decoder; hands on to MainActivity_sample.decryptString.
 */
public final class TextTable {
    public static String get(String s) {
        return MainActivity_sample.decryptString(s);
    }
}
