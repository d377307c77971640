/*
 * Robolectric tests of RSKSWFinCertManager, which sends requests to a page in a WebView by
 * evaluating JavaScript and takes the page's answers through its success and fail methods. A
 * recording listener adds one event name per callback, so tests can check which callbacks ran and
 * how many. lastJs drains the main looper before reading the last evaluated script, so evaluations
 * posted to that looper are seen. The tests cover sign parameters, certificate info, storing and
 * reading back a simple key token, error mapping, file saving and the state when the library
 * licence is refused.
 */
package com.dalleria.ksw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FinCertBridgeTest {
    WebView webView;
    /**
     * Event names in callback order; several tests assert on its size to prove no extra callbacks
     * ran.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Last exception passed to fail, so tests can read its error code.
     */
    RSKSWException failure;

    final RSKSWFinCertListener listener = new RSKSWFinCertListener() {
        public void fail(RSKSWException e) { failure = e; events.add("fail"); }
        public void successSign() { events.add("sign"); }
        public void successInit() { events.add("init"); }
        public void successMyDataSign() { events.add("mydata"); }
        public void successGetCertFromSign() { events.add("certFromSign"); }
        public void successGetCertInfo() { events.add("certInfo"); }
        public void successRegSimpleKeyToken() { events.add("regToken"); }
    };

    @Before
    public void setUp() {
        webView = new WebView(RuntimeEnvironment.getApplication());
    }

    /**
     * Each call makes a new manager over the same WebView and listener; the token test relies on a
     * new instance reading what an earlier one stored.
     */
    private RSKSWFinCertManager bridge() {
        return new RSKSWFinCertManager(RuntimeEnvironment.getApplication(), webView, listener);
    }

    private String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void signParamsGoToThePageAndSignResultsComeBack() {
        RSKSWFinCertManager m = bridge();
        // Signing with no parameters added is refused with -8002 before anything is sent to the
        // page.
        assertEquals(-8002, m.signWithSignParams(true));
        m.addSignParam("", "{\"plain\":\"hello\"}");
        assertEquals(0, m.signWithSignParams(false));
        // Once a parameter is added, signing returns 0 and the script sent to the page carries the
        // parameter's content.
        assertTrue(lastJs().contains("hello"));

        // The success answer is a JSON array holding one entry with one value, so index 0 yields a
        // signature and index 1 yields null.
        m.success("[{\"\":[\"c2lnbg==\"]}]");
        assertTrue(events.contains("sign"));
        assertNotNull(m.getSign(0));
        assertNull(m.getSign(1));
    }

    @Test
    public void certInfoRequestIsPostedAndAnAnswerIsTakenAsInitByItsHiddenActionName() {
        RSKSWFinCertManager m = bridge();
        // The certificate-info request carries its argument into the script sent to the page.
        m.getCertInfo("who");
        assertTrue(lastJs().contains("who"));
        // One answer must produce exactly one callback, and that callback is init.
        m.success("{\"\":\"\"}");
        assertEquals("init", events.get(0));
        assertEquals(1, events.size());
    }

    @Test
    public void simpleKeyTokenIsKeptThroughTheKeystoreAndReadBack() {
        RSKSWFinCertManager m = bridge();
        // the sequence number and the pin are read back under one hidden JSON name, so both are 1234 here
        m.setCertSeqNum(1234);
        // The token is set before regSimpleKeyToken, which needs it along with the sequence number
        // and PIN; with all three present it records no error and sends a script to the page.
        m.setSimpleKeyToken("token-123");
        m.regSimpleKeyToken("1234");
        assertNull(m.getError());
        assertNotNull(lastJs());

        // New managers read the stored token back: the matching PIN gives JSON containing the
        // token, and PIN "2" gives JSON without it.
        String json = bridge().setSignParam(null, "{\"\":\"1234\"}");
        assertTrue(json, json.contains("token-123"));
        String wrongPin = bridge().setSignParam(null, "{\"\":\"2\"}");
        assertFalse(wrongPin.contains("token-123"));
    }

    @Test
    public void tokenNeedsAPinAndASequenceNumber() {
        RSKSWFinCertManager m = bridge();
        m.setSimpleKeyToken("t");
        // An empty PIN is refused with -8002.
        m.regSimpleKeyToken("");
        assertEquals(-8002, failure.errorCode);
        // PIN "12" is also refused with -8002, since no sequence number was set on this manager.
        m.regSimpleKeyToken("12");
        assertEquals(-8002, failure.errorCode);
        // Exactly two fail events and nothing else: neither refused call reached the success path.
        assertEquals(2, events.size());
    }

    @Test
    public void saveFileReplacesWhatThePathHeld() throws Exception {
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "saved.bin");
        // The longer content is written first, so reading back only "new" shows the second save
        // replaced the file instead of overwriting its start.
        RSKSWUtils.saveFile(f.getPath(), "old content".getBytes());
        RSKSWUtils.saveFile(f.getPath(), "new".getBytes());
        assertEquals("new", new String(java.nio.file.Files.readAllBytes(f.toPath())));
    }

    @Test
    public void errorJsonFromThePageBecomesAFinCertError() {
        RSKSWFinCertManager m = bridge();
        // An error JSON from the page becomes an RSKSWFinCertError with the same code, and
        // error2json must contain that code.
        m.fail("{\"\":-2101}");
        assertTrue(failure instanceof RSKSWFinCertError);
        assertEquals(-2101, failure.errorCode);
        assertTrue(((RSKSWFinCertError) failure).error2json().contains("-2101"));
        // An empty signed value fails with -1100.
        m.getSignerCertFromSignedVal("");
        assertEquals(-1100, failure.errorCode);
    }

    @Test
    public void licenceIsRefusedAndTheBridgeGoesOn() {
        // When the licence is refused, getInstance returns null and getLibraryState reports -8010,
        // yet a bridge can still be constructed.
        assertNull(RSKSWLibrary.getInstance(RuntimeEnvironment.getApplication()));
        assertEquals(-8010, RSKSWFinCertManager.getLibraryState(RuntimeEnvironment.getApplication()));
        assertNotNull(bridge());
    }
}
