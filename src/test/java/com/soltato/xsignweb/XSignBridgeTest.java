/*
 * Tests XSignWebPlugin's page-facing methods by calling them from Java against a CertDatabase
 * filled by XSignFixture. setUp builds the plugin and stores one certificate before each test, so
 * index 0 names it; tests that store a "Second" fixture then address it as index 1. Results are
 * checked with independent tools: Bouncy Castle for CMS data and PKCS#10 requests, JCA Signature
 * and Cipher for raw signatures and the E2E envelope. Failing calls return null or false and leave
 * a code that getLastErr reads back.
 */
package com.soltato.xsignweb;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.magicxsign.CertDatabase;

import java.security.KeyPair;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.TestCerts;

@RunWith(RobolectricTestRunner.class)
public class XSignBridgeTest {
    Context ctx;
    XSignWebPlugin plugin;
    XSignFixture user;
    /**
     * The fixture password as bytes, the form most plugin methods take.
     */
    static final byte[] PW = XSignFixture.PASSWORD.getBytes();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The middle constructor argument is null here; XSignExample passes its Activity in that
        // place.
        plugin = new XSignWebPlugin(ctx, null, new WebView(ctx));
        // Set before every test because iPKIType is static and other test classes change it too.
        XSignWebPlugin.iPKIType = 1;
        user = new XSignFixture("Hong Gildong").store(ctx);
    }

    @Test
    public void listShowsTheStoredCertificate() throws Exception {
        // The JSON array of field names decides which keys each returned certificate object
        // carries.
        JSONObject c = new JSONArray(plugin.pki_getcertlist("[\"name\",\"issuer\",\"oidname\",\"aia\"]")).getJSONObject(0);
        assertEquals("Hong Gildong", c.getString("name"));
        // aia and oidname come from the extensions TestCerts.cert adds when it is given a policy
        // OID; issuer yields the issuer's O value, not its CN.
        assertEquals("http://ocsp.test", c.getString("aia"));
        assertEquals("Test CA Org", c.getString("issuer"));
        assertEquals("1.2.410.200005.1.1.1", c.getString("oidname"));
    }

    @Test
    public void cmsSignatureVerifiesWithTheCertificate() throws Exception {
        String sign = new JSONObject(plugin.pki_makeSign(0, PW, "pay 100")).getString("sign");
        // sign is base64 of a CMS SignedData with the content attached, which is why
        // getSignedContent can return the signed text below.
        CMSSignedData cms = new CMSSignedData(Base64.decode(sign, Base64.NO_WRAP));
        SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder holder = new X509CertificateHolder(user.cert);
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
        assertEquals("pay 100", new String((byte[]) cms.getSignedContent().getContent()));
    }

    @Test
    public void wrongPasswordIs0x14A() {
        // Signing and password change are both expected to fail on a wrong password and leave the
        // same error code.
        assertNull(plugin.pki_makeSign(0, "bad".getBytes(), "x"));
        assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_WRONGPASSWORD, plugin.getLastErr());
        assertFalse(plugin.pki_certchagepassword(0, "bad".getBytes(), "new".getBytes()));
        assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_WRONGPASSWORD, plugin.getLastErr());
    }

    @Test
    public void rawSignatureAndVidRandom() throws Exception {
        // The raw variant is plain SHA256withRSA over the text bytes, with no CMS wrapper, and
        // verifies with the fixture's public key.
        JSONObject r = new JSONObject(plugin.pki_makeSign_signature(0, PW, "raw"));
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(user.keys.getPublic());
        v.update("raw".getBytes());
        assertTrue(v.verify(Base64.decode(r.getString("sign"), Base64.NO_WRAP)));
        // The VID random is the value stored inside the encrypted key, returned base64-encoded.
        assertArrayEquals(XSignFixture.RANDOM, Base64.decode(plugin.pki_makeVIDRandom(0, PW), Base64.NO_WRAP));
    }

    @Test
    public void passwordChangeKeepsTheKeyAndDeleteRemovesIt() throws Exception {
        assertTrue(plugin.pki_certchagepassword(0, PW, "newpw".getBytes()));
        assertNotNull(plugin.pki_makeSign(0, "newpw".getBytes(), "x"));
        // After the change the old password must no longer open the key.
        assertNull(plugin.pki_makeSign(0, PW, "x"));
        assertTrue(plugin.pki_certdel(0));
        // With no certificate left, listing returns null and sets NO_CERT rather than returning an
        // empty array.
        assertNull(plugin.pki_getcertlist("[\"name\"]"));
        assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_NO_CERT, plugin.getLastErr());
    }

    @Test
    public void passwordChangeWritesTheRowOfItsOwnCertificate() throws Exception {
        new XSignFixture("Second").store(ctx);
        // Changing row 1's password must leave row 0 unchanged, so row 0 still opens with the
        // original password.
        assertTrue(plugin.pki_certchagepassword(1, PW, "other".getBytes()));
        assertNotNull(plugin.pki_makeSign(0, PW, "x"));
        assertNotNull(plugin.pki_makeSign(1, "other".getBytes(), "x"));
    }

    @Test
    public void e2eRoundTripWithTheServersKey() throws Exception {
        KeyPair root = TestCerts.rsa(2048), server = TestCerts.rsa(2048);
        // The server certificate given to e2e_setServerCert is expected to chain to this root.
        plugin.byRootCert = TestCerts.cert("CN=E2E Root", root, null, null, true, null);
        byte[] serverCert = TestCerts.cert("CN=server", server, "CN=E2E Root", root, false, null);
        assertEquals(0, plugin.e2e_setServerCert(Base64.encodeToString(serverCert, Base64.NO_WRAP)));
        String enc = plugin.e2e_encrypt("account 123");
        // The expected layout is the base64 RSA-wrapped AES key, a colon, then base64 of a 16-byte
        // IV followed by AES/CBC ciphertext.
        String[] parts = enc.split(":");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.getPrivate());
        byte[] key = rsa.doFinal(Base64.decode(parts[0], Base64.NO_WRAP));
        byte[] data = Base64.decode(parts[1], Base64.NO_WRAP);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        assertEquals("account 123", new String(aes.doFinal(data, 16, data.length - 16)));

        // the server answers under the session key it unwrapped
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        // The zero IV is written as 16 zero bytes in front of the reply, matching the layout
        // e2e_encrypt produced above.
        byte[] reply = aes.doFinal("ok".getBytes());
        byte[] framed = new byte[16 + reply.length];
        System.arraycopy(reply, 0, framed, 16, reply.length);
        assertEquals("ok", plugin.e2e_decrypt(Base64.encodeToString(framed, Base64.NO_WRAP)));
    }

    @Test
    public void e2eRefusesAServerCertificateFromAnotherRoot() throws Exception {
        KeyPair server = TestCerts.rsa(2048);
        // Signed by an unrelated key, so the chain to byRootCert fails; the failure shows up at
        // e2e_encrypt as XSIGN_ERR_E2E, and the setter's return value is not checked.
        byte[] serverCert = TestCerts.cert("CN=server", server, "CN=Other", TestCerts.rsa(2048), false, null);
        plugin.e2e_setServerCert(Base64.encodeToString(serverCert, Base64.NO_WRAP));
        assertNull(plugin.e2e_encrypt("x"));
        assertEquals(XSignWebPlugin.XSIGN_ERR_E2E, plugin.getLastErr());
    }

    @Test
    public void irosSignThenAddSignBySecondSignerAndSameSignerTwiceIs0x168() throws Exception {
        String pdf = Base64.encodeToString("%PDF-1.4 test".getBytes(), Base64.NO_WRAP);
        // This method takes the password as a String, unlike most other methods here, which take
        // bytes.
        String made = plugin.pki_iros_makesign(0, XSignFixture.PASSWORD, "doc", pdf);
        assertNotNull(plugin.getLastErrString(), made);
        String first = new JSONObject(made).getString("irossign");
        new XSignFixture("Second").store(ctx);
        String added = plugin.pki_iros_addsign(1, PW, first);
        assertNotNull(plugin.getLastErrString(), added);
        String second = new JSONObject(added).getString("irosaddsign");
        // The second signature must be longer than the first because it carries both signers.
        assertTrue(Base64.decode(second, Base64.NO_WRAP).length > Base64.decode(first, Base64.NO_WRAP).length);
        // Adding again with a signer already present must return null and set SAMECERT.
        assertNull(plugin.pki_iros_addsign(1, PW, second));
        assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_SAMECERT, plugin.getLastErr());
    }

    @Test
    public void csrCarriesTheCertificatesSubject() throws Exception {
        // Called with null for the two other arguments; the reply holds csrdata (base64 PKCS#10)
        // and prikey.
        JSONObject r = new JSONObject(plugin.pki_genCsrData(0, null, null));
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(r.getString("csrdata"), Base64.NO_WRAP));
        assertTrue(csr.getSubject().toString().contains("Hong Gildong"));
        assertNotNull(r.getString("prikey"));
    }

    @Test
    public void nshcPasswordIsDecryptedBeforeSigning() throws Exception {
        String pub = "page-public-key";
        // The derived key string's bytes are used directly as an AES key, so its length must be
        // 16, 24 or 32 or Cipher.init throws.
        byte[] k = new NshcNFilterDecrypt().makeNshcEncKey(pub).getBytes();
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
        // java.util.Base64 here rather than android.util.Base64; the output is standard base64
        // with no line breaks.
        String enc = java.util.Base64.getEncoder().encodeToString(c.doFinal(PW));
        // The plugin gets the ciphertext and the same page key and is expected to recover PW and
        // sign with it.
        assertNotNull(plugin.pki_makeSign_NSHC(0, enc, "x", pub));
    }
}
