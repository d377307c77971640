/*
 * Builds an IdentityInfo for a certificate holder. It draws 20 random bytes, forms an IDN blob
 * from them and the configured type, and encrypts that blob with the certificate's public key. The
 * result is packed with the hash and key algorithm identifiers and the issuer/serial pair into a
 * CryptoSession. setType and setHashAlgorithm only take effect if called before generate, and
 * getRandom returns the bytes from the latest generate call, or null before any call.
 */
package com.soltato.jcaos.vid;

import com.soltato.jcaos.Environment;
import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.DERBitString;
import com.soltato.jcaos.asn1.vid.CryptoSession;
import com.soltato.jcaos.asn1.vid.IdnDigest;
import com.soltato.jcaos.asn1.vid.IdnEnvelope;
import com.soltato.jcaos.asn1.vid.IdnValue;
import com.soltato.jcaos.asn1.vid.IssuerSerial;
import com.soltato.jcaos.asn1.x509.AlgorithmIdentifier;
import com.soltato.jcaos.asn1.x509.Name;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class IdentityGenerator {
	byte random[];
	String type;
	/**
	 * This name goes to both AlgorithmIdentifier.getInstance and MessageDigest.getInstance, so
	 * both must accept it.
	 */
	String hashAlgorithm = "SHA1";
	X509Certificate certificate;

	public IdentityGenerator(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public void setType(String type) {
		this.type = type;
	}

	public byte[] getRandom() {
		return this.random;
	}

	/**
	 * Each call replaces the random field with fresh bytes, so a caller that needs the random for
	 * later verification must read getRandom after this call and before the next one.
	 */
	public IdentityInfo generate() throws IOException, ParsingException,
			NoSuchPaddingException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		boolean flowFlag = IdentityInfo.flowFlag;
		byte encIDN[];
		PublicKey pubKey = this.certificate.getPublicKey();
		AlgorithmIdentifier aid1 = AlgorithmIdentifier
				.getInstance(this.hashAlgorithm);
		AlgorithmIdentifier aid2 = AlgorithmIdentifier.getInstance(pubKey
				.getAlgorithm());
		// The issuer DN encoding is reparsed into an ASN.1 Name so it can be paired with the
		// certificate serial number in IssuerSerial.
		Name issuer = Name.getInstance(new ASN1InputStream(this.certificate
				.getIssuerDN().getEncoded()).readObject());

		IssuerSerial ei = new IssuerSerial(issuer, this.certificate.getSerialNumber());

		// run the random generator
		random = new byte[20];
		SecureRandom r = SecureRandom.getInstance("SHA1PRNG");

		r.nextBytes(random);

		// generate IDN
		if ("CROSS_CERT".equals(this.type)) {
			encIDN = (new DERBitString(random)).getDEREncoded();
		} else {

			IdnValue idn = new IdnValue(this.type, this.random);

			// Computes a double hash, h2 = H(H(DER(IdnValue(type, random)))), which is what
			// IdentityVerifier.verify(type, rand) recomputes. md.digest resets the digest, so the
			// second update starts from a clean state.
			MessageDigest md = MessageDigest.getInstance(this.hashAlgorithm,
					Environment.getJCEProvider(this.hashAlgorithm));
			md.update(idn.getDEREncoded());
			byte h1[] = md.digest();
			md.update(h1);
			byte h2[] = md.digest();

			IdnDigest dataf = new IdnDigest(aid1, h2);
			encIDN = new IdnEnvelope(dataf, this.random).getDEREncoded();

		}
		// encrypt with the certificate's public key
		Cipher cipher = Cipher.getInstance(pubKey.getAlgorithm() +
				"/ECB/PKCSV1_5Padding", 
				Environment.getJCEProvider(pubKey.getAlgorithm() +
				"/ECB/PKCSV1_5Padding"));
		// Encrypting with the public key means only the holder of the matching private key can
		// recover encIDN.
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		byte key[] = cipher.doFinal(encIDN);

		CryptoSession cs = new CryptoSession(aid1, aid2, ei, key);
		IdentityInfo info = IdentityInfo.getInstance(cs);
		// This counter is what IdentityVerifier.verify checks when deciding whether to flip
		// IdentityInfo.flowFlag.
		if (flowFlag) {
			ASN1Encodable.flowCounter++;
		}
		return info;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}
}
