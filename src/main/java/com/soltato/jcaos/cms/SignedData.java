/*
 * Holds a CMS ContentInfo carrying signed data. It is parsed and checked once on creation and
 * verified later against content supplied separately. Parse failures become ParsingException, and
 * every verification failure, whatever its cause, becomes SignatureException.
 */
package com.soltato.jcaos.cms;

import com.soltato.jcaos.exception.ParsingException;

import java.io.IOException;
import java.security.SignatureException;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;

/**
 * A CMS ContentInfo holding SignedData.
 */
public class SignedData {
	/**
	 * Package-visible so that SignedDataGenerator can read the inner signed data when it adds a
	 * signer.
	 */
	final ContentInfo contentInfo;

	SignedData(ContentInfo contentInfo) {
		this.contentInfo = contentInfo;
	}

	public static SignedData getInstance(byte[] der) throws ParsingException {
		try {
			ContentInfo ci = ContentInfo.getInstance(der);
			// The result is discarded: the call only checks that the content parses as signed
			// data, so bad input fails here rather than in verify.
			org.bouncycastle.asn1.cms.SignedData.getInstance(ci.getContent());
			return new SignedData(ci);
		} catch (RuntimeException e) {
			throw new ParsingException("invalid SignedData.");
		}
	}

	/** Verifies every signer over the detached content; throws SignatureException on a bad signature. */
	public void verify(byte[] detachedContent) throws SignatureException {
		try {
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(detachedContent), contentInfo);
			Store certs = cms.getCertificates();
			for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
				// Each signer's certificate is found by its signer identifier among the
				// certificates carried in the message, and the first match is used. When nothing
				// matches, the resulting exception is turned into SignatureException below.
				X509CertificateHolder cert = (X509CertificateHolder) certs.getMatches(signer.getSID()).iterator().next();
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(cert))) {
					throw new SignatureException("signature does not verify.");
				}
			}
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			throw new SignatureException("signature does not verify: " + e.getMessage());
		}
	}

	public byte[] getEncoded() throws IOException {
		return contentInfo.getEncoded("DER");
	}
}
