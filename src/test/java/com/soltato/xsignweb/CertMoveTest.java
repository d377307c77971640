/*
 * Drives the certificate move between a local MrsRelayServer and either XSignWebPlugin or a bare
 * SocketClient. The plugin reports progress by loading URLs into its WebView, so pump advances
 * Robolectric's main looper while the server runs on its own threads, collecting each new URL
 * until one contains the awaited text. The tests cover a full move into the store, a stop while
 * the server withholds the certificate, a handshake with a corrupted finished message, and a
 * client connecting again after a refused attempt.
 */
package com.soltato.xsignweb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.soltato.mobile.MagicMRSPhone.MagicMRSPhone;
import com.soltato.mobile.MagicMRSPhone.MrsRelayServer;
import com.soltato.mobile.MagicMRSPhone.SocketClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertMoveTest {
    /** runs the bridge's status polling until the page got a page call containing until */
    static List<String> pump(WebView webView, String until) throws Exception {
        // Only changes are kept: a URL equal to the last entry is skipped, so repeated loads of
        // one page call give one entry.
        List<String> urls = new ArrayList<>();
        // At most 200 rounds of 50 ms real sleep plus one second of looper time, about ten seconds
        // of wall time, before the test fails.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            // idleFor runs main-looper tasks due within one simulated second, letting the bridge's
            // delayed status polling run; the real sleep gives the server threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && (urls.isEmpty() || !urls.get(urls.size() - 1).equals(url))) urls.add(url);
            if (url != null && url.contains(until)) return urls;
        }
        fail("no page call with " + until + ": " + urls);
        // Never reached, since fail throws; it is there only so the method compiles.
        return urls;
    }

    @Test
    public void certificateMovesFromThePcIntoTheStore() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        XSignFixture moved = new XSignFixture("Moved User");
        // Port 0 lets the server take any free port, read back afterwards through getPort.
        MrsRelayServer server = new MrsRelayServer(0, moved.cert, moved.encKey);
        server.start();
        WebView webView = new WebView(ctx);
        XSignWebPlugin plugin = new XSignWebPlugin(ctx, webView);
        // iPKIType is static, so this value stays for later tests in the same JVM.
        XSignWebPlugin.iPKIType = 1;
        assertTrue(plugin.mrs_certmove("code", "127.0.0.1", server.getPort(), "user", "[\"name\"]"));
        List<String> urls = pump(webView, "callback_return(0");
        // The first page call is expected to pass the server's auth code to the page.
        assertTrue(urls.toString(), urls.get(0).contains("mrs_getauthcode('" + server.authCode + "')"));
        assertTrue(urls.get(urls.size() - 1).contains("Moved+User"));
        // The server records the import result asynchronously; this waits up to 100 × 50 ms = 5 s
        // for it.
        for (int i = 0; i < 100 && server.importResult == null; i++) Thread.sleep(50);
        assertEquals("0", server.importResult);
        assertEquals("Moved User", new JSONArray(plugin.pki_getcertlist("[\"name\"]")).getJSONObject(0).getString("name"));
        // Signing with the fixture password shows the moved key is stored under the password it
        // was moved with.
        assertNotNull(plugin.pki_makeSign(0, XSignFixture.PASSWORD.getBytes(), "moved"));
    }

    @Test
    public void stopEndsAWaitingMoveWith104() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        XSignFixture moved = new XSignFixture("Waiting");
        MrsRelayServer server = new MrsRelayServer(0, moved.cert, moved.encKey);
        // holdCertificate keeps the server from sending the certificate, so the move is still
        // waiting when stop is called.
        server.holdCertificate = true;
        server.start();
        WebView webView = new WebView(ctx);
        XSignWebPlugin plugin = new XSignWebPlugin(ctx, webView);
        plugin.mrs_certmove("code", "127.0.0.1", server.getPort(), "user", "[\"name\"]");
        pump(webView, "mrs_getauthcode");
        Thread.sleep(300);
        assertTrue(plugin.mrs_stopcertmove());
        List<String> urls = pump(webView, "callback_return");
        // MagicMRSWeb.iResult is static state, read here after the stop has reached the page.
        assertEquals(MagicMRSPhone.MAGICMRSPHONE_STOPAPI, MagicMRSWeb.iResult);
        assertTrue(urls.get(urls.size() - 1).contains(String.valueOf(XSignWebPlugin.XSIGN_ERR_MRS_STOP)));
    }

    @Test
    public void badFinishedFailsTheHandshake() throws Exception {
        XSignFixture moved = new XSignFixture("Bad");
        MrsRelayServer server = new MrsRelayServer(0, moved.cert, moved.encKey);
        // The server corrupts its finished message, so connect must report the handshake error
        // code rather than succeed.
        server.badFinished = true;
        server.start();
        SocketClient client = new SocketClient("127.0.0.1", server.getPort());
        assertEquals(MagicMRSPhone.MAGICMRS_NET_ERR_TMV2_HANDSHAKE, client.connect());
        server.close();
    }

    @Test
    public void aRefusedConnectCanBeTriedAgain() throws Exception {
        XSignFixture moved = new XSignFixture("Again");
        // Binding port 0 and closing at once yields a port that was free a moment ago, so the
        // first connect should be refused.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        SocketClient client = new SocketClient("127.0.0.1", port);
        assertEquals(MagicMRSPhone.MAGICMRS_NET_ERR_CONNECT, client.connect());
        // A server then starts on that same port, and the same client instance must connect,
        // showing a refused connect leaves it reusable.
        MrsRelayServer server = new MrsRelayServer(port, moved.cert, moved.encKey);
        server.start();
        assertEquals(0, client.connect());
        client.close();
        server.close();
    }
}
