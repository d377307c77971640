package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.DEROctetString;
import com.soltato.jcaos.asn1.cmptype.ASN1EncryptedValue;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * EncryptedValue ASN1Sequence to EncryptedValue Object
 */
public class EncryptedValue {
	/**
	 * ASN1Object to EncryptedValue Object
	 */
	ASN1EncryptedValue value;

	/**
	 * constructor
	 * @param value is ASN1EncryptedValue
	 */
	EncryptedValue(
			ASN1EncryptedValue value)
	{
	    this.value = value;
	}
	/**
	 * To DER Encoding EncryptedValue Object
	 * @param encoded is EncryptedValue to byte[] Object
	 * @throws IOException if its input byte[] does not conform to the SC DER format
	 */
	EncryptedValue(
		byte[] encoded)
		throws IOException
	{
		this(
		ASN1EncryptedValue.getInstance(
						new ASN1InputStream(encoded).readObject()));
	}

	/**
	 * @param obj Object to EncryptedValue instance Object
	 * @return a EncryptedValue instance.
	 * @throws IOException If its parameter Object does not conform to the SC DER format
	 */
	public static EncryptedValue getInstance(
			Object obj)
			throws IOException
	{
		if (obj instanceof byte[])
		{
			return new EncryptedValue((byte[])obj);
		}

		if (obj instanceof ASN1EncryptedValue)
		{
			return new EncryptedValue((ASN1EncryptedValue)obj);
		}
		throw new IllegalArgumentException("unknown object.");
	}

	/**
     * Return a byte[] encoding of this EncryptedValue Object.
     */
	public byte[] getEncoded()
	{
	    return value.getDEREncoded();
	}

	/**
	 * Decrypts in two stages: the private key unwraps encSymmKey, then that symmetric key decrypts
	 * encValue. symmEncAlg and symmEncInitValue apply only when the structure has no symmAlg. When
	 * symmAlg is present, it and its parameters override both.
	 */
	public byte[] decryptValue(
		    String symmEncAlg,
		    String symmEncInitValue,
		    PKCS8PrivateKeyInfo privKeyInfo)
		    throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
		    		NoSuchModeException, NoSuchProviderException,
		    		IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException
	{
		byte[] decryptedValue;

		byte[] encSymmKey = value.getEncSymmKey().getBytes();

		// The key transport cipher name is built from the private key's algorithm, so an "RSA" key
		// gives "RSA/ECB/PKCSV1_5Padding" in the JCAOS provider.
		String encMode = privKeyInfo.getPrivateKey().getAlgorithm()+"/ECB/PKCSV1_5Padding";
		Cipher cipher = Cipher.getInstance(encMode,"JCAOS");
		cipher.init(Cipher.DECRYPT_MODE, privKeyInfo.getPrivateKey());
		byte[] symmKey = cipher.doFinal(encSymmKey);

		// String.getBytes() uses the platform default charset to turn the caller's string into IV
		// bytes.
		byte[] iValue = symmEncInitValue == null ? null : symmEncInitValue.getBytes();

		String symmEncAlgorithm = symmEncAlg;
		if(value.getSymmAlg() != null)
		{
			// "/PKCS5Padding" is appended to the symmAlg name, and its parameters must decode as
			// an OCTET STRING, which becomes the IV.
			symmEncAlgorithm = value.getSymmAlg().getString()+"/PKCS5Padding";
			iValue = DEROctetString.getInstance(value.getSymmAlg().getParameters()).getOctets();
		}

		// key algorithm is the part before the first '/'
		String symmKeyAlg = symmEncAlgorithm;
		// Takes the text before the first '/' as the key algorithm, e.g. "SEED/CBC/PKCS5Padding"
		// gives "SEED". A name without '/' is used whole.
		for(int i=0; i<symmKeyAlg.length(); i++)
		{
			if(symmKeyAlg.charAt(i) == '/')
			{
				symmKeyAlg = symmKeyAlg.substring(0, i);
				break;
			}
		}

		SecretKeySpec symmKeySpec = new SecretKeySpec(symmKey, symmKeyAlg);
		// An IV is always supplied, so the chosen cipher mode must accept an IvParameterSpec.
		IvParameterSpec ivSpec = new IvParameterSpec(iValue);

		cipher = Cipher.getInstance(symmEncAlgorithm, "JCAOS");
		cipher.init(Cipher.DECRYPT_MODE, symmKeySpec, ivSpec);
		decryptedValue = cipher.doFinal(value.getEncValue().getBytes());

		return decryptedValue;
	}

    /**
     * @return in String value for the name of the intended algorithm indicated
     */
    public String getIntendedAlg()
    {
    	// intendedAlg, symmAlg, encSymmKey, keyAlg and valueHint are optional, and each getter
    	// returns null when its field is absent.
    	if(value.getIntendedAlg() == null)
    		return null;

    	return value.getIntendedAlg().getString();
    }

    /**
	  * @return The String algorithm value for the symmetric cipher used
     */
    public String getSymmAlg()
    {
    	if(value.getSymmAlg() == null)
    		return null;

    	return value.getSymmAlg().getString();
    }

    /**
     * @return The byte encSymmKey value is the symmetric key used to encrypt the field.
     */
    public byte[] getEncSymmKey()
    {
    	if(value.getEncSymmKey() == null)
    		return null;

    	return value.getEncSymmKey().getBytes();
    }

    /**
     * @return The keyAlg value is the asymmetric algorithm used to encrypt the symmetric key
     */
    public String getKeyAlg()
    {
    	if(value.getKeyAlg() == null)
    		return null;

    	return value.getKeyAlg().getString();
    }

    /**
     * @return The byte value hint value is a byte[] intended to assist the recipient in re-membering the
     * appropriate "value" to provide to the client as a means of "optional data integrity".
     */
    public byte[] getValueHint()
    {
    	if(value.getValueHint() == null)
    		return null;

    	return value.getValueHint().getOctets();
    }

    /**
     * @return The byte encValue value is the encrypted value itself.
     */
    public byte[] getEncValue()
    {
    	// encValue is read without a null check, so it is treated as always present.
    	return value.getEncValue().getBytes();
    }
}
