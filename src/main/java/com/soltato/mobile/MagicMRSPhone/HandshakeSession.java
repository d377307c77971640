/*
 * Runs a client-side key exchange over a pair of streams, then protects application data with the
 * negotiated keys. handshake() sends a Client Hello and parses the server's reply for its random,
 * nonce and certificates. It then sends an RSA-encrypted pin key, derives SessionKeys and checks
 * the server's Finished record. encrypt() and decrypt() throw until that handshake has filled
 * securityParameters. The raw hello and key-exchange messages are kept in fields because the
 * Finished check hashes them.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.io.InputStream;
import java.io.OutputStream;

public final class HandshakeSession {
	/// <summary>
	/// Session의 프로토콜 버전
	/// </summary>
	private int version;

	/// <summary>
	/// Server로부터 전송받은 Server Random 값
	/// </summary>
	private byte[] serverRandom;

	/// <summary>
	/// Server Hello로 전송받은 값, Client Key Exchange 및 암호화 레코드 앞에 붙는다
	/// </summary>
	private byte[] serverNonce;

	/// <summary>
	/// Session에 적용될 각종 매개변수로 사용되는 Key 정보들
	/// </summary>
	private SessionKeys securityParameters;

	/// <summary>
	/// 암호 통신을 위해 Client가 전송한 Client Hello
	/// </summary>
	private byte[] clientHello;

	/// <summary>
	/// 암호 통신을 위해 Server가 전송한 Server Hello
	/// </summary>
	private byte[] serverHello;

	/// <summary>
	/// 암호 통신을 위해 Client가 전송한 Client Key Exchange Message
	/// </summary>
	private byte[] clientKeyExchange;

	/// <summary>
	/// Client가 생성한 Random 값
	/// </summary>
	private byte[] clientRandom;

	/// <summary>
	/// Server로 부터 전송받은 CP Cert
	/// </summary>
	private CertificateInfo serverCertificate;

	private static CertificateInfo[] certCache = null;
	/// <summary>
	/// Server로 부터 전송받은 CA Cert
	/// </summary>
	private static CertificateInfo intermediateCertificate = null;
	private static boolean initialized = false;

	/**
	 * Every session starts at version 1, which buildClientHello writes into byte 20 of the hello
	 * body.
	 */
	public HandshakeSession() {
		this.version = 1;
		this.certCache = null;
	}

	/**
	 * Client Hello 메세지를 생성합니다.
	 */
	private  byte[] buildClientHello()
	              throws Exception {
		try {
			// The hello body is 22 bytes: 20 random bytes, one version byte and a trailing zero
			// byte.
			int i = 22;
			byte[] buffer = new byte[i];

			byte[] random = RandomSource.generate(20);

			System.arraycopy(random, 0, buffer, 0, 20);

			// Only versions 1 and 2 set the version byte; any other value leaves it 0.
			if (this.version == 1)
				buffer[20] = 1;
			else if (this.version == 2) {
				buffer[20] = 2;
			}

			buffer[21] = 0;

			buffer = TlsRecord.wrapShortRecord(1, buffer);
			// The short handshake wrapper is expected to add exactly 5 header bytes, so any length
			// other than 27 means the body was framed wrongly.
			if (buffer.length != i + 5) {
				throw new Exception("Fail to generate CLIENT_HELLO message");
			}

			buffer = TlsRecord.wrapRecord(22, buffer);

			// The full record is hashed later in the Finished check, and the random feeds key
			// derivation in buildClientKeyExchange.
			this.clientHello = buffer;

			this.clientRandom = random;

			return buffer;
		} catch (Exception e) {
			throw new Exception("[ClientHello] " + e.getMessage());

		}

	}

	/**
	 * Client Key Exchange Message 생성. 
	 * Pin Key 생성 후 공개키 암호화, Client와 Server의 Random 값을 이용하여 각 세션 Key를 생성합니다.
	 */
	private  byte[] buildClientKeyExchange()
	              throws Exception {
		try {
			// The 46-byte pin key is the secret the session keys are derived from; only its
			// RSA-encrypted form is sent.
			byte[] pinKey = RandomSource.generate(46);

			BlockCipher asym = BlockCipher.getInstance("RSA/NONE/NoPadding");
			asym.init(2, new RsaPublicKey(this.serverCertificate.getPublicKey()));
			byte[] enc = asym.process(pinKey);
			// The body is the 20-byte server nonce followed by the encrypted pin key, so the
			// Server Hello must be parsed first; before that, serverCertificate and serverNonce
			// are null and this throws.
			byte[] field = new byte[enc.length + 20];

			System.arraycopy(this.serverNonce, 0, field, 0, 20);

			System.arraycopy(enc, 0, field, 20, enc.length);

			byte[] msg = TlsRecord.wrapShortRecord(16, field);

			byte[] clientKeyExchange = TlsRecord.wrapRecord(22, msg);

			this.clientKeyExchange = clientKeyExchange;

			// Keys come from the client random, server random and pin key, and the Finished check,
			// encrypt and decrypt all read them from securityParameters.
			this.securityParameters = new SessionKeys();
			this.securityParameters.deriveKeys(this.clientRandom, this.serverRandom, pinKey);

			return clientKeyExchange;
		} catch (Exception e) {
			throw new Exception("[ClientKeyExchange] " + e.getMessage());
		}
	}

	/**
	 * Server로부터 전송받은 CP 인증서를 반환합니다.
	 */
	public  CertificateInfo getServerCertificate() {
		return this.serverCertificate;
	}

	/**
	 * Client Hello ~ Finished 메세지를 주고받아 암호 통신을 위한 Key Exchange 과정을 수행합니다.
	 * @param is Server로부터 수신하는 스트림
	 * @param os Server로 송신하는 스트림
	 */
	public  void handshake(InputStream is, OutputStream os)
	              throws Exception {
		byte[] msg = this.buildClientHello();

		os.write(msg, 0, msg.length);
		os.flush();

		// Offsets below index the whole record: byte 0 is the content type and byte 7 the
		// handshake message type.
		this.serverHello = TlsRecord.readRecord(is);
		try {
			if (this.serverHello[0] != 22)
				throw new Exception("Content type is not HandShake Message - " + this.serverHello[0]);
			if (this.serverHello[7] != 2) {
				throw new Exception("HandShake Message type is not ServerHello Message - " + this.serverHello[7]);
			}

			byte[] serverRandom = new byte[20];
			System.arraycopy(this.serverHello, 12, serverRandom, 0, 20);

			byte[] serverNonce = new byte[20];
			System.arraycopy(this.serverHello, 32, serverNonce, 0, 20);

			byte[] buffer = new byte[2];
			// From offset 52 come a 2-byte CP certificate length, the certificate, a 2-byte CA
			// length and an optional CA certificate. For a CP length of 900, the certificate spans
			// bytes 54–953, the CA length sits at 954–955 and any CA certificate starts at 956.
			int index = 52;
			System.arraycopy(this.serverHello, index, buffer, 0, 2);
			index += 2;
			int cpCertLength = ByteCodec.toInt(buffer, 0, buffer.length);
			if (cpCertLength == 0) {
				throw new Exception("CP Cert is null.");
			}

			byte[] cpCert = new byte[cpCertLength];
			System.arraycopy(this.serverHello, index, cpCert, 0, cpCertLength);
			index += cpCertLength;

			byte[] caCert = null;
			buffer = new byte[2];
			System.arraycopy(this.serverHello, index, buffer, 0, 2);
			index += 2;
			int caCertLength = ByteCodec.toInt(buffer, 0, buffer.length);
			if (caCertLength > 0) {
				caCert = new byte[caCertLength];
				System.arraycopy(this.serverHello, index, caCert, 0, caCertLength);
			}

			// Fields are assigned only after every length has been read, so a truncated Server
			// Hello throws and leaves earlier values in place.
			this.serverRandom = serverRandom;

			this.serverNonce = serverNonce;
			
			// intermediateCertificate is static, so a CA certificate received here replaces the
			// one every other session sees; a zero CA length keeps the previous value.
			if (caCert != null)
				intermediateCertificate = new CertificateInfo(caCert);
			
			this.serverCertificate = new CertificateInfo(cpCert);
		}catch (Exception e) {
			throw new Exception("[ServerHello] " + e.getMessage());
		}

		msg = this.buildClientKeyExchange();

		os.write(msg, 0, msg.length);
		os.flush();

		byte[] record = TlsRecord.readRecord(is);
		try {
			if (record[0] != 22)
				throw new Exception("Content type is not HandShake Message - " + record[0]);
			// A Finished record carries a 4-byte body length at offset 8 and the encrypted body
			// from offset 12.
			if (record[7] != 20) {
				throw new Exception("HandShake Message type is not Finished Message - " + record[7]);
			}
			byte[] buffer = new byte[4];
			System.arraycopy(record, 8, buffer, 0, 4);
			int fragmentLength = ByteCodec.toInt(buffer, 0, buffer.length);
			byte[] fragmentBody = new byte[fragmentLength];
			System.arraycopy(record, 12, fragmentBody, 0, fragmentLength);

			CipherKey key = new CipherKey("SEED", this.securityParameters.serverIv, this.securityParameters.serverMacKey);

			BlockCipher symm = BlockCipher.getInstance("SEED/CBC/PKCS5Padding");
			symm.init(1, key);
			buffer = symm.process(fragmentBody);

			// The decrypted body must be exactly 20 bytes of verify data followed by a 20-byte
			// MAC.
			if (buffer.length != 40) {
				throw new Exception("Fragment Body size is incorrect.");
			}
			byte[] verifyData = new byte[20];
			System.arraycopy(buffer, 0, verifyData, 0, verifyData.length);

			DigestFactory.getInstance("SHA1");
			byte[] digest1 = Sha1Digest.hash(this.clientHello);
			byte[] digest2 = Sha1Digest.hash(this.serverHello);
			byte[] digest3 = Sha1Digest.hash(this.clientKeyExchange);
			// The expected verify data is SHA-1 over keyBlock, the SHA-1 of clientHello,
			// serverHello and clientKeyExchange in that order, and LABEL; changing the order or
			// any stored message breaks the match.
			byte[] hash = TlsRecord.concat(this.securityParameters.keyBlock, digest1);
			hash = TlsRecord.concat(hash, digest2);
			hash = TlsRecord.concat(hash, digest3);
			hash = TlsRecord.concat(hash, HandshakeConstants.LABEL);
			byte[] verifyDataFromDigest = Sha1Digest.hash(hash);
			if (!TlsRecord.bytesEqual(verifyDataFromDigest, verifyData)) {
				throw new Exception("Hash value is not valid");
			}
			byte[] mac = new byte[20];
			System.arraycopy(buffer, 20, mac, 0, mac.length);

			// The MAC is HMAC-SHA1 under serverWriteKey over the recomputed verify data, not over
			// the received bytes.
			ByteCodec mc = ByteCodec.getInstance("HmacSHA1");
			mc.init(this.securityParameters.serverWriteKey);

			byte[] serverWriteMac = mc.doFinal(verifyDataFromDigest);
			if (!TlsRecord.bytesEqual(mac, serverWriteMac)) {
				throw new Exception("Mac value is not valid");
			}
		} catch (Exception e) {
			// Every stage rewraps its failures with a bracketed stage name, so index errors from
			// short records also surface under that name.
			throw new Exception("[Finished] " + e.getMessage());
		}
	}


	/**
	 * 데이터에 MAC을 붙여 SEED로 암호화한 레코드를 만듭니다.
	 * @param indata 평문 데이터
	 * @return 암호화된 레코드
	 */
	public  byte[] encrypt(byte[] indata) throws Exception {
		ByteCodec mc = ByteCodec.getInstance("HmacSHA1");

		if ((this.securityParameters == null) || (this.securityParameters.clientWriteKey == null))
		{
			throw new Exception("SecurityParameter is null. At first, start handshake.");
		}

		mc.init(this.securityParameters.clientWriteKey);

		// The plaintext is MACed under clientWriteKey, and then data and MAC are encrypted
		// together.
		byte[] clientWriteMac = mc.doFinal(indata);

		byte[] appData = TlsRecord.concat(indata, clientWriteMac);
		BlockCipher blockCipher = BlockCipher.getInstance("SEED/CBC/PKCS5Padding");
		blockCipher.init(2, new CipherKey("SEED", this.securityParameters.clientIv, this.securityParameters.clientMacKey));

		byte[] encData = blockCipher.process(appData);

		// The body is the 20-byte server nonce followed by the ciphertext. For example, 10
		// plaintext bytes plus the 20-byte MAC make 30 bytes, which PKCS5 pads to 32 for SEED's
		// 16-byte block, giving a 52-byte body wrapped as type 23.
		byte[] sodaData = TlsRecord.concat(this.serverNonce, encData);
		byte[] returnBytes = TlsRecord.wrapRecord(23, sodaData);

		return returnBytes;
	}


	/**
	 * 수신한 레코드를 복호화하고 MAC을 검증합니다.
	 * @param inData 암호화된 레코드
	 * @return 평문 데이터
	 */
	public  byte[] decrypt(byte[] inData) throws Exception {
		if ((this.securityParameters == null) || (this.securityParameters.serverIv == null) || (this.securityParameters.serverMacKey == null) || (this.securityParameters.serverWriteKey == null)) {
			throw new Exception("SecurityParameter is null. At first, start handshake.");
		}
		byte[] buffer = null;

		// The 7-byte header is type 23, two version bytes that must be 2 and 1, and a 4-byte
		// length that must equal the remaining byte count.
		if (inData[0] != 23) {
			throw new Exception("invalid record type[" + inData[0] + "]");
		}
		if (inData[1] != 2) {
			throw new Exception("invalid ver[" + inData[1] + "]");
		}
		if (inData[2] != 1) {
			throw new Exception("invalid ver[" + inData[2] + "]");
		}
		int recLen = ByteCodec.toInt(inData, 3, 4);
		if (inData.length != 7 + recLen) {
			throw new Exception("invalid cipherText");
		}
		buffer = new byte[recLen];
		System.arraycopy(inData, 7, buffer, 0, buffer.length);

		BlockCipher blockCipher = BlockCipher.getInstance("SEED/CBC/PKCS5Padding");
		blockCipher.init(1, new CipherKey("SEED", this.securityParameters.serverIv, this.securityParameters.serverMacKey));

		byte[] result = blockCipher.process(buffer);
		// The last 20 decrypted bytes are the MAC; a result shorter than 20 bytes gives a negative
		// array size and throws.
		int originalDataLength = result.length - 20;
		buffer = new byte[originalDataLength];
		byte[] mac = new byte[20];
		System.arraycopy(result, 0, buffer, 0, result.length - 20);
		System.arraycopy(result, result.length - 20, mac, 0, mac.length);

		ByteCodec mc = ByteCodec.getInstance("HmacSHA1");
		mc.init(this.securityParameters.serverWriteKey);

		byte[] serverWriteMac = mc.doFinal(buffer);

		// The plaintext is returned only if the MAC recomputed under serverWriteKey matches the
		// received one.
		if (!TlsRecord.bytesEqual(mac, serverWriteMac)) {
			throw new Exception("Record Mac Invalid");
		}

		return buffer;
	}

}
