package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWUtils;

import java.io.Serializable;

/**
 * DER encoding and decoding helpers.
 */
public final class KSDer implements Serializable {

	private static final long serialVersionUID = 2108561220259057874L;

	/**
	 * Prepends a DER tag and length header to the given data.
	 * 
	 * @param typev
	 *            tag value
	 * @param data
	 *            content bytes
	 * @param len
	 *            number of content bytes to copy
	 * @return encoded tag, length and content
	 */
	public static byte[] setTypeLen(byte typev, byte[] data, int len) {
		int sk;
		byte[] tmp = null;
		if (len < 128) {
			tmp = new byte[len + 2];
			tmp[0] = typev;
			tmp[1] = (byte) (len % 256);
			sk = 2;
		} else if (len >= 128 && len < 256) {
			tmp = new byte[len + 3];
			tmp[0] = typev;
			tmp[1] = (byte) 0x81;
			tmp[2] = (byte) (len % 256);
			sk = 3;
		} else if (len >= 256 && len < 65536) {
			tmp = new byte[len + 4];
			tmp[0] = typev;
			tmp[1] = (byte) 0x82;
			tmp[2] = (byte) (len / 256);
			tmp[3] = (byte) (len % 256);
			sk = 4;
		} else if (len >= 65536 && len < 16777216) {
			tmp = new byte[len + 5];
			tmp[0] = typev;
			tmp[1] = (byte) 0x83;
			tmp[2] = (byte) ((len >>> 16) & 0xFF);
			tmp[3] = (byte) ((len >>> 8) & 0xFF);
			tmp[4] = (byte) (len & 0xFF);
			sk = 5;
		} else {
			tmp = new byte[len + 6];
			tmp[0] = typev;
			tmp[1] = (byte) 0x84;
			tmp[2] = (byte) ((len >>> 24) & 0xFF);
			tmp[3] = (byte) ((len >>> 16) & 0xFF);
			tmp[4] = (byte) ((len >>> 8) & 0xFF);
			tmp[5] = (byte) (len & 0xFF);
			sk = 6;
		}
		System.arraycopy(data, 0, tmp, sk, len);
		return tmp;
	}

	/**
	 * Prepends a DER tag and length header to the whole given data.
	 * 
	 * @param typev
	 *            tag value
	 * @param data
	 *            content bytes
	 * @return encoded tag, length and content
	 */
	public static byte[] setTypeLen(byte typev, byte[] data) {
		return setTypeLen(typev, data, data.length);
	}

	/**
	 * @param len
	 *            length to encode
	 * @return KSDerType holding the encoded DER length bytes
	 */
	public static KSDerType setLen(int len) {
		KSDerType lv = new KSDerType();
		if (len < 128) {
			lv.len = 1;
			lv.dest = new byte[1];
			lv.dest[0] = (byte) (len % 256);

			return lv;
		}
		if (len >= 128 && len < 256) {
			lv.len = 2;
			lv.dest = new byte[2];
			lv.dest[0] = (byte) 0x81;
			lv.dest[1] = (byte) (len % 256);

			return lv;
		}
		if (len >= 256 && len < 65536) {
			lv.len = 3;
			lv.dest = new byte[3];
			lv.dest[0] = (byte) 0x82;
			lv.dest[1] = (byte) (len / 256);
			lv.dest[2] = (byte) (len % 256);

			return lv;
		}
		if (len >= 65536 && len < 16777216) {
			lv.len = 4;
			lv.dest = new byte[4];
			lv.dest[0] = (byte) 0x83;
			lv.dest[1] = (byte) ((len >>> 16) & 0xFF);
			lv.dest[2] = (byte) ((len >>> 8) & 0xFF);
			lv.dest[3] = (byte) (len & 0xFF);

			return lv;
		}
		lv.len = 5;
		lv.dest = new byte[5];
		lv.dest[0] = (byte) 0x84;
		lv.dest[1] = (byte) ((len >>> 24) & 0xFF);
		lv.dest[2] = (byte) ((len >>> 16) & 0xFF);
		lv.dest[3] = (byte) ((len >>> 8) & 0xFF);
		lv.dest[4] = (byte) (len & 0xFF);

		return lv;
	}

	/**
	 * Encodes an int as a DER INTEGER, dropping leading zero bytes that the sign does not need.
	 * 
	 * @param data
	 *            input value
	 * @return encoded INTEGER, or an empty array for 0
	 */
	public static byte[] INTEGER(int data) {
		byte[] outbyteStr = RSKSWUtils.intToByte(data); // integer to bytearray
		if (data == 0) {
			return new byte[] {};
		}
		int i = 0;
		while (i < 4) {
			if (outbyteStr[i] != 0)
				break;
			++i;
		}
		if (i > 0 && outbyteStr[i] < 0) // keep a zero byte so the value stays positive
			--i;
		byte[] tmp = new byte[6 - i];
		tmp[0] = DERTYPE_INTEGER;
		tmp[1] = (byte) (4 - i);
		System.arraycopy(outbyteStr, i, tmp, 2, 4 - i);

		return tmp;
	}

	/**
	 * Reads a DER length field.
	 * 
	 * @param buf
	 *            source buffer
	 * @param offset
	 *            offset of the length field
	 * @return KSDerType with the decoded length in len and the size of the
	 *         length field in ret
	 */
	public static KSDerType getLen(byte[] buf, int offset) {
		int tmpret = offset;
		KSDerType vt = new KSDerType();

		if (cint(buf[tmpret]) < 0x80) {
			vt.len = cint(buf[tmpret]);
			tmpret++;
		} else {
			int rv = cint(buf[tmpret]);
			tmpret++;
			if (rv == 0x81) {
				// 1 byte length
				vt.len = cint(buf[tmpret]);
				tmpret++;
			} else if (rv == 0x82) {
				// 2 bytes length
				vt.len = cint(buf[tmpret]) * 256;
				tmpret++;
				vt.len += cint(buf[tmpret]);
				tmpret++;
			} else if (rv == 0x83) {
				// 3 bytes length
				vt.len = cint(buf[tmpret]) * 256 * 256;
				tmpret++;
				vt.len += cint(buf[tmpret]) * 256;
				tmpret++;
				vt.len += cint(buf[tmpret]);
				tmpret++;
			} else {
				// 4 bytes length
				vt.len = cint(buf[tmpret]) * 256 * 256 * 256;
				tmpret++;
				vt.len += cint(buf[tmpret]) * 256 * 256;
				tmpret++;
				vt.len += cint(buf[tmpret]) * 256;
				tmpret++;
				vt.len += cint(buf[tmpret]);
				tmpret++;
			}

		}
		vt.ret = tmpret - offset;
		return vt;

	}

	/**
	 * Compares two byte arrays.
	 * 
	 * @param dest
	 *            first array
	 * @param b1
	 *            second array
	 * @return 0 if equal, the length difference if the lengths differ,
	 *         otherwise the 1-based index of the first differing byte
	 */
	public static int byteCompare(byte[] dest, byte[] b1) {
		int i = 0;
		if (dest.length != b1.length)
			return dest.length - b1.length;
		while (i < dest.length) {
			if (dest[i] != b1[i])
				return i + 1;
			i++;
		}
		return 0;
	}

	/**
	 * Encodes data as a DER OCTET STRING.
	 * 
	 * @param data
	 *            data to encode
	 * @return DER OCTET STRING of the given data
	 */
	public static byte[] OCTETSTRING(byte[] data) {
		return setTypeLen(DERTYPE_OCTETSTRING, data);
	}

	/**
	 * Encodes data as a DER SEQUENCE.
	 * 
	 * @param data
	 *            data to encode
	 * @return DER SEQUENCE of the given data
	 */
	public static byte[] SEQUENCE(byte[] data) {
		return setTypeLen(DERTYPE_SEQUENCE, data);
	}

	/**
	 * Compares ranges of two byte arrays.
	 * 
	 * @param dest
	 *            source byte array
	 * @param offset1
	 *            source's offset
	 * @param b1
	 *            compare byte array
	 * @param offset2
	 *            compare's offset
	 * @param len
	 *            compare length
	 * @return 0 if equal, otherwise the 1-based index of the first differing
	 *         byte
	 */
	public static int byteCompare(byte[] dest, int offset1, byte[] b1,
			int offset2, int len) {
		int i = 0;

		while (i < len) {
			if (dest[offset1 + i] != b1[offset2 + i])
				return i + 1;
			i++;
		}
		return 0;
	}

	/**
	 * Decodes a DER BOOLEAN.
	 * 
	 * @param src
	 *            source byte array
	 * @param offset
	 *            offset of the tag
	 * @return parsed KSDerType object
	 * @throws RSKSWException
	 *             if the tag or length is wrong
	 */
	public static KSDerType dBOOLEAN(byte[] src, int offset)
			throws RSKSWException {
		KSDerType ptr = new KSDerType();
		int start = offset;
		if (src[offset++] != DERTYPE_BOOLEAN)
			throw new RSKSWException(KSBigInt.decodeString(""));
		if (src[offset++] != 1)
			throw new RSKSWException(KSHmacSha.decodeString(""));
		ptr.bool = src[offset++] != 0;
		ptr.ret = offset - start;
		return ptr;
	}

	/**
	 * Decodes a DER INTEGER.
	 * 
	 * @param src
	 *            source byte array
	 * @param offset
	 *            offset of the tag
	 * @return parsed KSDerType object
	 * @throws RSKSWException
	 *             if the tag is wrong
	 */
	public static KSDerType dINTEGER(byte[] src, int offset)
			throws RSKSWException {
		int start = offset;
		if (src[offset++] != DERTYPE_INTEGER)
			throw new RSKSWException(KSBigInt.decodeString(""));
		KSDerType type = getLen(src, offset);
		offset += type.ret;
		type.dest = new byte[type.len];
		System.arraycopy(src, offset, type.dest, 0, type.len);
		int i = 1;
		int loffset = offset;
		while (i <= type.len) {
			type.num += ((src[loffset++]) & 0xff) << (type.len - i) * 8;
			i++;
		}
		type.ret = loffset - start;
		return type;
	}

	/**
	 * Decodes a DER SEQUENCE header.
	 * 
	 * @param src
	 *            source byte array
	 * @param offset
	 *            offset of the tag
	 * @return parsed KSDerType object
	 * @throws RSKSWException
	 *             if the tag is wrong
	 */
	public static KSDerType dSEQUENCE(byte[] src, int offset)
			throws RSKSWException {
		if (src[offset++] != DERTYPE_SEQUENCE) {
			throw new RSKSWException(KSBigInt.decodeString("")
					+ src[offset] + KSHmacSha.decodeString("") + offset
					+ KSBigInt.decodeString(""));
		}
		KSDerType type = getLen(src, offset);
		type.ret += 1;
		return type;
	}

	/**
	 * Encodes data as a DER SET.
	 * 
	 * @param data
	 *            data to encode
	 * @return DER SET of the given data
	 */
	public static byte[] SET(byte[] data) {
		return setTypeLen(DERTYPE_SET, data);
	}

	/**
	 * Decodes a DER UTF8String.
	 * 
	 * @param src
	 *            source byte array
	 * @param offset
	 *            offset of the tag
	 * @return parsed KSDerType object
	 * @throws RSKSWException
	 *             if the tag is wrong
	 */
	public static KSDerType dUTF8STRING(byte[] src, int offset)
			throws RSKSWException {
		int start = offset;
		if (src[offset++] != DERTYPE_UTF8STRING)
			throw new RSKSWException(KSHmacSha.decodeString(""));
		KSDerType type = getLen(src, offset);
		offset += type.ret;
		type.dest = new byte[type.len];
		System.arraycopy(src, offset, type.dest, 0, type.len);
		type.ret = offset + type.len - start;
		return type;
	}

	/**
	 * Decodes a DER IA5String.
	 * 
	 * @param src
	 *            source byte array
	 * @param offset
	 *            offset of the tag
	 * @return parsed KSDerType object
	 * @throws RSKSWException
	 *             if the tag is wrong
	 */
	public static KSDerType dIA5STRING(byte[] src, int offset)
			throws RSKSWException {
		int start = offset;
		if (src[offset++] != DERTYPE_IA5STRING)
			throw new RSKSWException(KSBigInt.decodeString(""));
		KSDerType type = getLen(src, offset);
		offset += type.ret;
		type.dest = new byte[type.len];
		System.arraycopy(src, offset, type.dest, 0, type.len);
		type.ret = offset + type.len - start;
		return type;
	}

	/**
	 * Decodes a DER OBJECT IDENTIFIER.
	 * 
	 * @param src
	 *            source byte array
	 * @param offset
	 *            offset of the tag
	 * @return parsed KSDerType object
	 * @throws RSKSWException
	 *             if the tag is wrong
	 */
	public static KSDerType dOBJECTIDENTIFIER(byte[] src, int offset)
			throws RSKSWException {
		int start = offset;
		if (src[offset++] != DERTYPE_OBJECTIDENTIFIER)
			throw new RSKSWException(KSHmacSha.decodeString(""));
		KSDerType type = getLen(src, offset);
		offset += type.ret;
		type.dest = new byte[type.len];
		System.arraycopy(src, offset, type.dest, 0, type.len);
		type.ret = offset + type.len - start;
		return type;
	}

	/**
	 * Decodes a DER OCTET STRING.
	 * 
	 * @param src
	 *            source byte array
	 * @param offset
	 *            offset of the tag
	 * @return parsed KSDerType object
	 * @throws RSKSWException
	 *             if the tag is wrong
	 */
	public static KSDerType dOCTETSTRING(byte[] src, int offset)
			throws RSKSWException {
		int start = offset;
		if (src[offset++] != DERTYPE_OCTETSTRING)
			throw new RSKSWException(KSHmacSha.decodeString(""));
		KSDerType type = getLen(src, offset);
		offset += type.ret;
		type.dest = new byte[type.len];
		System.arraycopy(src, offset, type.dest, 0, type.len);
		type.ret = offset + type.len - start;
		return type;
	}

	/**
	 * Decodes a DER BIT STRING.
	 * 
	 * @param src
	 *            source byte array
	 * @param offset
	 *            offset of the tag
	 * @return parsed KSDerType object
	 * @throws RSKSWException
	 *             if the tag is wrong
	 */
	public static KSDerType dBITSTRING(byte[] src, int offset)
			throws RSKSWException {
		int start = offset;
		if (src[offset++] != DERTYPE_BITSTRING)
			throw new RSKSWException(KSBigInt.decodeString(""));
		KSDerType type = getLen(src, offset);
		offset += type.ret;
		type.unusedBit = src[offset++];
		type.len--; // bitString length minus 1
		type.dest = new byte[type.len];
		System.arraycopy(src, offset, type.dest, 0, type.len);
		type.ret = offset + type.len - start;
		return type;
	}

	/**
	 * Decodes a DER context-specific header.
	 * 
	 * @param src
	 *            source byte array
	 * @param offset
	 *            offset of the tag
	 * @return parsed KSDerType object with the tag number in spec
	 * @throws RSKSWException
	 *             if the tag is not context-specific
	 */
	public static KSDerType dCONTEXTSPECIFIC(byte[] src, int offset)
			throws RSKSWException {
		int spec = cint(src[offset++]);
		if (spec >>> 6 != 2)
			throw new RSKSWException(KSHmacSha.decodeString(""));
		if ((spec >>> 5) == 4)
			spec -= 128;
		else
			spec -= 128 + 32;
		KSDerType type = getLen(src, offset);
		type.ret += 1;
		type.spec = spec;
		return type;
	}

	/**
	 * Decodes a DER SET header.
	 * 
	 * @param src
	 *            source byte array
	 * @param offset
	 *            offset of the tag
	 * @return parsed KSDerType object
	 * @throws RSKSWException
	 *             if the tag is wrong
	 */
	public static KSDerType dSET(byte[] src, int offset) throws RSKSWException {
		if (src[offset++] != DERTYPE_SET)
			throw new RSKSWException(KSBigInt.decodeString(""));
		KSDerType type = getLen(src, offset);
		type.ret += 1;
		return type;
	}

	/**
	 * Encodes data with a primitive context-specific tag.
	 * 
	 * @param data
	 *            data to encode
	 * @param nums
	 *            tag number
	 * @return encoded data
	 */
	public static byte[] CONTEXTSPECIFIC0(byte[] data, byte nums) {
		return setTypeLen(((byte) (nums + 128)), data);
	}

	/**
	 * Encodes data with a constructed context-specific tag.
	 * 
	 * @param data
	 *            data to encode
	 * @param nums
	 *            tag number
	 * @return encoded data
	 */
	public static byte[] CONTEXTSPECIFIC(byte[] data, byte nums) {
		return setTypeLen(((byte) (DERTYPE_CONTEXTSPECIFIC + nums)), data);
	}

	public static int cint(byte byte1) {
		return byte1 & 0xff;
	}

	/** Indicates defined BOOLEAN */
	public static final byte DERTYPE_BOOLEAN = 0x01;

	/** Indicates defined INTEGER */
	public static final byte DERTYPE_INTEGER = 0x02;

	/** Indicates defined BITSTRING */
	public static final byte DERTYPE_BITSTRING = 0x03;

	/** Indicates defined OCTETSTRING */
	public static final byte DERTYPE_OCTETSTRING = 0x04;

	/** Indicates defined NULL */
	public static final byte DERTYPE_NULL = 0x05;

	/** Indicates defined OBJECT IDENTIFIER */
	public static final byte DERTYPE_OBJECTIDENTIFIER = 0x06;

	/** Indicates defined UTF8STRING */
	public static final byte DERTYPE_UTF8STRING = 0x0c;

	/** Indicates defined IA5STRING */
	public static final byte DERTYPE_IA5STRING = 0x16;

	/** Indicates defined PRINTABLESTRING */
	public static final byte DERTYPE_PRINTABLESTRING = 0x13;

	/** Indicates defined T61STRING */
	public static final byte DERTYPE_T61STRING = 0x14;

	/** Indicates defined UTC TIME */
	public static final byte DERTYPE_UTCTIME = 0x17;

	/** Indicates defined Generalized Time */
	public static final byte DERTYPE_GENERALIZEDTIME = 0x18;

	/** Indicates defined SEQUENCE */
	public static final byte DERTYPE_SEQUENCE = 0x30;

	/** Indicates defined SET */
	public static final byte DERTYPE_SET = 0x31;

	public static final byte DERTYPE_CONTEXTSPECIFIC = -96;
}
