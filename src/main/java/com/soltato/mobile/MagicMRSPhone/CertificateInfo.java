/*
 * Parses DER into a JCA X509Certificate once, in the constructor, and then supplies its public key
 * and encoding.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** An X.509 certificate of the server. */
public final class CertificateInfo
{
	private final X509Certificate cert;

	CertificateInfo(byte[] der) throws Exception
	{
		// An invalid encoding throws here, so no instance is created.
		cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	public PublicKey getPublicKey()
	{
		return cert.getPublicKey();
	}

	public byte[] getEncoded() throws Exception
	{
		return cert.getEncoded();
	}
}
