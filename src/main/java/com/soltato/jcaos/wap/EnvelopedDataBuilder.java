package com.soltato.jcaos.wap;

import com.soltato.jcaos.Environment;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * WPKI Push 암호화 메시지 빌더
 */
public class EnvelopedDataBuilder
{
	/** 수신자 키 식별자 */
	static final int RID_KEY_ID = 1;

	/** 수신자 인증서 시리얼 */
	static final int RID_SERIAL = 2;

	static Class ivSpecClass;
	
	byte[] plaintext;
		
	Key contentKey;

	AlgorithmParameterSpec contentParams;

	int recipientType;

	String contentAlgorithm;
	
	/**
	 * 기본 생성자
	 */	
	public EnvelopedDataBuilder()
	{
		recipientType = RID_KEY_ID;
		contentAlgorithm = "DESede/CBC";
	}

	/**
	 * 지정된 전송알고리즘을 이용해서 Push 암호화 메시지 생성자
	 */	
	public EnvelopedDataBuilder(String transformation)
	{
		recipientType = RID_KEY_ID;
		contentAlgorithm = transformation;
	}
	
	/**
	 * PushMessage의 EnvelopedData를 생성한다.
	 * @param cert 수신자 인증서
	 * @return 생성된 WapEnvelopedData 객체
	 * @throws InvalidAlgorithmParameterException 잘못된 알고리즘 파라미터
	 * @throws IllegalBlockSizeException 블럭 길이 오류
	 * @throws NoSuchAlgorithmException 지원되지 않는 알고리즘
	 * @throws InvalidKeySpecException 잘못된 키 스펙
	 * @throws NoSuchProviderException 지원되지 않는 프로바이더
	 * @throws NoSuchPaddingException 지원되지 않는 패딩
	 * @throws BadPaddingException 패딩 오류
	 * @throws NoSuchModeException 지원되지 않는 모드
	 * @throws InvalidKeyException 잘못된 키
	 * @throws ParsingException 파싱 예외
	 * @throws IOException 입출력 예외
	 */
	public WapEnvelopedData build(X509Certificate cert)
	throws InvalidAlgorithmParameterException, InvalidParameterSpecException, IllegalBlockSizeException, NoSuchAlgorithmException,
	       InvalidKeySpecException, NoSuchProviderException, NoSuchPaddingException, BadPaddingException, NoSuchModeException,
	       InvalidKeyException, ParsingException, IOException
	{
		initKeyAndParams();
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		buffer.write(1);
		
		byte[] _content = encodeContentParams();
		buffer.write(_content);
		
		_content = encodeRecipientInfo(cert);
		buffer.write(_content);
		
		_content = encryptPlaintext();
		int len = _content.length;
		buffer.write(len / 0x100);
		buffer.write(len % 0x100);
		buffer.write(_content);
		
		return WapEnvelopedData.parse(buffer.toByteArray());
	}
	
	/**
	 * Push 암호화 메시지 전송에 이용되는 중심키를 반환한다.
	 * @return 생성된 중심키
	 */
	public Key getContentKey()
	{
		return contentKey;
	}
	
	/**
	 * Push 암호화 메시지의 중심키를 설정한다.
	 * @param key 중심키
	 * @param params 파라미터
	 */
	public void setKey(Key key, AlgorithmParameterSpec params)
	{
		contentAlgorithm = key.getAlgorithm() + "/CBC";
		contentKey = key;
		contentParams = params;
	}

	/**
	 * Push 암호화 메시지에 사용되는 평문을 설정한다.
	 * @param plaintext 평문
	 */
	public void setPlaintext(byte[] plaintext)
	{
		this.plaintext = plaintext;
	}
	
	/**
	 * Push 암호화 메시지에 사용된 중심키의 파라미터를 반환한다.
	 * @return 중심키 파라미터
	 */
	public AlgorithmParameterSpec getContentParams()
	{
		return contentParams;
	}
	
	/**
	 * Push 암호화 메시지의 RecipientInfo를 인코딩한다.
	 * @param cert 수신자 인증서
	 * @return 인코딩된 RecipientInfo
	 * @throws InvalidKeySpecException 잘못된 키 스펙
	 * @throws NoSuchProviderException 지원되지 않는 프로바이더
	 * @throws IllegalBlockSizeException 블록 사이즈 오류
	 * @throws NoSuchAlgorithmException 지원되지 않는 알고리즘
	 * @throws NoSuchPaddingException 지원되지 않는 패딩
	 * @throws BadPaddingException 패딩 오류
	 * @throws NoSuchModeException 지원되지 않는 모드
	 * @throws InvalidKeyException 잘못된 키
	 * @throws IOException 입출력 예외
	 */
	byte[] encodeRecipientInfo(X509Certificate cert)
	throws InvalidKeySpecException, NoSuchProviderException, IllegalBlockSizeException, NoSuchAlgorithmException,
	       NoSuchPaddingException, BadPaddingException, NoSuchModeException, InvalidKeyException, IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		if(cert.getPublicKey().getAlgorithm().equals("RSA"))
			buffer.write(3);
        
		buffer.write(recipientType);
	
        if(recipientType == RID_KEY_ID)
        {
        	buffer.write(cert.getSubjectKeyIdentifier().length);
        	buffer.write(cert.getSubjectKeyIdentifier());
        }
        
		String cipherAlgo = cert.getPublicKey().getAlgorithm() + "/ECB/PKCSV1_5Padding";
		Cipher cipher = Cipher.getInstance(cipherAlgo, Environment.getJCEProvider(cipherAlgo));

		cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		byte[] encryptedKey = cipher.doFinal(contentKey.getEncoded());
		
		if(encryptedKey.length > 255)	// the encrypted_key length is one byte
			throw new IOException("The encrypted_key is longer than 255 bytes.");
		buffer.write(encryptedKey.length);
		buffer.write(encryptedKey);
		
		return buffer.toByteArray();
	}
	
	/**
	 * Push 암호화 메시지의 중심키 파라미터를 인코딩한다.
	 * @return 인코딩된 중심키 파라미터
	 * @throws IOException 입출력 예외
	 */
	byte[] encodeContentParams()
	throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		if(contentAlgorithm.equals("DESede/CBC"))
			buffer.write(1);
		
		byte[] iv = ((IvParameterSpec)contentParams).getIV();
		buffer.write(iv.length);
		buffer.write(iv);
		
		return buffer.toByteArray();
	}
	
	/**
	 * Push 암호화 메시지의 평문을 암호화한다.
	 * @return 암호화된 평문
	 * @throws InvalidAlgorithmParameterException 잘못된 알고리즘 파라미터
	 * @throws NoSuchProviderException 지원되지 않는 프로바이더
	 * @throws IllegalBlockSizeException 블록 사이즈 오류
	 * @throws NoSuchAlgorithmException 지원되지 않는 알고리즘
	 * @throws NoSuchPaddingException 지원되지 않는 패딩
	 * @throws BadPaddingException 패딩 오류
	 * @throws NoSuchModeException 지원되지 않는 모드
	 * @throws InvalidKeyException 잘못된 키
	 */
	byte[] encryptPlaintext()
	throws InvalidAlgorithmParameterException, NoSuchProviderException, IllegalBlockSizeException, NoSuchAlgorithmException,
	       NoSuchPaddingException, BadPaddingException, NoSuchModeException, InvalidKeyException
	{
		String cipherAlgo = contentAlgorithm + "/PKCS5Padding";
		Cipher cipher = Cipher.getInstance(cipherAlgo, Environment.getJCEProvider(cipherAlgo));
	    cipher.init(Cipher.ENCRYPT_MODE, contentKey, contentParams);
	    
	    return cipher.doFinal(plaintext);
	}
	
	/**
	 * Push 암호화 메시지의 중심키와 중심키 파라미터를 초기화한다.
	 * @throws NoSuchProviderException 지원되지 않는 프로바이더
	 * @throws NoSuchAlgorithmException 지원되지 않는 알고리즘
	 * @throws InvalidParameterSpecException 잘못된 파라미터 스펙
	 */
	void initKeyAndParams()
	throws NoSuchProviderException, NoSuchAlgorithmException, InvalidParameterSpecException
	{
		boolean backup = WapEnvelopedData.tampered;
				
		if(contentKey != null)
			return;
		
		// create keys
		int pos = 0;
		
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
		String keyAlgo = contentAlgorithm.substring(0, pos);
        
        KeyGenerator keyGen = KeyGenerator.getInstance(keyAlgo, Environment.getJCEProvider(keyAlgo));
        contentKey = keyGen.generateKey();

        AlgorithmParameterGenerator algParamGen = AlgorithmParameterGenerator.getInstance(keyAlgo, Environment.getJCEProvider(keyAlgo));
        AlgorithmParameters algParams = algParamGen.generateParameters();
        
        Class ivClass = ivSpecClass;
        if(ivClass == null)
        {
			try
			{
				ivClass = Class.forName("javax.crypto.spec.IvParameterSpec");
			}
			catch(ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
			ivSpecClass = ivClass;
        }
        
		contentParams = (IvParameterSpec)algParams.getParameterSpec(ivClass);
	}

}
