/*
 * Runs the signing bridge the way a host app would: an activity's WebView gets XSignWebPlugin, a
 * generated certificate and key go into CertDatabase, then page calls are made from Java and each
 * result is printed with the plugin's last error. The steps depend on their order: the password
 * change to "5678" is what later signing calls use, and byRootCert must be set before the server
 * certificate is given. The final part moves a certificate over a relay and polls the WebView
 * until callback_return.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.magicxsign.CertDatabase;
import com.soltato.mobile.MagicMRSPhone.MrsRelayServer;
import com.soltato.xsignweb.XSignWebPlugin;

import java.security.KeyPair;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.TestCerts;

/**
 * The host's part of the signing bridge: an activity's WebView gets XSignWebPlugin, the certificate store gets a
 * certificate and key made here, then the calls a page makes are made in Java (Robolectric's WebView runs no script).
 * -Dmrs.port=N moves a certificate from a stand-in relay server already running on 127.0.0.1:N; otherwise one is
 * started here.
 */
@RunWith(RobolectricTestRunner.class)
public class XSignExample {
    @Test
    public void main() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        // Here the activity fills the second constructor argument, where XSignBridgeTest passes
        // null.
        XSignWebPlugin plugin = new XSignWebPlugin(activity, activity, webView);
        webView.addJavascriptInterface(plugin, XSignWebPlugin.XSIGN_JAVASCRIPT_BRIDGE);
        // Sets the static PKI type by name, where the tests assign iPKIType directly.
        XSignWebPlugin.setPKIType("NPKI");

        KeyPair kp = TestCerts.rsa(2048);
        byte[] cert = TestCerts.cert("CN=Example User,O=Example Bank,C=KR", kp, "CN=Example CA,O=Example CA,C=KR", TestCerts.rsa(2048), false, "1.2.410.200005.1.1.1");
        CertDatabase db = new CertDatabase(activity);
        db.loadCerts(1, 3, 0);
        // The key is encrypted under "1234" with a random value; loadCerts runs first with the
        // same three numbers, as XSignFixture.store does.
        db.insertCert(1, 3, 0, "CN=Example User", cert, new PKCS8("1234").encrypt(new PKCS8PrivateKeyInfo(kp.getPrivate(), "random-value-of-vid!".getBytes())), null, null);
        db.close();

        print(plugin, "pki_getcertlist", plugin.pki_getcertlist("[\"name\",\"issuer\",\"end\",\"oidname\"]"));
        print(plugin, "pki_makeSign", plugin.pki_makeSign(0, "1234".getBytes(), "transfer 1000"));
        // A wrong old password first, expected to print false with its error code; the next call
        // moves the password to "5678".
        print(plugin, "pki_certchagepassword(wrong old)", String.valueOf(plugin.pki_certchagepassword(0, "0000".getBytes(), "5678".getBytes())));
        print(plugin, "pki_certchagepassword", String.valueOf(plugin.pki_certchagepassword(0, "1234".getBytes(), "5678".getBytes())));

        KeyPair root = TestCerts.rsa(2048), server = TestCerts.rsa(2048);
        // Reflection sets byRootCert because this class sits outside the plugin's package.
        java.lang.reflect.Field rootField = XSignWebPlugin.class.getDeclaredField("byRootCert");
        rootField.setAccessible(true);
        rootField.set(plugin, TestCerts.cert("CN=Example E2E Root", root, null, null, true, null));
        // The server certificate is signed by the root above, so e2e_encrypt should succeed.
        plugin.e2e_setServerCert(Base64.encodeToString(TestCerts.cert("CN=server", server, "CN=Example E2E Root", root, false, null), Base64.NO_WRAP));
        print(plugin, "e2e_encrypt", plugin.e2e_encrypt("hello server"));

        String pdf = Base64.encodeToString("%PDF-1.4 example".getBytes(), Base64.NO_WRAP);
        // "5678" is the password set by the change above.
        String iros = plugin.pki_iros_makesign(0, "5678", "example", pdf);
        print(plugin, "pki_iros_makesign", iros);
        String sig = new org.json.JSONObject(iros).getString("irossign");
        // Adding a signature by the same signer is expected to print null with its error code.
        print(plugin, "pki_iros_addsign(same signer)", plugin.pki_iros_addsign(0, "5678".getBytes(), sig));

        // The mrs.port system property selects an already running relay; when it is absent or 0,
        // one starts here on a free port.
        int port = Integer.getInteger("mrs.port", 0);
        if (port == 0) {
            KeyPair moved = TestCerts.rsa(2048);
            MrsRelayServer relay = new MrsRelayServer(0, TestCerts.cert("CN=Moved User,O=Example Bank,C=KR", moved, "CN=Example CA 2,C=KR", TestCerts.rsa(2048), false, null),
                    new PKCS8("1234").encrypt(new PKCS8PrivateKeyInfo(moved.getPrivate())));
            relay.start();
            port = relay.getPort();
        }
        print(plugin, "mrs_certmove", String.valueOf(plugin.mrs_certmove("code", "127.0.0.1", port, "user", "[\"name\",\"issuer\"]")));
        String last = null;
        // Same polling as CertMoveTest.pump: up to 300 rounds of 50 ms sleep plus one simulated
        // second, printing each new URL and stopping at the first callback_return.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(last)) {
                System.out.println("page <- " + url);
                last = url;
                if (url.contains("callback_return")) break;
            }
        }
        // Listing again shows whether the moved certificate was added to the store.
        print(plugin, "pki_getcertlist", plugin.pki_getcertlist("[\"name\"]"));
    }

    private static void print(XSignWebPlugin plugin, String call, String result) {
        System.out.println(call + " -> " + result + "  (getLastErr " + plugin.getLastErr() + ")");
    }
}
