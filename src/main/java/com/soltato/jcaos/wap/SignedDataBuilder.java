package com.soltato.jcaos.wap;

import com.soltato.jcaos.Environment;
import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.DERObject;
import com.soltato.jcaos.asn1.crypto.RSAPublicKey;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;

/**
 * WPKI PushMessage 서명메시지 빌더
 */
public class SignedDataBuilder
{
	/** timetamp mode */
	public static final int MODE_TIMESTAMP = 0;

	/** 랜덤 mode */
	public static final int MODE_RANDOM = 1;

	/** Key 다이제스트 content type */	
	static final int TYPE_KEY_DIGEST = 1;

	/** 인증서 content type */	
	static final int TYPE_CERTIFICATE = 3;

	/** 텍스트 content type */	
	static final int TYPE_TEXT = 5;
	
	String contentFormat;
	
	int contentType;

	byte[] content;

	byte[] payload;

	byte[] nonce;
	
	String digestAlgorithm = "SHA1";
	
	int mode = MODE_TIMESTAMP;
	
	/**
	 * 기본 생성자
	 */	
	public SignedDataBuilder()
	{
	}	
	

	/**
	 * PushMessage 서명메시지를 생성한다.
	 * @param key 서명자 개인키
	 * @return PushMessage 서명메시지
	 * @throws NoSuchAlgorithmException 지원하지 않는 알고리즘
	 * @throws NoSuchProviderException 프로바이더 없음
	 * @throws InvalidKeyException 잘못된 키
	 * @throws SignatureException 서명 오류
	 * @throws ParsingException 파싱 예외
	 * @throws IOException 입출력 예외
	 */
	public WapCodec build(PKCS8PrivateKeyInfo key)
	throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, ParsingException, IOException
	{
		// set  nonce
		if(mode == MODE_TIMESTAMP)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss'Z'");
			
			dateFormat.setTimeZone(new SimpleTimeZone(0, "Z"));
			Calendar tsDate = Calendar.getInstance();
			String ts = dateFormat.format(tsDate.getTime());
			nonce = ts.substring(0, 12).getBytes();

			if(WapEnvelopedData.tampered)
			{
				nonce = new byte[8];
				SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
				rand.nextBytes(nonce);
			}
		}
		else
		{
			nonce = new byte[8];
			SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
			rand.nextBytes(nonce);
		}
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(1);
		
		byte[] signature = sign(key);
		buffer.write(signature);
		
		byte[] _content = encodeContent();
		int len = _content.length;
		buffer.write(len / 0x100);
		buffer.write(len % 0x100);
		buffer.write(_content);
		
		_content = encodePayload();
		buffer.write(_content);
		
		_content = encodeNonce();
		len = _content.length;
		buffer.write(len);
		buffer.write(_content);
		
		return WapCodec.encode(buffer.toByteArray());
	}
	
	/**
	 * PushMessage의 nonce 모드를 설정한다.
	 * <li> MODE_TIMESTAMP
	 * <li> MODE_RANDOM
	 * @param mode PushMessage의 nonce 모드
	 * @see #MODE_TIMESTAMP
	 * @see #MODE_RANDOM
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	/**
	 * 키 다이제스트를 설정한다.
	 * @param cert 서명자 인증서
	 * @throws IOException 입출력 예외
	 * @throws InvalidKeySpecException 잘못된 키 스펙
	 * @throws NoSuchProviderException 프로바이더 없음
	 * @throws NoSuchAlgorithmException 지원하지 않는 알고리즘
	 */
	public void setKeyDigest(X509Certificate cert)
	throws IOException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException
	{
		contentType = TYPE_KEY_DIGEST;
		
		DERObject keyObj;
		
		keyObj = new ASN1InputStream(cert.getPublicKey().getEncoded()).readObject();
		
		byte[] keyData = null;
		
		if(cert.getPublicKey().getAlgorithm().equals("RSA"))
			keyData = RSAPublicKey.getInstance(keyObj).getModulus().getValue().toByteArray();

		MessageDigest messageDigest = MessageDigest.getInstance("SHA1", Environment.getJCEProvider("SHA1"));
		content = messageDigest.digest(keyData);
	}
	
	/**
	 * 텍스트 content를 설정한다.
	 * @param text 텍스트
	 */
	public void setTextContent(String text)
	{
		contentType = TYPE_TEXT;
		content = text.getBytes();
	}
	
	/**
	 * PushMessage payload를 설정한다.
	 * <li> MIME Type
	 * <li> 패이로드
	 * @param payload payload 값
	 */
	public void setPayload(String mimeType, byte[] payload)
	{
		contentFormat = mimeType;
		this.payload = payload;
	}
	
	byte[] encodeContent()
	throws IOException
	{
		boolean backup;
		
		backup = WapEnvelopedData.tampered;
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		buffer.write(contentType);
		
		if(contentType == TYPE_KEY_DIGEST)
		{
			buffer.write(content);
			if(!backup)
				return buffer.toByteArray();
		}
		if(contentType == TYPE_TEXT)
		{
			buffer.write(content.length);
			buffer.write(content);
			if(!backup)
				return buffer.toByteArray();
		}
		
		int len = content.length;
		buffer.write(len / 0x100);
		buffer.write(len % 0x100);
		buffer.write(content);
				
		return buffer.toByteArray();
	}
	
	/**
	 * 인증서 content를 설정한다.
	 * @param cert 인증서
	 * @throws IOException 입출력 예외
	 */
	public void setCertificate(X509Certificate cert)
	throws IOException
	{
		contentType = TYPE_CERTIFICATE;
		content = cert.getEncoded();
	}
	
	byte[] encodePayload()
	throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if(contentFormat.equals("text"))
		{
			buffer.write(1);
			if(WapEnvelopedData.tampered)
				buffer.write(2);
		}
		else
		{
			buffer.write(2);
		}
		buffer.write(0);
		buffer.write(0);
		buffer.write(0x01);
		
		int len = payload.length;
		buffer.write(len / 0x100);
		buffer.write(len % 0x100);
		buffer.write(payload);
		
		return buffer.toByteArray();
	}
	
	byte[] sign(PKCS8PrivateKeyInfo key)
	throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		String algoName = digestAlgorithm + "with" + key.getPrivateKey().getAlgorithm();
		if(algoName.equals("SHA1withRSA"))
			buffer.write(1);
		
		byte[] _payload = WapCodec.prepare(payload, nonce);
		
		Signature sign = Signature.getInstance(algoName, Environment.getJCEProvider(algoName));
		sign.initSign(key.getPrivateKey());
		sign.update(_payload);
		byte[] signatureValue = sign.sign();
		
		int len = signatureValue.length;
		buffer.write(len / 0x100);
		buffer.write(len % 0x100);
		buffer.write(signatureValue);
		
		return buffer.toByteArray();
	}
	
	byte[] encodeNonce()
	throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		if(mode == MODE_TIMESTAMP)
		{
			buffer.write(1);
			if(WapEnvelopedData.tampered)
				buffer.write(2);
		}
		else
		{
			buffer.write(2);
		}
		buffer.write(nonce);
		
		return buffer.toByteArray();
	}
}
