/*
 * Generates one user for the bridge tests: a 2048-bit RSA key pair and a certificate signed by a
 * freshly generated CA key, carrying a policy OID and therefore an OCSP address. The private key
 * is encrypted under PASSWORD together with RANDOM. store writes the certificate and encrypted key
 * as a row into CertDatabase and returns the fixture for chaining.
 */
package com.soltato.xsignweb;

import android.content.Context;

import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.magicxsign.CertDatabase;

import java.security.KeyPair;

import testutil.TestCerts;

/** Test helper: a user certificate and its PKCS#8 key (password "pw1234", with a random value) in CertDatabase. */
final class XSignFixture {
    static final String PASSWORD = "pw1234";
    static final byte[] RANDOM = "vid-random-value-20b".getBytes();
    final KeyPair keys;
    final byte[] cert;
    final byte[] encKey;

    XSignFixture(String cn) throws Exception {
        keys = TestCerts.rsa(2048);
        // The issuer CN includes cn, so each fixture has its own issuer name; O=Test CA Org is
        // what the list test reads back as issuer.
        cert = TestCerts.cert("CN=" + cn + ",O=Test Bank,C=KR", keys, "CN=Test CA " + cn + ",O=Test CA Org,C=KR", TestCerts.rsa(2048), false, "1.2.410.200005.1.1.1");
        encKey = new PKCS8(PASSWORD).encrypt(new PKCS8PrivateKeyInfo(keys.getPrivate(), RANDOM));
    }

    XSignFixture store(Context ctx) throws Exception {
        CertDatabase db = new CertDatabase(ctx);
        // loadCerts is called with the same three numbers as insertCert before the insert.
        db.loadCerts(1, 3, 0);
        // Combining certificate length with nanoTime gives distinct names when one test stores two
        // fixtures.
        db.insertCert(1, 3, 0, "CN=" + cert.length + "-" + System.nanoTime(), cert, encKey, null, null);
        db.close();
        return this;
    }
}
