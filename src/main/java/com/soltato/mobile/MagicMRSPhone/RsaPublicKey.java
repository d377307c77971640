package com.soltato.mobile.MagicMRSPhone;

import java.security.PublicKey;

/** The server's RSA public key. */
final class RsaPublicKey
{
	final PublicKey key;

	RsaPublicKey(PublicKey key)
	{
		this.key = key;
	}
}
