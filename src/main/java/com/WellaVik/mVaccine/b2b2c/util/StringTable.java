/*
 * Decodes hidden strings: get and decode both pass their argument unchanged to
 * MainActivity_sample.decryptString and return the result.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

/**
 * Hidden-string decoder; hands on to MainActivity_sample.decryptString.
 */
public final class StringTable {
    public static String decode(String s) {
        return MainActivity_sample.decryptString(s);
    }

    public static String get(String s) {
        return MainActivity_sample.decryptString(s);
    }
}
