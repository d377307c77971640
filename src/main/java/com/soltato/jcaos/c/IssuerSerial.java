/*
 * Wraps an ASN1IssuerSerial, a sequence of general names plus a serial number, built from an ASN1
 * object or from DER bytes. getIssuers converts each name to an X509GeneralName, and
 * getSerialNumber unwraps the integer.
 */
package com.soltato.jcaos.c;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.x509.GeneralNameSequence;
import com.soltato.jcaos.x509.X509GeneralName;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

public class IssuerSerial
{
	com.soltato.jcaos.asn1.certid.ASN1IssuerSerial asn1IssuerSerial;

  IssuerSerial(com.soltato.jcaos.asn1.certid.ASN1IssuerSerial asn1Serial)
  {
    asn1IssuerSerial = asn1Serial;
  }

  IssuerSerial(byte encoded[]) throws IOException
  {
    this(com.soltato.jcaos.asn1.certid.ASN1IssuerSerial.getInstance(new ASN1InputStream(encoded).readObject()));
  }

  public static IssuerSerial getInstance(Object obj)
  {
		if (obj instanceof IssuerSerial)
		    return (IssuerSerial)obj;
		if (obj instanceof com.soltato.jcaos.asn1.certid.ASN1IssuerSerial)
		    return new IssuerSerial((com.soltato.jcaos.asn1.certid.ASN1IssuerSerial)obj);
		else
		    throw new IllegalArgumentException("unknown object.");
  }

  public static IssuerSerial getInstance(byte encoded[])
    throws IOException
  {
    return new IssuerSerial(encoded);
  }

  public byte[] getEncoded()
    throws IOException
  {
    return asn1IssuerSerial.getEncoded();
  }

  public ArrayList getIssuers()
    throws IOException
  {
	// Reads CertIdList.reverseFlag without changing it; when it is true, only the first issuer
	// name is returned.
	boolean flag = CertIdList.reverseFlag;
    ArrayList arraylist = new ArrayList();
    GeneralNameSequence asn1generalname = asn1IssuerSerial.getIssuer();
    
    for (int i = 0; i < asn1generalname.size(); i++)
    {
      X509GeneralName generalname = X509GeneralName.getInstance(asn1generalname.get(i));
      arraylist.add(generalname);
      if (flag)
        break;
    }
    return arraylist;
  }

  public BigInteger getSerialNumber()
  {
    // Returns the serial as a BigInteger, so values beyond long range keep their full size.
    return asn1IssuerSerial.getSerialNumber().getValue();
  }
}
