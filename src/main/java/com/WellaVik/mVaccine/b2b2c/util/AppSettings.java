package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.soltato.MobileRelay.SampleCrypto.MainActivity_sample;

/**
 * The app's stored settings (device UUID, banner type code); getSeparator() is a hidden-string decoder.
 */
public final class AppSettings {
    private static final String PREFS = "app_settings";
    private static final String KEY_UUID = "device_uuid";
    private static final String KEY_TYPE_CODE = "banner_type_code";

    public static String getSeparator(String s) {
        return MainActivity_sample.decryptString(s);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveTypeCode(Context context, int typeCode) {
        prefs(context).edit().putInt(KEY_TYPE_CODE, typeCode).apply();
    }

    /** @return the stored device UUID, "" when none is stored */
    public static String read(Context context) {
        return prefs(context).getString(KEY_UUID, "");
    }

    public static void write(Context context, String uuid) {
        prefs(context).edit().putString(KEY_UUID, uuid).apply();
    }
}
