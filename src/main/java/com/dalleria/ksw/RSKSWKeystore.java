/*
 * Encrypts and decrypts with RSA keys found by alias. Each call picks a store: the Android
 * keystore when it loads, otherwise a PKCS#12 file in the app's files folder. Encryption goes
 * through publicKey, which creates a 2048-bit pair on first use of an alias. Decryption only looks
 * keys up, so an alias must be used to encrypt before it can decrypt.
 */
package com.dalleria.ksw;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Date;

import javax.crypto.Cipher;

/**
 * RSA keys by alias: in the Android keystore where the platform has it, otherwise in a software
 * key store (PKCS#12 file in the app's files folder).
 */
public class RSKSWKeystore {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String SOFT_STORE = "rskswkeystore.p12";
    /**
     * This empty password both opens and saves the file and protects each key entry in it.
     */
    private static final char[] SOFT_PASSWORD = new char[0];
    /**
     * PKCS#1 v1.5 padding matches the only encryption padding the Android keys are generated to
     * allow.
     */
    private static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";

    private final Context context;

    public RSKSWKeystore(Context context) {
        this.context = context;
    }

    /**
     * Returning null instead of throwing, when the Android store type is missing or fails to load,
     * is what routes callers to the software file.
     */
    private static KeyStore androidKeyStore() {
        try {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
            ks.load(null);
            return ks;
        } catch (Exception e) {
            return null;
        }
    }

    private File softFile() {
        return new File(context.getFilesDir(), SOFT_STORE);
    }

    private KeyStore softKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        File f = softFile();
        // A missing file gives an empty store; nothing is written until a key is added.
        if (f.exists()) {
            FileInputStream in = new FileInputStream(f);
            try {
                ks.load(in, SOFT_PASSWORD);
            } finally {
                in.close();
            }
        } else {
            ks.load(null, SOFT_PASSWORD);
        }
        return ks;
    }

    private PublicKey publicKey(String alias) throws Exception {
        KeyStore ks = androidKeyStore();
        if (ks != null) {
            // Generating under this provider stores the pair under alias, so the getCertificate
            // lookup below finds it.
            if (!ks.containsAlias(alias)) {
                KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE);
                g.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).setKeySize(2048).build());
                g.generateKeyPair();
            }
            return ks.getCertificate(alias).getPublicKey();
        }
        ks = softKeyStore();
        if (!ks.containsAlias(alias)) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair kp = g.generateKeyPair();
            // Subject and issuer are the same name built from the alias's hash code, so the
            // certificate is self-signed; for example, alias "a" gives CN=97.
            X500Name name = new X500Name("CN=" + alias.hashCode());
            // Valid for 20 × 365 days from now; the 20L keeps the product, 630,720,000,000 ms, in
            // long arithmetic.
            Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 20L * 365 * 86400000L), name, kp.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
            // A key entry needs a certificate chain; this one-element chain carries the public key
            // read back below.
            ks.setKeyEntry(alias, kp.getPrivate(), SOFT_PASSWORD, new Certificate[] { cert });
            FileOutputStream out = new FileOutputStream(softFile());
            try {
                ks.store(out, SOFT_PASSWORD);
            } finally {
                out.close();
            }
        }
        return ks.getCertificate(alias).getPublicKey();
    }

    private PrivateKey privateKey(String alias) throws Exception {
        KeyStore ks = androidKeyStore();
        if (ks == null) {
            ks = softKeyStore();
        }
        // The Android store takes no key password and the file store takes its empty one; getType
        // tells which store was loaded.
        return (PrivateKey) ks.getKey(alias, ks.getType().equals(ANDROID_KEYSTORE) ? null : SOFT_PASSWORD);
    }

    /** Encrypts data with the RSA key of alias, making the key when there is none; null on failure. */
    public byte[] encryptRSA(String alias, byte[] data) {
        try {
            Cipher c = Cipher.getInstance(RSA_CIPHER);
            c.init(Cipher.ENCRYPT_MODE, publicKey(alias));
            return c.doFinal(data);
        } catch (Exception e) {
            RSKSWLog.printStackTrace(e);
            return null;
        }
    }

    /** @return the plain data, or null when alias has no key or the data was not made with it */
    public byte[] decryptRSA(String alias, byte[] data) {
        try {
            PrivateKey key = privateKey(alias);
            // An unknown alias gives null here, so decrypting never creates a key.
            if (key == null) {
                return null;
            }
            Cipher c = Cipher.getInstance(RSA_CIPHER);
            c.init(Cipher.DECRYPT_MODE, key);
            return c.doFinal(data);
        } catch (Exception e) {
            // Any failure, such as a wrong key or data that fails the padding check, gives null
            // without logging.
            return null;
        }
    }
}
