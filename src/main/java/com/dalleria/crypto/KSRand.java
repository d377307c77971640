package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import java.security.SecureRandom;

public final class KSRand {
	private static final SecureRandom RANDOM = new SecureRandom();

	public byte[] getRand(int len) throws RSKSWException {
		if (len < 0)
			throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
		byte[] r = new byte[len];
		RANDOM.nextBytes(r);
		return r;
	}
}
