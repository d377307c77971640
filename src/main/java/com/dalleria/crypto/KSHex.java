package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWUtils;

/**
 * Hex encoding and decoding.
 */
public final class KSHex {

	/**
	 * Hex-encodes the given data.
	 * 
	 * @param org_data
	 *            data to encode
	 * @param nDigit
	 *            0 for lower case, otherwise upper case
	 * @param nLineBreak
	 *            unused
	 * @return hex string, or null for null or empty input
	 */
	public static String encode(byte[] org_data, int nDigit, int nLineBreak) {
		if (org_data == null || org_data.length <= 0) {
			return null;
		}
		byte widthHexCode = 16; // bytes handled per chunk
		int i = 0;
		int lastLines = org_data.length / widthHexCode;
		StringBuffer hex = new StringBuffer(256);


		for (int j = 0; j <= lastLines; j++) {
			StringBuffer line = new StringBuffer(83);

			for (i = 0; i < Math.min(widthHexCode, org_data.length
					- (j * widthHexCode)); ++i) {
				line.append(RSKSWUtils.forDigit((org_data[j * widthHexCode + i] >> 4) & 0xF, 16));
				line.append(RSKSWUtils.forDigit((org_data[j * widthHexCode + i] & 0xF), 16));
			}
			if (nDigit != 0) {
				StringBuffer cased = new StringBuffer();
				int l = 0;
				while (l < line.length()) {
					cased.append(Character.toUpperCase(line.charAt(l)));
					l++;
				}
				hex.append(cased.toString());
			} else {
				StringBuffer cased = new StringBuffer();
				int l = 0;
				while (l < line.length()) {
					cased.append(Character.toLowerCase(line.charAt(l)));
					l++;
				}
				hex.append(cased.toString());
			}
		}
		return hex.toString();
	}

	/**
	 * Hex-encodes the given data in upper case.
	 * 
	 * @param org_data
	 *            data to encode
	 * @return upper-case hex string
	 */
	public static String encodeUpper(byte[] org_data) {
		return encode(org_data, 1, 0);
	}

	/**
	 * Decodes hex characters.
	 * 
	 * @param org_data
	 *            hex characters
	 * @return decoded bytes, or null for null, empty or odd-length input
	 */
	public static byte[] decode(byte[] org_data) {
		if (org_data == null || org_data.length <= 0) {
			return null;
		}
		if (org_data.length % 2 == 1)
			return null;

		byte[] ptr = new byte[org_data.length / 2];
		for (int i = 0; i < org_data.length;) {
			int high, low;
			if (org_data[i] >= 97)
				high = org_data[i] - 97 + 10;
			else if (org_data[i] < 65)
				high = (org_data[i] - '0');
			else
				high = org_data[i] - 65 + 10;

			if (org_data[i + 1] >= 97)
				low = org_data[i + 1] - 97 + 10;
			else if (org_data[i + 1] < 65)
				low = (org_data[i + 1] - '0');
			else
				low = org_data[i + 1] - 65 + 10;

			ptr[i / 2] = (byte) ((high << 4) + low);
			i += 2;
		}
		return ptr;
	}

	/**
	 * Decodes a hex string.
	 *
	 * @param org_data
	 *            hex string
	 * @return decoded bytes, or null for null input
	 */
	public static byte[] decode(String org_data) {
		if (org_data != null)
			return decode(org_data.getBytes());
		else
			return null;
	}

	/**
	 * Hex-encodes the given data in lower case.
	 * 
	 * @param org_data
	 *            data to encode
	 * @return lower-case hex string
	 */
	public static String encodeLower(byte[] org_data) {
		return encode(org_data, 0, 0);
	}
}
