/*
 * Exercises password-based PKCS#8 key encryption and the enveloped-data classes under Robolectric,
 * using RSA keys from TestCerts. roundTrip is the shared check. It encrypts a key together with a
 * random value under whatever settings the caller gave its PKCS8. It then decrypts with a fresh
 * PKCS8 that knows only the password, compares key bytes, random value and key size, and returns
 * the ciphertext for further checks. The envelope test builds a certificate with a subject key
 * identifier through certWithKeyId and expects the envelope to open only with that certificate and
 * its own key.
 */
package com.soltato.jcaos;

import static org.junit.Assert.*;

import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.NotForUserException;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.wap.EnvelopedDataBuilder;
import com.soltato.jcaos.wap.WapEnvelopedData;
import com.soltato.jcaos.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.TestCerts;

@RunWith(RobolectricTestRunner.class)
public class JcaosTest {
    /**
     * Twenty ASCII bytes stored beside the key; roundTrip expects exactly these bytes back from
     * decryption.
     */
    static final byte[] RANDOM = "0123456789abcdefghij".getBytes();

    /**
     * The decrypting PKCS8 gets only "pass1234" and no algorithm settings, so a pass shows the
     * ciphertext alone tells decryption which scheme was used; enc must therefore be built with
     * that same password.
     */
    private static byte[] roundTrip(PKCS8 enc, KeyPair kp) throws Exception {
        byte[] encrypted = enc.encrypt(new PKCS8PrivateKeyInfo(kp.getPrivate(), RANDOM));
        PKCS8PrivateKeyInfo info = new PKCS8("pass1234").decrypt(encrypted);
        assertArrayEquals(kp.getPrivate().getEncoded(), info.getPrivateKey().getEncoded());
        assertArrayEquals(RANDOM, info.getRandom());
        // 1024 matches the key length every caller of roundTrip generates; a caller using another
        // size would fail here.
        assertEquals(1024, info.getKeySize());
        return encrypted;
    }

    @Test
    public void privateKeyRoundTripsUnderPbes2SeedAriaAndPbes1Seed() throws Exception {
        KeyPair kp = TestCerts.rsa(1024);
        byte[] seed = roundTrip(new PKCS8("pass1234"), kp);
        // The output of a PKCS8 left at its default settings is expected to contain this fixed hex
        // sequence.
        assertTrue(org.bouncycastle.util.encoders.Hex.toHexString(seed).contains("2a864886f70d01050d"));
        PKCS8 aria = new PKCS8("pass1234");
        aria.setPBES2Algorithm("ARIA/CBC", 256, "HmacSHA256");
        byte[] aria256 = roundTrip(aria, kp);
        // The same instance is reconfigured after one encryption; aria128 carries no random value,
        // so it is decrypted directly instead of through roundTrip.
        aria.setPBES2Algorithm("ARIA/CBC", 128, "HmacSHA256");
        byte[] aria128 = aria.encrypt(new PKCS8PrivateKeyInfo(kp.getPrivate()));
        PKCS8 one = new PKCS8("pass1234");
        // One PKCS8 instance decrypts the 256-bit output and then the 128-bit one, so a decryption
        // must not depend on the key length of the previous call.
        one.decrypt(aria256);
        assertArrayEquals(kp.getPrivate().getEncoded(), one.decrypt(aria128).getPrivateKey().getEncoded());
        PKCS8 pbes1 = new PKCS8("pass1234");
        pbes1.setPBES1Algorithm("SEED/CBC");
        byte[] v1 = roundTrip(pbes1, kp);
        // PBES1 output is expected to contain a different fixed hex sequence from the default one
        // checked above.
        assertTrue(org.bouncycastle.util.encoders.Hex.toHexString(v1).contains("2a831a8c9a44010f"));
    }

    @Test
    public void wrongPasswordRaisesConfirmPasswordException() throws Exception {
        byte[] encrypted = new PKCS8("right").encrypt(new PKCS8PrivateKeyInfo(TestCerts.rsa(1024).getPrivate()));
        assertThrows(ConfirmPasswordException.class, () -> new PKCS8("wrong").decrypt(encrypted));
        // A key encrypted without a random value is expected to come back with a null random.
        assertNull(new PKCS8("right").decrypt(encrypted).getRandom());
    }

    /**
     * Self-signed by kp, valid for one day (86400000 ms), with a subject key identifier from kp's
     * public key, then re-parsed from its encoding into the project's X509Certificate.
     */
    private static X509Certificate certWithKeyId(KeyPair kp) throws Exception {
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Push"), BigInteger.TEN,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=Push"), kp.getPublic());
        b.addExtension(org.bouncycastle.asn1.x509.Extension.subjectKeyIdentifier, false,
                new JcaX509ExtensionUtils().createSubjectKeyIdentifier(kp.getPublic()));
        return X509Certificate.getInstance(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded());
    }

    @Test
    public void envelopeOpensOnlyForItsCertificate() throws Exception {
        KeyPair kp = TestCerts.rsa(1024);
        X509Certificate cert = certWithKeyId(kp);
        EnvelopedDataBuilder b = new EnvelopedDataBuilder("DESede/CBC");
        b.setPlaintext("push message".getBytes());
        byte[] envelope = b.build(cert).getEncoded();
        // The key goes through an encrypt and decrypt round trip so that decrypt receives a
        // PKCS8PrivateKeyInfo exactly as PKCS8.decrypt produces it.
        PKCS8PrivateKeyInfo key = new PKCS8("pw").decrypt(new PKCS8("pw").encrypt(new PKCS8PrivateKeyInfo(kp.getPrivate())));
        assertEquals("push message", new String(WapEnvelopedData.parse(envelope).decrypt(cert, key)));

        KeyPair other = TestCerts.rsa(1024);
        // A certificate for another key pair must raise NotForUserException instead of returning
        // some plaintext.
        assertThrows(NotForUserException.class, () -> WapEnvelopedData.parse(envelope).decrypt(certWithKeyId(other), key));
        X509Certificate rsa2048 = certWithKeyId(TestCerts.rsa(2048));
        // The same DESede/CBC builder that worked for a 1024-bit recipient is expected to throw
        // IOException for a 2048-bit one.
        assertThrows(java.io.IOException.class, () -> b.build(rsa2048));
    }
}
