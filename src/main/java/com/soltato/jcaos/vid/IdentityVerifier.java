/*
 * Holds an IdnDigest, made of a hash algorithm and an expected hash, and checks candidate inputs
 * against it. verify(type, rand) rebuilds the double hash that IdentityGenerator produces from a
 * type and a random, while verify(encIDN) compares a single hash of the given bytes. Both throw
 * IdentifyException on a mismatch, and the first may also flip the shared IdentityInfo.flowFlag
 * after a match.
 */
package com.soltato.jcaos.vid;

import com.soltato.jcaos.Environment;
import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.DERSequence;
import com.soltato.jcaos.asn1.vid.IdnDigest;
import com.soltato.jcaos.asn1.vid.IdnValue;
import com.soltato.jcaos.exception.IdentifyException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class IdentityVerifier {

	IdnDigest digestInfo;

	IdentityVerifier(IdnDigest dt) {
		this.digestInfo = dt;
	}

	IdentityVerifier(byte[] dt) throws IOException {
		this(IdnDigest.getInstance(new ASN1InputStream(dt).readObject()));
	}

	/**
	 * Byte arrays are parsed, and IdnDigest or DERSequence values are wrapped. Unlike
	 * IdentityInfo.getInstance, an existing IdentityVerifier is not accepted and throws.
	 */
	public static IdentityVerifier getInstance(Object o) throws IOException {
		if (o instanceof byte[]) {
			return new IdentityVerifier((byte[]) o);
		} else if (o instanceof IdnDigest) {
			return new IdentityVerifier((IdnDigest) o);
		} else if (o instanceof DERSequence) {
			return new IdentityVerifier(IdnDigest.getInstance((DERSequence) o));
		} else {
			throw new IllegalArgumentException("unknown object.");
		}
	}

	public static IdentityVerifier getInstance(byte[] dt) throws IOException {
		return new IdentityVerifier(dt);
	}

	/**
	 * For example, with SHA1, data is SHA1(DER(IdnValue(type, rand))), 20 bytes long, and rh2 is
	 * SHA1(data). Verification passes only if rh2 equals the stored hash; isEqual returns false
	 * when the lengths differ.
	 */
	public void verify(String type, byte[] rand)
			throws IdentifyException, NoSuchAlgorithmException,
			NoSuchProviderException {
		boolean flowFlag = IdentityInfo.flowFlag;

		MessageDigest md = MessageDigest.getInstance(this.digestInfo.getHashAlgorithm()
				.getString(), Environment.getJCEProvider(this.digestInfo.getHashAlgorithm()
				.getString()));
		
		byte data[] = md.digest(new IdnValue(type, rand).getDEREncoded());
		byte rh2[] = md.digest(data);

		if (!MessageDigest.isEqual(this.digestInfo.getHash().getOctets(), rh2)) {
			throw new IdentifyException("Identify user is failed.");
		}
		// This is reached only after a match. When the counter is nonzero, the flag is set to the
		// negation of the value read at method entry, so any change made to it in between is
		// overwritten.
		if (ASN1Encodable.flowCounter != 0) {
			IdentityInfo.flowFlag = !flowFlag;
		}
	}

	public byte[] getEncoded() throws IOException {
		return this.digestInfo.getDEREncoded();
	}

	public String getHashAlgorithm() {
		return this.digestInfo.getHashAlgorithm().getString();
	}

	/**
	 * Hashes encIDN once, unlike the other verify, which hashes twice, so the caller must pass
	 * bytes whose single hash equals the stored value.
	 */
	public void verify(byte[] encIDN) throws IdentifyException,
			NoSuchAlgorithmException, NoSuchProviderException {
		MessageDigest md = MessageDigest.getInstance(this.digestInfo.getHashAlgorithm()
				.getString(), Environment.getJCEProvider(this.digestInfo.getHashAlgorithm()
				.getString()));
		
		byte rh2[] = md.digest(encIDN);
		
		if (!MessageDigest.isEqual(this.digestInfo.getHash().getOctets(), rh2)) {
			throw new IdentifyException("Identify user is failed.");
		}
	}
	
	public byte[] getHash() {
		return this.digestInfo.getHash().getOctets();
	}
}
