/*
 * Checks the crypto helpers against fixed expected values: PBKDF2 output, SEED-CBC encryption and
 * PKCS padding checks, certificate fields read by KSX509Util, RSA encryption with a certificate's
 * public key, positive DER integers, and RSSecureData's error codes. Certificates are built at
 * test time with BouncyCastle through TestCerts.
 */
package com.dalleria.crypto;

import static org.junit.Assert.*;

import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWUtils;
import com.dalleria.securedata.RSSecureData;

import java.security.KeyPair;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.TestCerts;

@RunWith(RobolectricTestRunner.class)
public class CryptoRulesTest {
    @Test
    public void pbkdf2MatchesRfc6070() throws Exception {
        KSPkcs5 p = new KSPkcs5();
        // Password "password" and salt "salt" with 1 and 4096 iterations must give these 20-byte
        // results as hex.
        assertEquals("0c0420aeb2698345cf5eac70bf2d83c965ad8ee6", Hex.toHexString(p.PBKDF2("password".getBytes(), "salt".getBytes(), 1, 20)));
        assertEquals("4b26e5f19ecd8cad1b1bff6b7839d8b12183b633", Hex.toHexString(p.PBKDF2("password".getBytes(), "salt".getBytes(), 4096, 20)));
    }

    @Test
    public void seedMatchesRfc4269AndPaddingIsChecked() throws Exception {
        KSSeed seed = new KSSeed();
        byte[] key = Hex.decode("000102030405060708090A0B0C0D0E0F");
        // One zero block with a zero IV under key 00..0F must give this ciphertext; 16 bytes in
        // and 16 out shows that CBCEncrypt adds no padding.
        assertEquals("c11f22f20140505084483597e4370f43", Hex.toHexString(seed.CBCEncrypt(new byte[16], new byte[16], key)));
        byte[] iv = Hex.decode("0f0e0d0c0b0a09080706050403020100");
        // "abc" is 3 bytes, so a 16-byte block needs 16 − 3 = 13 padding bytes, each of value 13
        // (0x0d); CBCDecryptPKCS must strip them and return "abc".
        byte[] padded = Hex.decode("6162630d0d0d0d0d0d0d0d0d0d0d0d0d");
        byte[] ct = seed.CBCEncrypt(padded, iv, key);
        assertEquals("abc", new String(seed.CBCDecryptPKCS(ct, iv, key)));
        // A decrypted zero block ends in 0x00, which is not a valid pad length, so CBCDecryptPKCS
        // must throw RSKSWException.
        assertThrows(RSKSWException.class, () -> seed.CBCDecryptPKCS(seed.CBCEncrypt(new byte[16], iv, key), iv, key));
    }

    @Test
    public void x509UtilReadsACertificateMadeWithBouncyCastle() throws Exception {
        KeyPair kp = TestCerts.rsa(2048);
        // The test certificate has the given subject and issuer DNs, is signed with a separate
        // issuer key pair, and carries one certificate policy OID; TestCerts gives it serial
        // 1234abcd.
        byte[] der = TestCerts.cert("CN=Hong Gildong,OU=Test,O=Example Org,C=KR", kp, "CN=Test CA,O=Test CA Org,C=KR", TestCerts.rsa(2048), false, "1.2.410.200005.1.1.1");
        KSX509Util x = new KSX509Util(der);
        assertEquals("1234abcd", x.getSerialNumberHex().toLowerCase());
        assertTrue(x.getSubjectDn(), x.getSubjectDn().contains("Hong Gildong"));
        assertTrue(x.getIssuerOrg().contains("Test CA Org"));
        // The policy bytes read from the certificate must translate back to the same dotted OID
        // string.
        assertEquals("1.2.410.200005.1.1.1", RSKSWUtils.getTranslator().TranslatePolicy(x.extension.certificatePolicies.policyBytes));

        // RSA encryption with the certificate's key (pkcs1Encrypt -> KSCrypto.encode)
        byte[] enc = RSKSWUtils.pkcs1Encrypt(der, "pin".getBytes(), true);
        // The private key decrypts with standard PKCS#1 padding, which shows that pkcs1Encrypt
        // used the certificate's public key with that padding.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        assertEquals("pin", new String(c.doFinal(enc)));

        // A certificate with no OU and no policy: the OU must come back as an empty string and the
        // OID bytes as null.
        KSX509Util noOuNoPolicy = new KSX509Util(TestCerts.cert("CN=Test CA,C=KR", kp, null, null, true, null));
        assertEquals("", noOuNoPolicy.getSubjectOu());
        assertNull(noOuNoPolicy.getOIDBytes());
    }

    @Test
    public void derIntegerStaysPositive() throws Exception {
        // DER integers are signed, so 200 (0xC8) and 40000 (0x9C40) need a leading 0x00 to stay
        // positive, while 127 (0x7F) needs none; each must read back unchanged.
        assertEquals(200, org.bouncycastle.asn1.ASN1Integer.getInstance(KSDer.INTEGER(200)).intValueExact());
        assertEquals(40000, org.bouncycastle.asn1.ASN1Integer.getInstance(KSDer.INTEGER(40000)).intValueExact());
        assertEquals(127, org.bouncycastle.asn1.ASN1Integer.getInstance(KSDer.INTEGER(127)).intValueExact());
    }

    @Test
    public void secureDataEndsAtItsHiddenCipherName() {
        RSSecureData d = new RSSecureData(1, new byte[16], new byte[16]);
        // A non-empty input fails with NOSUCHALGORITHM while an empty one gives PLAINTEXTISEMPTY,
        // so the empty check happens before any cipher lookup.
        assertEquals(RSSecureData.ERR_RSSECUREDATA_NOSUCHALGORITHM, d.setData("pw".getBytes()));
        assertEquals(RSSecureData.ERR_RSSECUREDATA_PLAINTEXTISEMPTY, d.setData(new byte[0]));
    }
}
