/*
 * Sends a POST on its own thread and keeps the parsed JSON reply. With no package name the body is
 * the JSON alone; with one, a multipart body carries a JSON part and then the installed APK file
 * read from the package's publicSourceDir. Read getResult only after join(), which also makes the
 * field written on this thread visible. A failure at any step is logged and leaves the result
 * null.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.solrelia.smartmedic.VLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a JSON report to the result server; the second form uploads the package's APK with it
 * (multipart). getResult() is the server's JSON answer, or null.
 */
public class HttpPostThread extends Thread {
    private static final String TAG = "HttpPostThread";
    private static final String BOUNDARY = "----mVaccineBoundary";
    private final String url;
    private final String json;
    private final String pkgName;
    private final PackageManager pm;
    /**
     * Stays null until run parses a reply; only this thread writes it.
     */
    private JSONObject result;

    public HttpPostThread(String url, String json) {
        // pm is only needed in the multipart form, so the JSON-only form passes null.
        this(url, json, null, null);
    }

    public HttpPostThread(String url, String json, String pkgName, PackageManager pm) {
        this.url = url;
        this.json = json;
        this.pkgName = pkgName;
        this.pm = pm;
    }

    public JSONObject getResult() {
        return result;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s between reads; a timeout throws and ends as a logged
            // failure.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            DataOutputStream out;
            // Headers must be set before getOutputStream, because the connection cannot change
            // them once it has connected.
            if (pkgName == null) {
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                out = new DataOutputStream(conn.getOutputStream());
                out.write(json.getBytes("UTF-8"));
            } else {
                // Throws NameNotFoundException for a package that is not installed, which ends the
                // post before any data is written.
                ApplicationInfo app = pm.getApplicationInfo(pkgName, 0);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                out = new DataOutputStream(conn.getOutputStream());
                // Each part opens with two dashes plus the boundary, then its headers and a blank
                // line.
                out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"json\"\r\n"
                        + "Content-Type: application/json; charset=utf-8\r\n\r\n");
                out.write(json.getBytes("UTF-8"));
                out.writeBytes("\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + pkgName + ".apk\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                InputStream apk = new FileInputStream(app.publicSourceDir);
                try {
                    copy(apk, out);
                } finally {
                    apk.close();
                }
                // The final boundary carries two trailing dashes, which close the multipart body.
                out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            }
            out.flush();
            out.close();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Codes of 400 and above give their body through getErrorStream, which can be null; a
            // null stream leaves the body empty.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                copy(in, body);
                in.close();
            }
            // An empty or non-JSON body makes JSONObject throw, so result stays null.
            result = new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            VLog.log(TAG, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void copy(InputStream in, java.io.OutputStream out) throws java.io.IOException {
        // Copies in 8 KB chunks until read returns -1; neither stream is closed here.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
