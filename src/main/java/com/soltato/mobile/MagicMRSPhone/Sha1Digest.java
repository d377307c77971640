/*
 * Computes SHA-1 digests incrementally. update() collects input in a 64-byte buffer and compresses
 * full blocks into the five-word state through processBlock. digest() appends the padding and the
 * bit length, compresses the final block or blocks, and caches the 20-byte result. After digest()
 * has run, update() throws until reset() is called, and repeated digest() calls return the cached
 * array.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.security.DigestException;

// SHA-1 해시 구현
public final class Sha1Digest {
	/**
	 * Byte 0 is set to 0x80 in the constructor, and the rest stay zero.
	 */
	private final byte[] padding = new byte[64];
	/**
	 * This is the input length in bits, written big-endian into the last 8 bytes of the final
	 * block.
	 */
	private long messageLength;
	private int bufferLength;
	private byte[] buffer = new byte[64];
	private int[] state = new int[5];
	private int[] words = new int[80];
	private byte[] digestCache;
	
	private static final int K2 = 1859775393;
	private static final int K3 = -1894007588;
	private static final int K4 = -899497514;

	public Sha1Digest() {
		this.padding[0] = -128;
		this.bufferLength = 0;
		this.bufferLength = 0;
		this.buffer = new byte[64];
		this.state = new int[5];

		reset();
	}

	private void processBlock(byte[] in, int inOffset) {
		int a = this.state[0];
		int b = this.state[1];
		int c = this.state[2];
		int d = this.state[3];
		int e = this.state[4];

		for (int i = 0; i < 16; ++i) {
			// Each 4 bytes form one big-endian word; the first byte needs no mask because shifting
			// by 24 drops its sign extension.
			this.words[i] = (in[(inOffset++)] << 24 | (in[(inOffset++)] & 0xFF) << 16 | (in[(inOffset++)] & 0xFF) << 8
					| in[(inOffset++)] & 0xFF);
		}

		for (int i = 16; i < 80; ++i) {
			int t = this.words[(i - 3)] ^ this.words[(i - 8)] ^ this.words[(i - 14)] ^ this.words[(i - 16)];
			this.words[i] = (t << 1 | t >>> 31);
		}

		for (int i = 0; i < 20; ++i) {
			// The four 20-round groups differ only in their boolean function and additive
			// constant; (b ^ 0xFFFFFFFF) is the complement of b.
			int t = (a << 5 | a >>> 27) + (b & c | (b ^ 0xFFFFFFFF) & d) + e + 1518500249 + this.words[i];
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}

		for (int i = 20; i < 40; ++i) {
			int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + K2 + this.words[i];

			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		for (int i = 40; i < 60; ++i) {
			int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + K3 + this.words[i];

			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		for (int i = 60; i < 80; ++i) {
			int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + K4 + this.words[i];
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}

		this.state[0] += a;
		this.state[1] += b;
		this.state[2] += c;
		this.state[3] += d;
		this.state[4] += e;

		// Clearing the buffer here is what update() and digest() rely on after each compressed
		// block.
		this.bufferLength = 0;
		for (int i = 0; i < 64; ++i)
			this.buffer[i] = 0;
	}

	public static byte[] hash(byte[] message) throws DigestException {
		Sha1Digest digest = new Sha1Digest();
		digest.update(message);
		return digest.digest();
	}

	public final void reset() {
		this.messageLength = 0L;
		this.bufferLength = 0;
		this.state[0] = 1732584193;
		this.state[1] = -271733879;
		this.state[2] = -1732584194;
		this.state[3] = 271733878;
		this.state[4] = -1009589776;
		this.digestCache = null;
	}

	public final void update(byte[] message) throws DigestException {
		if ((message == null) || (message.length == 0)) {
			return;
		}

		if (this.digestCache != null) {
			throw new DigestException("Create object first");
		}
		this.messageLength += (message.length << 3);

		int remainingLength = message.length;
		int offset = 0;

		// A buffer left exactly full by an earlier update is compressed only when more input
		// arrives.
		if (this.bufferLength == 64)
			processBlock(this.buffer, 0);

		if ((this.bufferLength == 0) && (message.length > 64)) {
			while (remainingLength >= 64) {
				processBlock(message, offset);
				offset += 64;
				remainingLength -= 64;
			}
		}

		// The test is > 64, so a block that exactly fills the buffer stays there for the next
		// update or digest().
		while (this.bufferLength + remainingLength > 64) {
			System.arraycopy(message, offset, this.buffer, this.bufferLength, 64 - this.bufferLength);

			offset += 64 - this.bufferLength;
			remainingLength -= 64 - this.bufferLength;

			processBlock(this.buffer, 0);
		}

		System.arraycopy(message, offset, this.buffer, this.bufferLength, message.length - offset);

		this.bufferLength += (message.length - offset);
	}

	public final byte[] digest() {
		if (this.digestCache == null) {
			int available = this.bufferLength > 0 ? this.bufferLength : 64;

			// At 56 or more buffered bytes there is no room for the 8-byte length. The 0x80 marker
			// then fills out this block, and the length goes into an extra block; with 60 bytes
			// buffered, the marker lands at 60.
			if (this.bufferLength >= 56) {
				System.arraycopy(this.padding, 0, this.buffer, this.bufferLength, 64 - this.bufferLength);

				processBlock(this.buffer, 0);
			}

			if (this.bufferLength > 0) {
				System.arraycopy(this.padding, 0, this.buffer, this.bufferLength, 56 - this.bufferLength);
			} else {
				// Reached with an empty buffer; available is 64 for empty input or a full 64-byte
				// buffer, so the marker lands at byte 0, and otherwise only zeros are copied.
				System.arraycopy(this.padding, 64 - available, this.buffer, this.bufferLength, available);
			}

			for (int i = 0; i < 8; ++i) {
				this.buffer[(i + 56)] = (byte) (this.messageLength >> (7 - i << 3) & 0xFF);
			}

			processBlock(this.buffer, 0);

			byte[] digestBuffer = new byte[20];
			for (int i = 0; i < digestBuffer.length; i += 4) {
				int offset = i / 4;
				digestBuffer[i] = (byte)(this.state[offset] >>> 24);
				digestBuffer[(i + 1)] = (byte)(this.state[offset] >>> 16);
				digestBuffer[(i + 2)] = (byte)(this.state[offset] >>> 8);
				digestBuffer[(i + 3)] = (byte)this.state[offset];
			}

			this.digestCache = digestBuffer;
		}

		return this.digestCache;
	}
}
