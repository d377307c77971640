/*
 * Accumulates one ASN1CertId per certificate and packs them into a CertIdList. addCertificate
 * hashes the certificate's encoding with SHA1 from the Environment's provider. If
 * INCLUDE_ISSUER_FLAG was given to the constructor, it also records the issuer name and serial
 * number. build wraps the entries with null policies.
 */
package com.soltato.jcaos.c;

import com.soltato.jcaos.Environment;
import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.ASN1EncodableVector;
import com.soltato.jcaos.asn1.x509.GeneralName;
import com.soltato.jcaos.asn1.x509.GeneralNameSequence;
import com.soltato.jcaos.x509.X509Certificate;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class CertIdListBuilder {
  public static final int INCLUDE_ISSUER_FLAG = 1;
	/**
	 * Stays null until the first addCertificate call creates it.
	 */
	ASN1EncodableVector entries;
	int flags;
  public CertIdListBuilder()
  {
    flags = 0;
  }

  /**
   * Bit mask in which only bit 0 (INCLUDE_ISSUER_FLAG) is tested: 1 or 3 include the issuer, while
   * 0 or 2 do not.
   */
  public CertIdListBuilder(int i)
  {
    flags = i;
  }

  public CertIdList build()
    throws IOException
  {
    return CertIdList.getInstance(new com.soltato.jcaos.asn1.certid.ASN1CertIdList(entries, null));
  }

  public void addCertificate(X509Certificate x509certificate)
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
	  boolean flag =CertIdList.reverseFlag;
    MessageDigest sha1=MessageDigest.getInstance("SHA1",Environment.getJCEProvider("SHA1"));
    byte certHash[] = sha1.digest(x509certificate.getEncoded());
    com.soltato.jcaos.asn1.certid.ASN1IssuerSerial asn1issuerserial = null;
    if ((flags & INCLUDE_ISSUER_FLAG) != 0)
    {
      // The issuer DN becomes a single GeneralName inside a one-element sequence.
      GeneralName asn1generalname = new GeneralName(x509certificate.getAsn1Certificate().getTbsCertificate().getIssuerName());
      GeneralNameSequence asn1generalnames = new GeneralNameSequence(asn1generalname);
      asn1issuerserial = new com.soltato.jcaos.asn1.certid.ASN1IssuerSerial(asn1generalnames, x509certificate.getSerialNumber());
    }
    com.soltato.jcaos.asn1.certid.ASN1CertId asn1certid = new com.soltato.jcaos.asn1.certid.ASN1CertId(certHash, asn1issuerserial);
    if (entries == null)
      entries = new ASN1EncodableVector();
    entries.add(asn1certid);
    // When reverseFlag was true on entry, this bumps the shared counter that CertIdList.getCertIds
    // and CipherWrapper read.
    if (flag)	ASN1Encodable.toggleCounter++;
  }
}
