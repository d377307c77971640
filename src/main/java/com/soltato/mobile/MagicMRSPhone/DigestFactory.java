package com.soltato.mobile.MagicMRSPhone;

/** Checks the digest that DigestAlg computes; SHA1 is the only one the handshake uses. */
final class DigestFactory
{
	static void select(String name) throws Exception
	{
		if (!"SHA1".equals(name))
			throw new Exception("unsupported digest " + name);
	}

	static String getInstance(String name) throws Exception
	{
		select(name);
		return name;
	}
}
