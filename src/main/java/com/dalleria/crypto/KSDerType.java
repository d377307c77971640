package com.dalleria.crypto;

/**
 * Result of a DER encoding or decoding step.
 */
public final class KSDerType {
	/** decoded or encoded length */
	public int len;

	/** number of bytes consumed */
	public int ret;

	/** decoded BOOLEAN value */
	public boolean bool;

	/** unused bits of a BIT STRING */
	public int unusedBit;

	/** decoded INTEGER value */
	public int num;

	/** context-specific tag number */
	public int spec;

	/** content bytes */
	public byte dest[];

	public KSDerType() {
	}

	public KSDerType(int len) {
		dest = new byte[len];
	}
}
