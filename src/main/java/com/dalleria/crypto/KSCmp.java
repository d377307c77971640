/*
 * Runs certificate issuance and update exchanges over CMP (the PKIX Certificate Management
 * Protocol) with a CA server, using the native KSNative singleton to build and parse every
 * PKIMessage. The socket layer is readMessage and writeMessage over the KSNet connection, which
 * frame each message with a 4-byte big-endian length and a 1-byte flag. issueCore and update run
 * the whole request, response, certificate reply and confirm sequence, then save the certificate.
 * The external-key update path is split: updateWithExkeypair_init connects, sendPKIMessage and
 * recvPKIMessage move single messages, and updateWithExkeypair_final finishes the exchange.
 * Results come back as Hashtable status maps rather than exceptions.
 */
package com.dalleria.crypto;

import android.content.Context;

import com.dalleria.ksw.RSKSWCertManager;
import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Per-session state (the connection in net, the caType checked on every send, and the certificate
 * and key bytes fetched after issuance) sits on the instance. The CMP protocol context itself sits
 * in the native singleton until cmpInitCtx resets it.
 */
public final class KSCmp
{

  private int errorCode;
  /**
   * Connection to the CA. It is opened by issueCore, update or updateWithExkeypair_init and is
   * used by every readMessage and writeMessage, so those two methods need one of the openers to
   * have run first.
   */
  private KSNet net;

  public String certPath;

  /**
   * Filled by saveCert or saveKmCert from the native context after a successful exchange, then
   * handed to RSKSWCertManager for storage.
   */
  private byte[] userCert;
  public byte[] key;
  private byte[] kmCert;
  private byte[] kmKey;

  RSKSWCertManager certManager = null;

  private int caType;

  /**
   * Values for the fifth framing byte that follows the 4-byte length. writeMessage always sends
   * CMP_TCPFLAG_PKIMSG.
   */
  public static final byte CMP_TCPFLAG_PKIMSG = 0; //PKIMessage
  public static final byte CMP_TCPFLAG_POLLREP = 1; //PollREP
  public static final byte CMP_TCPFLAG_POLLREQ = 2; //PollReq
  public static final byte CMP_TCPFLAG_NEGPOLLREP = 3; //NegPOLLREP
  public static final byte CMP_TCPFLAG_PARTIALMSGREP = 4; //PartialMsgREP
  public static final byte CMP_TCPFLAG_FINALMSGREP = 5; //FinalMsgREP
  public static final byte CMP_TCPFLAG_ERRORMSGREP = 6; //ErrorMsgREP

  /*
   * ======================================= KSCmp bodyType define
   * ==========================================
   */
  public static Hashtable cmpBodyType = new Hashtable();

  /**
   * Body type codes passed to cmp_PKIMessage and cmp_dPKIMessage. The same codes are the keys of
   * cmpBodyType, which supplies labels for error messages.
   */
  public static final int CMP_BODYTYPE_IR = 0x00;
  /* Initialization Request */
  public static final int CMP_BODYTYPE_IP = 0x01;
  /* Initialization Response */
  public static final int CMP_BODYTYPE_KUR = 0x07;
  /* Key Update Request */
  public static final int CMP_BODYTYPE_KUP = 0x08;
  /* Key Update Response */
  public static final int CMP_BODYTYPE_KRR = 0x09;
  /* Key Recovery Request */
  public static final int CMP_BODYTYPE_KRP = 0x0a;
  /* Key Recovery Response */
  public static final int CMP_BODYTYPE_RR = 0x0b;
  /* Revocation Request */
  public static final int CMP_BODYTYPE_RP = 0x0c;
  /* Revocation Response */
  public static final int CMP_BODYTYPE_CONF = 0x13;
  /* Certificate Confirm */
  public static final int CMP_BODYTYPE_GENM = 0x15;
  /* General Message */
  public static final int CMP_BODYTYPE_GENP = 0x16;
  /* General Response */
  public static final int CMP_BODYTYPE_ERROR = 0x17; /* Error Message */

  /**
   * CA type codes accepted by writeMessage. Any caType outside this set, or outside the 300 to 399
   * range tested below, makes every send throw.
   */
  public static final int CMP_CA_YESSIGN = 200;
  public static final int CMP_CA_SIGNGATE = 400;
  public static final int CMP_CA_SIGNKOREA = 300;
  public static final int CMP_CA_SIGNKOREA_4BANK = 310;
  public static final int CMP_CA_INITECH = 600;

  public static final int NEW = 0x01;
  public static final int RECOVERY = 0x02;

  /**
   * True for the half-open range 300 to 399. For example, 300 and 310 pass, and 400 does not.
   */
  static public final boolean IS_SIGNKOREA(int caType)
  {
    return caType >= CMP_CA_SIGNKOREA && caType < CMP_CA_SIGNKOREA + 100;
  }

  /**
   * Reads one framed message and returns its body with the flag byte stripped. The 5-byte header
   * is the 4-byte length followed by the flag byte.
   */
  private byte[] readMessage() throws RSKSWException, IOException
  {
    byte[] databuf = null;
    byte[] buf = new byte[5];
    int datalen = 0;

    net.readFully(buf);

    // Each byte is shifted and masked so that sign extension cannot leak into the higher bytes.
    // For example, the header 00 00 01 00 gives 256.
    datalen =
      ((buf[0] << 24) & (0xff << 24)) + ((buf[1] << 16) & (0xff << 16)) + ((buf[2] << 8) & (0xff << 8)) + (buf[3] & 0xff);

    // The length counts the flag byte, so 0 cannot occur in a valid frame. The 32768 cap bounds
    // the allocation below.
    if (datalen < 1 || datalen > 32768)
    {
      throw new RSKSWException(KSPkcs5.decrypt("") + datalen);
    }

    // The flag byte was already read as buf[4], so 256 in the header leaves 255 body bytes to
    // read.
    databuf = new byte[datalen - 1];
    net.readFully(databuf);

    return databuf;
  }

  /**
   * Frames a PKIMessage and sends it in a single write, with the length field counting the message
   * plus the flag byte.
   */
  private void writeMessage(byte[] in) throws RSKSWException, IOException
  {
    int datalen = in.length + 1; /* plus 1 for CMP TCP Msg Flag */

    byte buf[] = new byte[5];
    byte write_buf[] = new byte[in.length + 5];

    // caType is stored by issueCore, update or updateWithExkeypair_init. With any value outside
    // the accepted CA codes, nothing is sent.
    if (caType != CMP_CA_YESSIGN && caType != CMP_CA_SIGNGATE && !IS_SIGNKOREA(caType)
        && caType != CMP_CA_INITECH)
    {
      throw new RSKSWException(ReqInfoBean.decrypt("") + caType);
    }

    // Big-endian encoding, the inverse of readMessage. A 300-byte message gives datalen 301, which
    // is sent as 00 00 01 2D.
    buf[0] = (byte) (datalen >>> 24 & 0xFF);
    buf[1] = (byte) (datalen >>> 16 & 0xFF);
    buf[2] = (byte) (datalen >>> 8 & 0xFF);
    buf[3] = (byte) (datalen & 0xFF);
    buf[4] = CMP_TCPFLAG_PKIMSG; /* CMP TCP Msg Flag */

    // The header and body are joined into one buffer so they go out in one net.write call.
    System.arraycopy(buf, 0, write_buf, 0, 5);
    System.arraycopy(in, 0, write_buf, 5, in.length);

    net.write(write_buf);

  }

  /* Application/pkixcmp 시작 */


  /*************************************************************************************
  * function name  :  cmpSubjectPublicKeyInfo()
  * description    :  공개키 값으로 SubjectPublicKeyInfo 를 생성하는 함수
  * argument       :  공개키 값(DER)
  * return         :  SubjectPublicKeyInfo (DER)
  **************************************************************************************/

  public byte[] cmpSubjectPublicKeyInfo(byte[] pubkey) throws RSKSWException
  {
    // The native call writes into this fixed scratch buffer and returns the used length, which is
    // then copied into an exact-size array.
    byte[] tmpbuf = new byte[4096];
    byte[] spki = null;
    int tmplen = 0;

    if (pubkey == null || pubkey.length == 0)
    {
      throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
    }

    // The native code wraps the DER public key into a SubjectPublicKeyInfo structure.
    tmplen = KSNative.getInstance().SubjectPublicKeyInfo(tmpbuf, pubkey, pubkey.length);

    spki = new byte[tmplen];
    System.arraycopy(tmpbuf, 0, spki, 0, tmplen);

    return spki;

  }

  /**
   * Has the native CMP context produce the bytes to be signed for proof of possession from the
   * given algorithm parameters, trimmed to the returned length. cmpSetPOPOSign takes a signature
   * value back into that context.
   */
  public byte[] cmpPOPOSignSrc(byte[] algParam) throws RSKSWException
  {

    int tmplen = 0;
    byte[] tmpbuf = new byte[4096];
    byte[] tmpbuf2 = null;

    if (algParam == null || algParam.length == 0)
    {
      throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);
    }

    tmplen = KSNative.getInstance().cmpPOPOSignSrc(tmpbuf, algParam, algParam.length);

    tmpbuf2 = new byte[tmplen];
    System.arraycopy(tmpbuf, 0, tmpbuf2, 0, tmplen);
    return tmpbuf2;
  }

  public int getLastError()
  {
    return this.errorCode;
  }

  /**
   * Runs a full issuance. The steps are: native init, connect, send the request, answer the first
   * response, receive the certificate reply, send the confirm, then either stop (external key) or
   * finalise and save. From the connect step on, each failure goes through errorResult, so the
   * socket is closed on those paths.
   */
  private Hashtable issueCore(
      String signID,
      String privatePWD,
      byte[] refCode,
      String ipAddr,
      int portNo,
      int caType,
      byte[] exPublicKey,
      byte[] exPrivateKey,
      int caIndex,
      int policyOid,
      Context context)
  {

    Hashtable status = new Hashtable();

    byte[] tmpbuf = new byte[3072];
    byte[] tmpbuf2 = null;
    int len = 0;
    // Stored before any send because writeMessage checks caType on every call.
    this.caType = caType;

    // Seeds the native context with the credentials and, when present, the external key pair. Zero
    // lengths tell it that no external pair is present.
    len = KSNative.getInstance().cmpIssueInit(
        signID,
        privatePWD,
        caType,
        exPublicKey,
        (exPublicKey != null) ? exPublicKey.length : 0,
        exPrivateKey,
        (exPrivateKey != null) ? exPrivateKey.length : 0,
        caIndex,
        policyOid);

    // No connection exists yet, so the error is returned directly instead of through errorResult,
    // which would call net.close.
    if (len < 0)
    {
      status.put(ReqInfoBean.decrypt(""), len + "");
      status.put(KSPkcs5.decrypt(""), cmpErrMsg(len, ReqInfoBean.decrypt("")));


      return status;
    }

    try
    {
      net = new KSNet(ipAddr, portNo);
    }
    catch (KSNetException e)
    {
      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());


      return status;
    }

    /*  Request 생성 */
    len = KSNative.getInstance().cmpIssue1(tmpbuf);
    // cmpIssue1 leaves the initial request in tmpbuf and returns its length, or a negative error
    // code.
    if (len < 0)
    {
      return errorResult(len + "", cmpErrMsg(len, ReqInfoBean.decrypt("")));
    }

    tmpbuf2 = new byte[len];
    System.arraycopy(tmpbuf, 0, tmpbuf2, 0, len);
    try
    {
      writeMessage(tmpbuf2);
    }
    catch (IOException e)
    {
      RSKSWLog.printStackTrace(e);

      return errorResult(KSPkcs5.decrypt(""), e.getMessage());
    }
    catch (RSKSWException e)
    {
      return errorResult(ReqInfoBean.decrypt(""), e.getMessage());
    }

    /* Response 처리 */

    try
    {
      // Reads the server's first response, which cmpIssue2 consumes below.
      tmpbuf2 = readMessage();
    }
    catch (IOException e)
    {
      RSKSWLog.printStackTrace(e);

      return errorResult(KSPkcs5.decrypt(""), e.getMessage());
    }
    catch (RSKSWException e)
    {
      return errorResult(ReqInfoBean.decrypt(""), e.getMessage());
    }

    // cmpIssue2 parses the response and writes the next outgoing message into the same scratch
    // buffer.
    len = KSNative.getInstance().cmpIssue2(tmpbuf, tmpbuf2, tmpbuf2.length, policyOid);
    if (len < 0)
    {
      return errorResult(len + "", cmpErrMsg(len, KSPkcs5.decrypt("")));
    }

    tmpbuf2 = new byte[len];
    System.arraycopy(tmpbuf, 0, tmpbuf2, 0, len);
    try
    {
      writeMessage(tmpbuf2);
    }
    catch (IOException e)
    {

      RSKSWLog.printStackTrace(e);

      return errorResult(ReqInfoBean.decrypt(""), e.getMessage());
    }
    catch (RSKSWException e)
    {
      return errorResult(KSPkcs5.decrypt(""), e.getMessage());
    }

    /* PKIMessage(Cert Rep) 수신 */
    try
    {
      tmpbuf2 = readMessage();
    }
    catch (IOException e)
    {

      RSKSWLog.printStackTrace(e);

      return errorResult(ReqInfoBean.decrypt(""), e.getMessage());
    }
    catch (RSKSWException e)
    {
      return errorResult(KSPkcs5.decrypt(""), e.getMessage());
    }

    // cmpIssue3 processes the certificate reply and produces the certificate confirmation to send
    // back.
    len = KSNative.getInstance().cmpIssue3(tmpbuf, tmpbuf2, tmpbuf2.length, policyOid);
    if (len < 0)
    {
      return errorResult(len + "", cmpErrMsg(len, ReqInfoBean.decrypt("")));
    }

    /* CertConf 생성 후 전송 */
    tmpbuf2 = new byte[len];
    System.arraycopy(tmpbuf, 0, tmpbuf2, 0, len);
    try
    {
      writeMessage(tmpbuf2);
    }
    catch (IOException e)
    {
      RSKSWLog.printStackTrace(e);

      return errorResult(KSPkcs5.decrypt(""), e.getMessage());
    }
    catch (RSKSWException e)
    {
      return errorResult(ReqInfoBean.decrypt(""), e.getMessage());
    }

    // With an external key pair, the exchange ends after the confirm is sent. cmpFinal, saving and
    // the context reset are skipped here.
    if (exPublicKey != null && exPublicKey.length > 0)
    {// external key
      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      return status;
    }

    // Completes the native exchange using the reference code. The result selects the storage path:
    // 1 saves a single certificate and key, 2 also saves the key-management pair, and any other
    // non-negative value is an error.
    len = KSNative.getInstance().cmpFinal(refCode, refCode.length, 0, null);
    if (len < 0)
    {
      return errorResult(len + "", cmpErrMsg(len, KSPkcs5.decrypt("")));
    }

    // The connection is closed before saving because the saving step reads only from the native
    // context, not from the socket.
    try
    {
      net.close();
    }
    catch (KSNetException e)
    {
      RSKSWLog.printStackTrace(e);

      status.put(ReqInfoBean.decrypt(""), "");
      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));


      return status;
    }

    if (len == 1)
    {
      status = saveCert(context);
    }
    else if (len == 2)
    {
      status = saveKmCert(context);
    }
    else
    {
      status = errorResult(len + "", cmpErrMsg(len, KSPkcs5.decrypt("")));
    }

    // Runs after saveCert or saveKmCert because those read the certificate and keys out of the
    // native context that this call resets.
    cmpInitCtx();

    // The save result is re-read and written back. If the code is missing or is not the success
    // value, the code and message are stored again; otherwise fixed success values replace them.
    String code = (String) status.get(KSPkcs5.decrypt(""));
    String message = (String) status.get(ReqInfoBean.decrypt(""));

    if (code == null || !code.equals(KSPkcs5.decrypt("")))
    {
      status.put(ReqInfoBean.decrypt(""), code);
      status.put(KSPkcs5.decrypt(""), message);
    }
    else
    {
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
    }

    return status;

  }

  /**
   * Reads one message from the open connection and hands it to the native parser as the given body
   * type. On success the returned map is empty, so callers can treat an empty map as success.
   */
  public Hashtable recvPKIMessage(int bodyType)
  {

    Hashtable status = new Hashtable();

    byte[] recvbuf = null;
    int len = 0;

    try
    {
      recvbuf = readMessage();
    }
    catch (IOException e)
    {

      RSKSWLog.printStackTrace(e);

      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());


      return status;
    }
    catch (RSKSWException e)
    {
      RSKSWLog.printStackTrace(e);

      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), e.getMessage());


      return status;
    }

    // The native parser checks the received bytes against the expected body type and updates the
    // CMP context.
    len = KSNative.getInstance().cmp_dPKIMessage(recvbuf, recvbuf.length, bodyType);
    if (len < 0)
    {

      status.put(KSPkcs5.decrypt(""), len + "");
      // The body type is autoboxed to an Integer, matching the keys the constructor stored. An
      // unregistered type gets a null label.
      status.put(ReqInfoBean.decrypt(""),
          cmpErrMsg(len, (String) cmpBodyType.get(bodyType) + KSPkcs5.decrypt("")));
    }

    return status;

  }

  /**
   * Returns the data over which the PKI protection signature is computed for the given option. A
   * negative native result becomes an RSKSWException carrying that code.
   */
  public byte[] cmpPKIProtectionSrc(int opt) throws RSKSWException
  {

    byte[] sigval_buf = new byte[4096];
    byte[] signData = null;

    int signData_len = KSNative.getInstance().cmp_PKIProtectionSrc(sigval_buf, opt);
    if (signData_len < 0)
    {
      throw new RSKSWException(signData_len);
    }

    signData = new byte[signData_len];

    System.arraycopy(sigval_buf, 0, signData, 0, signData_len);

    return signData;

  }

  /**
   * Builds one PKIMessage of the given body type in the native context and sends it over the open
   * connection. As with recvPKIMessage, an empty map means success.
   */
  public Hashtable sendPKIMessage(int bodyType)
  {

    byte[] tmpbuf = new byte[6144];

    byte[] tmpbuf2 = null;
    int len = 0;
    Hashtable status = new Hashtable();

    // The 6144-byte scratch buffer is the upper bound on a message that can be built here.
    len = KSNative.getInstance().cmp_PKIMessage(tmpbuf, bodyType);
    if (len < 0)
    {

      status.put(ReqInfoBean.decrypt(""), len + "");
      status.put(KSPkcs5.decrypt(""),
          cmpErrMsg(len, (String) cmpBodyType.get(bodyType) + ReqInfoBean.decrypt("")));


      return status;
    }

    tmpbuf2 = new byte[len];
    System.arraycopy(tmpbuf, 0, tmpbuf2, 0, len);




    try
    {
      writeMessage(tmpbuf2);
    }
    catch (IOException e)
    {

      RSKSWLog.printStackTrace(e);

      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());


      return status;
    }
    catch (RSKSWException e)
    {

      RSKSWLog.printStackTrace(e);

      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), e.getMessage());


      return status;
    }

    return status;

  }

  /**
   * Closes the connection and returns a status map with the given code and message. If closing
   * fails, both values get an extra suffix, so the caller can tell that the close also failed.
   */
  private Hashtable errorResult(String code, String msg)
  {

    Hashtable status = new Hashtable();



    try
    {
      net.close();

      status.put(ReqInfoBean.decrypt(""), code);
      status.put(KSPkcs5.decrypt(""), msg);
    }
    catch (KSNetException e)
    {
      RSKSWLog.printStackTrace(e);

      // The original code and message are kept as prefixes, so the first failure stays visible.
      status.put(ReqInfoBean.decrypt(""), code + KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), msg + KSPkcs5.decrypt(""));
    }

    return status;
  }

  /* end */


  /********************************************************************
  * Class Initializer
  ********************************************************************/

  /* Constructor */
  public KSCmp()
  {
    // Fills the shared static label table. Repeated construction replaces the same 12 keys, so the
    // table does not grow. Every label starts with the same prefix.
    String prefix = ReqInfoBean.decrypt("");
    cmpBodyType.put(CMP_BODYTYPE_IR, prefix + KSPkcs5.decrypt(""));
    cmpBodyType.put(CMP_BODYTYPE_IP, prefix + ReqInfoBean.decrypt(""));
    cmpBodyType.put(CMP_BODYTYPE_KUR, prefix + KSPkcs5.decrypt(""));
    cmpBodyType.put(CMP_BODYTYPE_KUP, prefix + ReqInfoBean.decrypt(""));
    cmpBodyType.put(CMP_BODYTYPE_KRR, prefix + KSPkcs5.decrypt(""));
    cmpBodyType.put(CMP_BODYTYPE_KRP, prefix + ReqInfoBean.decrypt(""));
    cmpBodyType.put(CMP_BODYTYPE_RR, prefix + KSPkcs5.decrypt(""));
    cmpBodyType.put(CMP_BODYTYPE_RP, prefix + ReqInfoBean.decrypt(""));
    cmpBodyType.put(CMP_BODYTYPE_CONF, prefix + KSPkcs5.decrypt(""));
    cmpBodyType.put(CMP_BODYTYPE_GENM, prefix + ReqInfoBean.decrypt(""));
    cmpBodyType.put(CMP_BODYTYPE_GENP, prefix + KSPkcs5.decrypt(""));
    cmpBodyType.put(CMP_BODYTYPE_ERROR, prefix + ReqInfoBean.decrypt(""));
  }

  /**
   * Passes the proof-of-possession signature, such as one computed over cmpPOPOSignSrc output,
   * into the native context.
   */
  public void cmpSetPOPOSign(byte[] pkcs9)
  {

    KSNative.getInstance().cmp_setPOPOSign(pkcs9, pkcs9.length);
  }

  /********************************************************************
  * 인증서 발급 요청
  ********************************************************************/

  public Hashtable issue(
      String signID,
      String privatePWD,
      byte[] refCode,
      String ipAddr,
      int portNo,
      int caType,
      int caIndex,
      int policyOid,
      Context context)
  {
    // Issuance with a key pair generated inside the native code. Passing null keys makes issueCore
    // take the path through cmpFinal and saving.
    return issueCore(
        signID,
        privatePWD,
        refCode,
        ipAddr,
        portNo,
        caType,
        null,
        null,
        caIndex,
        policyOid,
        context);
  }

  public Hashtable issueWithExKeypair(
      String signID,
      String privatePWD,
      String ipAddr,
      int portNo,
      int caType,
      byte[] exPublicKey,
      byte[] exPrivateKey,
      int caIndex,
      int policyOid,
      Context context)
  {
    // Issuance with a caller-supplied key pair. No reference code is passed, and issueCore stops
    // after the confirm message without finalising or saving.
    return issueCore(signID, privatePWD, null, ipAddr, portNo, caType, exPublicKey, exPrivateKey, caIndex, policyOid, context);
  }

  /********************************************************************
  * 인증서 갱신/복구
  ********************************************************************/

  public Hashtable update(
      byte[] newCert,
      byte[] newKey,
      byte[] oldCert,
      String ipAddr,
      int portNo,
      int caType,
      int opt,
      Context context)
  {

    // Renews or recovers a certificate, following the same message sequence as issueCore, with
    // cmpUpdateInit through cmpUpdate3. Unlike issueCore, every failure here builds its status map
    // directly, without calling errorResult.
    Hashtable status = new Hashtable();

    byte[] tmpbuf = new byte[6144];
    byte[] tmpbuf2 = null;
    int len = 0;

    // The checks run in order: missing new material, then missing old certificate, then an empty
    // address. Only the first failing check is reported. A null ipAddr is not handled and throws.
    if (newCert == null || newKey == null)
    {
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));

      return status;
    }
    else if (oldCert == null)
    {
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));

      return status;
    }
    else if (ipAddr.equals(""))
    {
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));

      return status;
    }

    new Integer(portNo);
    new Integer(caType);
    new Integer(opt);

    // Must be set before the first writeMessage call.
    this.caType = caType;

    // The old certificate plus the new certificate and key are passed, with no external key. opt
    // selects the operation mode in the native code.
    len = KSNative.getInstance().cmpUpdateInit(
        oldCert,
        oldCert.length,
        newCert,
        newCert.length,
        newKey,
        newKey.length,
        null,
        0,
        caType,
        opt);

    if (len < 0)
    {

      status.put(ReqInfoBean.decrypt(""), len + "");
      status.put(KSPkcs5.decrypt(""), cmpErrMsg(len, ReqInfoBean.decrypt("")));


      return status;
    }

    /*  Request 생성 */
    len = KSNative.getInstance().cmpUpdate1(tmpbuf);

    // The request is built before the connection opens, so a build failure leaves no socket open.
    if (len < 0)
    {

      status.put(KSPkcs5.decrypt(""), len + "");
      status.put(ReqInfoBean.decrypt(""),
          KSPkcs5.decrypt("") + cmpErrMsg(len, ReqInfoBean.decrypt("")));


      return status;
    }

    tmpbuf2 = new byte[len];
    System.arraycopy(tmpbuf, 0, tmpbuf2, 0, len);

    // Connecting happens only after the request is ready.
    try
    {
      net = new KSNet(ipAddr, portNo);
    }
    catch (KSNetException e)
    {
      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());


      return status;
    }

    try
    {
      writeMessage(tmpbuf2);
    }
    catch (IOException e)
    {
      RSKSWLog.printStackTrace(e);

      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), e.getMessage());


      return status;
    }
    catch (RSKSWException e)
    {
      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());


      return status;
    }

    /* Response 처리 */

    try
    {
      tmpbuf2 = readMessage();
    }
    catch (IOException e)
    {
      RSKSWLog.printStackTrace(e);

      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), e.getMessage());


      return status;
    }
    catch (RSKSWException e)
    {

      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());


      return status;
    }

    // The reply is turned into the next outgoing message, as cmpIssue2 does for issuance.
    len = KSNative.getInstance().cmpUpdate2(tmpbuf, tmpbuf2, tmpbuf2.length);

    if (len < 0)
    {

      status.put(ReqInfoBean.decrypt(""), len + "");
      status.put(KSPkcs5.decrypt(""), cmpErrMsg(len, ReqInfoBean.decrypt("")));


      return status;
    }

    tmpbuf2 = new byte[len];
    System.arraycopy(tmpbuf, 0, tmpbuf2, 0, len);

    try
    {
      writeMessage(tmpbuf2);
    }
    catch (IOException e)
    {
      RSKSWLog.printStackTrace(e);

      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());


      return status;
    }
    catch (RSKSWException e)
    {
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), e.getMessage());


      return status;
    }

    /* PKIMessage(Cert Rep) 수신 */
    try
    {
      tmpbuf2 = readMessage();
    }
    catch (IOException e)
    {
      RSKSWLog.printStackTrace(e);

      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());


      return status;
    }
    catch (RSKSWException e)
    {

      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), e.getMessage());


      return status;
    }

    // cmpUpdate3 handles the certificate reply and produces the confirmation.
    len = KSNative.getInstance().cmpUpdate3(tmpbuf, tmpbuf2, tmpbuf2.length);

    if (len < 0)
    {


      status.put(KSPkcs5.decrypt(""), len + "");
      status.put(ReqInfoBean.decrypt(""), cmpErrMsg(len, KSPkcs5.decrypt("")));


      return status;
    }

    /* CertConf 생성 후 전송 */
    tmpbuf2 = new byte[len];
    System.arraycopy(tmpbuf, 0, tmpbuf2, 0, len);
    try
    {
      writeMessage(tmpbuf2);
    }
    catch (IOException e)
    {
      RSKSWLog.printStackTrace(e);

      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), e.getMessage());


      return status;
    }
    catch (RSKSWException e)
    {
      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());


      return status;
    }

    // Finalising takes no reference code here. The result 1 or 2 selects the storage path below.
    len = KSNative.getInstance().cmpFinal();

    if (len < 0)
    {

      status.put(ReqInfoBean.decrypt(""), len + "");
      status.put(KSPkcs5.decrypt(""), cmpErrMsg(len, ReqInfoBean.decrypt("")));


      return status;
    }

    try
    {
      net.close();
    }
    catch (KSNetException e)
    {
      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));


      return status;
    }

    // 1 saves a certificate and key, and 2 also saves the key-management pair. Any other value is
    // logged and reported through errorResult.
    if (len == 1)
    {
      status = saveCert(context);
    }
    else if (len == 2)
    {
      status = saveKmCert(context);
    }
    else
    {
      RSKSWLog.e(KSPkcs5.decrypt(""), ReqInfoBean.decrypt("") + len);
      status = errorResult(len + "", cmpErrMsg(len, KSPkcs5.decrypt("")));
    }

    // The context is reset only after saving has read everything it needs from it.
    cmpInitCtx();

    String code = (String) status.get(KSPkcs5.decrypt(""));
    String message = (String) status.get(ReqInfoBean.decrypt(""));

    if (code == null || !code.equals(KSPkcs5.decrypt("")))
    {
      status.put(ReqInfoBean.decrypt(""), code);
      status.put(KSPkcs5.decrypt(""), message);
    }
    else
    {
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
    }

    return status;

  }

  /********************************************************************
  * 발급된 인증서 저장하기
  ********************************************************************/

  public Hashtable saveCert(Context context)
  {

    // Fetches the issued certificate and private key from the native context and stores them
    // through RSKSWCertManager. A null, empty or failed fetch stops the method before anything is
    // saved.
    Hashtable status = new Hashtable();

    try
    {
      // The certificate is checked before the key is requested, so the error reported always names
      // the first missing item.
      this.userCert = getUserCertFromServer();

      if (this.userCert == null || this.userCert.length == 0)
      {
        status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
        status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));

        return status;
      }
    }
    catch (RSKSWException e)
    {

      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), e.getMessage());
      return status;
    }

    try
    {
      this.key = getUserKeyFromServer();

      if (this.key == null || this.key.length == 0)
      {
        status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
        status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));

        return status;
      }
    }
    catch (RSKSWException e)
    {

      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());
      return status;
    }


    // The store happens only after both values are present and non-empty.
    try
    {
      //save certificate
      RSKSWCertManager.getInstance(context).saveCert(this.userCert, this.key);
    }
    catch (IOException e)
    {
      RSKSWLog.printStackTrace(e);

      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), e.getMessage());
      return status;
    }

    status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
    status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
    return status;
  }

  /********************************************************************
  * 새로운 외부 키를 이용하여 인증서 갱신
  ********************************************************************/

  public Hashtable updateWithExkeypair_init(
      byte[] newCert,
      byte[] newKey,
      String ipAddr,
      int portNo,
      int caType,
      int opt)
  {

    // Starts an external-key update: it validates the input, seeds the native context with the new
    // certificate and external key, and opens the connection. The caller then drives the messages
    // through sendPKIMessage and recvPKIMessage, and finishes with updateWithExkeypair_final. An
    // empty map means success.
    Hashtable status = new Hashtable();

    if (newCert == null)
    {
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));

      return status;
    }
    else if (newKey == null)
    {
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));

      return status;
    }
    else if (ipAddr.equals(""))
    {
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));

      return status;
    }

    new Integer(portNo);
    new Integer(caType);
    new Integer(opt);

    this.caType = caType;

    // No old certificate and no internal key are passed; newKey goes in the external-key argument
    // slot.
    int len = KSNative.getInstance().cmpUpdateInit(
        null,
        0,
        newCert,
        newCert.length,
        null,
        0,
        newKey,
        newKey.length,
        caType,
        opt);

    if (len < 0)
    {

      status.put(ReqInfoBean.decrypt(""), len + "");
      status.put(KSPkcs5.decrypt(""), cmpErrMsg(len, ReqInfoBean.decrypt("")));
    }

    // The connection stays open after return for the later send and receive calls.
    try
    {
      net = new KSNet(ipAddr, portNo);
    }
    catch (KSNetException e)
    {
      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());
    }

    return status;

  }

  /********************************************************************
  * 키메니지먼트 도메인용 인증서 멤버
  ********************************************************************/

  public byte[] getKmCertFromServer() throws RSKSWException
  {

    // Copies the key-management certificate out of the native context into an exact-size array. A
    // negative length becomes an exception.
    byte[] kmCert = null;
    byte[] buf = new byte[2048];

    int len = KSNative.getInstance().cmpGetKmCert(buf);

    if (len < 0)
    {
      throw new RSKSWException(len);
    }

    kmCert = new byte[len];
    System.arraycopy(buf, 0, kmCert, 0, len);
    return kmCert;
  }

  public Hashtable saveKmCert(Context context)
  {

    // Like saveCert, but it fetches four items in order (user certificate, key-management
    // certificate, user key, key-management key) and stores all four together. The first failure
    // returns at once.
    Hashtable status = new Hashtable();
    try
    {
      this.userCert = this.getUserCertFromServer();
      // Keeps a separate copy of the fetched certificate bytes in userCert.
      byte cl[] = new byte[this.userCert.length];
      System.arraycopy(this.userCert, 0, cl, 0, cl.length);
      this.userCert = cl;
    }
    catch (RSKSWException e)
    {

      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());

      return status;
    }

    try
    {
      this.kmCert = getKmCertFromServer();
    }
    catch (RSKSWException e)
    {

      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), e.getMessage());
      return status;
    }

    try
    {
      this.key = getUserKeyFromServer();
    }
    catch (RSKSWException e)
    {

      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());
      return status;
    }

    try
    {
      this.kmKey = getKmKeyFromServer();
    }
    catch (RSKSWException e)
    {


      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), e.getMessage());

      return status;
    }

    try
    {
      // All four values are saved in one call.
      RSKSWCertManager.getInstance(context).saveCert(this.userCert, this.key, this.kmCert, this.kmKey);
    }
    catch (IOException e)
    {
      RSKSWLog.printStackTrace(e);

      status.put(KSPkcs5.decrypt(""), ReqInfoBean.decrypt(""));
      status.put(KSPkcs5.decrypt(""), e.getMessage());

      return status;
    }

    status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
    status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
    return status;
  }

  public Hashtable updateWithExkeypair_final()
  {

    // Ends an external-key update: it finalises the native exchange, then closes the connection
    // opened by updateWithExkeypair_init. Unlike update, it does not save or reset the context.
    Hashtable status = new Hashtable();

    // A negative result is returned with the connection still open.
    int len = KSNative.getInstance().cmpFinal();

    if (len < 0)
    {


      status.put(KSPkcs5.decrypt(""), len + "");
      status.put(ReqInfoBean.decrypt(""), cmpErrMsg(len, KSPkcs5.decrypt("")));

      return status;
    }

    try
    {
      net.close();
    }
    catch (KSNetException e)
    {
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));
      status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));

      return status;
    }

    // The native result is appended to the status text, so a caller can tell, for example, 1 from
    // 2.
    status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt("") + len);
    status.put(ReqInfoBean.decrypt(""), KSPkcs5.decrypt(""));


    return status;
  }

  /********************************************************************
  * 기타 Method
  ********************************************************************/

  public byte[] getUserKeyFromServer() throws RSKSWException
  {

    // Returns the user private key held in the native context, copied out of a 2048-byte scratch
    // buffer.
    byte[] key = null;
    byte[] buf = new byte[2048];

    int len = KSNative.getInstance().cmpGetUserKey(buf);

    if (len < 0)
    {
      throw new RSKSWException(len);
    }

    key = new byte[len];
    System.arraycopy(buf, 0, key, 0, len);
    return key;
  }

  public void cmpSetPKIProtectionSign(byte[] signvalue, int signtype) throws RSKSWException
  {

    // Passes the computed protection signature and its type into the native context. A null
    // signvalue throws a NullPointerException when its length is read.
    KSNative.getInstance().cmp_setPKIProtectionSign(signvalue, signvalue.length, signtype);
  }

  /*
   * function name : getCmpError() 
   * description : CMP 라이브러리와 관련된 에러코드의 경우 그 에러 메시지
   * return값 :  에러 메시지의 문자열
   */

  public String getCmpError()
  {
    // The native code fills a fixed 1024-byte buffer. Unused bytes stay zero.
    byte[] errMsg = new byte[1024];
    String ret = null;

    KSNative.getInstance().cmpGetErrMsg(errMsg);

    try
    {
      // trim removes the trailing zero bytes along with whitespace, because String.trim strips all
      // characters up to U+0020.
      ret = new String(errMsg, ReqInfoBean.decrypt("")).trim();
    }
    catch (UnsupportedEncodingException e)
    {
      RSKSWLog.printStackTrace(e);
      return null;
    }

    return ret;
  }

  public String cmpErrMsg(int errNum, String format)
  {

    // For errors that RSKSWException classifies as CMP errors, the native code's own message text
    // is returned and format is ignored.
    if (RSKSWException.IS_RSKSW_CMP_ERR(errNum))
    {
      String ret = null;
      byte[] tmpbuf = new byte[1024];

      KSNative.getInstance().cmpGetErrMsg(tmpbuf);

      try
      {
        ret = new String(tmpbuf, KSPkcs5.decrypt("")).trim();
      }
      catch (UnsupportedEncodingException e)
      {
        RSKSWLog.printStackTrace(e);
        return null;
      }

      return ret;
    }
    else
    {
      // Other errors get a built message made of a prefix, the number, a separator and the
      // caller's context text, for example prefix + "-5" + separator + format.
      return ReqInfoBean.decrypt("") + Integer.toString(errNum) + KSPkcs5.decrypt("") + format;
    }
  }

  public byte[] getUserCertFromServer() throws RSKSWException
  {

    // Copies the issued user certificate out of the native context, or throws with the negative
    // native code.
    byte[] cert = null;
    byte[] buf = new byte[2048];

    int len = KSNative.getInstance().cmpGetUserCert(buf);

    if (len < 0)
    {
      throw new RSKSWException(len);
    }

    cert = new byte[len];
    System.arraycopy(buf, 0, cert, 0, len);
    return cert;
  }

  public byte[] getKmKeyFromServer() throws RSKSWException
  {

    // Copies the key-management private key out of the native context.
    byte[] kmKey = null;
    byte[] buf = new byte[2048];

    int len = KSNative.getInstance().cmpGetKmKey(buf);

    if (len < 0)
    {
      throw new RSKSWException(len);
    }

    kmKey = new byte[len];
    System.arraycopy(buf, 0, kmKey, 0, len);
    return kmKey;
  }

  public byte[] getCACertFromServer() throws RSKSWException
  {

    byte[] kmKey = null;
    byte[] buf = new byte[2048];

    int len = KSNative.getInstance().cmpGetKmKey(buf);

    if (len < 0)
    {
      throw new RSKSWException(len);
    }

    kmKey = new byte[len];
    System.arraycopy(buf, 0, kmKey, 0, len);
    return kmKey;

  }

  public byte[] random4Exkey()
  {

    // The native code fills exactly 20 bytes of random data. The caller gets the same array back.
    byte[] random = new byte[20];
    KSNative.getInstance().cmpGetRandom4Exkey(random);

    return random;
  }

  public void cmpInitCtx()
  {
    // Clears the native CMP context. After this call, the getters that read from the server
    // context no longer see the last exchange.
    KSNative.getInstance().cmpInitCtx();
  }

  /*  end application/pkixcmp */

  public static int BIO = 0x1000, BIO_FINGERPRINT = 0x1020, DEFAULT = 0;

} /** END OF CLASS KSCmp **/
