/*
 * Encrypts a file into a header-plus-ciphertext file and decrypts it back, either whole or chunk
 * by chunk. Keys come from a seed that is either set by the caller or, when null or empty, taken
 * from the device unique id. A PBKDF2 key over a random salt and a truncated repeated SHA-2 digest
 * of the seed are both passed to the cipher's CBC init. The 58-byte header holds 6 magic bytes,
 * the 20-byte salt and the 32-byte SHA-2 digest of the plaintext, which decryption checks after
 * recovering the data. The single instance keeps the streams, cipher, seed and finished flag in
 * fields, so chunked decryption must run decryptByLine_Init and then decryptByLine_Update until it
 * returns null.
 */
package com.dalleria.ksw;

import android.content.Context;

import com.dalleria.crypto.KSBigInt;
import com.dalleria.crypto.KSNative;
import com.dalleria.crypto.KSPkcs5;
import com.dalleria.crypto.KSSeed;
import com.dalleria.crypto.KSSha2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class RSKSWFileManager {
	private static Context appContext;
	private static final int HEADER_SIZE = 58;
	private static final int BUFFER_SIZE = 1024;
	private static RSKSWFileManager instance = null;
	private final byte[] magic = KSBigInt.decodeString("").getBytes();
	private BufferedInputStream input;
	private BufferedOutputStream output;
	/**
	 * Package-visible header filled by decryptByLine_Init and read again by decryptByLine_Update
	 * for the final digest check; encrypt and decrypt use their own local copies.
	 */
	byte[] header = new byte[HEADER_SIZE];
	/**
	 * Set false when a run opens its streams and true after the final cipher step;
	 * decryptByLine_Update returns null once it is true.
	 */
	private boolean finished = false;
	private KSSeed cipher = new KSSeed();
	/**
	 * Caller-supplied seed; when null or empty, getSeedBytes replaces it with the device unique id
	 * and keeps that.
	 */
	private byte[] seed = null;

	private RSKSWFileManager(Context context) {}

	/**
	 * Creates the singleton only when the library state for the cloud cert tag is non-negative;
	 * otherwise the exception is logged, the instance stays null and null is returned, so callers
	 * must check. The context is kept statically for getUniqueId.
	 */
	public static synchronized RSKSWFileManager getInstance(Context context) {
		try {
			if (instance == null) {
				RSKSWLibrary.getInstance(context);
				int res = RSKSWLibrary.getLibraryState(RSKSWLibrary.cloudCertTag);
				if (res < 0) {
					throw new RSKSWException(res);
				} else {
					instance = new RSKSWFileManager(context);
					appContext = context;
				}
			}
		} catch (RSKSWException e) {
			instance = null;
			RSKSWLog.printStackTrace(e);
		}
		return instance;
	}

	/**
	 * Returns the last CBCEncryptInit result on success or a negative code. The plaintext digest
	 * is computed first by reading the whole source file.
	 */
	public int encrypt(String original, String encryption) throws RSKSWException {
		int nRest = 0;
		byte[] data = new byte[BUFFER_SIZE];
		byte[] cipher = new byte[BUFFER_SIZE];
		byte[] header = new byte[HEADER_SIZE];
		// A fresh 20-byte salt per call gives a different derived key, and so different output,
		// for each encryption of the same input.
		byte[] salt = RSKSWUtils.genSecRandom(20);
		byte[] digest = fileDigest(original);
		File orgFile = new File(original);
		File encFile = new File(encryption);
		if (orgFile.exists() == false) {
			return -8862;
		}
		if (orgFile.length() == 0L) {
			return -8869;
		}
		int nRet;
		try {
			input = new BufferedInputStream(new FileInputStream(orgFile), BUFFER_SIZE);
			output = new BufferedOutputStream(new FileOutputStream(encFile), BUFFER_SIZE);
			finished = false;
			System.arraycopy(magic, 0, header, 0, 6);
			System.arraycopy(salt, 0, header, 6, 20);
			System.arraycopy(digest, 0, header, 26, 32);
			byte[] derivedKey = deriveKey(salt);
			byte[] instanceKey = digestRepeated(getSeedBytes());
			// The header is written in clear before any ciphertext so that decryption can read
			// back the salt and digest.
			output.write(header, 0, header.length);
			nRet = this.cipher.CBCEncryptInit(instanceKey, derivedKey);
			if (nRet < 0) {
				return -8866;
			}
			// Each read of up to 1024 bytes is encrypted and the cipher's output count is written;
			// the final call afterwards flushes the remaining block.
			while ((nRest = input.read(data)) != -1) {
				nRet = this.cipher.CBCEncryptUpdate(cipher, data, nRest);
				if (nRet < 0) {
					break;
				}
				output.write(cipher, 0, nRet);
			}
			int finLen = this.cipher.CBCEncryptFinal(cipher);
			if (finLen < 0) {
				return -8866;
			}
			output.write(cipher, 0, finLen);
			input.close();
			output.close();
			markFinished();
		} catch (FileNotFoundException e) {
			RSKSWLog.printStackTrace(e);
			throw new RSKSWException(-8862, e.getMessage());
		} catch (IOException e) {
			RSKSWLog.printStackTrace(e);
			throw new RSKSWException(-8868, e.getMessage());
		}
		return nRet;
	}

	/**
	 * Hashes the input once and then 1023 more times, 1024 SHA-2 passes in all, and keeps the
	 * first 16 bytes.
	 */
	private byte[] digestRepeated(byte[] raw) throws RSKSWException {
		byte[] ret = new byte[16];
		KSSha2 sha2 = new KSSha2();
		byte[] tmp = sha2.digest(raw);
		for (int i = 0; i < 1023; i++) {
			tmp = sha2.digest(tmp);
		}
		System.arraycopy(tmp, 0, ret, 0, ret.length);
		return ret;
	}

	/**
	 * Reads the whole file into one array sized from its length and returns its SHA-2 digest,
	 * reusing the shared input field. A missing file gives -8862 and a read error -8861.
	 */
	private byte[] fileDigest(String original) throws RSKSWException {
		File orgFile = new File(original);
		byte[] fileData = new byte[(int) orgFile.length()];
		try {
			input = new BufferedInputStream(new FileInputStream(orgFile));
			input.read(fileData);
			KSSha2 sha2 = new KSSha2();
			byte[] digest = sha2.digest(fileData);
			input.close();
			return digest;
		} catch (FileNotFoundException e) {
			throw new RSKSWException(-8862);
		} catch (IOException e2) {
			throw new RSKSWException(-8861);
		}
	}

	private byte[] getSeedBytes() throws RSKSWException {
		if ((seed == null) || ((seed != null) && (seed.length == 0)))
			seed = getUniqueId().getBytes();
		return seed;
	}

	public static int getLibraryState(Context context) {
		RSKSWLibrary.getInstance(context);
		return RSKSWLibrary.getLibraryState(RSKSWLibrary.cloudCertTag);
	}

	/**
	 * PBKDF2 over the seed with the given salt, 1024 iterations and a 16-byte output; encryption
	 * and both decryption paths must see the same seed or the keys differ.
	 */
	private byte[] deriveKey(byte[] salt) throws RSKSWException {
		KSPkcs5 pbkdf2 = new KSPkcs5();
		return pbkdf2.PBKDF2(getSeedBytes(), salt, 1024, 16);
	}

	/**
	 * Must be called before encrypting or decrypting to use a seed other than the device id; the
	 * array is stored as given.
	 */
	public void setSeed(byte[] seed) {
		this.seed = seed;
	}

	/**
	 * Returns the byte count written in the last step, or a negative code: -8864 for wrong magic,
	 * -8867 for a failed init, -8870 for a final count outside 0 to 16, and -8865 when the
	 * plaintext digest differs, in which case the output file is deleted.
	 */
	public int decrypt(String encryption, String decryption) throws RSKSWException {
		int nRet = 0;
		int nReadLen = 0;
		byte[] data = new byte[BUFFER_SIZE];
		byte[] orginal = new byte[BUFFER_SIZE];
		byte[] header = new byte[HEADER_SIZE];
		File encFile = new File(encryption);
		File decFile = new File(decryption);
		if (encFile.exists() == false) {
			return -8862;
		}
		if (encFile.length() == 0L) {
			return -8869;
		}
		int len;
		try {
			input = new BufferedInputStream(new FileInputStream(encFile), BUFFER_SIZE);
			output = new BufferedOutputStream(new FileOutputStream(decFile), BUFFER_SIZE);
			finished = false;
			input.read(header);
			byte[] magic = Arrays.copyOfRange(header, 0, 6);
			if (!Arrays.equals(magic, this.magic)) {
				return -8864;
			}
			byte[] instanceKey = digestRepeated(getSeedBytes());
			byte[] recoverKey = deriveKey(Arrays.copyOfRange(header, 6, 26));
			nRet = cipher.CBCDecryptInit(instanceKey, recoverKey);
			if (nRet < 0) {
				return -8867;
			}
			while ((nReadLen = input.read(data)) != -1) {
				// A chunk's output is written only when the buffer was full and more data remains;
				// otherwise it stays in orginal as the last chunk, whose trailing bytes are
				// trimmed after the final step.
				if (nReadLen == BUFFER_SIZE && input.available() > 0) {
					nRet = cipher.CBCDecryptUpdate(orginal, data, nReadLen);
					output.write(orginal, 0, nRet);
				} else {
					nRet = cipher.CBCDecryptUpdate(orginal, data, nReadLen);
				}
				if (nRet < 0) {
					return nRet;
				}
			}
			int finLen = cipher.CBCDecryptFinal();
			if (finLen < 0 || (finLen > 16)) {
				return -8870;
			}
			// Example: a last chunk that decrypts to nRet = 32 bytes with a final count of 5
			// writes 27 bytes.
			len = nRet - finLen;
			output.write(orginal, 0, len);
			input.close();
			output.close();
			markFinished();
		} catch (FileNotFoundException e) {
			RSKSWLog.printStackTrace(e);
			throw new RSKSWException(-8862, e.getMessage());
		} catch (IOException e2) {
			RSKSWLog.printStackTrace(e2);
			throw new RSKSWException(-8868, e2.getMessage());
		}
		// The digest check runs on the written file after the streams are closed and compares it
		// with header bytes 26 to 57.
		byte[] digest = fileDigest(decryption);

		byte[] origDigest = Arrays.copyOfRange(header, 26, HEADER_SIZE);
		if (!Arrays.equals(origDigest, digest)) {
			decFile.delete();
			return -8865;
		}
		return len;
	}

	/**
	 * Opens the encrypted file into the shared input, reads the 58-byte header into the header
	 * field, and starts both the cipher and the native hash. Returns -8863 when fewer header bytes
	 * are read and -8867 for wrong magic.
	 */
	public int decryptByLine_Init(String encryption) throws RSKSWException {
		byte[] recoverKey;
		byte[] instanceKey;
		int nRet;
		File encFile = new File(encryption);
		if (encFile.exists() == false) {
			return -8862;
		}
		if (encFile.length() == 0L) {
			return -8869;
		}
		try {
			input = new BufferedInputStream(new FileInputStream(encFile), BUFFER_SIZE);
			finished = false;
		} catch (FileNotFoundException e) {
			return -8862;
		}
		try {
			int len = input.read(header);
			if (len != HEADER_SIZE) {
				return -8863;
			}
		} catch (IOException e2) {
			RSKSWLog.printStackTrace(e2);
			throw new RSKSWException(-8861, e2.getMessage());
		}
		byte[] magic = Arrays.copyOfRange(header, 0, 6);
		if (Arrays.equals(magic, this.magic)) {
			instanceKey = digestRepeated(getSeedBytes());
			recoverKey = deriveKey(Arrays.copyOfRange(header, 6, 26));
			nRet = cipher.CBCDecryptInit(instanceKey, recoverKey);
		} else {
			nRet = -8867;
		}
		if (nRet < 0) {
			return nRet;
		}
		nRet = KSNative.getInstance().hash_init(3);
		return nRet;
	}

	/**
	 * Finishes the cipher and sets the finished flag; decryptByLine_Update calls this itself on
	 * the last chunk and uses the returned count to trim.
	 */
	public int decryptByLine_Final() throws RSKSWException {
		int ret = cipher.CBCDecryptFinal();
		markFinished();
		return ret;
	}

	/**
	 * Returns the whole 1024-byte buffer for each middle chunk, the trimmed last chunk once, and
	 * then null. Every decrypted byte is fed to the running hash, which is compared with the
	 * header digest at the end.
	 */
	public byte[] decryptByLine_Update() throws RSKSWException {
		byte[] dec = null;
		byte[] data = new byte[BUFFER_SIZE];
		byte[] digest = new byte[32];
		byte[] originText;
		if (!isFinished()) {
			int nRest = 0;
			boolean last = false;
			byte[] temp = new byte[BUFFER_SIZE];
			originText = new byte[BUFFER_SIZE];
			dec = originText;
			try {
				nRest = input.read(data);
				last = input.available() == 0;
			} catch (IOException e) {
				RSKSWLog.printStackTrace(e);
				throw new RSKSWException(-8861, e.getMessage());
			}
			// A chunk counts as last when it is short or no bytes remain available after it.
			if (nRest == BUFFER_SIZE && !last) {
				nRest = cipher.CBCDecryptUpdate(originText, data, nRest);
				if (nRest < 0) {
					throw new RSKSWException(-8867);
				}
				int ret = KSNative.getInstance().hash_update(originText, nRest);
				if (ret < 0) {
					throw new RSKSWException(ret);
				}
			} else {
				nRest = cipher.CBCDecryptUpdate(temp, data, nRest);
				if (nRest < 0) {
					throw new RSKSWException(nRest);
				}

				int finLen = decryptByLine_Final();
				// Example: 48 decrypted bytes and a final count of 16 give a 32-byte result.
				dec = new byte[nRest - finLen];
				System.arraycopy(temp, 0, dec, 0, dec.length);

				int ret = KSNative.getInstance().hash_update(dec, dec.length);
				if (ret < 0) {
					throw new RSKSWException(ret);
				}

				ret = KSNative.getInstance().hash_final(digest);
				if (ret < 0) {
					throw new RSKSWException(ret);
				}

				byte[] orgDigest = Arrays.copyOfRange(header, 26, HEADER_SIZE);
				if (!Arrays.equals(orgDigest, digest)) {
					// The plaintext is zeroed before throwing -8865 so that the failed chunk is
					// not handed back.
					Arrays.fill(dec, (byte) 0);
					throw new RSKSWException(-8865);
				}
			}
		}
		return dec;
	}

	private void markFinished() {
		finished = true;
	}

	/**
	 * Uses the context saved by getInstance, so it depends on getInstance having succeeded.
	 */
	public String getUniqueId() throws RSKSWException {
		return RSKSWUtils.getUniqueId(appContext);
	}

	private boolean isFinished() {
		return finished;
	}
}
