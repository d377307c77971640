/*
 * Wraps an ASN1CertId, a certificate hash plus an optional issuer and serial, and exposes its
 * parts. Instances come either from an existing ASN1 object or from DER bytes parsed with
 * ASN1InputStream.
 */
package com.soltato.jcaos.c;

import com.soltato.jcaos.asn1.ASN1InputStream;

import java.io.IOException;

public class CertId {
	com.soltato.jcaos.asn1.certid.ASN1CertId certId;
  CertId(com.soltato.jcaos.asn1.certid.ASN1CertId asn1CertId)
  {
    certId = asn1CertId;
  }
  CertId(byte encoded[]) throws IOException
  {
    this(com.soltato.jcaos.asn1.certid.ASN1CertId.getInstance(new ASN1InputStream(encoded).readObject()));
  }
  public static CertId getInstance(Object obj)
  {
		// Returns an existing CertId unchanged; CertIdList.getCertIds relies on the ASN1CertId
		// branch to wrap each vector element.
		if (obj instanceof CertId)
		    return (CertId)obj;
		if (obj instanceof com.soltato.jcaos.asn1.certid.ASN1CertId)
		    return new CertId((com.soltato.jcaos.asn1.certid.ASN1CertId)obj);
		else
		    throw new IllegalArgumentException("unknown object.");
  }

  public static CertId getInstance(byte encoded[])
    throws IOException
  {
    return new CertId(encoded);
  }

  public byte[] getEncoded()
    throws IOException
  {
    return certId.getEncoded();
  }

  public com.soltato.jcaos.asn1.certid.ASN1CertId getAsn1CertId()
  {
    return certId;
  }

  public byte[] getHash()
  {
    // For entries made by CertIdListBuilder, this is the SHA1 digest of the certificate's
    // encoding.
    return certId.getHash().getOctets();
  }

  public IssuerSerial getIssuerSerial()
  {
    // Returns null when the entry carries no issuer/serial, as with entries built without
    // INCLUDE_ISSUER_FLAG.
    if (certId.getIssuerSerial() != null)
      return IssuerSerial.getInstance(certId.getIssuerSerial());
    else
      return null;
  }
}
