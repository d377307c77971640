package com.soltato.mobile.MagicMRSPhone;

/** The selected digest (SHA-1). */
final class DigestAlg
{
	static byte[] hash(byte[] data) throws Exception
	{
		return Sha1Digest.hash(data);
	}
}
