/*
 * Frames and reads the records and handshake messages described below. wrapRecord and
 * wrapShortRecord build them, and readRecord blocks until one whole record has arrived. concat,
 * putInt and bytesEqual are byte helpers shared by the framing and its callers.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Record framing: record = [content type][0x02][0x01][length u32 BE][fragment];
 * handshake message = [type][length u32 BE][body].
 */
final class TlsRecord
{
	/**
	 * Upper limit for a fragment length, 1 MiB, checked before any buffer is allocated.
	 */
	static final int MAX_RECORD = 1 << 20;

	static byte[] wrapShortRecord(int type, byte[] body)
	{
		// A 5-byte header holds the type and a 4-byte length, so a 3-byte body gives 8 bytes.
		byte[] out = new byte[5 + body.length];
		out[0] = (byte) type;
		putInt(out, 1, body.length);
		System.arraycopy(body, 0, out, 5, body.length);
		return out;
	}

	static byte[] wrapRecord(int contentType, byte[] fragment)
	{
		// A 7-byte header holds the type, the fixed bytes 02 01, then the length.
		byte[] out = new byte[7 + fragment.length];
		out[0] = (byte) contentType;
		out[1] = 2;
		out[2] = 1;
		putInt(out, 3, fragment.length);
		System.arraycopy(fragment, 0, out, 7, fragment.length);
		return out;
	}

	/** Reads one whole record, header included. A read timeout before its first byte is passed on as is. */
	static byte[] readRecord(InputStream in) throws IOException
	{
		// Reading the first byte alone separates a clean end of stream from a cut-off header,
		// which readFully reports as EOFException.
		int first = in.read();
		if (first < 0)
			throw new IOException("connection closed");
		DataInputStream din = new DataInputStream(in);
		byte[] header = new byte[7];
		header[0] = (byte) first;
		din.readFully(header, 1, 6);
		int len = ByteCodec.toInt(header, 3, 4);
		// Rejects a length with its top bit set, which reads as negative, and anything over the
		// limit.
		if (len < 0 || len > MAX_RECORD)
			throw new IOException("invalid record length " + len);
		byte[] record = new byte[7 + len];
		System.arraycopy(header, 0, record, 0, 7);
		din.readFully(record, 7, len);
		return record;
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	static boolean bytesEqual(byte[] a, byte[] b)
	{
		// MessageDigest.isEqual examines every byte instead of stopping at the first difference.
		return java.security.MessageDigest.isEqual(a, b);
	}

	static void putInt(byte[] buf, int off, int v)
	{
		buf[off] = (byte) (v >>> 24);
		buf[off + 1] = (byte) (v >>> 16);
		buf[off + 2] = (byte) (v >>> 8);
		buf[off + 3] = (byte) v;
	}
}
