package com.soltato.mobile.MagicMRSPhone;

final class KeyLayout
{
	/** the 32-byte IV and key layout; the session keys use the 16-byte one (mode 1) */
	static final int EXTENDED = 2;
}
