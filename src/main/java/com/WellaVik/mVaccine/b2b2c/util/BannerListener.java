/*
 * Callback interface: one method takes a type's images, the other a type's file names.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.graphics.Bitmap;

import java.util.List;

public interface BannerListener {
    void onSetBannerImage(String type, List<Bitmap> images);

    void onExeBannerDownloadAsyncTask(String type, String[] files);
}
