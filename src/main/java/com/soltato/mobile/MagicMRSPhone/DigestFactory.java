package com.soltato.mobile.MagicMRSPhone;

/** Selects the digest that DigestAlg computes; SHA1 is the one the handshake uses. */
final class DigestFactory
{
	static String selected = "SHA1";

	static void select(String name) throws Exception
	{
		if (!"SHA1".equals(name))
			throw new Exception("unsupported digest " + name);
		selected = name;
	}

	static String getInstance(String name) throws Exception
	{
		select(name);
		return selected;
	}
}
