/*
 * Derives a session's symmetric material from the two handshake randoms and the pre-master secret.
 * Three SHA-1 digests over labelled seeds are joined into keyBlock. The write keys are cut from it
 * directly, the IVs are hashes of short slices of it, and each MAC key hashes the matching IV with
 * both randoms, so the IVs must be filled before the MAC keys.
 */
package com.soltato.mobile.MagicMRSPhone;

final class SessionKeys
{
	private int mode = 1;

	byte[] keyBlock;

	byte[] clientWriteKey=new byte[16];
	byte[] serverWriteKey=new byte[16];
	byte[] clientIv=new byte[16];
	byte[] serverIv=new byte[16];
	byte[] clientMacKey=new byte[16];
	byte[] serverMacKey=new byte[16];

	final void deriveKeys(byte[] clientRandom, byte[] serverRandom, byte[] preMasterSecret) throws Exception
	{
		byte[] tmp=new byte[5];

		DigestFactory.select("SHA1");

		// each seed is label | pre-master secret | client random | server random
		byte[] clientWriteKeySeed=TlsRecord.concat(TlsRecord.concat(TlsRecord.concat("A".getBytes(), preMasterSecret), clientRandom), serverRandom);
		byte[] md1=DigestAlg.hash(clientWriteKeySeed);
		byte[] serverWriteKeySeed=TlsRecord.concat(TlsRecord.concat(TlsRecord.concat("BB".getBytes(), preMasterSecret), clientRandom), serverRandom);
		byte[] md2=DigestAlg.hash(serverWriteKeySeed);
		byte[] ivSeed=TlsRecord.concat(TlsRecord.concat(TlsRecord.concat("CCC".getBytes(), preMasterSecret), clientRandom), serverRandom);
		byte[] md3=DigestAlg.hash(ivSeed);

		// SHA-1 digests are 20 bytes, so the block is 60 bytes. The client write key comes from
		// offsets 0–15 and the server write key from 16–31.
		keyBlock=TlsRecord.concat(TlsRecord.concat(md1, md2), md3);

		System.arraycopy(keyBlock, 0, clientWriteKey, 0, 16);
		System.arraycopy(keyBlock, 16, serverWriteKey, 0, 16);

		// The client IV is the first 16 bytes of the SHA-1 of block bytes 32–36; the server IV
		// uses bytes 37–41 the same way.
		System.arraycopy(keyBlock, 32, tmp, 0, 5);
		DigestFactory.select("SHA1");
		md1=DigestAlg.hash(tmp);
		System.arraycopy(md1, 0, clientIv, 0, 16);

		System.arraycopy(keyBlock, 37, tmp, 0, 5);
		md2=DigestAlg.hash(tmp);
		System.arraycopy(md2, 0, serverIv, 0, 16);

		// Each MAC key depends on its freshly set IV, which is why this step comes last.
		md1=DigestAlg.hash(TlsRecord.concat(TlsRecord.concat(clientIv, clientRandom), serverRandom));
		System.arraycopy(md1, 0, clientMacKey, 0, 16);
		md2=DigestAlg.hash(TlsRecord.concat(TlsRecord.concat(serverIv, clientRandom), serverRandom));
		System.arraycopy(md2, 0, serverMacKey, 0, 16);

		if(mode == KeyLayout.EXTENDED)
		{
			System.arraycopy(keyBlock, 42, tmp, 0, 5);
			md1=DigestAlg.hash(tmp);
			System.arraycopy(md1, 0, clientIv, 16, 16);
			System.arraycopy(keyBlock, 47, tmp, 0, 5);
			md2=DigestAlg.hash(tmp);
			System.arraycopy(md2, 0, serverIv, 16, 16);

			System.arraycopy(keyBlock, 52, tmp, 0, 4);
			md1=DigestAlg.hash(tmp);
			System.arraycopy(md1, 0, clientMacKey, 16, 16);
			System.arraycopy(keyBlock, 56, tmp, 0, 4);
			md2=DigestAlg.hash(tmp);
			System.arraycopy(md2, 0, serverMacKey, 16, 16);
		}
	}
}
