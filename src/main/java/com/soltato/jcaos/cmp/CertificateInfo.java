package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.cmptype.ASN1CertificateInfo;
import com.soltato.jcaos.asn1.crypto.RSAPublicKey;
import com.soltato.jcaos.asn1.x509.SubjectPublicKeyInfo;
import com.soltato.jcaos.x509.X509GeneralName;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * Wraps an ASN1CertificateInfo: subject and key come from the optional certData, and algorithm and
 * signature come from the info itself.
 */
public class CertificateInfo {

	ASN1CertificateInfo info;

	CertificateInfo(ASN1CertificateInfo info)
	{
		this.info = info;
	}

	CertificateInfo(byte[] encoded) throws IOException
	{
		this(ASN1CertificateInfo.getInstance(
				new ASN1InputStream(encoded).readObject()));
	}

	/**
	 * @param obj Object to CertificateInfo instance Object
	 * @return a CertificateInfo instance.
	 * @throws IOException If its parameter Object does not conform to the SC DER format
	 */
	public static CertificateInfo getInstance(Object obj) throws IOException
	{
		if (obj instanceof byte[])
			return new CertificateInfo((byte[])obj);

		if (obj instanceof ASN1CertificateInfo)
			return new CertificateInfo((ASN1CertificateInfo)obj);

		throw new IllegalArgumentException("unknown object.");
	}

	/**
     * Return a byte[] encoding of this CertificateInfo Object.
     */
	public byte[] getEncoded()
	{
	    return info.getDEREncoded();
	}

	/**
	 * @return the X509GeneralName of this CertificateInfo
	 * @throws IOException
	 */
	public X509GeneralName getSubjectName() throws IOException
	{
		// Without certData there is no subject, so null is returned.
		if(info.getCertData() == null)
			return null;

		X509GeneralName result;
		// The subject is passed to X509GeneralName as its DER encoding, so a parse error surfaces
		// as IOException.
		byte[] subjectName = info.getCertData().getSubject().getDEREncoded();

		result = X509GeneralName.getInstance(subjectName);

		return result;
	}

	/**
	 * @return the PublicKey of this CertificateInfo
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public PublicKey getPublicKey()
		throws IOException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		// Returns null without certData. Only RSA keys are rebuilt.
		if (info.getCertData() == null)
		{
			return null;
		}

		SubjectPublicKeyInfo pubKeyInfo = info.getCertData().getSubjectPublicKeyInfo();
		String keyAlgorithm = pubKeyInfo.getAlgorithm().getString();
		// The key factory lookup runs before the RSA check, so a name unknown to JCAOS fails here
		// instead of reaching the "Only RSA" exception.
		KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm, "JCAOS");

		KeySpec keySpecs = null;
		if(!keyAlgorithm.equals("RSA"))
		{
			throw new NoSuchAlgorithmException("Only RSA algorithm works.");
		}

		byte[] pubKey = pubKeyInfo.getSubjectPublicKey().getBytes();

		// The RSA key bits hold a DER RSAPublicKey whose modulus and exponent form the key spec.
		RSAPublicKey pub = RSAPublicKey.getInstance(new ASN1InputStream(pubKey).readObject());
		keySpecs = new RSAPublicKeySpec(pub.getModulus().getValue(), pub.getPublicExponent().getValue());

		return keyFactory.generatePublic(keySpecs);
	}

	/**
	 * @return the algorithm identifier of this CertificateInfo
	 */
	public String getAlgorithm()
	{
		// The algorithm and the signature value are read without null checks, so both are treated
		// as always present.
		return info.getAlgorithm().getString();
	}

	/**
	 * @return the signature of this CertificateInfo
	 */
	public byte[] getSignatureValue()
	{
		return info.getSignatureValue().getBytes();
	}
}
