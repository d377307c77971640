/*
 * Read-only wrapper around a CryptoSession whose getters expose the version, the algorithm
 * strings, the issuer principal, the serial number and the encrypted IDN bytes. It also holds the
 * static flowFlag read by IdentifyData, IdentityGenerator and IdentityVerifier.
 */
package com.soltato.jcaos.vid;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.vid.CryptoSession;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.x509.X500Principal;

import java.io.IOException;
import java.math.BigInteger;

public class IdentityInfo {
	// shared control-flow flag read by the parsing and generation routines
	public static boolean flowFlag;
	CryptoSession identity;

	IdentityInfo(CryptoSession ei) {
		this.identity = ei;
	}

	IdentityInfo(byte[] ei) throws IOException {
		this(CryptoSession.getInstance(new ASN1InputStream(ei).readObject()));
	}

	public static IdentityInfo getInstance(Object o) throws IOException {
		if (o instanceof byte[]) {
			return new IdentityInfo((byte[]) o);
		} else if (o instanceof IdentityInfo) {
			return (IdentityInfo) o;
		} else if (o instanceof CryptoSession) {
			return new IdentityInfo((CryptoSession) o);
		} else {
			throw new IllegalArgumentException("unknown object.");
		}
	}

	public static IdentityInfo getInstance(byte[] dt) throws IOException {
		return new IdentityInfo(dt);
	}

	public byte[] getEncoded() {
		return this.identity.getDEREncoded();
	}

	public int getVersion() {
		return this.identity.getVersion().getValue().intValue();
	}

	/**
	 * Returns the string of the hash algorithm identifier, not an issuer name.
	 */
	public String getIssuerName() {
		return this.identity.getHashAlgorithm().getString();
	}

	/**
	 * Returns the string of the key algorithm identifier.
	 */
	public String getIdentifier() {
		return this.identity.getKeyAlgorithm().getString();
	}

	public X500Principal getPrincipal() throws IOException, ParsingException {
		return new X500Principal(this.identity.getIssuerSerial().getIssuer().getDEREncoded());
	}

	public BigInteger getSerialNumber() {
		return this.identity.getIssuerSerial().getSerialNumber().getValue();
	}
	
	/**
	 * Returns the public-key-encrypted IDN octets produced by IdentityGenerator.generate.
	 */
	public byte[] getSignature() {
		return this.identity.getEncryptedIdn().getOctets();
	}
}
