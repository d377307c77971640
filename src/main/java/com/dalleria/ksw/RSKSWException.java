/*
 * Defines a checked exception that carries an integer error code and an optional text message,
 * together with a table of error code constants grouped by subsystem between -8000 and -8999. The
 * message field decides how getMessage answers. Null falls back to Throwable's own message, and
 * non-empty text is returned as it is. Empty text makes getMessage build a description from
 * errorCode through the RSKSWUtils translator, plus a reflective scan of this class's fields for
 * codes outside a fixed list. error2json serializes the raw code and message field into a JSON
 * string without any translation.
 */
package com.dalleria.ksw;

import com.dalleria.crypto.KSPkcs5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built from a code, a message, both, or a cause. The constructors set errorCode and
 * message, and getMessage and error2json only read them.
 */
public class RSKSWException extends java.lang.Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Empty by default, and the empty string is what makes getMessage derive text from errorCode.
	 * Null, set by the cause constructor or by a null String argument, means defer to Throwable's
	 * message. Any other text is returned instead of the code-based description.
	 */
	protected String message = "";

	/**
	 * Public and mutable, so callers may change it after construction. The default 0 equals
	 * RSKSW_SUCCESS, which error2json leaves out, and it stays 0 when only a message or cause is
	 * given.
	 */
	public int errorCode					= 0;
	
	// ErrorDetail for JSON
	public static final int RSKSW_SUCCESS                                   = 0;
	/**
	 * Generic failure code and base of the general block. The specific general codes count down
	 * from -8001 with gaps between groups, for example -8013 jumps to -8021.
	 */
	public static final int RSKSW_ERR                                       = -8000;
	public static final int RSKSW_ERR_MALLOC_FAILED                         = -8001;
	public static final int RSKSW_ERR_INVALID_INPUT                         = -8002;
	public static final int RSKSW_ERR_GET_UNIQUE_ID_FAILED                  = -8003;
	public static final int RSKSW_ERR_CRYPTO_FILE_NOT_EXIST                 = -8004;
	public static final int RSKSW_ERR_GETLIBPATH_FAILED                     = -8005;
	public static final int RSKSW_ERR_LIBPATH_TOO_LONG                      = -8006;
	public static final int RSKSW_ERR_SELFTEST_FAILED                       = -8007;
	public static final int RSKSW_ERR_BUFFER_OVERFLOW                       = -8008;
	public static final int RSKSW_ERR_IO                                    = -8009;
	public static final int RSKSW_ERR_LICENSE_CHECK_FAILED                  = -8010;
	public static final int RSKSW_ERR_LICENSE_DBLCHECK_FAILED               = -8011;
	public static final int RSKSW_ERR_LICENSE_WRONG_OPTIONS                 = -8012;
	public static final int RSKSW_ERR_LICENSE_NOTALLOWED_FUNC               = -8013;
	public static final int RSKSW_ERR_LOAD_CRYPTO_FAILED                    = -8021;
	public static final int RSKSW_ERR_LOAD_KSWJNI_FAILED                    = -8022;
	public static final int RSKSW_ERR_SELFTEST_CRYPTO_FAILED                = -8023;
	public static final int RSKSW_ERR_SELFTEST_KSWJNI_FAILED                = -8024;
	public static final int RSKSW_ERR_EXECUTE_CRYPTO_FAILED                 = -8025;
	
	/**
	 * Certificate and key storage codes are declared out of numeric order (-8041, -8042, -8061,
	 * -8062, -8051, -8054, -8052, -8053), so look a code up by value rather than by position.
	 */
	public static final int RSKSW_ERR_INVALID_CERT                          = -8041;
	public static final int RSKSW_ERR_INVALID_KEY                           = -8042;
	public static final int RSKSW_ERR_GET_PHONENUM_FAILED                   = -8061;
	public static final int RSKSW_ERR_GET_CERTLIST_FAILED                   = -8062;
	public static final int RSKSW_ERR_SAVE_CERT_FAILED                      = -8051;
	public static final int RSKSW_ERR_UPDATE_CERT_FAILED                    = -8054;
	public static final int RSKSW_ERR_DELETE_CERT_FAILED                    = -8052;
	public static final int RSKSW_ERR_DELETE_KEY_FAILED                     = -8053;
	/**
	 * Numerically this falls inside the -85xx wrap block further down, next to -8501 and -8502.
	 */
	public static final int RSKSW_ERR_GET_VIDRANDOM_FAILED                  = -8503;

	/**
	 * Biometric key codes form one contiguous run, from -8071 to -8079.
	 */
	public static final int RSKSW_ERR_BIO_E1_IS_NULL                        = -8071;
	public static final int RSKSW_ERR_BIO_FAIL_TO_SAVE_E1                   = -8072;
	public static final int RSKSW_ERR_BIO_FAIL_TO_DELETE_E1                 = -8073;
	public static final int RSKSW_ERR_BIO_GET_RAND_FAIL                     = -8074;
	public static final int RSKSW_ERR_BIO_INVALID_E1                        = -8075;
	public static final int RSKSW_ERR_BIO_NOT_SUPPORTED_IN_DEFAULT_KEY_TYPE = -8076;
	public static final int RSKSW_ERR_BIO_SHOULD_LEFT_1KEY                  = -8077;
	public static final int RSKSW_ERR_BIO_NONEXIST_KEYTYPE                  = -8078;
	public static final int RSKSW_ERR_BIO_SHOULD_LEFT_DEFAULT_KEY           = -8079;

	/**
	 * Socket codes cover -8031 to -8040 but are declared out of numeric order.
	 */
	public static final int RSKSW_ERR_SOCK_CREATE_FAILED					= -8032;
	public static final int RSKSW_ERR_SOCK_GETADDR_FAILED					= -8031;
	public static final int RSKSW_ERR_SOCK_CONNECT_FAILED					= -8033;
	public static final int RSKSW_ERR_SOCK_SETFD_FAILED                     = -8037;
	public static final int RSKSW_ERR_SOCK_SELECT_FAILED                    = -8036;
	public static final int RSKSW_ERR_SOCK_TIMEOUT							= -8034;
	public static final int RSKSW_ERR_SOCK_GETSOCKOPT_FAILED				= -8035;
	public static final int RSKSW_ERR_SOCK_BUFFER_OVERFLOW					= -8040;
	public static final int RSKSW_ERR_SOCK_RECV_FAILED                      = -8038;
	public static final int RSKSW_ERR_SOCK_SEND_FAILED                      = -8039;

	/**
	 * Numerically this also belongs to the -85xx wrap block, beside -8503 to -8505.
	 */
	public static final int RSKSW_ERR_GET_RANDOM_FAILED 					= -8506; //get random failed
	
	//pkcs#1
	public final static int RSKSW_ERR_PKCS1									= -8100; 

	/**
	 * Each standard's block has a base value ending in 0, here -8100, followed by specific codes
	 * counting down from the base minus 1.
	 */
	public final static int RSKSW_ERR_PKCS1_TOO_LARGE_INTEGER					= -8101;
	public final static int RSKSW_ERR_PKCS1_WRONG_KEY_TYPE						= -8102;
	
	//PKCS#5
	public final static int RSKSW_ERR_PKCS5										= -8120;
	
	public final static int RSKSW_ERR_PKCS5_NOT_SUPPORTED_ALGID                 = -8121; //not supported algid
	public final static int RSKSW_ERR_PKCS5_INVALID_DERTYPE                     = -8122;//invalid der type byte
	public final static int RSKSW_ERR_PKCS5_INVALID_PADDING                     = -8123;//invalid padding 
	
	//PKCS#7
	public final static int RSKSW_ERR_PKCS7										= -8140;
	
	public final static int RSKSW_ERR_PKCS7_NOT_SUPPORTED_ALGID                 = -8141; //not supported algid
	public final static int RSKSW_ERR_PKCS7_INVALID_CERT                        = -8142;//invalid certificate

	//PKCS#8
	public final static int RSKSW_ERR_PKCS8										= -8160; 
	
	public final static int RSKSW_ERR_PKCS8_NOT_SUPPORTED_OID					= -8161;
	public final static int RSKSW_ERR_PKCS8_OID_NOT_EXIST                       = -8162;

	//PKCS#10
	public final static int RSKSW_ERR_PKCS10									= -8180; 
	
	public final static int RSKSW_ERR_PKCS10_INVALID_INPUT                      = -8181;
	public final static int RSKSW_ERR_PKCS10_INVALID_OPTVAL                     = -8182;
	public final static int RSKSW_ERR_PKCS10_WRONG_KEY_SIZE                     = -8183;
	public final static int RSKSW_ERR_PKCS10_OID_NOT_EXIST                      = -8184;
	public final static int RSKSW_ERR_PKCS10_NOT_SUPPORTED_OID                   = -8185;
	
	//ASN.1::DER
	public final static int RSKSW_ERR_DER 										= -8200; //ASN.1::DER error
	
	public final static int RSKSW_ERR_DER_INVALID_TAG                           = -8201;
	public final static int RSKSW_ERR_DER_INVALID_LENGTH                        = -8202;
	
	//ASN.1
	public final static int RSKSW_ERR_ASN1 										= -8210; //ASN.1 error
	
	public final static int RSKSW_ERR_ASN1_BAD_LENGTH                           = -8211;
	public final static int RSKSW_ERR_ASN1_BAD_DATA                             = -8212;
	
	//X.509
	public final static int RSKSW_ERR_X509 										= -8220; 
	
	/**
	 * The X.509 specific codes skip -8221, -8222 and -8224.
	 */
	public final static int RSKSW_ERR_X509_INVALID_INPUT                        = -8223;
	public final static int RSKSW_ERR_X509_UNSUPPORTED_CERT                     = -8225;
	public final static int RSKSW_ERR_X509_DECODE_ERROR                         = -8226;

	//SYM
	public final static int RSKSW_ERR_SYM										= -8300;
	public final static int RSKSW_ERR_SYM_DEC_FAILED							= -8301;
    public final static int RSKSW_ERR_SYM_WRONG_PADDING                         = -8302;

	// KCDSA
	public final static int RSKSW_ERR_KCDSA_INVALID_PARAM						= -8361;
	public final static int RSKSW_ERR_KCDSA_INVALID_INPUT						= -8362;
	public final static int RSKSW_ERR_KCDSA_INVALID_PUBKEY						= -8363;
	public final static int RSKSW_ERR_KCDSA_INVALID_KEYPAIR						= -8364;
    public final static int RSKSW_ERR_KCDSA_INVALID_SIGNATURE					= -8365;
	
	//ASYM
	public final static int RSKSW_ERR_ASYM										= -8350;
	public final static int RSKSW_ERR_SIGN_FAILED								= -8351;
	public final static int RSKSW_ERR_ENVELOPE_FAILED							= -8352;

    //io message
    public final static int RSKSW_ERR_INVALID_RSSECDATA                         = -8921;
    public final static int RSKSW_ERR_MTRANKEY_RANDOM_IS_NULL                   = -8922;
    public final static int RSKSW_ERR_MTRANKEY_DECRYPT_FAILED                   = -8923;
	
	//wrap
	public final static int RSKSW_ERR_WRAP										= -8500; 
	/**
	 * Wrong-password code; getMessage sends it through the translator only, without the reflective
	 * name lookup.
	 */
	public final static int RSKSW_ERR_INVALID_PASSWORD                          = -8501;
	public final static int RSKSW_ERR_CHANGE_PASSWORD_FAILED                    = -8502;


	/**
	 * Together with -8504 below, this sits in the -85xx wrap block numerically. Both are in
	 * getMessage's translator-only list.
	 */
	public final static int RSKSW_ERR_CRL_VERIFY_FAILED                         = -8505;
	public final static int RSKSW_ERR_SELF_VERIFY_FAILED                        = -8504;

	//password
	public final static int RSKSW_ERR_PWD_SAME_OLD_N_NEW                        = -8910;
	/**
	 * Password policy codes run from -8910 to -8915. All of them except the -8910 same-old-and-new
	 * code are in getMessage's translator-only list.
	 */
	public final static int RSKSW_ERR_PWD_SHORT_LENGTH                          = -8911;
	public final static int RSKSW_ERR_PWD_NO_ALPHABET                           = -8912;
	public final static int RSKSW_ERR_PWD_NO_NUMERIC                            = -8913;
	public final static int RSKSW_ERR_PWD_NO_SPECIAL_CHAR                       = -8914;
	public final static int RSKSW_ERR_PWD_UNAVAILABLE_CHAR                      = -8915;
	
	//Utils
    public final static int RSKSW_ERR_UTIL                                      = -8900;
    /**
     * Encoding helper codes count down from the utils base -8900 to -8907.
     */
    public final static int RSKSW_ERR_BASE64_INVALID_FORMAT                     = -8901;
    public final static int RSKSW_ERR_BASE64_ENCODE_FAIL                        = -8902;
    public final static int RSKSW_ERR_BASE64_DECODE_FAIL                        = -8903;
    public final static int RSKSW_ERR_HEX_INVALID_FORMAT                        = -8904;
    public final static int RSKSW_ERR_HEX_ENCODE_FAIL                           = -8905;
    public final static int RSKSW_ERR_HEX_DECODE_FAIL                           = -8906;
    public final static int RSKSW_ERR_UTIL_NOT_SUPPORTED_ENCODING               = -8907;
	
	//token
	public final static int CERT_SIZE_MAX										= 2048;  //max certificate size , using in reading
	/**
	 * Like CERT_SIZE_MAX above, this is a positive size limit and not an error code. Since every
	 * error code is negative, neither size can be mistaken for one.
	 */
	public final static int MAX_PATH_LEN										= 64;	    // max path length
	
	
	//fincert
	public final static int RSKSW_ERR_FINCERT									= -8600;
	/**
	 * Fincert codes use the base -8600 with specific codes -8601 and -8602.
	 */
	public final static int RSKSW_ERR_FINCERT_INVALID_PARAM                     = -8601;
	public final static int RSKSW_ERR_FINCERT_INVALID_JSON_FORMAT               = -8602;
	
	//cmp
	public static final int RSKSW_ERR_CMP                                       = -8700;
	/**
	 * These are the codes IS_RSKSW_CMP_ERR reports as CMP errors. -8712 and -8735 to -8750 have no
	 * constant, and -8799 closes the block.
	 */
	public static final int RSKSW_ERR_CMP_INVALID_TYPE                          = -8701;
	public static final int RSKSW_ERR_CMP_ERRBUF_OVERFLOW                       = -8702;
	public static final int RSKSW_ERR_CMP_INVALID_TAG                           = -8703;
	public static final int RSKSW_ERR_CMP_INVALID_LENGTH                        = -8704;
	public static final int RSKSW_ERR_CMP_SIGN_FAILED                           = -8705;
	public static final int RSKSW_ERR_CMP_CLNTNONCE_MISMATCH                    = -8706;
	public static final int RSKSW_ERR_CMP_SRVRNONCE_MISMATCH                    = -8707;
	public static final int RSKSW_ERR_CMP_INVALID_CONTEXT                       = -8708;
	public static final int RSKSW_ERR_CMP_INVALID_CERTMEM                       = -8709;
	public static final int RSKSW_ERR_CMP_INVALID_CERTREQID                     = -8710;
	public static final int RSKSW_ERR_CMP_MSG_NOT_SUPPORTED                     = -8711;
	public static final int RSKSW_ERR_CMP_INVALID_STATUS                        = -8713;
	public static final int RSKSW_ERR_CMP_CONNECT_FAIL                          = -8714;
	public static final int RSKSW_ERR_CMP_SEND_FAIL                             = -8715;
	public static final int RSKSW_ERR_CMP_RECV_FAIL                             = -8716;
	public static final int RSKSW_ERR_CMP_KEYGENERATE_FAIL                      = -8717;
	public static final int RSKSW_ERR_CMP_PUBKEYENCODE_FAIL                     = -8718;
	public static final int RSKSW_ERR_CMP_PUBKEYDECODE_FAIL                     = -8719;
	public static final int RSKSW_ERR_CMP_PRIKEYENCODE_FAIL                     = -8720;
	public static final int RSKSW_ERR_CMP_EME_ENCRYPT_FAIL                      = -8721;
	public static final int RSKSW_ERR_CMP_TBSCERTDECODE_FAIL                    = -8722;
	public static final int RSKSW_ERR_CMP_USERCERTOPEN_FAIL                     = -8723;
	public static final int RSKSW_ERR_CMP_CACERTOPEN_FAIL                       = -8724;
	public static final int RSKSW_ERR_CMP_PRIKEYDECODE_FAIL                     = -8725;
	public static final int RSKSW_ERR_CMP_SIGN_FAIL                             = -8726;
	public static final int RSKSW_ERR_CMP_DESCBC_FAIL                           = -8727;
	public static final int RSKSW_ERR_CMP_INVALID_OPTMSG                        = -8728;
	public static final int RSKSW_ERR_CMP_INVALID_OPTVAL                        = -8729;
	public static final int RSKSW_ERR_CMP_BLOCKENCRYPT_FAIL                     = -8730;
	public static final int RSKSW_ERR_CMP_BLOCKDECRYPT_FAIL                     = -8731;
	public static final int RSKSW_ERR_CMP_CIPHERINIT_FAIL                       = -8732;
	public static final int RSKSW_ERR_CMP_CIPHERUPDATE_FAIL                     = -8733;
	public static final int RSKSW_ERR_CMP_CIPHERFINAL_FAIL                      = -8734;
	public static final int RSKSW_ERR_CMP_NONEXIST_USERCERT                     = -8751;
	public static final int RSKSW_ERR_CMP_NONEXIST_USERKEY                      = -8752;
	public static final int RSKSW_ERR_CMP_NONEXIST_KMCERT                       = -8753;
	public static final int RSKSW_ERR_CMP_NONEXIST_KMKEY                        = -8754;
	public static final int RSKSW_ERR_CMP_PKIERROR                              = -8799;

	//che
	public static final int RSKSW_ERR_CHE                                       = -8800;
	/**
	 * Server and chain codes of the che block, counting down from the base -8800. Values -8807 to
	 * -8810 and -8816 to -8819 have no constant.
	 */
	public static final int RSKSW_ERR_CHE_INVALID_SERVERCERT                    = -8801;
	public static final int RSKSW_ERR_CHE_SERVERCERT_EXPIRED                    = -8802;
	public static final int RSKSW_ERR_CHE_CACERT_EXPIRED                        = -8803;
	public static final int RSKSW_ERR_CHE_SERVERCERT_UPDATE                     = -8804;
	public static final int RSKSW_ERR_CHE_BAD_MAC                               = -8805;
	public static final int RSKSW_ERR_CHE_CHAINVERIFY_FAIL                      = -8806;
	public static final int RSKSW_ERR_CHE_INVALID_SID                           = -8811;
	public static final int RSKSW_ERR_CHE_INVALID_KEY                           = -8812;
	public static final int RSKSW_ERR_CHE_INVALID_IV                            = -8813;
	public static final int RSKSW_ERR_CHE_INVALID_MAC                           = -8814;
	public static final int RSKSW_ERR_CHE_GETSID_FAILED                         = -8815;
	public static final int RSKSW_ERR_CHE_INVALID_FORMAT                        = -8820;

	//QRRELAY
	public static final int RSKSW_ERR_QRRELAY                                   = -8820;
	/**
	 * QRRELAY codes are declared out of numeric order, and -8821 has no constant.
	 */
	public static final int RSKSW_ERR_QRRELAY_CAMERA_NOTEXIST                   = -8822;
	public static final int RSKSW_ERR_QRRELAY_WRONG_QRCODE                      = -8823;
	public static final int RSKSW_ERR_QRRELAY_BACK_TO_PREV_STATE                = -8824;
	public static final int RSKSW_ERR_QRRELAY_FAILTOCOMM                        = -8825;
	public static final int RSKSW_ERR_QRRELAY_WRONG_DOMAIN                      = -8827;
	public static final int RSKSW_ERR_QRRELAY_TIMEOUT                           = -8828;
	public static final int RSKSW_ERR_QRRELAY_NOT_TRUSTED_SVR                   = -8829;
	public static final int RSKSW_ERR_QRRELAY_WRONG_CACERT                      = -8830;
	public static final int RSKSW_ERR_QRRELAY_GET_KEYSTORE_FAILED               = -8836;
	public static final int RSKSW_ERR_QRRELAY_NOT_SUPPORTED_ENCODING            = -8835;
	public static final int RSKSW_ERR_QRRELAY_NOT_SUPPORTED_KEYSOTRE            = -8837;
	public static final int RSKSW_ERR_QRRELAY_WRONG_SVRCERT                     = -8826;

	//ICRP
	public static final int RSKSW_ERR_ICRP                                       = -8840;
	/**
	 * Import codes -8841 to -8844 mirror export codes -8845 to -8848, ending with the decrypt
	 * failure -8849.
	 */
	public static final int RSKSW_ERR_ICRP_IMPORT_INVALID_CERT                   = -8841;
	public static final int RSKSW_ERR_ICRP_IMPORT_INVALID_KEY                    = -8842;
	public static final int RSKSW_ERR_ICRP_IMPORT_INVALID_KMCERT                 = -8843;
	public static final int RSKSW_ERR_ICRP_IMPORT_INVALID_KMKEY                  = -8844;
	public static final int RSKSW_ERR_ICRP_EXPORT_INVALID_CERT                   = -8845;
	public static final int RSKSW_ERR_ICRP_EXPORT_INVALID_KEY                    = -8846;
	public static final int RSKSW_ERR_ICRP_EXPORT_INVALID_KMCERT                 = -8847;
	public static final int RSKSW_ERR_ICRP_EXPORT_INVALID_KMKEY                  = -8848;
	public static final int RSKSW_ERR_ICRP_EXPORT_FAIL_TO_DECRYPT                = -8849;


	//file module
    public final static int RSKSW_ERR_FM                                        = -8860;
    /**
     * File module codes run contiguously from -8861 to -8870 below the base -8860.
     */
    public final static int RSKSW_ERR_FM_FILE_READ_FAIL                         = -8861;
    public final static int RSKSW_ERR_FM_FILE_NOTFOUND                          = -8862;
    public final static int RSKSW_ERR_FM_WRONG_HEADER_LENGTH                    = -8863;
    public final static int RSKSW_ERR_FM_WRONG_HEADER_TYPE                      = -8864;
    public final static int RSKSW_ERR_FM_WRONG_HASH                             = -8865;
    public final static int RSKSW_ERR_FM_ENCRYPT_FAIL                           = -8866;
    public final static int RSKSW_ERR_FM_DECRYPT_FAIL                           = -8867;
    public final static int RSKSW_ERR_FM_FILE_IO_FAIL                           = -8868;
    public final static int RSKSW_ERR_FM_EMPTY_FILE                             = -8869;
    public final static int RSKSW_ERR_FM_INVALID_PADDING                        = -8870;

    // android
    public final static int RSKSW_ERR_ANDROID                                   = -8950;
    /**
     * Android block with base -8950; only the permission-denial code -8951 is defined.
     */
    public final static int RSKSW_ERR_ANDROID_PERM_DENIAL = -8951;

	/**
	 * Both bounds are exclusive, so only -8701 to -8799 qualify. For example, -8799 gives true,
	 * while the bases -8700 and -8800 give false. The check is pure arithmetic on the value and
	 * does not look at which constants exist.
	 */
	public static final boolean IS_RSKSW_CMP_ERR(int code) {
		return code < RSKSW_ERR_CMP && code > RSKSW_ERR_CHE;
	}
	
	/**
	 * Leaves errorCode at 0 and message empty. getMessage therefore takes the translator path for
	 * code 0, which reaches the default branch.
	 */
	public RSKSWException(){
		super();
	}
	
	/**
	 * Throwable's own message stays null here, but the message field is still empty, so getMessage
	 * builds text from this code.
	 */
	public RSKSWException(int err){
		this.errorCode = err;
	}

	/**
	 * Stores the text both in Throwable and in the field. A null s makes getMessage return
	 * Throwable's null message, and an empty s falls through to the code-based path with errorCode
	 * 0.
	 */
	public RSKSWException(String s){
        super(s);
        message = s;
    }

    /**
     * Setting message to null routes getMessage to Throwable, which reports the cause's toString
     * when the cause is non-null. errorCode stays 0.
     */
    public RSKSWException(Throwable throwable){
        super(throwable);
        message = null;
    }

    /**
     * Chains to the String constructor first, so message ends up equal to the text and only then
     * is the code stored. A non-empty text therefore hides the translated code text in getMessage,
     * but error2json still emits both.
     */
    public RSKSWException(int err, String message){
        this(message);
        this.errorCode = err;
    }

    @Override
    public String getMessage() {
        // Only a null field reaches Throwable's message, which means the cause or String
        // constructors with their respective inputs.
        if (message == null) return super.getMessage();
        // Explicit text wins. For example, new RSKSWException(-8501, "x").getMessage() returns "x"
        // with no translation and no code suffix.
        if (message.length() > 0) return this.message;

        String errStr = "";
        // Both branches start from the same translator call. The listed codes stop there, while
        // every other code, including 0, also goes through the reflective name lookup below.
        switch (errorCode) {
        case RSKSW_ERR_INVALID_PASSWORD:
        case RSKSW_ERR_PWD_SHORT_LENGTH:
        case RSKSW_ERR_PWD_NO_NUMERIC:
        case RSKSW_ERR_PWD_UNAVAILABLE_CHAR:
        case RSKSW_ERR_PWD_NO_SPECIAL_CHAR:
        case RSKSW_ERR_PWD_NO_ALPHABET:
        case RSKSW_ERR_SELF_VERIFY_FAILED:
        case RSKSW_ERR_GET_RANDOM_FAILED:
        case RSKSW_ERR_CRL_VERIFY_FAILED:
        case RSKSW_ERR_CHANGE_PASSWORD_FAILED:
        case RSKSW_ERR_GET_VIDRANDOM_FAILED:
        case RSKSW_ERR_DELETE_KEY_FAILED:
        case RSKSW_ERR_DELETE_CERT_FAILED:
        case RSKSW_ERR_CMP_CONNECT_FAIL:
        case RSKSW_ERR_PKCS7_NOT_SUPPORTED_ALGID:
        case RSKSW_ERR_ENVELOPE_FAILED:
        case RSKSW_ERR_SIGN_FAILED:
        case RSKSW_ERR_BUFFER_OVERFLOW:
        // The generic -8000 code ends the translator-only list.
        case RSKSW_ERR:
            errStr = RSKSWUtils.getTranslator().TranslateKSExceptionErrorMessage(errorCode);
            break;
        default:
            // This translated text is the fallback that the lookup below may overwrite with a
            // field name.
            errStr = RSKSWUtils.getTranslator().TranslateKSExceptionErrorMessage(errorCode);

            // prefer the name of the constant holding this error code, if one matches
            java.lang.reflect.Field[] arr = RSKSWException.class.getDeclaredFields();
            // The scan covers every declared field, including non-int ones such as message and
            // serialVersionUID. Calling getInt on those throws IllegalArgumentException, which is
            // swallowed so the loop moves on.
            for(java.lang.reflect.Field iter : arr){
                if (iter != null){
                    try {
                        // Field names are unique, so only the single field whose name equals the
                        // KSPkcs5 string can ever be chosen, and only when its value equals
                        // errorCode. getInt ignores the instance argument for these static fields.
                        if (KSPkcs5.getString("").equals(iter.getName())  
                                && (iter.getInt(this) == errorCode)) {
                            // The constant's name replaces the translated text, and the loop stops
                            // at this first match.
                            errStr = iter.getName();
                            break;
                        }
                    } catch (IllegalArgumentException e) {
                    } catch (IllegalAccessException e) {
                    }
                }
            }
            // When no field matched, errStr keeps the translator's text from above.
            break;
        }

        // The result is the description, a separator from RSKSWSidManager, the decimal code, and a
        // suffix from KSPkcs5. For errorCode -8501, the middle part is "-8501". The code is
        // appended even when errStr is empty.
        return errStr + RSKSWSidManager.getString("")  + String.valueOf(errorCode) + KSPkcs5.getString("");
    }

    /**
     * Builds the JSON from the raw fields instead of getMessage, so no translation or reflective
     * lookup takes place here.
     */
    public String error2json() {
        JSONObject obj = new JSONObject();

        try {
            // Logs the code and then the raw message through RSKSWLog.d. String concatenation
            // turns a null message into the text "null" instead of failing.
            RSKSWLog.d(RSKSWSidManager.getString(""), KSPkcs5.getString("") + errorCode) ;
            RSKSWLog.d(RSKSWSidManager.getString(""), KSPkcs5.getString("") + message) ;
            // A success code of 0 is left out, so an exception built from a message alone produces
            // an object without the code key.
            if(errorCode != RSKSW_SUCCESS) obj.put(RSKSWSidManager.getString(""), errorCode);
            // Because this reads the field, an exception built from a code alone serializes an
            // empty message string rather than translated text. A null message, as after the cause
            // constructor, drops the key entirely.
            if(message != null) obj.put(KSPkcs5.getString(""), message);
        } catch (JSONException e) {
            // A JSONException is logged and swallowed. Any keys already put are still serialized
            // below, so the caller always gets a string back.
            RSKSWLog.printStackTrace(e);
        }
        
        // The final object text is logged before it is returned, using the same tag source as the
        // earlier debug lines.
        RSKSWLog.d(RSKSWSidManager.getString(""), KSPkcs5.getString("") + obj.toString()); 
        
        // With code 0 and a null message, this returns the empty object {}.
        return obj.toString();
    }

}
