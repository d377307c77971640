/*
 * Fetches a remote properties file on a background thread, then applies it on the UI thread.
 * onPreExecute prepares the URL and an empty Properties. doInBackground loads that Properties over
 * HTTP. onPostExecute reads a type code, a slide-banner list and a banner list from it. It saves
 * the type code, rebuilds Global.mainBtmBanners and then either gives the listener cached bitmaps
 * or asks it to download the images. These fields are shared between steps, so each run relies on
 * the AsyncTask call order.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.resource.text.table.TextTable;
import com.solrelia.smartmedic.VLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class MainBannerAsyncTask extends AsyncTask<Integer, Integer, Properties> {
    private static String TAG = "";
    private Context context;
    private InputStream inputStream = null;
    private HttpURLConnection connection = null;
    private URL url;
    /**
     * This stays -1 until a response has been read, and then keeps the last HTTP status.
     */
    private int responseCode = -1;
    private BufferedInputStream bufferedInputStream = null;
    private String bannerUrl = "";
    private Properties properties;
    private BannerListener listener;
    private String bannerList = null;
    private String slideBanners = null;
    private String typeCode = null;

    public MainBannerAsyncTask(BannerListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A fresh Properties is made for each execution on the UI thread, before fetchProperties
        // fills it in the background.
        properties = new Properties();

        // A malformed URL is only printed, and the task goes on to the background step anyway.
        try {
            url = new URL(bannerUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private String[] splitLines(String source) {
        String[] linedBanners = null;
        if (source != null && !source.equalsIgnoreCase("")) {
            linedBanners = source.split(AppSettings.getSeparator(""));
        }

        return linedBanners;
    }

    /**
     * A null source returns early and leaves the existing banner list untouched. Otherwise the
     * list is cleared and each line is split into fields. For example, fields a,b,c,d give
     * BannerEntry(a,b,c), while a line with only a,b is dropped.
     */
    private void parseBanners(final String source) {
        if (source == null) {
            return;
        }

        BannerEntry bannerEntry = null;

        final String[] linedBanners = source.split(AppSettings.getSeparator(""));
        if (Global.mainBtmBanners != null) {
            Global.mainBtmBanners.clear();

        }
        for (final String lineBanner : linedBanners) {
            final String[] attr = lineBanner.split(TextTable.get(""));
            if (attr.length > 2) {
                bannerEntry = new BannerEntry(attr[0], attr[1], attr[2]);
                Global.mainBtmBanners.add(bannerEntry);
            }
        }
    }

    /**
     * Runs on the background thread. It returns the filled Properties only on HTTP 200. Any other
     * status is logged and gives null. An IOException such as a timeout or unknown host is logged,
     * disconnects the connection and also gives null.
     */
    private Properties fetchProperties() {
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                bufferedInputStream = new BufferedInputStream(inputStream);

                // Properties.load with a Reader parses key=value lines. InputStreamReader decodes
                // with the platform default charset, which is UTF-8 on Android.
                properties.load(new BufferedReader(new InputStreamReader(bufferedInputStream)));

                bufferedInputStream.close();
                inputStream.close();

                return properties;
            } else {
                VLog.log(TAG, AppSettings.getSeparator("") + responseCode);
                return null;
            }
        } catch (IOException e) {
            // this can catch exptions socket timeout and unknownhost
            e.printStackTrace();
            VLog.log(TAG, TextTable.get(""));
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Properties doInBackground(Integer... params) {
        final Properties properties = fetchProperties();
        return properties;
    }

    @Override
    protected void onPostExecute(Properties properties) {
        super.onPostExecute(properties);
        // A null result means the fetch failed or the status was not 200. In that case the saved
        // type code and the current banner list stay as they were.
        if (properties != null) {
            typeCode = properties.getProperty("");
            slideBanners = properties.getProperty(AppSettings.getSeparator(""));
            bannerList = properties.getProperty(TextTable.get(""));

            VLog.log(TAG, AppSettings.getSeparator("") + typeCode);
            VLog.log(TAG, TextTable.get("") + slideBanners);
            VLog.log(TAG, AppSettings.getSeparator("") + bannerList);

            // The type code is saved only when it is non-empty and parses as an int. For example,
            // "12" is saved as 12, while "abc" is printed and skipped, but the banners are still
            // processed.
            if (typeCode != null && !typeCode.equalsIgnoreCase("")) {
                try {
                    AppSettings.saveTypeCode(context, Integer.parseInt(typeCode));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            parseBanners(bannerList);
            final String[] fileNames = CommonUtil.getSlideBannerArray(slideBanners);
            loadBannerImages(TextTable.get(""), fileNames);
        }
    }

    /**
     * Returns null if the file is missing. BitmapFactory.decodeFile also returns null when the
     * file cannot be decoded.
     */
    private Bitmap loadBitmap(final String path) {
        final File bannerImageFile = new File(path);

        if (bannerImageFile.exists()) {
            final String filePath = bannerImageFile.getAbsolutePath();
            final Bitmap bannerBitmap = BitmapFactory.decodeFile(filePath);
            return bannerBitmap;
        } else {
            return null;
        }
    }

    /**
     * Does nothing when there is no listener or the name array is null or empty. If every name is
     * already in the cache, each one is decoded in array order and passed to the listener; a
     * failed decode adds a null entry, so positions stay aligned. If any name is missing from the
     * cache, the whole array goes to the listener for download instead.
     */
    private void loadBannerImages(final String bannerType, final String[] bannerArray) {
        if (listener != null && bannerArray != null && bannerArray.length >= 1) {
            final boolean isAllExsit = CommonUtil.isAllExsitInCache(context, bannerArray);
            VLog.log(TAG, AppSettings.getSeparator("") + bannerType + TextTable.get("")
                    + isAllExsit);
            if (isAllExsit) {
                final List<Bitmap> images = new ArrayList<Bitmap>();
                for (final String fileName : bannerArray) {
                    final Bitmap image = loadBitmap(context.getCacheDir().getAbsolutePath() + "" + fileName);
                    images.add(image);
                }
                listener.onSetBannerImage(bannerType, images);
            } else {
                listener.onExeBannerDownloadAsyncTask(bannerType, bannerArray);
            }
        }
    }
}
