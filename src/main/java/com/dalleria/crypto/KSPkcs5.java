/*
 * Performs password-based encryption and decryption of byte data with SEED, ARIA or triple-DES in
 * CBC mode. The key comes from PBKDF1 (repeated SHA-1), PBKDF2 (HMAC rounds in 20-byte blocks) or
 * a PKCS#12-style derivation, depending on algorithmId. The iv field is state shared between
 * methods. The byte[] constructor sets it, and PBKDF1 overwrites it for the SEED, SEED1 and ARIA
 * ids, so the Pbes1 methods must derive the key before reading this.iv. Encryption pads to 16-byte
 * blocks. Decryption strips that padding and returns null when the padding does not match or the
 * plaintext does not start with 0x30.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWSidManager;

import java.util.Arrays;

public final class KSPkcs5 {

	private byte[] iv = null;
	/**
	 * The byte[] constructor keeps this default, while the no-argument constructor switches to
	 * PBEWithSHA1AndSEED1.
	 */
	private int algorithmId = PKCS5OID_PBEWithSHA1AndSEED;
	public static final int PKCS5OID_PBEWithSHA1AndTDES = 3;
	public static final int PKCS5OID_PBEWithSHA1AndSEED = 4;
	/**
	 * PKCS12KDF and PBKDF2 share the value 12, so setting either one selects the pkcs12Kdf branch
	 * in Pbes1Decrypt.
	 */
	public static final int PKCS5OID_PKCS12KDF = 12;
	public static final int PKCS5OID_PBKDF2 = 12;
	public static final int PKCS5OID_PBES2 = 13;
	public static final int PKCS5OID_PBEWithSHA1AndARIA = 20;
	public static final int PKCS5OID_PBEWithSHA1AndSEED1 = 15;
	public static final int PKCS5OID_BIOMETRIC = 25856;
	public static final int PKCS5OID_BIOMETRIC_NFC = 25857;
	public static final int PKCS5OID_BIOMETRIC_FINGERPRINT = 25858;
	public static final int PKCS5OID_BIOMETRIC_FACEPRINT = 25859;
	public static final int PKCS5OID_BIOMETRIC_VOICEPRINT = 25860;
	public static final int PKCS5OID_BIOMETRIC_EYEPRINT = 25861;
	public static final int PKCS5OID_BIOMETRIC_IRISPRINT = 25862;
	public static final int PKCS5OID_BIOMETRIC_HANDPRINT = 25863;
	public static final int PKCS5OID_BIOMETRIC_AUTOSIGNING = 25864;
	public static final int PKCS5OID_BIOMETRIC_PIN = 25865;
	public static final int PKCS5OID_BIOMETRIC_PATTERN = 25866;

	/**
	 * USIZE is the 20-byte SHA-1 output length; VSIZE is the 64-byte block length used to build B
	 * in pkcs12Kdf.
	 */
	public final static int USIZE = 20;
	public final static int VSIZE = 64;

	public KSPkcs5(byte[] param) {
		// Copies param, so later changes to the caller's array do not reach this.iv.
		this.iv = new byte[param.length];
		System.arraycopy(param, 0, this.iv, 0, param.length);
	}

	/**
	 * Leaves iv null, so an IV has to come from PBKDF1 before it is used.
	 */
	public KSPkcs5() {
		this.algorithmId = PKCS5OID_PBEWithSHA1AndSEED1;
	}

	public byte[] Pbes1Encrypt(byte[] plainText, byte[] password, byte[] salt) throws RSKSWException {
		return Pbes1Encrypt(plainText, password, salt, 1024);
	}

	public byte[] Pbes1Encrypt(byte[] plainText, byte[] password, byte[] salt, int iterations) throws RSKSWException {
		int blockSize = 16;
		byte[] dk = PBKDF1(password, salt, iterations, blockSize);
		// Read after PBKDF1, because PBKDF1 may have just replaced this.iv.
		byte[] iv = this.iv;

		// The padding is always 1 to 16 bytes. For example, 20 bytes gives remain 4 and 12 bytes
		// of value 12, while 32 bytes gets a full 16-byte block of 16s.
		int remain = plainText.length % blockSize;
		int padding = blockSize - remain;

		byte[] truePlainText = new byte[plainText.length + padding];

		System.arraycopy(plainText, 0, truePlainText, 0, plainText.length);
		for (int i = 0; i < padding; i++) {
			truePlainText[plainText.length + i] = (byte) padding;
		}

		KSSeed seed = new KSSeed();
		byte[] cipherText = seed.CBCEncrypt(truePlainText, iv, dk);

		for (int i = 0; i < dk.length; i++) {
			dk[i] = (byte) 0;
		}

		// iv refers to the same array as this.iv, so this also zeroes the field's contents.
		for (int i = 0; i < iv.length; i++) {
			iv[i] = (byte) 0;
		}

		return cipherText;
	}

	public byte[] Pbes1Decrypt(byte[] encryptedText, byte[] password, byte[] salt, int iterations) throws RSKSWException {
		int blockSize = 16;

		byte[] decrypted;
		int plainLen = 0;
		int padding = 0;

		// SEED and SEED1 use a PBKDF1 key with the IV PBKDF1 leaves in this.iv. Id 12 takes both
		// key and IV from pkcs12Kdf, with diversifier 1 for the key and 2 for the IV. Every other
		// id reaches the ARIA branch, but PBKDF1 throws unless the id is ARIA.
		if (this.algorithmId == PKCS5OID_PBEWithSHA1AndSEED
				|| this.algorithmId == PKCS5OID_PBEWithSHA1AndSEED1) {
			byte[] dk = PBKDF1(password, salt, iterations, blockSize);
			byte[] iv = this.iv;
			KSSeed seed = new KSSeed();
			decrypted = seed.CBCDecrypt(encryptedText, iv, dk);

			plainLen = decrypted.length;

		} else if ( this.algorithmId == PKCS5OID_PKCS12KDF ) {
			byte[] key = pkcs12Kdf(password, (byte)1, salt, iterations, 16);
			byte[] iv1 = pkcs12Kdf(password, (byte)2, salt, iterations, 16);

			KSSeed seed = new KSSeed();
			decrypted = seed.CBCDecrypt(encryptedText, iv1, key);
			plainLen = decrypted.length;
		} else {
			byte[] dk = PBKDF1(password, salt, iterations, blockSize);
			byte[] iv = this.iv;
			KSAria aria = new KSAria();

			decrypted = aria.decryptCBC(encryptedText, iv, dk);
			plainLen = decrypted.length;
		}

		// The last byte gives the padding count. For example, 0x05 means the last five bytes must
		// all be 0x05, and the plaintext is plainLen-5 bytes long.
		padding = decrypted[plainLen-1] & 0xFF;
		// The decrypted data must begin with the DER SEQUENCE tag 0x30; otherwise null is
		// returned.
		if (decrypted[0] != 0x30) {
			return null;
		}

		for (int i = 0; i < padding; i++) {
			if (decrypted[plainLen - 1 - i] != (byte)padding) {
				return null;
			}
		}

		byte[] plainText = new byte[plainLen - padding];
		System.arraycopy(decrypted, 0, plainText, 0, plainText.length);

		// Clears the decrypted buffer once the unpadded copy has been made.
		Arrays.fill(decrypted, (byte)0x00);

		return plainText;
	}

	public byte[] Pbes2Encrypt(byte[] plainText, byte[] password, byte[] salt) throws RSKSWException {
		return Pbes2Encrypt(plainText, password, salt, 1024);
	}

	public byte[] Pbes2Encrypt(byte[] plainText, byte[] password, byte[] salt, int iterations)throws RSKSWException {
		int blockSize = 16;
		// Unlike Pbes1Encrypt, PBKDF2 does not touch this.iv, so the IV is whatever the
		// constructor or an earlier PBKDF1 call left there.
		byte[] dk = PBKDF2(password, salt, iterations, blockSize);
		byte[] iv = this.iv;

		int remain = plainText.length % blockSize;
		int padding = blockSize - remain;

		byte[] truePlainText = new byte[plainText.length + padding];

		System.arraycopy(plainText, 0, truePlainText, 0, plainText.length);
		for (int i = 0; i < padding; i++) {
			truePlainText[plainText.length + i] = (byte) padding;
		}

		KSSeed seed = new KSSeed();
		byte[] cipherText = seed.CBCEncrypt(truePlainText, iv, dk);

		for (int i = 0; i < dk.length; i++) {
			dk[i] = (byte) 0;
		}

		for (int i = 0; i < iv.length; i++) {
			iv[i] = (byte) 0;
		}

		return cipherText;
	}

	public byte[] Pbes2Decrypt(byte[] encryptedText, byte[] password, byte[] salt, int iterations) throws RSKSWException {
		byte[] iv = this.iv;

		byte[] decrypted = null;
		byte[] plainText = null;
		int plainLen = 0;
		int padding = 0;

		// Triple-DES derives a 24-byte key; SEED and ARIA derive 16 bytes.
		if (this.algorithmId == PKCS5OID_PBEWithSHA1AndSEED
				|| this.algorithmId == PKCS5OID_PBEWithSHA1AndSEED1) {
			byte[] dk = PBKDF2(password, salt, iterations, 16);
			KSSeed seed = new KSSeed();
			decrypted = seed.CBCDecrypt(encryptedText, iv, dk);
			plainLen = decrypted.length;

		} else if (this.algorithmId == PKCS5OID_PBEWithSHA1AndARIA) {
			byte[] dk = PBKDF2(password, salt, iterations, 16);
			KSAria aria = new KSAria();

			decrypted = aria.decryptCBC(encryptedText, iv, dk);
			plainLen = decrypted.length;
		} else if (this.algorithmId == PKCS5OID_PBEWithSHA1AndTDES) {
			byte[] dk = PBKDF2(password, salt, iterations, 24);
			KSTdes tdes = new KSTdes();

			decrypted = tdes.decryptCBC(encryptedText, iv, dk);
			plainLen = decrypted.length;
		}

        padding = decrypted[plainLen-1] & 0xFF;
        if (decrypted[0] != 0x30) {
               return null;
        }

        for (int i = 0; i < padding; i++) {
               if (decrypted[plainLen - 1 - i] != (byte)padding) {
                      return null;
               }
        }

        plainText = new byte[plainLen - padding];
        System.arraycopy(decrypted, 0, plainText, 0, plainText.length);

        Arrays.fill(decrypted, (byte)0x00);

        return plainText;
	}

	/**
	 * Builds the key from 20-byte blocks. Each block starts from an HMAC over salt plus a 4-byte
	 * big-endian counter that begins at 1, then XORs in the result of every further HMAC round.
	 * With dkeyLen 24, block 1 supplies 20 bytes and block 2 supplies 4.
	 */
	public byte[] PBKDF2(byte[] password, byte[] salt, int iterations, int dkeyLen) throws RSKSWException {
		byte[] dk = new byte[dkeyLen];

		byte[] count = new byte[4];
		byte[] T = new byte[USIZE];

		int isize = 1;

		int offset = 0;
		while(dkeyLen>0) {
			count[0] = (byte) (isize >>> 24);
			count[1] = (byte) (isize >>> 16);
			count[2] = (byte) (isize >>> 8);
			count[3] = (byte) isize;
			isize++;

			byte[] saltCount = new byte[salt.length + count.length];
			System.arraycopy(salt, 0, saltCount, 0, salt.length);
			System.arraycopy(count, 0, saltCount, salt.length, count.length);

			byte[] U = new KSHmacSha().hmacSha(password, saltCount);
			// T starts as the first HMAC output, so with iterations 1 no further rounds run and
			// the block is that output.
			System.arraycopy(U, 0, T, 0, USIZE);

			for (int k = 2; k <= iterations; k++) {
				byte[] U2 = new KSHmacSha().hmacSha(password, U);
				System.arraycopy(U2, 0, U, 0, USIZE);

				for (int j=0; j<USIZE; j++) {
					T[j] ^= U[j];
				}
			}

			// When fewer than 20 bytes remain, only the needed prefix of T is copied and the loop
			// ends.
			if( dkeyLen<USIZE ) {
				System.arraycopy(T, 0, dk, offset, dkeyLen);
				offset += dkeyLen;
				dkeyLen = 0;
			} else {
				System.arraycopy(T, 0, dk, offset, USIZE);
				offset += USIZE;
				dkeyLen-=USIZE;
			}
		}

		return dk;
	}

	public byte[] PBKDF1 (byte[] password, byte[] salt, int iterations, int dkeyLen) throws RSKSWException {

		// For the three supported ids, asking for more than 20 bytes (one SHA-1 output) throws.
		if (dkeyLen>USIZE) {
			if(this.algorithmId == PKCS5OID_PBEWithSHA1AndSEED)
				throw new RSKSWException(RSKSWSidManager.decodeText(""));
			else if(this.algorithmId == PKCS5OID_PBEWithSHA1AndSEED1)
				throw new RSKSWException(RSKSWSidManager.decodeText(""));
			else if(this.algorithmId == PKCS5OID_PBEWithSHA1AndARIA)
				throw new RSKSWException(RSKSWSidManager.decodeText(""));
		}

		// Any other algorithmId throws here, before any hashing.
		if(this.algorithmId != PKCS5OID_PBEWithSHA1AndSEED &&
				this.algorithmId != PKCS5OID_PBEWithSHA1AndSEED1 &&
				this.algorithmId != PKCS5OID_PBEWithSHA1AndARIA)
			throw new RSKSWException(KSBigInt.decodeText(""));

		byte[] pass = new byte[password.length + salt.length];
		System.arraycopy(password, 0, pass, 0, password.length);
		System.arraycopy(salt, 0, pass, password.length, salt.length);

		KSSha1 sha1 = new KSSha1();

		// T is SHA-1(password || salt), hashed iterations-1 more times, so iterations 1 hashes
		// only once.
		byte[] T = sha1.digest(pass);

		for(int k=1; k<iterations; k++) {
			T = sha1.digest(T);
		}

		byte[] dk = new byte[dkeyLen];

		// The key is the first dkeyLen bytes of the final hash.
		System.arraycopy(T, 0, dk, 0, dkeyLen);

		// Sets this.iv as a side effect. SEED takes the first 16 bytes of a decoded constant
		// string. SEED1 and ARIA hash bytes 16 to 19 of T and keep the first 16 bytes of that
		// hash.
		if(this.algorithmId == PKCS5OID_PBEWithSHA1AndSEED) {
			iv = new byte[16];
			System.arraycopy(RSKSWSidManager.decodeText("").getBytes(), 0, iv, 0, 16);
		}
		else if(this.algorithmId == PKCS5OID_PBEWithSHA1AndSEED1 || this.algorithmId == PKCS5OID_PBEWithSHA1AndARIA) {
			byte[] temp = new byte[4];
			System.arraycopy(T, 16, temp, 0, 4);
			temp = sha1.digest(temp);
			iv = new byte[16];
			System.arraycopy(temp, 0, iv, 0, 16);
		} else
			throw new RSKSWException(KSBigInt.decodeText(""));

		for(int i=0; i<pass.length; i++)
			pass[i] = (byte) 0;

		return dk;
	}

	byte[] pkcs12Kdf(byte[] password, byte id, byte[] salt, int iterations, int keyLen) throws RSKSWException {
		if (password == null || salt == null) {
			throw new RSKSWException(RSKSWSidManager.decodeText(""));		
		}

		if (keyLen > 16) {
			throw new RSKSWException(KSBigInt.decodeText(""));
		}

		// BMP String 로 변환 <비밀번호에 포함된 1바이트 마다 -> 2바이트로 변경> 뒷부분 ('\0\0') 추가
		byte[] passwd = new byte[password.length * 2 + 2];

		// Each password byte becomes 0x00 followed by the byte, and two trailing zero bytes are
		// left in place. For example, "ab" becomes 00 61 00 62 00 00.
		for (int i=0, j=0; i<password.length; i++) {
			passwd[j++] = 0;
			passwd[j++] = password[i];
		}

		//D 준비
		byte[] diversifier = new byte[64];
		Arrays.fill(diversifier, id);  // id로 초기화

		//I 준비
		byte[] I = new byte[128];

		//salt 붙여넣기
		for (int i = 0; i < 64; i += salt.length) {
			// The salt is repeated to fill I[0..63], with the last copy cut short; an 8-byte salt
			// is copied exactly 8 times.
			int len = 64 - i;
			if (len > salt.length) {
				len = salt.length;
			}
			System.arraycopy(salt, 0, I, i, len);
		}

 		//pwd 붙여넣기
		for (int i = 64; i < 128; i += passwd.length) {
			int len = 128 - i;
			if (len > passwd.length) {
				len = passwd.length;
			}
			System.arraycopy(passwd, 0, I, i, len);
		}

		// Because keyLen is at most 16, keyLen/USIZE is 0 and only one round runs.
		int c = keyLen/USIZE+1;
		byte[]A;
		byte[]B = new byte[VSIZE];
		byte[]IParam = new byte[diversifier.length + I.length];
		byte[]key = new byte[keyLen];

		KSSha1 sha1 = new KSSha1();

		// I 를 반복하여 key byte를 생산한다.
		for (int i = 0; i < c; i++) {
			// D || I 준비
			System.arraycopy(diversifier, 0, IParam, 0, diversifier.length);
			System.arraycopy(I, 0, IParam, diversifier.length, I.length);

			// IParam에 대한 A1를 구하고 A2~An sha-1 hashing
			A = sha1.digest(IParam);
			for (int j = 1; j < iterations; j++) {
				A = sha1.digest(A);
			}

			// A를 반복 복사하여 64바이트 B 생성 (마지막 A는 잘릴 수 있음)
			for (int j = 0; j < B.length; j += USIZE) {
				int len = B.length - j;
				if (len > USIZE) {
					len = USIZE;
				}
				System.arraycopy(A, 0, B, j, len);
			}

			// Let Ij denote the i'th v-bit block of I;
			// I의 각 64바이트 블록 Ij에 B를 더한다.
			byte[] Ij = new byte[B.length];
			for (int j = 0; j < I.length; j += B.length) {
				System.arraycopy(I,j,Ij,0,B.length);
				byte[] IModAdd = PKCS12_INT_ModAddInc(Ij,B,B.length);
				System.arraycopy(IModAdd,0,I,j,IModAdd.length);
			}

			if (i < c - 1) {
				System.arraycopy(A, 0, key, A.length*i, A.length);
			} else {
				System.arraycopy(A, 0, key, A.length*i,  A.length > keyLen ? keyLen : keyLen-A.length);
			}
		}
		return key;
	}

	/**
	 * Converts both byte arrays to int arrays, adds them, adds one and converts back. At most
	 * len/4 ints are kept (16 for a 64-byte block) so the result fits the block length.
	 */
	public byte[] PKCS12_INT_ModAddInc(byte[]a, byte[]b, int len) throws RSKSWException {
		// bit -> unsigned integer

		//check that I, B is null or not.
		if (a == null || b == null) {
			throw new RSKSWException(KSBigInt.decodeText(""));
		}

		int[] p1 = KSPkcs1.OS2IP(a);
		int[] p2 = KSPkcs1.OS2IP(b);
		KSBigInt bi = new KSBigInt();

		int[] added = null;
		int[] sum = null;

		if( bi.add(p1,p1.length,p2,p2.length) != 0 ) {
			added = bi.increments(bi.result);
		}
		//len비교
		if(added.length > (len/4)) {
			sum = new int[len/4];
			System.arraycopy(added, 0, sum, 0, sum.length);
		}
		else {
			sum = added;
		}
		return KSPkcs1.I2OSP(sum, KSBigInt.getByteLength(sum, sum.length));
	}

	/**
	 * The id is not checked here; unsupported ids are rejected later in PBKDF1.
	 */
	public void setAlgorithmId(int algorithmId) {
		this.algorithmId = algorithmId;
	}

	public int getAlgorithmId() {
		return this.algorithmId;
	}

	public static String decodeText(String input) {
		// XORs characters from the end backwards, alternating masks. The last character gets 0x5b,
		// the one before it 0x20, and so on. For a length of 3, indexes 2 and 0 use 0x5b and index
		// 1 uses 0x20.
		int length = input.length();
		char[] cs = new char[length];
		for (int i=length-1; i>= 0; i--) {
			cs[i] = (char) (input.charAt(i) ^ 0x5b);
			// Stops once index 0 has been handled, so odd lengths do not step below zero.
			if(i-1 < 0) break;
			i--;
			cs[i] = (char) (input.charAt(i) ^ 0x20);
		}

		String decodeString = new String(cs);
		return decodeString;
	}

	/**
	 * decodeString, getString and get all return exactly what decodeText returns.
	 */
	public static String decodeString(String input) {
		return decodeText(input);
	}

	public static String getString(String input) {
		return decodeText(input);
	}

	public static String get(String input) {
		return decodeText(input);
	}
}
