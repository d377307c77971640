package com.soltato.mobile.MagicMRSPhone;

final class HandshakeConstants
{
	/** label appended to the Finished hash; client and relay server must agree on it */
	static final byte[] LABEL = "server finished".getBytes();
}
