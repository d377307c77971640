/*
 * Bouncy Castle's encodable vector under the jcaos package, adding no members.
 */
package com.soltato.jcaos.asn1;

public class ASN1EncodableVector extends org.bouncycastle.asn1.ASN1EncodableVector {
}
