package com.soltato.e2e;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end encryption between the page and its server. A session is made from the server's certificate
 * (Base64 DER, checked against the given root): an AES-128 session key, wrapped with the server's RSA key
 * (PKCS#1 v1.5). A new key is drawn only when there is no previous session; otherwise the previous session's key
 * is kept and wrapped again, so the server can still answer under the key it received. Session string: Base64(wrapped key) ":" Base64(session key).
 * Data to the server: Base64(wrapped key) ":" Base64(IV || AES-CBC(data)); data from the server: Base64(IV || AES-CBC(data)).
 */
public class MagicSE2 {
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final SecureRandom RANDOM = new SecureRandom();

	public MagicSE2(Context context) {
	}

	/** @return a session for the server certificate, which must be valid and signed by the root; keeps the previous session's key */
	public String MagicSE_MakeSessionKey(String serverCert, String previousSession, byte[] rootCert) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate server = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(serverCert, Base64.DEFAULT)));
		X509Certificate root = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(rootCert));
		server.checkValidity();
		server.verify(root.getPublicKey());
		byte[] key;
		if (previousSession != null && previousSession.indexOf(':') >= 0) {
			key = Base64.decode(split(previousSession)[1], Base64.NO_WRAP);
		} else {
			key = new byte[16];
			RANDOM.nextBytes(key);
		}
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, server.getPublicKey());
		return b64(rsa.doFinal(key)) + ":" + b64(key);
	}

	public String MagicSE_EncData(String session, byte[] plain) throws Exception {
		String[] parts = split(session);
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		Cipher c = Cipher.getInstance(CIPHER);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(parts[1], Base64.NO_WRAP), "AES"), new IvParameterSpec(iv));
		byte[] ct = c.doFinal(plain);
		byte[] out = new byte[16 + ct.length];
		System.arraycopy(iv, 0, out, 0, 16);
		System.arraycopy(ct, 0, out, 16, ct.length);
		return parts[0] + ":" + b64(out);
	}

	public byte[] MagicSE_DecData(String session, String enc) throws Exception {
		String[] parts = split(session);
		byte[] all = Base64.decode(enc.substring(enc.lastIndexOf(':') + 1), Base64.NO_WRAP);
		Cipher c = Cipher.getInstance(CIPHER);
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(parts[1], Base64.NO_WRAP), "AES"), new IvParameterSpec(all, 0, 16));
		return c.doFinal(all, 16, all.length - 16);
	}

	private static String[] split(String session) {
		if (session == null || session.indexOf(':') < 0) {
			throw new IllegalArgumentException("no session");
		}
		return session.split(":");
	}

	private static String b64(byte[] b) {
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}
}
