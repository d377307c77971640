package com.WellaVik.mVaccine.b2b2c.util;

import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

/**
 * One banner of the main screen (image file, link, type); get() is a hidden-string decoder.
 */
public class BannerEntry {
    public final String image;
    public final String link;
    public final String type;

    public BannerEntry(String image, String link, String type) {
        this.image = image;
        this.link = link;
        this.type = type;
    }

    public static String get(String s) {
        return MainActivity_sample.decryptString(s);
    }
}
