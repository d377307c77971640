package com.soltato.jcaos.pkcs;

import com.soltato.jcaos.Environment;
import com.soltato.jcaos.asn1.ASN1EncodableVector;
import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.DERBitString;
import com.soltato.jcaos.asn1.DERInteger;
import com.soltato.jcaos.asn1.cms.KeyAttribute;
import com.soltato.jcaos.asn1.crypto.KCDSAParameters;
import com.soltato.jcaos.asn1.crypto.RsaPrivateKeyStructure;
import com.soltato.jcaos.asn1.pkcs8.AttributeSet;
import com.soltato.jcaos.asn1.pkcs8.PrivateKeyStructure;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * PKCS8 개인키 정보를 가진 클래스<br>
 *
 * <pre>
 * <strong>사용 예제</strong>
 * PKCS8PrivateKeyInfo priKeyInfo = pkcs8.decrypt(encPriKey);
 * PrivateKey prv = priKeyInfo.getPrivateKey();
 *
 * PKCS8PrivateKeyInfo priKeyInfo = new PKCS8PrivateKeyInfo(prv);
 * byte[] encPriKey = priKeyInfo.getEncoded();
 * </pre>
 *
 */
public class PKCS8PrivateKeyInfo {
	// 개인키 정보
	PrivateKeyStructure encodedInfo;
	
	// 개인키 객체
	PrivateKey privateKey;
	
	// 랜덤 값
	byte[] random;
	
	// 키 크기
	int keySize;

    public static boolean debugFlag = false;

	/**
	 * 생성자
	 * 
	 * @param encPriKey PKCS#8 개인키 정보
	 * @throws IOException IOException
	 * @throws InvalidKeySpecException InvalidKeySpecException
	 * @throws NoSuchProviderException NoSuchProviderException
	 * @throws NoSuchAlgorithmException NoSuchAlgorithmException
	 */
	PKCS8PrivateKeyInfo(byte[] encPriKey) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
		ASN1InputStream ai = new ASN1InputStream(encPriKey);
		encodedInfo = PrivateKeyStructure.getInstance(ai.readObject());
		
		parseKey();
	}

	/**
	 * 생성자
	 * 
	 * @param pk 개인키
	 * @throws IOException IOException
	 */
	public PKCS8PrivateKeyInfo(PrivateKey pk) throws IOException {
		this(pk, (byte[])null);
	}

	/**
	 * 생성자
	 * 
	 * @param pk 개인키
	 * @param random 랜덤 값
	 * @throws IOException IOException
	 */
	public PKCS8PrivateKeyInfo(PrivateKey pk, byte[] random) throws IOException {
		// 토큰 키는 인코딩하지 않음
		if(pk.toString().toLowerCase().indexOf("magictoken") == -1 && pk.toString().toLowerCase().indexOf("pkcs11") == -1 && pk.toString().toLowerCase().indexOf("lunakey") == -1) {
			ASN1InputStream ai = new ASN1InputStream(pk.getEncoded());
			PrivateKeyStructure encInfo = PrivateKeyStructure.getInstance(ai.readObject());

			AttributeSet attributes = null;
			
			if(random != null) {
				ASN1EncodableVector vector1 = new ASN1EncodableVector();
				vector1.add(new DERBitString(random));
				
				ASN1EncodableVector v2 = new ASN1EncodableVector();
				v2.add(new KeyAttribute(AttributeSet.ID_RANDOM, vector1));
				
				attributes = new AttributeSet(v2);
			}
			
			encodedInfo = new PrivateKeyStructure(encInfo.getAlgorithmId(), encInfo.getPrivateKey().getOctets(), attributes);
		}
		
		privateKey = pk;
		this.random = random;
	}
	
	/**
	 * 생성자
	 * 
	 * @param keyInfo PKCS#8 개인키 정보
	 * @throws NoSuchAlgorithmException NoSuchAlgorithmException
	 * @throws IOException IOException
	 * @throws InvalidKeySpecException InvalidKeySpecException
	 * @throws NoSuchProviderException NoSuchProviderException
	 */
	PKCS8PrivateKeyInfo(PrivateKeyStructure keyInfo) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
		encodedInfo = keyInfo;
		parseKey();
	}
	
	/**
	 * 개인키 정보 객체 생성 및 반환
	 * 
	 * @param key 개인키 정보
	 * @return PKCS#8 개인키 객체
	 * @throws NoSuchAlgorithmException NoSuchAlgorithmException
	 * @throws InvalidKeySpecException InvalidKeySpecException
	 * @throws NoSuchProviderException NoSuchProviderException
	 */
	public static PKCS8PrivateKeyInfo getInstance(Object key)
		throws NoSuchAlgorithmException, InvalidKeySpecException, IOException, NoSuchProviderException {
		
		if(key instanceof byte[]) {
			return new PKCS8PrivateKeyInfo((byte[])key);
		} else if(key instanceof PKCS8PrivateKeyInfo) {
			return (PKCS8PrivateKeyInfo)key;
		} else if(key instanceof PrivateKeyStructure) {
			return new PKCS8PrivateKeyInfo((PrivateKeyStructure)key);
		} else {
			throw new IllegalArgumentException("unknown object.");
		}
	}
	
	/**
	 * 개인키 정보 객체 생성 및 반환
	 * 
	 * @param key 개인키 정보
	 * @return PKCS#8 개인키 객체
	 * @throws NoSuchAlgorithmException NoSuchAlgorithmException
	 * @throws InvalidKeySpecException InvalidKeySpecException
	 * @throws NoSuchProviderException NoSuchProviderException
	 */
	public static PKCS8PrivateKeyInfo getInstance(byte[] key)
		throws NoSuchAlgorithmException, InvalidKeySpecException, IOException, NoSuchProviderException {
		return new PKCS8PrivateKeyInfo(key);
	}
	
    /**
     * 개인키 정보 ASN.1 객체 생성 
     *
     * @throws IOException IOException
     * @throws InvalidKeySpecException InvalidKeySpecException
     * @throws NoSuchProviderException NoSuchProviderException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     */
	void parseKey() throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        boolean p8Nov2008 = PKCS8PrivateKeyInfo.debugFlag;
		String algorithm = encodedInfo.getAlgorithmId().getString();

        KeyFactory kf = KeyFactory.getInstance(algorithm, Environment.getJCEProvider(algorithm));

		if(algorithm.equals("RSA")) {
	        ASN1InputStream ai = new ASN1InputStream(encodedInfo.getPrivateKey().getOctets());
	        RsaPrivateKeyStructure rsaPriKey = RsaPrivateKeyStructure.getInstance(ai.readObject());
			privateKey = kf.generatePrivate(
					new RSAPrivateCrtKeySpec(
							rsaPriKey.getModulus().getValue(),
							rsaPriKey.getPublicExponent().getValue(),
							rsaPriKey.getPrivateExponent().getValue(),
							rsaPriKey.getPrime1().getValue(),
							rsaPriKey.getPrime2().getValue(),
							rsaPriKey.getExponent1().getValue(),
							rsaPriKey.getExponent2().getValue(),
							rsaPriKey.getCoefficient().getValue()));
			keySize = rsaPriKey.getModulus().getValue().bitLength();
	        
            if(p8Nov2008) {
            	throw new NoSuchAlgorithmException("The " + algorithm + "is not works.");
            }
		} else if(algorithm.equals("KCDSA")) {
			ASN1InputStream ai = new ASN1InputStream(encodedInfo.getPrivateKey().getOctets());
			DERInteger x = DERInteger.getInstance(ai.readObject());

			KCDSAParameters kcdsa = KCDSAParameters.getInstance(encodedInfo.getAlgorithmId().getParameters());
			DSAPrivateKeySpec spec = new DSAPrivateKeySpec(x.getPositiveValue(), kcdsa.getP().getPositiveValue(), kcdsa.getQ().getPositiveValue(), kcdsa.getG().getPositiveValue());
			
            privateKey = kf.generatePrivate(spec);
			keySize = kcdsa.getP().getValue().bitLength();
            
            if(p8Nov2008) {
            	throw new NoSuchAlgorithmException("The " + algorithm + "is not works.");
            }
		} else {
			throw new NoSuchAlgorithmException("The " + algorithm + "is not works.");
		}

		AttributeSet tmpAttributes = encodedInfo.getAttributes();

		if(tmpAttributes != null) {
			KeyAttribute attribute = tmpAttributes.getAttribute(AttributeSet.ID_RANDOM);
			
			if(attribute != null) {
				random = DERBitString.fromObject(attribute.getValues().get(0)).getBytes();
			}
		}
	}
	
	/**
	 * 개인키 객체를 반환
	 * 
	 * @return 개인키 객체
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}
	
	/**
	 * 키 크기 반환
	 * 
	 * @return 키 크기
	 */
	public int getKeySize() {
		return keySize;
	}

	/**
	 * 바이트 배열 형태의 PKCS#8 개인키 정보
	 * 
	 * @return 바이트 배열 형태의 PKCS#8 개인키 정보
	 */
	public byte[] getEncoded() {
		if(encodedInfo != null) {
			return encodedInfo.getDEREncoded();
		}
		
		return null;
	}

	/**
	 * 랜덤 값을 반환
	 * 
	 * @return 랜덤 값
	 */
	public byte[] getRandom() {
		return random;
	}
}
