/*
 * Turns a Base64 QR string into a certificate and key fetched from a server. The QR bytes are
 * decrypted natively and parsed into a length-prefixed record that holds a URL, an auth number and
 * a key. fetchCertificate then posts the auth number and device details over HTTPS, trusting a
 * certificate built from the caller's argument, and decrypts the reply with the QR key. All of
 * this runs inside the constructor, so the getters return results only once construction has
 * succeeded. serverUrl is static, and every constructor call overwrites it for all instances.
 */
package com.dalleria.ksw;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import com.dalleria.crypto.KSBase64;
import com.dalleria.crypto.KSBigInt;
import com.dalleria.crypto.KSHex;
import com.dalleria.crypto.KSHmacSha;
import com.dalleria.crypto.KSNative;
import com.dalleria.crypto.KSPem;
import com.dalleria.crypto.KSSeed;
import com.dalleria.crypto.QRByteDataBean;
import com.dalleria.crypto.ReqInfoBean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

public final class RSKSWQRRelay extends RSKSWCertRelay {
    /**
     * These constants select how postRequest reads its trust argument; it compares them with
     * equals in the order asset, Base64, hex, PEM, and the first match wins.
     */
    public static String QRRELAY_ENC_ASSET = "";
    public static String QRRELAY_ENC_BASE64 = "";
    public static String QRRELAY_ENC_HEX = "hex";
    public static String QRRELAY_ENC_PEM = "";
    public static String[] QRRELAY_ENC = {QRRELAY_ENC_ASSET, QRRELAY_ENC_BASE64, QRRELAY_ENC_HEX, QRRELAY_ENC_PEM};
    protected static final String defaultValue = "";
    /**
     * Static and shared by all instances; only setPrivateServerUrl writes it, and the getter
     * returns defaultValue while it is null.
     */
    private static String privateServerUrl = null;
    /**
     * The main constructor writes this on every call, including null from the shorter
     * constructors; fetchCertificate then skips the domain check.
     */
    private static String serverUrl = null;
    /**
     * cert and key are always set when fetchCertificate returns normally; kmCert and kmKey stay
     * null unless the decrypted payload carries the optional blocks.
     */
    private byte[] cert = null;
    Context context = null;
    private byte[] key = null;
    private byte[] kmCert = null;
    private byte[] kmKey = null;
    private QRByteDataBean qrData = null;

    /**
     * Record layout: byte 0 type, byte 1 version, byte 2 service code, then three blocks that each
     * have a one-byte unsigned length before their bytes (URL, auth number, key). Example: lengths
     * 3, 2 and 16 put the URL at 4..6, the auth length at 7, the auth at 8..9, the key length at
     * 10 and the key at 11..26.
     */
    private QRByteDataBean parseQrData(byte[] source) {
        QRByteDataBean dataBean = new QRByteDataBean();
        int pos = 1;
        dataBean.setType(source[0]);
        int pos2 = pos + 1;
        dataBean.setVersion(source[pos]);
        int pos3 = pos2 + 1;
        dataBean.setServiceCode(source[pos2]);
        // Masking with 255 reads the length unsigned, so a byte 0xC8 gives 200 rather than -56;
        // each block can hold 0..255 bytes.
        int urlLen = source[pos3] & 255;
        byte[] urlBytes = new byte[urlLen];
        int pos4 = pos3 + 1;
        System.arraycopy(source, pos4, urlBytes, 0, urlBytes.length);
        dataBean.setUrl(urlBytes);
        int pos5 = pos4 + urlLen;
        int authNumberLen = source[pos5] & 255;
        byte[] authNumber = new byte[authNumberLen];
        int pos6 = pos5 + 1;
        System.arraycopy(source, pos6, authNumber, 0, authNumber.length);
        dataBean.setAuthNumber(authNumber);
        int pos7 = pos6 + authNumberLen;
        byte[] qrKey = new byte[(source[pos7] & 255)];
        System.arraycopy(source, pos7 + 1, qrKey, 0, qrKey.length);
        dataBean.setKey(qrKey);
        return dataBean;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * The order is required: the library state is checked before the native decrypt, and serverUrl
     * must be set before fetchCertificate compares the QR address against it.
     */
    public RSKSWQRRelay(String qrstr, String otp, Context context2, String encType, String url) throws RSKSWException {
        context = context2;
        serverUrl = url;
        RSKSWLibrary.getInstance(context2);
        // Any negative library state is thrown as the exception code itself.
        int result = RSKSWLibrary.getLibraryState(RSKSWLibrary.icrpFlag);
        if (result < 0) {
            throw new RSKSWException(result);
        }
        byte[] qrBin = null;
        try {
            // Any decoding exception is reported as a wrong QR code rather than passed on.
            qrBin = KSBase64.decode(qrstr.trim());
        } catch (Exception e) {
            throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_WRONG_QRCODE);
        }
        // The native call writes into a fixed 1000-byte buffer and returns the decrypted length;
        // only that many bytes are copied out and parsed.
        byte[] tmp = new byte[1000];
        int res = KSNative.getInstance().qrdecrypt(tmp, qrBin, qrBin.length, securityLevel);
        if (res == -1 || res < 0) {
            throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_WRONG_QRCODE);
        }
        byte[] dec_qr_bin = new byte[res];
        System.arraycopy(tmp, 0, dec_qr_bin, 0, dec_qr_bin.length);
        qrData = parseQrData(dec_qr_bin);
        fetchCertificate(otp, context2, encType);
    }

    /**
     * Returns versionName, a separator and versionCode joined together; if the package cannot be
     * found it returns defaultValue.
     */
    private static String getAppVersion(Context mContext) {
        ApplicationInfo mInfo = mContext.getApplicationInfo();
        PackageManager mPackageManager = mContext.getPackageManager();
        try {
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(mInfo.packageName, 0);
            return mPackageInfo.versionName + KSBigInt.decodeString(defaultValue) + mPackageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    /**
     * Lets callers check the library state without building a relay, which would throw.
     */
    public static int getLibraryState(Context context2) {
        RSKSWLibrary.getInstance(context2);
        return RSKSWLibrary.getLibraryState(RSKSWLibrary.icrpFlag);
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getKmKey() {
        return kmKey;
    }

    public static void setPrivateServerUrl(String url) {
        privateServerUrl = url;
    }

    public byte[] getKmCert() {
        return kmCert;
    }

    public static String getPrivateServerUrl() {
        return privateServerUrl == null ? defaultValue : privateServerUrl;
    }

    public byte[] getCert() {
        return cert;
    }

    /**
     * A null url turns off the domain check in fetchCertificate.
     */
    public RSKSWQRRelay(String qrstr, String otp, Context context2, String encType) throws RSKSWException {
        this(qrstr, otp, context2, encType, null);
    }

    /**
     * Defaults to reading the trust certificate as an asset name.
     */
    public RSKSWQRRelay(String qrstr, String otp, Context context2) throws RSKSWException {
        this(qrstr, otp, context2, QRRELAY_ENC_ASSET);
    }

    /**
     * trustValue is the constructor's otp argument and goes unchanged to postRequest as the source
     * of the trust certificate.
     */
    private void fetchCertificate(String trustValue, Context context2, String encType) throws RSKSWException {
        // Only the address parsed from the QR URL is kept, because the next two lines overwrite
        // the name and the value.
        ReqInfoBean url = parseUrl(new String(qrData.getUrl()));
        url.setName(KSHmacSha.decodeString(defaultValue));
        url.setValue(new String(qrData.getAuthNumber()));
        HashMap<String, String> map = new HashMap<>();
        // If the decoded parameter name is null, the map stays empty and the request goes out with
        // an empty body.
        if (url.getName() != null) {
            map.put(url.getName(), url.getValue());
            try {
                // The device string joins a prefix, the OS release, the model, the app label and
                // the app version. It is URL-encoded here and encoded again by getQuery, so it
                // travels encoded twice.
                StringBuilder deviceInformation = new StringBuilder().insert(0, KSHmacSha.decodeString(defaultValue)).append(Build.VERSION.RELEASE).append(defaultValue).append(Build.MODEL).append(defaultValue);
                map.put(KSBigInt.decodeString(defaultValue), URLEncoder.encode(deviceInformation.append(getAppLabel(context2)).append(defaultValue).append(getAppVersion(context2)).toString(), KSBigInt.decodeString(defaultValue)));
            } catch (UnsupportedEncodingException e) {
                throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_NOT_SUPPORTED_ENCODING);
            }
        }
        // When serverUrl is set, the QR address must contain it as a substring; otherwise the
        // wrong-domain error is thrown.
        if (serverUrl == null || url.getAddress().contains(serverUrl)) {
            String result = postRequest(url.getAddress(), map, trustValue, encType);
            // The reply is split on a separator: field 0 is a status, and field 1 is either the
            // hex payload or an error message. A null reply means a non-2xx status or a swallowed
            // failure.
            String[] v = result == null ? null : result.split(KSHmacSha.decodeString(defaultValue));
            if (v == null || v.length < 2) {
                throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_WRONG_QRCODE);
            } else if (!v[0].equals(KSBigInt.decodeString(defaultValue))) {
                throw new RSKSWException(v[1]);
            } else {
                byte[] unpacked = new byte[0];
                try {
                    // The hex payload is decrypted with the key taken from the QR data, and any
                    // failure is rethrown with the same error code.
                    unpacked = decryptWithKey(KSHex.decode(v[1].trim()));
                } catch (RSKSWException e2) {
                    throw new RSKSWException(e2.errorCode);
                }
                // Payload: each block is a 2-byte big-endian length followed by its bytes
                // (cert, key, and optionally kmCert and kmKey).
                int pos = 1;
                int pos2 = pos + 1;
                // Example: leading bytes 0x01 0x2C give certlen 1*256+44 = 300, so the cert
                // occupies 2..301, the key length sits at 302..303 and the key starts at 304.
                int certlen = ((unpacked[0] & 255) * 256) + (unpacked[pos] & 255);
                cert = new byte[certlen];
                System.arraycopy(unpacked, pos2, cert, 0, cert.length);
                int pos4 = pos2 + certlen;
                int pos5 = pos4 + 1;
                int pos6 = pos5 + 1;
                int keylen = ((unpacked[pos4] & 255) * 256) + (unpacked[pos5] & 255);
                key = new byte[keylen];
                System.arraycopy(unpacked, pos6, key, 0, key.length);
                int pos8 = pos6 + keylen;
                // decryptWithKey leaves its padding in place, so a tail of 16 bytes or fewer after
                // the key is treated as padding; only a longer tail is read as kmCert and kmKey.
                if (unpacked.length - pos8 > 16) {
                    int pos9 = pos8 + 1;
                    int pos10 = pos9 + 1;
                    int kmcertlen = ((unpacked[pos8] & 255) * 256) + (unpacked[pos9] & 255);
                    kmCert = new byte[kmcertlen];
                    System.arraycopy(unpacked, pos10, kmCert, 0, kmCert.length);
                    int pos12 = pos10 + kmcertlen;
                    int kmkeylen = ((unpacked[pos12] & 255) * 256) + (unpacked[pos12 + 1] & 255);
                    kmKey = new byte[kmkeylen];
                    System.arraycopy(unpacked, pos12 + 2, kmKey, 0, kmKey.length);
                    return;
                }
                return;
            }
        } else {
            throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_WRONG_DOMAIN);
        }
    }

    /**
     * With a null trustAuthName the keyStore stays null, and TrustManagerFactory.init(null) then
     * falls back to the platform's default trust anchors.
     */
    private String postRequest(String adrs, HashMap map, String trustAuthName, String encType) throws RSKSWException {
        TrustManagerFactory tmf = null;
        KeyStore keyStore = null;
        if (trustAuthName != null) {
            InputStream trustInputStream = null;
            // encType says whether trustAuthName is an asset file name or the certificate itself
            // in Base64, hex or PEM text.
            if (encType.equals(QRRELAY_ENC_ASSET)) {
                AssetManager asm = context.getAssets();
                try {
                    trustInputStream = asm.open(trustAuthName);
                } catch (IOException e) {
                    throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_WRONG_SVRCERT);
                }
            } else if (encType.equals(QRRELAY_ENC_BASE64)) {
                byte[] trustCertBin = KSBase64.decode(trustAuthName);
                if (trustCertBin == null) {
                    throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_WRONG_SVRCERT);
                }
                trustInputStream = new ByteArrayInputStream(trustCertBin);
            } else if (encType.equals(QRRELAY_ENC_HEX)) {
                try {
                    trustInputStream = new ByteArrayInputStream(KSHex.decode(trustAuthName));
                } catch (Exception e2) {
                    throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_WRONG_SVRCERT);
                }
            } else if (!encType.equals(QRRELAY_ENC_PEM)) {
                throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_WRONG_SVRCERT);
            } else {
                try {
                    trustInputStream = new ByteArrayInputStream(KSPem.decode(new String(trustAuthName)));
                } catch (Exception e3) {
                    throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_WRONG_SVRCERT);
                }
            }
            try {
                // The keystore type and password both come from decoded constants; load and
                // certificate errors map to wrong-server-certificate, and type errors map to
                // keystore-not-supported.
                keyStore = KeyStore.getInstance(KSHmacSha.decodeString(defaultValue));
                keyStore.load(trustInputStream, KSBigInt.decodeString(defaultValue).toCharArray());
                trustInputStream.close();
            } catch (KeyStoreException e5) {
                e5.printStackTrace();
                throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_NOT_SUPPORTED_KEYSOTRE);
            } catch (NoSuchAlgorithmException e6) {
                e6.printStackTrace();
                throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_NOT_SUPPORTED_KEYSOTRE);
            } catch (CertificateException e7) {
                e7.printStackTrace();
                RSKSWLog.printStackTrace(e7);
                throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_WRONG_SVRCERT);
            } catch (IOException e8) {
                RSKSWLog.printStackTrace(e8);
                throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_WRONG_SVRCERT);
            }
        }
        SSLContext context2 = null;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            context2 = SSLContext.getInstance(KSHmacSha.decodeString(defaultValue));
            // Passing null key managers means no client certificate is presented; only the trust
            // managers are customised.
            context2.init(null, tmf.getTrustManagers(), null);
        } catch (NoSuchAlgorithmException e10) {
            e10.printStackTrace();
            throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_NOT_SUPPORTED_KEYSOTRE);
        } catch (KeyStoreException e11) {
            e11.printStackTrace();
            throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_NOT_SUPPORTED_KEYSOTRE);
        } catch (KeyManagementException e12) {
            e12.printStackTrace();
            throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_NOT_SUPPORTED_KEYSOTRE);
        }
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(adrs).openConnection();
            conn.setSSLSocketFactory(context2.getSocketFactory());
            if (conn != null) {
                String param = getQuery(map);
                // Connect and read each get 120 seconds, so one call can block for up to about
                // four minutes.
                conn.setConnectTimeout(120000);
                conn.setReadTimeout(120000);
                conn.setRequestMethod(KSBigInt.decodeString(defaultValue));
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // The form body is sent as bytes in the platform default charset.
                OutputStream out = conn.getOutputStream();
                out.write(param.toString().getBytes());
                out.flush();
                int responseCode = conn.getResponseCode();
                // Only 200 and 201 responses are read; any other status returns null, which
                // fetchCertificate reports as a wrong QR code.
                if (responseCode == 200 || responseCode == 201) {
                    int i = 0;
                    char[] temp = new char[4096];
                    StringWriter sw = new StringWriter();
                    // Reads the whole body in 4096-char chunks until read returns -1.
                    InputStreamReader isr = new InputStreamReader(conn.getInputStream(), KSHmacSha.decodeString(defaultValue));
                    while (true) {
                        int read = isr.read(temp);
                        i = read;
                        if (-1 == read) {
                            break;
                        }
                        sw.write(temp, 0, i);
                    }
                    String result = sw.toString();
                    conn.disconnect();
                    return result;
                }
            }
            return null;
        } catch (Exception e13) {
            RSKSWLog.printStackTrace(e13);
            if (e13 instanceof SSLHandshakeException) {
                throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_FAILTOCOMM);
            } else if (e13 instanceof SSLPeerUnverifiedException) {
                throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_NOT_TRUSTED_SVR);
            } else if (e13 instanceof ConnectException) {
                throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_NOT_TRUSTED_SVR);
            } else if (e13 instanceof IOException) {
                throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_TIMEOUT);
            } else if (e13 instanceof SocketTimeoutException) {
                throw new RSKSWException(RSKSWException.RSKSW_ERR_QRRELAY_TIMEOUT);
            } else {
                return null;
            }
        }
    }

    /**
     * Splits at the first separator: the text before it becomes the address, and the rest,
     * separator included, is split again into name and value. A missing value becomes
     * defaultValue, and a URL without the separator yields the address only.
     */
    private ReqInfoBean parseUrl(String url) {
        ReqInfoBean bean = new ReqInfoBean();
        if (url == null) {
            return null;
        }
        int index = url.indexOf(KSBigInt.decodeString(defaultValue));
        if (index < 0) {
            bean.setAddress(url);
            return bean;
        }
        bean.setAddress(url.substring(0, index));
        String param = url.substring(index);
        int index_value = param.indexOf(KSHmacSha.decodeString(defaultValue));
        if (index_value != -1) {
            bean.setName(param.substring(0, index_value));
            bean.setValue(param.substring(index_value + 1));
        }
        if (bean.getValue() == null) {
            bean.setValue(defaultValue);
        }
        return bean;
    }

    private static String getAppLabel(Context mContext) {
        return (String) mContext.getPackageManager().getApplicationLabel(mContext.getApplicationInfo());
    }

    /**
     * Decrypts with SEED in CBC mode using an all-zero 16-byte IV and the QR key. A last byte of
     * 16 or less passes and the whole block comes back, padding included; otherwise error -8302 is
     * thrown.
     */
    private byte[] decryptWithKey(byte[] encCert) throws RSKSWException {
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            iv[i] = 0;
        }
        byte[] decdata = new KSSeed().CBCDecrypt(encCert, iv, qrData.getKey());
        int pad = decdata[decdata.length - 1];
        if (pad <= 16) {
            byte[] ret = new byte[decdata.length];
            System.arraycopy(decdata, 0, ret, 0, decdata.length);
            return ret;
        }
        throw new RSKSWException(-8302);
    }

    /**
     * Joins name=value pairs with a separator, URL-encoding each side. HashMap iteration order is
     * unspecified, so the pair order is not fixed.
     */
    public String getQuery(HashMap params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        boolean first = true;
        for (String name : (Set<String>) params.keySet()) {
            if (first) {
                first = false;
            } else {
                query.append(KSBigInt.decodeString(defaultValue));
            }
            query.append(URLEncoder.encode(name, KSHmacSha.decodeString(defaultValue)));
            query.append(KSBigInt.decodeString(defaultValue));
            query.append(URLEncoder.encode((String) params.get(name), KSHmacSha.decodeString(defaultValue)));
        }
        return query.toString();
    }
}
