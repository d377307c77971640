/*
 * Wraps a CMP ErrorMessageContent as a PKIBody, built from DER bytes or from an existing content
 * object. It exposes the DER encoding, the error code, the detail strings and the status info.
 */
package com.soltato.jcaos.cmp;

import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.pki.PKIStatusInfo;

import java.io.IOException;

public class ErrorMessage
  implements PKIBody
{
	com.soltato.jcaos.asn1.cmp.ErrorMessageContent body;
  ErrorMessage(com.soltato.jcaos.asn1.cmp.ErrorMessageContent content)
  {
    body = content;
  }
  ErrorMessage(byte encoded[])
    throws IOException
  {
    this(com.soltato.jcaos.asn1.cmp.ErrorMessageContent.getInstance(new ASN1InputStream(encoded).readObject()));
  }
  public static ErrorMessage getInstance(Object obj)
    throws IOException
  {
		// Unlike CertId.getInstance, passing an ErrorMessage itself is rejected with
		// IllegalArgumentException.
		if (obj instanceof byte[])
			return new ErrorMessage((byte[])obj);
	    if (obj instanceof com.soltato.jcaos.asn1.cmp.ErrorMessageContent)
    	return new ErrorMessage((com.soltato.jcaos.asn1.cmp.ErrorMessageContent)obj);
		else
			throw new IllegalArgumentException("unknown object.");
  }
  public byte[] getEncoded()
  {
    return body.getDEREncoded();
  }
  public int getErrorCode()
  {
    // Returns -1 when no error code is present; intValue keeps only the low 32 bits of larger
    // values.
    if (body.getErrorCode() == null)
      return -1;
    else
      return body.getErrorCode().getValue().intValue();
  }
  public String[] getErrorDetails()
  {
	  boolean flag = CryptoSession.flag;
    com.soltato.jcaos.asn1.text.FreeText asn1freetext = body.getErrorDetails();
    if (asn1freetext == null)
      return null;
    String as[] = new String[asn1freetext.size()];
    int i = 0;
    // The do-while reads element 0 before testing, so when CryptoSession.flag is false this size
    // check makes an empty FreeText yield a zero-length array.
    if (flag || i < asn1freetext.size())
      do
        as[i] = asn1freetext.getStringAt(i).getString();
      while (++i < asn1freetext.size());
    return as;
  }
  public PKIStatusInfo getPKIStatusInfo()
    throws IOException
  {
    // The raw status info is converted through PKIStatusInfo.getInstance.
    return PKIStatusInfo.getInstance(body.getStatusInfo());
  }
}
