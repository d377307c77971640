/*
 * Relays a certificate import over a socket: an 8-character token is framed into a fixed 44-byte
 * request and sent. The reply is a 44-byte header followed by a length-prefixed body. readResponse
 * turns the reply into a Hashtable of result code and message, and on the success code decodes a
 * Base64 payload into pfxData. Failures become tables built by errorResult, and the connection
 * stays open until close() unless a failure path closes it.
 */
package com.dalleria.ksw;

import android.content.Context;

import com.dalleria.crypto.KSBigInt;
import com.dalleria.crypto.KSICRProtocolTools;
import com.dalleria.crypto.KSNet;
import com.dalleria.crypto.KSNetException;
import com.dalleria.crypto.KSPkcs5;

import java.io.IOException;
import java.util.Hashtable;

final public class RSKSWBrowserRelay extends KSICRProtocolTools {
  private String host;

  private int port;
  private KSNet connection = null;
  Hashtable result = null;

  public static int getLibraryState(Context c) {
    RSKSWLibrary.getInstance(c);
    return RSKSWLibrary.getLibraryState(RSKSWLibrary.icrpFlag);
  }

  /**
   * A negative library state is thrown as the exception's error code.
   */
  public RSKSWBrowserRelay(Context c, String host, int port)
    throws RSKSWException {
    int state = getLibraryState(c);
    if (state < 0)
      throw new RSKSWException(state);
    this.host = host;
    this.port = port;
  }

  public Hashtable importBrowserCert(String token) {
    result = new Hashtable();

    if (token.length() != 8) {
      result.put(
        KSPkcs5.decodeString(""), Integer.toString(RSKSWException.RSKSW_ERR_INVALID_INPUT));
      result.put(
        KSBigInt.decodeString(""),
        new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT)
          .getMessage());
      return result;
    }

    // Request layout: 2 prefix bytes, a 2-byte big-endian body length, then the body. The body
    // must fit in the 40 remaining bytes, otherwise arraycopy throws.
    byte[] json = new byte[44];
    byte[] prefix =
      (KSPkcs5.decodeString(""))
        .getBytes();
    byte[] body =
      (new StringBuilder()
        .insert(0, token)
        .append(
          KSBigInt.decodeString(""))
        .toString())
        .getBytes();
    // json starts zeroed, so adding each prefix byte just copies it.
    for (int i = 0; i < 2; i++)
      json[i] = (byte) (json[i] + prefix[i]);

    // A 300-byte body would be written as 0x01, 0x2C.
    json[2] = (byte) (body.length >>> 8 & 0xFF);
    json[3] = (byte) (body.length & 0xFF);

    System.arraycopy(body, 0, json, 4, body.length);

    try {
      connection = new KSNet(host, port);
    } catch (KSNetException e) {
      result = errorResult("");
      return result;
    }
    try {
      connection.write(json);
      RSKSWLog.printHex(
        KSPkcs5.decodeString(""), json);
    } catch (IOException e) {
      result = errorResult("");
      try {
        connection.close();
      } catch (KSNetException e1) {
      }
      return result;
    }
    result = readResponse(connection);
    // The stored code must be at least 2 characters long, or substring throws.
    String b = ((String) result.get(
      KSBigInt.decodeString(""))).substring(0,
      2);

    // A mismatching code closes the connection here; on a match it stays open for close().
    if (!b.equals(
      KSPkcs5.decodeString(""))) {
      try {
        connection.close();
      } catch (KSNetException e) {
      }
      return result;
    }
    return result;
  }

  private Hashtable readResponse(KSNet connection) {
    byte[] h = new byte[44];
    byte[] msg;
    Hashtable ret = new Hashtable();

    try {
      connection.read(h);
      RSKSWLog.printHex(
        KSBigInt.decodeString(""), h);
    } catch (IOException e) {
      return errorResult("");
    }
    // The header must carry the expected marker and a non-negative body length before the body is
    // read.
    String b = (headerMagic(h));
    if (!b.equals(KSPkcs5.decodeString("")))
      return errorResult("");
    try {
      int bodyLen = bodyLength(h);
      if (bodyLen < 0)
        return errorResult("");
      msg = new byte[bodyLen];
    } catch (RSKSWException e) {
      return errorResult("");
    }
    try {
      connection.readFully(msg);
      RSKSWLog.printHex(KSBigInt.decodeString(""), msg);
    } catch (IOException e) {
      return errorResult("");
    }
    String code = resultCode(msg);

    String error = resultMessage(msg);
    ret.put(KSPkcs5.decodeString(""),
      code);
    ret.put(
      KSBigInt.decodeString(""), error);
    // ptr skips the code field, the message field and 2 more bytes. For example, a 2-byte code and
    // a 10-byte message put ptr at 14.
    int ptr = 0;
    ptr += codeField(msg).length;
    ptr += messageField(msg).length;

    ptr += 2;

    if (code.equals(KSPkcs5.decodeString(""))) {
      // One more byte is skipped, then a 2-byte big-endian length is read. Both it and the data it
      // announces are checked against msg.length before copying.
      ptr++;
      if (ptr < 0 || ptr + 2 > msg.length)
        return errorResult("");
      int len = (msg[ptr] & 0xFF) * 256 + (msg[(ptr + 1)] & 0xFF);
      if (len > msg.length - ptr - 2)
        return errorResult("");
      byte[] r = new byte[len];
      System.arraycopy(msg, ptr + 2, r, 0, len);
      // Only the text before the first separator is decoded.
      String pfx = new String(r).split(
        KSBigInt.decodeString(""))[0];
      if (pfx == null)
        return errorResult("");
      try {
        pfxData = RSKSWUtils.decode(pfx, RSKSWUtils.RSKSW_ENCODING_BASE64);
      } catch (RSKSWException e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  public void close() {
    try {
      if (connection != null)
        connection.close();
    } catch (KSNetException e) {
    }
  }

  /**
   * Stores the code and its translated message under two keys, mirroring the table readResponse
   * fills on success.
   */
  private Hashtable errorResult(String code) {
    Hashtable ret = new Hashtable();
    ret.put(
      KSBigInt.decodeString(""), code);
    ret.put(
      KSPkcs5.decodeString(""),
      RSKSWUtils.getTranslator().TranslateICRPErrorMessage(code));
    return ret;
  }

  public byte[] pfxData;
}
