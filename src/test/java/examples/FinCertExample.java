/*
 * Shows a host wiring RSKSWFinCertManager into an activity's WebView and then making by hand the
 * calls a page would make. After each step print drains the main looper, so script the bridge
 * posts is recorded by Robolectric's shadow and can be read back. The run is initSdk, one queued
 * sign parameter, signWithSignParams, then the page's success reply with results and a fail reply
 * with an error code.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWFinCertListener;
import com.dalleria.ksw.RSKSWFinCertManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the fin-cert bridge: an activity's WebView gets the bridge, then the calls its page
 * makes (Robolectric's WebView runs no script, so they are made here) and what the bridge posts back.
 */
@RunWith(RobolectricTestRunner.class)
public class FinCertExample {
    @Test
    public void main() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Every listener callback only prints its name, so the output shows which ones fired and
        // in what order.
        RSKSWFinCertManager bridge = new RSKSWFinCertManager(activity, webView, new RSKSWFinCertListener() {
            public void fail(RSKSWException e) { System.out.println("listener: fail " + e.errorCode); }
            public void successSign() { System.out.println("listener: successSign"); }
            public void successInit() { System.out.println("listener: successInit"); }
            public void successMyDataSign() { System.out.println("listener: successMyDataSign"); }
            public void successGetCertFromSign() { System.out.println("listener: successGetCertFromSign"); }
            public void successGetCertInfo() { System.out.println("listener: successGetCertInfo"); }
            public void successRegSimpleKeyToken() { System.out.println("listener: successRegSimpleKeyToken"); }
        });
        // Registered under "FinCertBridge", the name a page script would call it by.
        webView.addJavascriptInterface(bridge, "FinCertBridge");

        bridge.initSdk("{\"orgCode\":\"demo\"}");
        print(webView, "initSdk");
        // The empty first argument matches the empty key that also appears in the JSON passed to
        // success and fail below.
        bridge.addSignParam("", "{\"plainText\":\"transfer 1000\"}");
        bridge.signWithSignParams(false);
        print(webView, "signWithSignParams");
        // The simulated reply is an array holding one object that maps a key to a list of base64
        // strings; getSign(0) then reads the first result.
        bridge.success("[{\"\":[\"c2lnbmVk\"]}]");
        print(webView, "success(sign results)");
        System.out.println("sign result 0: " + bridge.getSign(0));
        // The simulated failure carries error code -2101, which getError should expose afterwards.
        bridge.fail("{\"\":-2101}");
        System.out.println("last error: " + bridge.getError().errorCode);
    }

    private static void print(WebView webView, String call) {
        // idle runs only main-looper tasks already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(call + " -> page: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
