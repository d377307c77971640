/*
 * Gathers, as interface constants built once at class load, the algorithm object identifiers the
 * jcaos code names: SEED and ARIA CBC ciphers, DES and triple DES, HMAC, RSA and KCDSA keys, SHA
 * digests and RSA signatures.
 */
package com.soltato.jcaos.asn1.oid;

import com.soltato.jcaos.asn1.DERObjectIdentifier;

/**
 * Algorithm OIDs. Those left null have no value published for them here (the legacy SEED PBE, NEAT and
 * the SHA1/ARIA PBE schemes): keys under them are not recognised.
 */
public interface AlgorithmObjectIdentifiers {
	DERObjectIdentifier seedCBC = new DERObjectIdentifier("1.2.410.200004.1.4");
	DERObjectIdentifier seedCBCWithSHA1 = new DERObjectIdentifier("1.2.410.200004.1.15");
	/**
	 * The three ARIA identifiers differ only by key length: 128, 192 and 256 bits in that order.
	 */
	DERObjectIdentifier nsri_aria128_cbc = new DERObjectIdentifier("1.2.410.200046.1.1.2");
	DERObjectIdentifier nsri_aria192_cbc = new DERObjectIdentifier("1.2.410.200046.1.1.7");
	DERObjectIdentifier nsri_aria256_cbc = new DERObjectIdentifier("1.2.410.200046.1.1.12");
	DERObjectIdentifier des_EDE3_CBC = new DERObjectIdentifier("1.2.840.113549.3.7");
	DERObjectIdentifier desCBC = new DERObjectIdentifier("1.3.14.3.2.7");
	/**
	 * Two HMAC-SHA1 identifiers are kept; AlgorithmIdentifier maps both to the name HmacSHA1, so
	 * either one is recognised.
	 */
	DERObjectIdentifier id_HMAC_SHA1 = new DERObjectIdentifier("1.3.6.1.5.5.8.1.2");
	DERObjectIdentifier id_hmacWithSHA1 = new DERObjectIdentifier("1.2.840.113549.2.7");
	DERObjectIdentifier id_hmacWithSHA256 = new DERObjectIdentifier("1.2.840.113549.2.9");
	DERObjectIdentifier rsaEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.1");
	/** KISA KCDSA (kcdsa1) */
	DERObjectIdentifier kcdsa = new DERObjectIdentifier("1.2.410.200004.1.21");
	DERObjectIdentifier sha1 = new DERObjectIdentifier("1.3.14.3.2.26");
	DERObjectIdentifier sha256 = new DERObjectIdentifier("2.16.840.1.101.3.4.2.1");
	DERObjectIdentifier sha256WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.11");
	DERObjectIdentifier sha1WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.5");
	/**
	 * These constants hold null, so code using them must not call methods on them.
	 */
	DERObjectIdentifier pbeWithseed_CBC = null;
	DERObjectIdentifier pbeWithSHA1AndNEAT_CBC = null;
	DERObjectIdentifier pbeWithSHA1AndARIA_CBC = null;
	DERObjectIdentifier dream_pbeWithSHA1AndARIA_CBC = null;
}
