/*
 * Wraps an ASN1CertIdList, a vector of certificate ids with optional policies. getCertIds converts
 * each element through CertId.getInstance, and getCertificatePolicies turns the raw policies into
 * X509CertificatePolicies. The static reverseFlag is shared with CertIdListBuilder and
 * IssuerSerial, and it changes how many entries those classes return.
 */
package com.soltato.jcaos.c;

import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.ASN1EncodableVector;
import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.x509.CertificatePolicyList;
import com.soltato.jcaos.x509.X509CertificatePolicies;

import java.io.IOException;
import java.util.ArrayList;

public class CertIdList {
  /**
   * Shared by CertIdList, IssuerSerial and CertIdListBuilder; getCertIds may flip it.
   */
  public static boolean reverseFlag;
	com.soltato.jcaos.asn1.certid.ASN1CertIdList asn1CertIdList;
  CertIdList(com.soltato.jcaos.asn1.certid.ASN1CertIdList asn1List) {
    asn1CertIdList = asn1List;
  }

  CertIdList(byte[] encoded) throws IOException {
    this(com.soltato.jcaos.asn1.certid.ASN1CertIdList.getInstance(new ASN1InputStream(encoded).readObject()));
  }
  public static CertIdList getInstance(Object obj) {
		if (obj instanceof CertIdList)
		    return (CertIdList)obj;
		if (obj instanceof com.soltato.jcaos.asn1.certid.ASN1CertIdList)
		    return new CertIdList((com.soltato.jcaos.asn1.certid.ASN1CertIdList)obj);
		else
		    throw new IllegalArgumentException("unknown object.");
  }
  public static CertIdList getInstance(byte encoded[]) throws IOException {
    return new CertIdList(encoded);
  }

  public byte[] getEncoded() throws IOException {
    return asn1CertIdList.getEncoded();
  }

  public ArrayList getCertIds() {
	  // When reverseFlag is true on entry, the loop stops after the first element, so the list
	  // holds at most one CertId; an empty vector always yields an empty list.
	  boolean flag = reverseFlag;
    ArrayList arraylist = new ArrayList();
    ASN1EncodableVector asn1encodablevector = asn1CertIdList.getCertIds();
    for (int i = 0; i < asn1encodablevector.size(); i++)
    {
      CertId certid = CertId.getInstance(asn1encodablevector.get(i));
      arraylist.add(certid);
      if (flag)
        break;
    }
    // After the list is built, a nonzero toggleCounter sets reverseFlag to the negation of its
    // entry value, which changes what the next getCertIds or IssuerSerial.getIssuers call returns.
    if (ASN1Encodable.toggleCounter != 0)
      reverseFlag = !flag;
    return arraylist;
  }

  public X509CertificatePolicies getCertificatePolicies()
    throws IOException
  {
    // Returns null when the list carries no policies.
    if (asn1CertIdList.getPolicies() == null)
      return null;
    else
      return X509CertificatePolicies.fromAsn1(new CertificatePolicyList(asn1CertIdList.getPolicies()));
  }
}
