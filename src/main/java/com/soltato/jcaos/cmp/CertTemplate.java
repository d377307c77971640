package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.DERInteger;
import com.soltato.jcaos.asn1.cmptype.ASN1CertTemplate;
import com.soltato.jcaos.asn1.crypto.KCDSAParameters;
import com.soltato.jcaos.asn1.crypto.RSAPublicKey;
import com.soltato.jcaos.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * CertTemplate ASN1Sequence to CertTemplate Object
 */
public class CertTemplate {

	ASN1CertTemplate template;

	CertTemplate(
		ASN1CertTemplate template)
	{
	    this.template = template;
	}
	/**
	 * To DER Encoding CertTemplate Object
	 * @param encoded is CertTemplate to byte[] Object
	 * @throws IOException If its input byte[] does not conform to the SC DER format
	 */
	CertTemplate(
		byte[] encoded)
		throws IOException
	{
		this(
		ASN1CertTemplate.getInstance(
						new ASN1InputStream(encoded).readObject()));
	}

	/**
	 * @param obj Object to CertTemplate instance Object
	 * @throws IOException If its parameter Object does not conform to the SC DER format
	 * @return CertTemplate
	 */
	public static CertTemplate getInstance(
			Object obj)
			throws IOException
	{
		// Accepts only a DER byte array or an already parsed ASN1CertTemplate. Anything else, null
		// included, raises IllegalArgumentException.
		if (obj instanceof byte[])
		{
			return new CertTemplate((byte[])obj);
		}
		if (obj instanceof ASN1CertTemplate)
		{
			return new CertTemplate((ASN1CertTemplate)obj);
		}
		throw new IllegalArgumentException("unknown object.");
	}


	/**
     * Return a byte[] encoding of this CertTemplate Object.
     */
	public byte[] getEncoded()
	{
	    return template.getDEREncoded();
	}


	public int getVersion()
	{
		// Version is optional in the template, so -1 means the field is absent rather than being a
		// real version number.
		if(template.getVersion() == null)
			return -1;
		return template.getVersion().getValue().intValue();
	}

	public BigInteger getSerialNumber()
	{
		// The serial number is optional, and null means it is absent.
		if(template.getSerialNumber() == null)
			return null;
		return template.getSerialNumber().getValue();
	}

	/**
	 * Rebuilds a JCA PublicKey from the template's SubjectPublicKeyInfo through the JCAOS
	 * provider. Returns null when no key is present and handles only RSA and KCDSA.
	 */
	public PublicKey getPublicKey()
		throws IOException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		SubjectPublicKeyInfo info = template.getPublicKeyInfo();
		if (info == null)
		{
			return null;
		}

		String keyAlgorithm = info.getAlgorithm().getString();
		// The provider lookup runs before the algorithm branch, so a name unknown to JCAOS fails
		// here first.
		KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm, "JCAOS");

		byte[] pubKey = info.getSubjectPublicKey().getBytes();
		KeySpec keySpecs = null;

		if (keyAlgorithm.equals("RSA"))
		{
			// For RSA, the subject public key bits hold a DER RSAPublicKey with the modulus and
			// exponent.
			RSAPublicKey pub = RSAPublicKey.getInstance(new ASN1InputStream(pubKey).readObject());
			keySpecs = new RSAPublicKeySpec(pub.getModulus().getValue(), pub.getPublicExponent().getValue());
		}
		else if (keyAlgorithm.equals("KCDSA"))
		{
			DERInteger y = DERInteger.getInstance(new ASN1InputStream(pubKey).readObject());
			// KCDSA domain parameters P, Q and G come from the algorithm identifier's parameters,
			// not from the key bits. They travel in a DSAPublicKeySpec.
			KCDSAParameters param = KCDSAParameters.getInstance(info.getAlgorithm().getParameters());

			keySpecs = new DSAPublicKeySpec(y.a(),param.getP().getValue(),param.getQ().getValue(),param.getG().getValue());
		}
		else
		{
			throw new NoSuchAlgorithmException("The "+keyAlgorithm+"is not works.");
		}

		return keyFactory.generatePublic(keySpecs);
	}
}
