package com.soltato.jcaos.wap;

import com.soltato.jcaos.Environment;
import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.exception.NotForUserException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.util.ByteUtil;
import com.soltato.jcaos.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PushMessage의 암호화된 EnvelopedData
 */
public class WapEnvelopedData
{
	int offset;
	
	int remaining;
	
	int version;

	String contentAlgorithm;

	String keyAlgorithm;

	int ridType;

	byte[] recipientId;
	
	byte[] encryptedKey;

	byte[] encryptedContent;

	Key contentKey;

	AlgorithmParameterSpec contentParams;
	
	byte[] encoded;
	
	/**
	 * 인코딩된 데이터를 파싱하는 생성자
	 */
	WapEnvelopedData(byte[] envelope)
	throws ParsingException
	{
		encoded = envelope;
		parseEnvelope();
	}
	
	/**
	 * PushMessage의 EnvelopedData를 파싱한다.
	 * @param envelope 암호화된 파일
	 * @return WapEnvelopedData 객체
	 * @throws ParsingException 파싱 예외
	 */
	public static WapEnvelopedData parse(byte[] envelope)
	throws ParsingException
	{
		return new WapEnvelopedData(envelope);
	}
	
	/**
	 * 인코딩된 데이터를 반환한다.
	 * @return 인코딩된 데이터
	 */
	public byte[] getEncoded()
	{
		return encoded;
	}
	
	/**
	 * 개인키를 이용해서 암호화된 중심키를 복호화한 후 암호화된 파일을 복호화 한다.
	 * @param cert 수신자 인증서
	 * @param key 수신자 개인키
	 * @return 복호화된 문서
	 * @throws IOException 입출력 예외
	 * @throws NotForUserException 인증서와 EnvelopedData가 일치하지 않는 경우에 발생
	 * @throws NoSuchProviderException 지원하지 않는 프로바이더
	 * @throws NoSuchAlgorithmException 지원하지 않는 알고리즘
	 * @throws NoSuchPaddingException 지원하지 않는 패딩
	 * @throws IllegalBlockSizeException 블록 길이 오류
	 * @throws BadPaddingException 패딩 오류
	 * @throws InvalidKeyException 잘못된 키
	 * @throws InvalidAlgorithmParameterException 잘못된 알고리즘 파라미터
	 */
	public byte[] decrypt(X509Certificate cert, PKCS8PrivateKeyInfo key)
	throws IOException, NotForUserException, NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException,
	       IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
	{
		boolean backup = tampered;
		
		byte[] userId;
		if(ridType == 1)
			userId = cert.getSubjectKeyIdentifier();
		else
			userId = cert.getSerialNumber().toByteArray();
		
		if(!ByteUtil.equals(userId, recipientId))
			throw new NotForUserException("The wapEnvelopedData is not for the certificate.");
		
		// decrypt the content-encryption key
	    String cipherAlgo = key.getPrivateKey().getAlgorithm() + "/ECB/PKCSV1_5Padding";
	    Cipher cipher = Cipher.getInstance(cipherAlgo, Environment.getJCEProvider(cipherAlgo));
	    cipher.init(Cipher.DECRYPT_MODE, key.getPrivateKey());
		byte[] keyData = cipher.doFinal(encryptedKey);
		
		int pos = contentAlgorithm.length()-1;
		for(int i=0; i<contentAlgorithm.length(); i++)
		{
			if(contentAlgorithm.charAt(i) == '/')
			{
				pos = i;
				if(!backup)
					break;
			}
			if(backup)
				break;
		}
		
		contentKey = new SecretKeySpec(keyData, contentAlgorithm.substring(0, pos));

		cipherAlgo = contentAlgorithm + "/PKCS5Padding";
		cipher = Cipher.getInstance(cipherAlgo, Environment.getJCEProvider(cipherAlgo));
		cipher.init(Cipher.DECRYPT_MODE, contentKey, contentParams);
		
        return cipher.doFinal(encryptedContent);
	}
	
	/**
	 * EnvelopedData 버전을 반환한다.
	 * @return EnvelopedData 버전
	 */
	public int getVersion()
	{
		return version;
	}
	
	/**
	 * 중심키 객체를 반환한다.
	 * @return 중심키 객체
	 */
	public Key getContentKey()
	{
		return contentKey;
	}
	
	/**
	 * 중심키 파라미터를 반환한다.
	 * @return 중심키 파라미터
	 */
	public AlgorithmParameterSpec getContentParams()
	{
		return contentParams;
	}

	
	/**
	 * 키 아이디를 반환한다.
	 * @return 키 아이디
	 */
	public byte[] getRecipientKeyId()
	{
		if(ridType == 1)
			return recipientId;
		
		return null;
	}
	
	/**
	 * 시리얼 넘버를 반환한다.
	 * @return 시리얼 넘버
	 */
	public byte[] getRecipientSerial()
	{
		if(ridType == 2)
			return recipientId;
		
		return null;
	}
	
	/**
	 * 암호화된 문서를 반환한다.
	 * @return 암호화된 문서
	 */
	public byte[] getEncryptedContent()
	{
		return encryptedContent;
	}	

	/**
	 * 공개키 알고리즘을 반환한다.
	 * @return 공개키 알고리즘
	 */
	public String getKeyAlgorithm()
	{
		return keyAlgorithm;
	}
	
	/**
	 * 암호화된 중심키를 반환한다.
	 * @return 암호화된 중심키
	 */
	public byte[] getEncryptedKey()
	{
		return encryptedKey;
	}
	
	void parseEnvelope()
	throws ParsingException
	{
		offset = 0;
		
		remaining = encoded.length;
		if(remaining < 1)
			throw new ParsingException("The wapEnvelopedData is empty.");
		
		version = encoded[offset];
		if(version != 1)
			throw new ParsingException("Only version 1 wapEnvelopedData suppported.");
		offset++;
		remaining--;
		
		parseContentAlgorithm();
		
		parseRecipientInfo();
		
		// parse encrypted_content
		
		if(remaining < 2)
			throw new ParsingException("The cipher_encrypted_content is empty.");
		byte[] temp = new byte[2];
		System.arraycopy(encoded, offset, temp, 0, 2);
		// two-byte unsigned length
		int len = (new BigInteger(1, temp)).intValue();
		offset += 2;
		remaining -= 2;
		
		if(remaining < len)
			throw new ParsingException("The cipher_encrypted_content is empty.");
		encryptedContent = new byte[len];
		System.arraycopy(encoded, offset, encryptedContent, 0, len);
		offset += len;
		remaining -= len;
		
		if(remaining != 0)
			throw new ParsingException("The wapEnvelopedData is wrong format.");
	}
	
	void parseContentAlgorithm()
	throws ParsingException
	{
		boolean backup;
		
		backup = tampered;
		
		if(remaining < 1) // at least algid field should be present.
			throw new ParsingException("The ce_algorithm is empty.");
		
		int algId = encoded[offset];
		
		switch(algId)
		{
		case 1:
			contentAlgorithm = "DESede/CBC";
			if(backup)
				throw new ParsingException("The rc5/cbc is not supported.");
			
			offset++;
			remaining--;
			
			if(remaining < 1)
				throw new ParsingException("The iv is empty.");
			
			int ivLen = encoded[offset];
			offset++;
			remaining--;
			
			if(remaining < ivLen)
				throw new ParsingException("The iv is empty.");
			
			byte[] iv = new byte[ivLen];
			System.arraycopy(encoded, offset, iv, 0, ivLen);
			contentParams = new IvParameterSpec(iv);
			
			offset += ivLen;
			remaining -= ivLen;
			
			break;
			
		case 2:
			throw new ParsingException("The rc5/cbc is not supported.");
			
		default:
			throw new ParsingException("The algorithm(" + algId + ") is unknown algorithm.");
		}
	}

	void parseRecipientInfo()
	throws ParsingException
	{
		boolean backup;
		
		backup = tampered;

		if(remaining < 1) // at least KM_algorithm field should be present.
			throw new ParsingException("The km_algorithm is empty.");
		
		int algId = encoded[offset];
		
		switch(algId)
		{
		case 1:
			throw new ParsingException("The km_dh is not supported.");

		case 2:
			throw new ParsingException("The km_ecdh is not supported.");

		case 3:
			keyAlgorithm = "RSA";
			if(backup)
				throw new ParsingException("The algorithm(" + algId + ") is unknown algorithm.");

			offset++;
			remaining--;
			
			if(remaining < 1)
				throw new ParsingException("The rid_type is empty.");
			
			ridType = encoded[offset];
			offset++;
			remaining--;
			
			if(remaining < 1)
				throw new ParsingException("The rid is empty.");
			
			int ridLen = encoded[offset];
			if(ridLen > 20)
				throw new ParsingException("The rid length is more than 20.");
			offset++;
			remaining--;
			
			if(remaining < ridLen)
				throw new ParsingException("The rid is empty.");
			
			recipientId = new byte[ridLen];
			System.arraycopy(encoded, offset, recipientId, 0, ridLen);
			
			offset += ridLen;
			remaining -= ridLen;

			if(remaining < 1)
				throw new ParsingException("The encrypted_key is empty.");
			
			byte[] temp = new byte[2];
			temp[0] = 0x00;
			temp[1] = encoded[offset];
			int encryptedKeyLen = (new BigInteger(temp)).intValue();
			offset++;
			remaining--;
						
			// encrypted_key

			if(remaining < encryptedKeyLen)
				throw new ParsingException("The encrypted_key is empty.");
			encryptedKey = new byte[encryptedKeyLen];
			System.arraycopy(encoded, offset, encryptedKey, 0, encryptedKeyLen);
			offset += encryptedKeyLen;
			remaining -= encryptedKeyLen;
			
			if(ASN1Encodable.controlFlag != 0)
				tampered = !backup;
			
			break;
			
		default:
			throw new ParsingException("The algorithm(" + algId + ") is unknown algorithm.");
		}

	}

	public static boolean tampered = false;
	
}
