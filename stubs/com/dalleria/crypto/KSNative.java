package com.dalleria.crypto;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * STAND-IN for the native crypto core's JNI entry (outside code; the native library is not here).
 * The chain check and the version are done in Java; the QR payload decryption cannot be rebuilt and
 * answers with the library's error code.
 */
public final class KSNative {
	private static final int ERR_LOAD_KSWJNI_FAILED = -8022;
	private static final int ERR_INVALID_CERT = -8041;
	private static final KSNative INSTANCE = new KSNative();

	public static KSNative getInstance() {
		return INSTANCE;
	}

	/** @return the length of the version text written into buf */
	public int getVersion(byte[] buf) {
		byte[] v = "stand-in 1.0".getBytes();
		int n = Math.min(v.length, buf.length);
		System.arraycopy(v, 0, buf, 0, n);
		return n;
	}

	/** @return 0 when every certificate of the chain (DER, concatenated) is signed by the next one or by the root */
	public int KSVerifyChain(byte[] root, int rootLen, byte[] chain, int chainLen) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate anchor = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(root, 0, rootLen));
			Collection<? extends java.security.cert.Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(chain, 0, chainLen));
			X509Certificate[] list = certs.toArray(new X509Certificate[0]);
			if (list.length == 0)
				return ERR_INVALID_CERT;
			for (int i = 0; i < list.length; i++) {
				X509Certificate issuer = i + 1 < list.length ? list[i + 1] : anchor;
				list[i].verify(issuer.getPublicKey());
				list[i].checkValidity();
			}
			anchor.verify(anchor.getPublicKey());
			return 0;
		} catch (Exception e) {
			return ERR_INVALID_CERT;
		}
	}

	public int qrdecrypt(byte[] out, byte[] in, int len, int securityLevel) {
		return ERR_LOAD_KSWJNI_FAILED;
	}
}
