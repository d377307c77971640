/*
 * Builds a password from a caller buffer, a 32-byte random secret and a device ID, and keeps the
 * secret recoverable by storing it encrypted under a certificate-derived key ID. getBioPinPassword
 * either generates the secret, encrypts it and splits the ciphertext into the e1/e2 fields, or
 * joins e1 (from the certificate) with a caller-supplied e2 and decrypts it. Read getE1/getE2
 * after that call to get the halves to persist. The getSecureRandom overloads recover a secret
 * from a file holding an IV followed by ciphertext.
 */
package com.dalleria.ksw;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

final public class RSKSWBioPinKey extends RSKSWKeystore {
  byte[] cachedIv = null;
  String keyId = "";
  byte[] sessionKey = null;
  byte[] e = new byte[64];
  /**
   * e1 and e2 hold the two halves of the stored ciphertext, and getBioPinPassword replaces or
   * fills them.
   */
  byte[] e1 = new byte[32];
  byte[] e2 = new byte[32];

  /**
   * Passing a non-null e2 selects the recover path; passing null creates a new secret and
   * refreshes e1/e2. The result is epbuf, then the 32-byte secret, then the device ID.
   */
  public byte[] getBioPinPassword(byte[] epbuf, byte[] e2, RSKSWCertificate cert, int dh_param_len)
    throws RSKSWException {

    byte[] raw = null;
    byte[] pw = null, pwd = null;
    byte[] iv = new byte[16];
    String keyid;
    keyid = cert.getSubjectDnHash();
    if (e2 != null) {
      e1 = cert.getE1Data(dh_param_len);
      this.e2 = e2;
      if (e1 == null)
        throw new RSKSWException(RSKSWException.RSKSW_ERR_BIO_E1_IS_NULL);
      // With 32-byte halves, 64 joined bytes give a 16-byte IV and 48 bytes of ciphertext. With e1
      // of 40 bytes and e2 of 32, all 72 bytes become ciphertext and iv stays zeroed.
      if (e1.length == 32) {
        pw = new byte[48];
      } else {
        pw = new byte[e1.length + e2.length];
      }
      splitKeyMaterial(e1, e2, iv, pw);
      raw = decrypt(keyid, iv, pw);
      if (raw == null) {
        throw new RSKSWException(RSKSWException.RSKSW_ERR_BIO_GET_RAND_FAIL);
      }
    } else {
      raw = RSKSWUtils.genSecRandom(32);
      pw = encrypt(keyid, iv, raw);
      // When f is set, its IV is prepended to the ciphertext and the result is copied into the
      // existing e1/e2 arrays, so only their combined length is kept.
      if (f != null) {
        splitEncrypted(pw, f.getIV(), e1, this.e2);
      } else {
        // For a 48-byte ciphertext, e1 gets the first 16 bytes and e2 the last 32.
        e1 = new byte[pw.length - 32];
        this.e2 = new byte[32];
        splitEncrypted(pw, null, e1, this.e2);
      }
    }
    byte[] deviceID = generateDeviceId(super.e);
    pwd = new byte[epbuf.length + raw.length + deviceID.length];
    System.arraycopy(epbuf, 0, pwd, 0, epbuf.length);
    System.arraycopy(raw, 0, pwd, epbuf.length, raw.length);
    System.arraycopy(deviceID, 0, pwd, epbuf.length + raw.length, deviceID.length);
    // The caller's epbuf is zeroed here, so callers must not reuse it after this call.
    Arrays.fill(epbuf, (byte) 0);
    Arrays.fill(raw, (byte) 0);
    Arrays.fill(deviceID, (byte) 0);
    return pwd;
  }

  private void splitKeyMaterial(byte[] e1, byte[] e2, byte[] iv, byte[] pw) {
    byte[] ep1 = new byte[e1.length + e2.length];
    if (e1.length == 32) {
      System.arraycopy(e1, 0, ep1, 0, e1.length);
      System.arraycopy(e2, 0, ep1, e1.length, e2.length);
      System.arraycopy(ep1, 0, iv, 0, iv.length);
      System.arraycopy(ep1, iv.length, pw, 0, pw.length);
    } else {
      System.arraycopy(e1, 0, ep1, 0, e1.length);
      System.arraycopy(e2, 0, ep1, e1.length, e2.length);
      System.arraycopy(ep1, 0, pw, 0, ep1.length);
    }
  }

  /**
   * Concatenates the optional IV and the ciphertext, then fills e1 from the start and e2 from the
   * bytes that follow.
   */
  private void splitEncrypted(byte[] pw, byte[] iv, byte[] e1, byte[] e2) {
    if (iv != null) {
      byte[] ep = new byte[pw.length + iv.length];
      System.arraycopy(iv, 0, ep, 0, iv.length);
      System.arraycopy(pw, 0, ep, iv.length, pw.length);
      System.arraycopy(ep, 0, e1, 0, e1.length);
      System.arraycopy(ep, e1.length, e2, 0, e2.length);
    } else {
      System.arraycopy(pw, 0, e1, 0, e1.length);
      System.arraycopy(pw, e1.length, e2, 0, e2.length);
    }
  }

  /**
   * Returns null when the certificate cannot be parsed; the error is only logged.
   */
  public static String cert2KeyId(byte[] certData) {
    String d = null;
    RSKSWCertificate certificate = null;
    try {
      certificate = new RSKSWCertificate(certData, null);
      d = certificate.getSubjectDnHash();
    } catch (RSKSWException e) {
      RSKSWLog.printStackTrace(e);
    }
    return d;
  }

  public RSKSWBioPinKey(Context context) {
    super(context);
  }

  public byte[] getE2() {
    return e2;
  }

  public byte[] getE() {
    return e;
  }

  /**
   * Expects at least 64 bytes in the file: a 16-byte IV, then 48 bytes of ciphertext. A shorter
   * file makes arraycopy throw, and that exception is not caught. Also updates the keyId field.
   */
  public byte[] getSecureRandom(byte[] cert, String certPath) {
    byte[] rand = new byte[48];
    byte[] iv = new byte[16];

    byte[] r = null;
    try {
      r = RSKSWUtils.readFile(certPath);
      System.arraycopy(r, 0, iv, 0, iv.length);
      System.arraycopy(r, 16, rand, 0, rand.length);
      keyId = cert2KeyId(cert);
      byte[] plain = decrypt(keyId, iv, rand);
      return plain;
    } catch (IOException e1) {
      e1.printStackTrace();
      return null;
    }
  }

  public byte[] getSecureRandom(byte[] cert, String certPath, byte[] exMask) {
    byte[] rand = new byte[48];
    byte[] iv = new byte[16];

    byte[] r = null;
    try {
      r = RSKSWUtils.readFile(certPath);
      System.arraycopy(r, 0, iv, 0, iv.length);
      // Only 16 ciphertext bytes come from the file; the remaining 32 come from exMask, which must
      // hold at least 32 bytes.
      System.arraycopy(r, 16, rand, 0, 16);
      System.arraycopy(exMask, 0, rand, 16, 32);

      keyId = cert2KeyId(cert);
      byte[] plain = decrypt(keyId, iv, rand);
      return plain;
    } catch (IOException e1) {
      e1.printStackTrace();
      return null;
    }
  }

  public byte[] getE1() {
    return e1;
  }
}
