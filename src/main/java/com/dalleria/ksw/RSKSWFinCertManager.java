/*
 * Bridges native Android code and a JavaScript certificate SDK running in a WebView. Native calls
 * and @JavascriptInterface calls from the page build JSON requests and pass them to sendToJs,
 * which posts evaluateJavascript scripts onto the handler's thread, prefixed by sdkCaller. The
 * page answers through success or fail, which parse the reply, update shared state (signResults,
 * lastUsedCert, certSeqNum, simpleKeyToken, certInfo, lastError) and notify the optional listener.
 * The certificate sequence number ties these together: it names the shared-preferences entry
 * holding a simple-key token that the keystore RSA-encrypts on registration and decrypts when
 * requests are built.
 */
package com.dalleria.ksw;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dalleria.crypto.KSBigInt;
import com.dalleria.crypto.KSHmacSha;
import com.dalleria.crypto.ReqInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class RSKSWFinCertManager {
    // UI Mode (WebView Call, use WebView)
    public static String GET_CERT_INFO = "";
    /**
     * These are mutable statics shared by every instance. success matches CMS, PKCS1 and
     * MYDATA_SIGN by prefix and the rest by equality, so a _noUI variant is routed like its base
     * action only when its value starts with the base name.
     */
    public static String INIT          = "";
    public static String CMS           = "";
    public static String CMS_noUI      = "";
    public static String PKCS1         = "";
    public static String PKCS1_noUI    = "";
    public static String MIXED_SIGN    = "";
    public static String MIXED_SIGN_noUI= "";
    public static String MYDATA_SIGN   = "";
    public static String MYDATA_SIGN_noUI  = "";
    public static String MANAGE        = "";
    public static String ISSUE         = "";
    public static String RENEW         = "";
    public static String GET_CERT_FROM_SIGN = "";

    // No UI Mode
    public static String REG_SIMPLE_KEY = "";

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, and it throws if
     * that thread has none. Every WebView call is posted here, so the manager must be built on the
     * WebView's thread.
     */
    private final Handler handler = new Handler();
    RSKSWKeystore keystore = null;
    WebView webView;
    Context context;

    /**
     * Holds JSON strings already converted by setSignParam; addSignParam appends, initSignParams
     * clears and signWithSignParams reads them. An entry is null when setSignParam failed to parse
     * its message.
     */
    ArrayList signParams;
    /**
     * Replaced on each CMS, PKCS1 or mixed-sign success, and cleared on a mydata success; index 0
     * is the first result from the page.
     */
    public ArrayList<RSKSWFinCertSign> signResults;
    /**
     * Holds the raw reply of the last mydata signing. Other signing successes reset it to null.
     */
    public String myDataSignResult;
    RSKSWFinCertListener listener = null;
    /**
     * Set by setError, fail and the validation in regSimpleKeyToken. setError alone never notifies
     * the listener, so callers without a listener must poll getError.
     */
    RSKSWException lastError;
    /**
     * Only the array branch of success assigns this, to MIXED_SIGN; isSignRequest reads it.
     */
    String signType = null;
    String lastUsedCert = null;
    Map certInfo = null;
    /**
     * In default mode this is the only copy. In last-used mode setCertSeqNum also writes it to
     * shared preferences, and getCertSeqNum reads the preference instead of this field.
     */
    long certSeqNum = 0;
    String simpleKeyToken = null;
    String signerCert = null;
    String extraText = null;
    public final int USE_CERT_MODE_DEFAULT = 0;
    public final int USE_CERT_MODE_LAST_USED = 1;
    /**
     * Selects where getCertSeqNum reads and whether setCertSeqNum persists; see the two mode
     * constants above.
     */
    int certSeqNumMode = USE_CERT_MODE_DEFAULT;
    // 저장소 키 이름의 접두어
    private static String keyPrefix = "";


    /**
     * 금융인증서 정책
     */
    public static final int POLICY_PERSON = 0;
    public static final int POLICY_CORP = 1;

    public String getCaOrg() {
        return caOrg;
    }

    String caOrg = "";

    /**
     * Prefix of every script sent to the WebView; postToWebView appends the action or error suffix
     * to it.
     */
    private String sdkCaller = "";
    /**
     * Null or empty input is ignored, so the previous caller prefix stays in effect.
     */
    public void setFinCertSDKCaller(String sdkCaller){
        if(sdkCaller!=null&&sdkCaller.length()>0){
            this.sdkCaller = sdkCaller;
        }
    }
    /**
     * Without a listener, failures surface only through getError, or, in regSimpleKeyToken, as an
     * error script sent to the page.
     */
    public RSKSWFinCertManager(Context context,WebView webView) {
        this(context, webView, null);
    }
    /**
     * The library singleton is created before its state is queried. A negative state is only
     * logged; construction still finishes and requests are still sent to the page.
     */
    public RSKSWFinCertManager(Context context, WebView webView, RSKSWFinCertListener listener) {
        this.context = context;
        this.webView = webView;
        keystore = new RSKSWKeystore(this.context);
        this.listener = listener;
        signParams = new ArrayList();
        signResults = new ArrayList<>();
        myDataSignResult = null;
        RSKSWLibrary.getInstance(context);
        int res = RSKSWLibrary.getLibraryState(RSKSWLibrary.finCertFlag);
        RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString("") + res);
        if (res < 0 ) {
            RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString(""));
        }
    }

    /**
     * Returns the same library state the constructor logs, without needing a manager instance; the
     * constructor treats a negative value as an error.
     */
    public static int getLibraryState(Context context) {
        RSKSWLibrary.getInstance(context);
        return RSKSWLibrary.getLibraryState(RSKSWLibrary.finCertFlag);
    }

    /**
     * Switching modes does not copy the number. A value set in default mode is invisible after
     * switching to last-used mode, where getCertSeqNum returns the stored preference.
     */
    public void setSaveCertSeqNumMode(int mode){
        this.certSeqNumMode = mode;
    }

    /**
     * 1.	자바스크립트 Bridge에서 넘어오는 서명 파라미터 추가
     * @param action
     * @param message
     */
    @JavascriptInterface
    public void addSignParam(final String action, final String message) {
        // Conversion happens at add time, so the certificate sequence number and the decrypted
        // token are taken from the state current when each parameter is added.
        final String s = setSignParam(action, message);
        signParams.add(s);
    }

    @JavascriptInterface
    public void initSignParams() {
        signParams.clear();
    }

    @JavascriptInterface
    public int signWithSignParams(boolean noui){
        // An empty list is rejected with the invalid-input code, which is also returned, and
        // nothing is sent to the page.
        if (signParams.size() <= 0) {
            setError(RSKSWException.RSKSW_ERR_INVALID_INPUT, ReqInfoBean.decodeString(""));
            return RSKSWException.RSKSW_ERR_INVALID_INPUT;
        }

        try {
            // Each stored string is re-parsed so the page receives one JSON array of objects; the
            // mixed-sign reply comes back as an array, which success routes to its array branch.
            JSONArray jsonArray = new JSONArray();
            for (Object signParam : signParams) {
                JSONObject json = new JSONObject((String) signParam);
                jsonArray.put(json);
            }
            RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString("") + jsonArray.toString());

            if(noui) {
                sendToJs(MIXED_SIGN_noUI, jsonArray.toString());
            } else {
                sendToJs(MIXED_SIGN, jsonArray.toString());
            }
            return 0;
        } catch (JSONException e) {
            RSKSWLog.printStackTrace(e);
            // -8602 is the code this class uses for every JSON parse failure; the request is
            // dropped.
            setError(-8602, null);
            return -8602;
        }
    }

    @JavascriptInterface
    public void initSdk(final String options) {
        // The caller's options are extended with the package name, a fixed value and the device
        // unique id before INIT is sent. A failure from getUniqueId is handled like a parse error.
        RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString("") + options);
        try {
            JSONObject json = new JSONObject(options);
            json.put(KSBigInt.decodeString(""), context.getPackageName());
            json.put(ReqInfoBean.decodeString(""), KSBigInt.decodeString(""));
            json.put(ReqInfoBean.decodeString(""), RSKSWUtils.getUniqueId(context));
            sendToJs(INIT, json.toString());
        } catch (RSKSWException | JSONException e) {
            RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString("") + e.getMessage());
            RSKSWLog.printStackTrace(e);
            setError(-8602, null);
        }
    }
    @JavascriptInterface
    public void manage() {
        // A null payload makes postToWebView take its third branch, calling the action with no
        // argument.
        sendToJs(MANAGE, null);
    }

    /**
     * Not exposed to the page, so only native code can pass parameters. A null value behaves like
     * manage().
     */
    public void manage(String params) {
        sendToJs(MANAGE, params);
    }

    // 7.	인증서 발급 기능
    @JavascriptInterface
    public void issue(String initParams) {
        try {
            // Parsing and re-serialising validates the input. Invalid JSON sets -8602, and the
            // page receives nothing.
            JSONObject json = new JSONObject(initParams);
            sendToJs(ISSUE, json.toString());
        } catch (JSONException e) {
            RSKSWLog.printStackTrace(e);
            setError(-8602, null);
        }
    }

    // 7. 인증서 갱신기능
    @JavascriptInterface
    public void renew(String renewParams) {
        try {
            // When the request has the key, its value is appended to the keystore alias used to
            // decrypt the stored token. The decrypted value is written back only when it is
            // non-empty; otherwise the request goes out unchanged.
            JSONObject jo = new JSONObject(renewParams);
            if(jo.has(ReqInfoBean.decodeString(""))) {
                String decrypted = loadDecryptedValue(jo.getString(KSBigInt.decodeString("")));
                if (decrypted != null && decrypted.length() > 0) {
                    jo.put(ReqInfoBean.decodeString(""), decrypted);
                }
            }
            RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString("") + jo.toString());
            sendToJs(RENEW, jo.toString());
        } catch (JSONException e) {
            RSKSWLog.printStackTrace(e);
            setError(-8602, null);
        }
    }

    @JavascriptInterface
    public void getSignerCertFromSignedVal(final String signedVal) {
        RSKSWLog.d(ReqInfoBean.decodeString(""), KSBigInt.decodeString("") + signedVal);
        if (signedVal == null || signedVal.length() <= 0) {
            lastError = new RSKSWFinCertError(-1100, ReqInfoBean.decodeString(""));
            if (listener != null) {
                listener.fail(lastError);
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject certInfo = new JSONObject();
                        certInfo.put(RSKSWSidManager.decodeString(""), signedVal);
                        RSKSWLog.d(KSHmacSha.decodeString(""), RSKSWSidManager.decodeString("") + certInfo.toString());
                        sendToJs(GET_CERT_FROM_SIGN, certInfo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public long getCertSeqNum() {
        // In last-used mode the value comes from shared preferences, so it survives across
        // instances; otherwise it is the in-memory field.
        if(this.certSeqNumMode == USE_CERT_MODE_LAST_USED) {
            return RSKSWUtils.loadLongFromSharedPreferences(KSBigInt.decodeString(""), context);
        } else {
            RSKSWLog.d(ReqInfoBean.decodeString(""), KSBigInt.decodeString("") + certSeqNum);
            return certSeqNum;
        }
    }
    public String getSimpleKeyToken() {
        return simpleKeyToken;
    }

    public String getMyDataSignResult() {
        return myDataSignResult;
    }

    public RSKSWException getError() {
        return lastError;
    }

    /**
     * True after a mixed-sign success, or when signType begins with the CMS or PKCS1 name.
     */
    boolean isSignRequest() {
        return signType != null && (signType.startsWith(CMS) || signType.startsWith(PKCS1)||signType.equals(MIXED_SIGN));
    }

    /**
     * 인증서 정보획득 결과
     */
    public Map getCertInfo() {
        // Null until the first GET_CERT_INFO success, then replaced by a fresh map on each one.
        return certInfo;
    }

    @JavascriptInterface
    public void getCertInfo(String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put(KSBigInt.decodeString(""), msg);
            sendToJs(GET_CERT_INFO, json.toString());
        } catch (JSONException e) {
            RSKSWLog.d(ReqInfoBean.decodeString(""), KSBigInt.decodeString(""));
            RSKSWLog.printStackTrace(e);
        }
    }
    /**
     * Appends rather than replaces. Every element must be a JSONObject, and building each result
     * also updates the sequence number and simple-key token.
     */
    public void setSignResults(ArrayList array) {
        for(int i = 0; i < array.size(); i++) {
            RSKSWFinCertSign signResult  = new RSKSWFinCertSign((JSONObject) array.get(i));
            this.signResults.add(signResult);
        }
    }
    public RSKSWFinCertSign getSign(int idx) {
        // Out-of-range or negative indexes give null instead of throwing.
        if (signResults != null && signResults.size() > idx && idx >= 0) {
            return signResults.get(idx);
        } else {
            return null;
        }
    }
    public String getLastUsedCert() {
        return lastUsedCert;
    }

    public void setSimpleKeyToken(String simpleKeyToken) {
        this.simpleKeyToken = simpleKeyToken;
    }

    /**
     * Only records the error; nothing is notified.
     */
    void setError(int errorCode, String msg) {
        lastError = new RSKSWException(errorCode, msg);
    }

    /**
     * 리스너 전달 처리 콜백
     *
     * @param msg
     */
    @JavascriptInterface
    public void success(String msg) {
        // Every reply from the page lands here, and the shape of the JSON decides the branch.
        RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString("") + msg);
        try {
            String action = "";
            // Reads only the top-level value to choose the branch: an array is a mixed-sign reply,
            // and an object carries the action that produced it.
            Object json = new JSONTokener(msg).nextValue();
            if (json instanceof JSONArray) {
                JSONArray jsonArray = new JSONArray(msg);
                signType = MIXED_SIGN;
                signResults.clear();
                myDataSignResult = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    RSKSWFinCertSign signResult = new RSKSWFinCertSign((JSONObject) jsonArray.getJSONObject(i));
                    signResults.add(signResult);
                }
                // When the first result has no certificate, the page is asked to extract one from
                // its first signature. successSign fires before that asynchronous answer arrives,
                // so at that moment lastUsedCert may still hold the previous certificate.
                if (signResults.size() > 0) {
                    RSKSWFinCertSign signResult = signResults.get(0);
                    if (signResult.getCert() == null) {
                        String signedVal = signResult.getSign(0);
                        getSignerCertFromSignedVal(signedVal);
                    } else {
                        lastUsedCert = signResult.getCert();
                    }
                }
                if (listener != null) listener.successSign();
            } else if (json instanceof JSONObject) {
                JSONObject jo = new JSONObject(msg);
                // If the action field is missing, getString throws, and the catch below logs the
                // error without calling any listener.
                action = jo.getString(KSBigInt.decodeString(""));
                if (action.equals(INIT)) {
                    if (listener != null) {
                        listener.successInit();
                    }
                } else if (action.startsWith(CMS) || action.startsWith(PKCS1)) {
                    signResults.clear();
                    myDataSignResult = null;
                    RSKSWFinCertSign signResult = new RSKSWFinCertSign(jo);
                    signResults.add(signResult);
                    // A CMS reply needs the certificate extracted from the signed value, while a
                    // PKCS1 reply carries it directly.
                    if (action.startsWith(CMS)) {
                        String signedVal = (String) signResult.signs.get(0);
                        getSignerCertFromSignedVal(signedVal);
                    } else if (action.startsWith(PKCS1)) {
                        lastUsedCert = signResult.getCert();
                    }
                    if (listener != null) {
                        listener.successSign();
                    }
                } else if (action.startsWith(MYDATA_SIGN)) {
                    // mydata payload응답
                    signResults.clear();
                    // The whole raw reply is kept for getMyDataSignResult. Only the first element
                    // of the array is used to look up the signer certificate.
                    myDataSignResult = msg;
                    if(jo.has(ReqInfoBean.decodeString(""))) {
                        String signedVal = jo.getJSONArray(KSBigInt.decodeString("")).getJSONObject(0).getString(ReqInfoBean.decodeString(""));
                        getSignerCertFromSignedVal(signedVal);
                    }
                    if (listener != null) listener.successMyDataSign();
                } else if (action.equals(ISSUE) || action.equals(RENEW)) {
                    // Issue and renew replies call no listener method. The sequence number is
                    // stored only when it is positive, so a missing or zero value keeps the
                    // earlier one.
                    lastUsedCert = jo.isNull(KSBigInt.decodeString("")) ? null : jo.getString(ReqInfoBean.decodeString(""));
                    long certSeqNum = jo.isNull(KSBigInt.decodeString("")) ? 0 : jo.getLong(ReqInfoBean.decodeString(""));
                    if (certSeqNum > 0) {
                        setCertSeqNum(certSeqNum);
                    }
                    RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString("") + getCertSeqNum());
                    // The token is replaced only when its field is present and not null, so an
                    // earlier token survives replies without one.
                    if(jo.has(KSBigInt.decodeString("")) && !jo.isNull(ReqInfoBean.decodeString(""))) {
                        simpleKeyToken = jo.getString(KSBigInt.decodeString(""));
                        RSKSWLog.d(ReqInfoBean.decodeString(""), KSBigInt.decodeString(""));
                    }
                } else if(action.equals(GET_CERT_FROM_SIGN)) {
                    lastUsedCert = jo.isNull(ReqInfoBean.decodeString("")) ? null : jo.getString(KSBigInt.decodeString(""));
                    if(listener != null) listener.successGetCertFromSign();
                } else if (action.equals(GET_CERT_INFO)) {
                    // fillCertInfo notifies the listener itself, after every field has been read.
                    this.fillCertInfo(jo);

                } else {
                    // Every unmatched action, including REG_SIMPLE_KEY, is reported as a
                    // successful simple-key registration.
                    if (listener != null) listener.successRegSimpleKeyToken();
                }
            }
        } catch (JSONException e) {
            RSKSWLog.printStackTrace(e);
        }
    }

    @JavascriptInterface
    public void fail(String msg) {
        RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString("") + msg);
        // The error object is built from the page's message, and getError returns it afterwards.
        lastError = new RSKSWFinCertError(msg);
        if (listener != null) {
            listener.fail(lastError);
        }
    }

    @JavascriptInterface
    public void setCertSeqNum(long certSeqNum) {
        RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString("") + certSeqNum);
        if(this.certSeqNumMode == this.USE_CERT_MODE_LAST_USED) {
            RSKSWUtils.saveLongToSharedPreferences(KSBigInt.decodeString(""), certSeqNum, context);
        }
        this.certSeqNum = certSeqNum;
    }
    /**
     * 2.	자바스크립트 Bridge에서 넘어오는 서명 요청 처리
     * @param action
     * @param message
     */
    @JavascriptInterface
    public void sign(final String action, final String message) {
        // An unknown or null action is recorded as invalid input, with no listener call, and
        // nothing is sent.
        if (!isKnownAction(action)) {
            setError(RSKSWException.RSKSW_ERR_INVALID_INPUT, null);
            return;
        }
        String convMsg = setSignParam(action, message);
        RSKSWLog.d(ReqInfoBean.decodeString(""), KSBigInt.decodeString(""));
        sendToJs(action, convMsg);
    }

    private static boolean isKnownAction(String action) {
        if (action == null) return false;
        String[] actions = {GET_CERT_INFO, INIT, CMS, CMS_noUI, PKCS1, PKCS1_noUI, MIXED_SIGN, MIXED_SIGN_noUI,
                MYDATA_SIGN, MYDATA_SIGN_noUI, MANAGE, ISSUE, RENEW, GET_CERT_FROM_SIGN, REG_SIMPLE_KEY};
        for (String known : actions) {
            if (action.equals(known)) return true;
        }
        return false;
    }

    @JavascriptInterface
    public String setSignParam(final String action, final String message) {
        try {
            JSONObject json = new JSONObject(message);
            if(json.has(ReqInfoBean.decodeString(""))) {
                if(json.has(KSBigInt.decodeString(""))) {
                    setCertSeqNum(json.getLong(ReqInfoBean.decodeString("")));
                } else if(getCertSeqNum() > 0) {
                    json.put(KSBigInt.decodeString(""), getCertSeqNum());
                }
                String decrypted = loadDecryptedValue(json.getString(ReqInfoBean.decodeString("")));
                if (decrypted != null && decrypted.length() > 0) {
                    json.put(KSBigInt.decodeString(""), decrypted);
                }
            }
            RSKSWLog.d(ReqInfoBean.decodeString(""), KSBigInt.decodeString(""));
            return json.toString();
        } catch (JSONException e) {
            RSKSWLog.printStackTrace(e);
            setError(-8602, null);
        }
        return null;
    }

    /**
     * 5.	간편인증 토큰 암호화 저장 및 등록
     */
    @JavascriptInterface
    public void regSimpleKeyToken(String certPw) {
        // Cleared first so the checks below can signal failure by setting it. The order is: a
        // token must exist, then the password must be non-empty, then the sequence number must be
        // positive; only the first failure is recorded.
        lastError = null;
        if (simpleKeyToken != null && simpleKeyToken.length() > 0) {
            if (certPw == null || false==(certPw.length()>0)) {
                setError(RSKSWException.RSKSW_ERR_INVALID_INPUT, KSBigInt.decodeString(""));
            } else if (getCertSeqNum() <= 0) {
                setError(RSKSWException.RSKSW_ERR_INVALID_INPUT, ReqInfoBean.decodeString(""));
            }
        } else setError(RSKSWException.RSKSW_ERR_INVALID_INPUT, ReqInfoBean.decodeString(""));

        // A failure goes to the listener when one is set; otherwise it goes to the page as an
        // error script, built by the two-argument sendToJs.
        if (lastError != null) {
            RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString("") + errorToJson(lastError));
            if (listener != null) listener.fail(lastError);
            else sendToJs(errorToJson(lastError), false);
            return;
        }

        try {
            // The token is stored locally before the page is told to register it, so a keystore
            // failure stops registration entirely.
            encryptAndSave(simpleKeyToken, certPw);
        } catch (RSKSWException e) {
            setError(e.errorCode, e.getMessage());
            if (listener != null) {
                listener.fail(lastError);
            } else {
               sendToJs(errorToJson(lastError), false);
            }
            RSKSWLog.printStackTrace(e);
            return;
        }
        // The payload repeats the sequence number, token and password used for encryption.
        String json = buildSimpleKeyJson(simpleKeyToken, certPw);
        RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString(""));
        sendToJs(REG_SIMPLE_KEY, json);
    }

    /**
     * 5.	mydata 전자서명
     * @param message
     * @param noui
     */
    @JavascriptInterface
    public void myDataSign(String message, boolean noui) {
        // No action is passed, so conversion depends only on the message fields.
        String convMsg = setSignParam(null, message);
        if (noui) sendToJs(MYDATA_SIGN_noUI, convMsg);
        else sendToJs(MYDATA_SIGN, convMsg);
    }

    // 저장된 값을 키스토어 RSA 키로 복호화
    private String loadDecryptedValue(String s) {
        // The preference key is keyPrefix followed by the sequence number; with a number of 42 it
        // is keyPrefix then 42. The keystore alias adds a fixed separator and s, mirroring
        // encryptAndSave, so only the same s reverses it.
        String keyName = keyPrefix + getCertSeqNum();
        String val = RSKSWUtils.loadFromSharedPreferences(keyName, context);
        RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString("") + val);
        String decrypted = null;
        try {
            byte[] encrypted = RSKSWUtils.decode(val, Base64.NO_WRAP);
            byte[] dec = keystore.decryptRSA(keyPrefix + getCertSeqNum() + KSBigInt.decodeString("") + s, encrypted);
            // A keystore failure gives null, and an RSKSWException is logged; either way callers
            // then skip the replacement.
            if (dec == null) return null;
            decrypted = new String(dec);
            RSKSWLog.d(ReqInfoBean.decodeString(""), KSBigInt.decodeString(""));
        } catch(RSKSWException e) {
            RSKSWLog.printStackTrace(e);
        }
        return decrypted;
    }

    /**
     * The cast selects the subclass's own error2json when the error is an RSKSWFinCertError.
     */
    private String errorToJson(RSKSWException error) {
        final String json;
        if (error instanceof RSKSWFinCertError)
            json = ((RSKSWFinCertError) error).error2json();
        else json = error.error2json();
        return json;
    }

    private String buildSimpleKeyJson(String simpleKey, String certPw) {
        try {
            JSONObject json = new JSONObject();
            json.put(ReqInfoBean.decodeString(""), getCertSeqNum());
            json.put(KSBigInt.decodeString(""), simpleKey);
            json.put(ReqInfoBean.decodeString(""), certPw);
            return json.toString();
        } catch (JSONException e) {
            RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString(""));
            RSKSWLog.printStackTrace(e);
        }
        return null;
    }


    private void fillCertInfo(JSONObject jo) {
        // The map keeps the raw reply plus extracted fields, with 0 for a missing number and null
        // for a missing string. On a JSONException the map stays partially filled and the listener
        // is not called.
        certInfo = new HashMap();
        certInfo.put(KSBigInt.decodeString(""), jo);
        try {
            certInfo.put(ReqInfoBean.decodeString(""), jo.isNull(KSBigInt.decodeString("")) ? 0 : jo.getLong(ReqInfoBean.decodeString("")));
            certInfo.put(KSBigInt.decodeString(""), jo.isNull(ReqInfoBean.decodeString("")) ? null : jo.getString(KSBigInt.decodeString("")));
            certInfo.put(ReqInfoBean.decodeString(""), jo.isNull(KSBigInt.decodeString("")) ? null : jo.getString(ReqInfoBean.decodeString("")));
            certInfo.put(KSBigInt.decodeString(""), jo.isNull(ReqInfoBean.decodeString("")) ? null : jo.getString(KSBigInt.decodeString("")));
            certInfo.put(ReqInfoBean.decodeString(""), !jo.isNull(KSBigInt.decodeString("")) ? jo.getString(ReqInfoBean.decodeString("")) : null);
            if(listener != null) {
                listener.successGetCertInfo();
            }

        } catch (JSONException e) {
            RSKSWLog.printStackTrace(e);
            return;
        }
    }

    private void encryptAndSave(String simpleKey, String certPw) throws RSKSWException {
        RSKSWLog.d(KSBigInt.decodeString(""), ReqInfoBean.decodeString(""));
        // The alias is built from the prefix, the sequence number, a separator and the password,
        // which is the same shape loadDecryptedValue rebuilds. Null ciphertext and a non-positive
        // sequence number both raise -2100.
        byte[] encrypted = keystore.encryptRSA(keyPrefix + getCertSeqNum() + KSBigInt.decodeString("") + certPw, simpleKey.getBytes());
        if (encrypted == null) {
            throw new RSKSWFinCertError(-2100, ReqInfoBean.decodeString(""));
        }
        if (getCertSeqNum() <= 0) {
            throw new RSKSWFinCertError(-2100, KSBigInt.decodeString(""));
        }
        // NO_WRAP Base64 keeps the stored string on one line. It is saved under the same key name
        // loadDecryptedValue reads.
        String val = RSKSWUtils.encode(encrypted, Base64.NO_WRAP);
        String keyName = keyPrefix + getCertSeqNum();
        RSKSWUtils.saveToSharedPreferences(keyName, val, context);
    }
    /**
     * WebView 호출 처리부분 및 UI Thread 처리부분
     */
    void sendToJs(String action, String json) {
        // A null json makes the page call the action with no argument.
        postToWebView(sdkCaller, action, json);
    }

    /**
     * Appends one of two fixed suffixes to the caller depending on success. Passing a null action
     * selects the error-message script shape.
     */
    void sendToJs(String json, boolean success){
        postToWebView(sdkCaller + (success ? ReqInfoBean.decodeString("") : KSBigInt.decodeString("")),
                null, json);
    }

    /**
     * Bridge methods run off the WebView's thread, so scripts are posted to the handler. A null
     * action sends json as an error message, a non-null json calls the action with it, and
     * otherwise the action is called alone.
     */
    void postToWebView(final String sdkCaller, final String action, final String json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(action == null)
                { // error msg
                    RSKSWLog.d("", sdkCaller + KSBigInt.decodeString("") + json + ReqInfoBean.decodeString(""));
                    webView.evaluateJavascript( sdkCaller + KSBigInt.decodeString("") + json + ReqInfoBean.decodeString(""), null);
                }
                else if(json != null) { // call sdk function
                    RSKSWLog.d("", sdkCaller + KSBigInt.decodeString("") + action + ReqInfoBean.decodeString("") + json);
                    RSKSWLog.d("", sdkCaller + KSBigInt.decodeString("") + action + ReqInfoBean.decodeString("") + json);
                    webView.evaluateJavascript(sdkCaller + KSBigInt.decodeString("") + action + ReqInfoBean.decodeString("") + json + KSBigInt.decodeString(""), null);
                } else {
                    webView.evaluateJavascript(sdkCaller + ReqInfoBean.decodeString("") + action + KSBigInt.decodeString(""), null);
                }
            }
        });
    }

    /**
     * A non-static inner class, so building one writes the owning manager's sequence number and
     * simple-key token.
     */
    public final class RSKSWFinCertSign {
        ArrayList signs;
        ArrayList hashes;
        String token;
        String rValue;
        String cert;
        String hashAlgorithm;

        /**
         * If the signature array is missing, getJSONArray throws after signs is created. The catch
         * then leaves signs empty and the token, hashes, hash algorithm and certificate null.
         */
        public RSKSWFinCertSign(JSONObject jo) {
            try {
                long certSeqNum = jo.isNull(KSBigInt.decodeString("")) ? 0 : jo.getLong(KSBigInt.decodeString(""));
                if (certSeqNum > 0) {
                    RSKSWFinCertManager.this.setCertSeqNum(certSeqNum);
                }
                RSKSWLog.d(KSBigInt.decodeString(""), KSBigInt.decodeString("") + RSKSWFinCertManager.this.getCertSeqNum());
                signs = new ArrayList();
                JSONArray jsonArray = jo.getJSONArray(KSBigInt.decodeString(""));
                for (int i = 0; i < jsonArray.length(); i++) {
                    signs.add(jsonArray.get(i).toString());
                }
                token = jo.isNull(KSBigInt.decodeString("")) ? null : jo.getString(KSBigInt.decodeString(""));
                // Called even when the token is null, so a result without one clears the manager's
                // earlier token.
                RSKSWFinCertManager.this.setSimpleKeyToken(this.token);
                rValue = jo.isNull(KSBigInt.decodeString("")) ? null : jo.getString(KSBigInt.decodeString(""));
                hashes = new ArrayList();
                JSONArray jsonHashArray = jo.isNull(KSBigInt.decodeString("")) ? null : jo.getJSONArray(KSBigInt.decodeString(""));
                if (jsonHashArray != null) {
                    for (int i = 0; i < jsonHashArray.length(); i++) {
                        hashes.add(jsonHashArray.get(i).toString());
                    }
                }
                hashAlgorithm = jo.isNull(KSBigInt.decodeString("")) ? null : jo.getString(KSBigInt.decodeString(""));
                cert = jo.isNull(KSBigInt.decodeString("")) ? null : jo.getString(KSBigInt.decodeString(""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    /**
     * Returns null when hashes is null or the index is out of range, which happens when
     * construction stopped early.
     */
    public String getHash(int idx) {
        if(hashes != null && hashes.size() > idx && idx >= 0) {
            return (String) hashes.get(idx);
        } else {
            return null;
        }
    }
    public String getrValue() {
        return rValue;
    }
    /**
     * Same bounds rule as getHash. success relies on it returning null for a result with no
     * signatures.
     */
    public String getSign(int idx) {
        if(signs != null && signs.size() > idx && idx >= 0) {
            return (String) signs.get(idx);
        } else {
            return null;
        }
    }
    public String getCert() {
        return cert;
    }
    public String getHashAlgorithm() {
        return hashAlgorithm;
    }
}
}
