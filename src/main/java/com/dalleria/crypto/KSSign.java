package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWCertificate;
import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWSidManager;
import com.dalleria.ksw.RSKSWUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>건별 서명 부분을 위한 클래스로 다양한 파라미터별 서명을 수행하기 위한 정적 메소드를 포함한다.</p>
 */
public final class KSSign {

	/** SHA1 + PKCS1Padding */
    public static final int SIGN_ALGID_SHA1RSA				= 2;
    /** SHA256 + PKCS1Padding Padding */
    public static final int SIGN_ALGID_SHA256RSA			= 20;
    /** SHA1 + KCDSA */
    public static final int SIGN_ALGID_SHA1KCDSA			= 6;
    /** SHA256 + KCDSA */
    public static final int SIGN_ALGID_SHA256KCDSA			= 9;
    
    /**
	 * <p>입력된 평문데이터에 대해 전자서명을 한다.</p>
	 * 
	 * @param cert 사용자 인증서
	 * @param plain 평문
	 * @param encryptedPriKey 개인키 복호화에 사용되는 값
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
    public static byte[] cmsSign(RSKSWCertificate cert, byte[] plain, byte[] encryptedPriKey) throws RSKSWException {
    	byte[] dst = new byte[plain.length + 0x1000];

    	KSPkcs8Util util = new KSPkcs8Util();
    	byte[] keyData = cert.getKeyData();
    	if ( keyData == null ) throw new RSKSWException( RSKSWException.RSKSW_ERR_BIO_NONEXIST_KEYTYPE );
    	byte[] priKey = util.getDecryptedPrivateKey( keyData, encryptedPriKey );
    	
    	int ret = KSNative.getInstance().CMSSign(dst, plain, cert.getCertData(), priKey);
    	
    	Arrays.fill( priKey, (byte)0 );
        if ( ret < 0 ) throw new RSKSWException( ret );
    	
        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);
        
        return result;
    }
    
    /**
	 * <p>입력된 평문데이터에 대해 전자서명을 한다.</p>
	 *
	 * @param cert 사용자 인증서
	 * @param plain 평문
	 * @param encryptedPriKey 개인키 복호화에 사용되는 값
	 * @param crlData CRL 데이터
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
    public static byte[] cmsSign(RSKSWCertificate cert, byte[] plain, byte[] encryptedPriKey, byte[] crlData) throws RSKSWException {
    	byte[] dst = new byte[plain.length + 0x1000];

    	KSPkcs8Util util = new KSPkcs8Util();
    	byte[] keyData = cert.getKeyData();
    	if ( keyData == null ) throw new RSKSWException( RSKSWException.RSKSW_ERR_BIO_NONEXIST_KEYTYPE );
    	byte[] priKey = util.getDecryptedPrivateKey( keyData, encryptedPriKey );

    	int ret = KSNative.getInstance().CMSSign(dst, plain, cert.getCertData(), priKey, crlData);

    	Arrays.fill( priKey, (byte)0 );
        if ( ret < 0 ) throw new RSKSWException( ret );

        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);

        return result;
    }

    /**
	 * <p>입력된 평문데이터에 대해 SignedData에 대한 전자서명을 한다.</p>
	 * 
	 * @param cert 사용자 인증서
	 * @param plain 평문
	 * @param encryptedPriKey 개인키 복호화에 사용되는 값
	 * @param CACert CA 인증서
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
    public static byte[] cmsSignedData(RSKSWCertificate cert, byte[] plain, byte[] encryptedPriKey, byte[] CACert) throws RSKSWException {
    	byte[] dst = new byte[plain.length + 0x1000];

    	KSPkcs8Util util = new KSPkcs8Util();
		byte[] keyData = cert.getKeyData();
    	if ( keyData == null ) throw new RSKSWException( RSKSWException.RSKSW_ERR_BIO_NONEXIST_KEYTYPE );
    	byte[] priKey = util.getDecryptedPrivateKey( keyData, encryptedPriKey );
    	
    	int ret = KSNative.getInstance().CMSSignedData(dst, plain, cert.getCertData(), priKey, CACert);
    	
    	Arrays.fill( priKey, (byte)0 );
        if ( ret < 0 ) throw new RSKSWException( ret );
    	
        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);
        
        return result;
    }

    /**
	 * <p>입력된 평문데이터에 대해 전자서명을 한다.</p>
	 * 
	 * @param plain 평문
	 * @param cert 사용자 인증서
	 * @param decryptedPriKey 복호화된 개인키
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
    public static byte[] cmsSign(byte[] plain, byte[] cert, byte[] decryptedPriKey) throws RSKSWException {		
    	byte[] dst = new byte[plain.length + 0x1000];
    	
    	int ret = KSNative.getInstance().CMSSign(dst, plain, cert, decryptedPriKey);
    	
        if ( ret < 0 ) throw new RSKSWException( ret );
    	
        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);
        
        return result;
    }
    
    /**
	 * <p>입력된 평문데이터에 대해 전자서명을 한다.</p>
	 * 
	 * @param cert 사용자 인증서
	 * @param plain 평문
	 * @param encryptedPriKey 개인키 복호화에 사용되는 값
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
    public static byte[] gpkiSign(RSKSWCertificate cert, byte[] plain, byte[] encryptedPriKey) throws RSKSWException {
    	byte[] dst = new byte[plain.length + 0x1000];

    	byte[] verify = cert.getCertData();
    	byte[] priKey = cert.getKeyData();

    	KSPkcs8Util util = new KSPkcs8Util();
    	byte[] decPriKey = util.getDecryptedPrivateKey( priKey, encryptedPriKey );

    	KSNative native_ = KSNative.getInstance();
    	int ret = native_.GpkiBriefSign(dst, plain, plain.length, verify, verify.length, decPriKey, decPriKey.length, native_.getSignAlg( verify ) );
    	
    	Arrays.fill( decPriKey, (byte)0 );
        if ( ret < 0 ) throw new RSKSWException( ret );
    	
        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);
        
        return result;
    }

	/**
	 * <p>분리서명을 위한 메소드이다.</p>
	 * 
	 * @param cert 사용자 인증서
	 * @param plain 평문
	 * @param encryptedPriKey 개인키 복호화에 사용되는 값
	 * @param CACert CA 인증서
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 * */
	public static byte[] cmsSignDetached( RSKSWCertificate cert, byte[] plain, byte[] encryptedPriKey, byte[] CACert ) throws RSKSWException {
		byte[] dst = new byte[plain.length + 0x1000];

    	KSPkcs8Util util = new KSPkcs8Util();
    	byte[] priKey = cert.getKeyData();
    	byte[] decPriKey = util.getDecryptedPrivateKey( priKey, encryptedPriKey );
    	
    	int ret = KSNative.getInstance().CMSSignDetached( dst, plain, cert.getCertData(), decPriKey, CACert );
    	
        if ( ret < 0 ) throw new RSKSWException( ret );
    	
        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);

        return result;
	}



	/**
	 * <p>UCPID 요청정보에 대한 서명을 수행한다.</p>
	 *
	 * @param cert 사용자 인증서
	 * @param plain 개인키 복호화에 사용되는 값
	 * @param requestInfo JSON 배열 형태의 요청정보
	 * @param CACert CA 인증서
	 * @return 서명 결과 JSON 문자열
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 * */
	public static String cmsSignUCPID( RSKSWCertificate cert, byte[] plain, String requestInfo, byte[] CACert ) throws RSKSWException {

		byte[] dst = new byte[requestInfo.length() + 0x1000];
		JSONArray resultInfoArray = new JSONArray();
		JSONObject respInfo = new JSONObject();

		KSPkcs8Util util = new KSPkcs8Util();
		byte[] priKey = cert.getKeyData();
		if ( priKey == null ) throw new RSKSWException( RSKSWException.RSKSW_ERR_BIO_NONEXIST_KEYTYPE );
		byte[] decPriKey = util.getDecryptedPrivateKey( priKey, plain );

		int ret = 0;

		try {
			JSONArray reqInfoArray = new JSONArray(requestInfo);

			for( int i=0;i<reqInfoArray.length();i++ ){
				JSONObject resultInfo = new JSONObject();
				JSONObject reqInfo = reqInfoArray.getJSONObject(i);
				JSONObject reqContentsObj = reqInfo.getJSONObject(ReqInfoBean.decodeString(""));
				JSONObject binItem = reqContentsObj.getJSONObject(RSKSWSidManager.decodeString(""));

				String reqBID = reqContentsObj.getString(ReqInfoBean.decodeString(""));
				String binPath = reqContentsObj.getString(RSKSWSidManager.decodeString(""));
				byte[] binValue = RSKSWUtils.decodeBase64Url(reqContentsObj.getString(ReqInfoBean.decodeString("")));


				boolean isCheckSOSN = true;
				boolean isCheckKeyNum = true;
				boolean isCheckCountry = true;
				boolean isCheckPolicyOID = true;
				boolean isPrivateFlag = true;

				if(binItem.has(RSKSWSidManager.decodeString("")) && !binItem.getBoolean(ReqInfoBean.decodeString(""))){
					isCheckSOSN = false;
				}

				if(binItem.has(RSKSWSidManager.decodeString("")) && !binItem.getBoolean(ReqInfoBean.decodeString(""))){
					isCheckKeyNum = false;
				}

				if(binItem.has(RSKSWSidManager.decodeString("")) && !binItem.getBoolean(ReqInfoBean.decodeString(""))){
					isCheckCountry = false;
				}

				if(binItem.has(RSKSWSidManager.decodeString("")) && !binItem.getBoolean(ReqInfoBean.decodeString(""))){
					isCheckPolicyOID = false;
				}

				if(binItem.has(RSKSWSidManager.decodeString("")) && !binItem.getBoolean(ReqInfoBean.decodeString(""))){
					isPrivateFlag = false;
				}

				if(isPrivateFlag != true){
					throw new RSKSWException( RSKSWException.RSKSW_ERR_INVALID_INPUT );
				}

				ret = KSNative.getInstance().CMSSignUCPIDRequestInfo(dst, cert.getCertData(), decPriKey, reqBID, isCheckSOSN?1:0, isCheckKeyNum?1:0, isCheckCountry?1:0, isCheckPolicyOID?1:0,
						isPrivateFlag?1:0, binPath, binValue,
						CACert);

				if ( ret < 0 ){
					Arrays.fill( decPriKey, (byte)0 );
					throw new RSKSWException( ret );
				}


				byte[] binSignData = new byte[ret];
				System.arraycopy(dst, 0, binSignData, 0, ret);

				String encBinSign = RSKSWUtils.encodeBase64Url(binSignData);

				byte[] reqContentsBytes = reqInfo.getJSONObject(RSKSWSidManager.decodeString("")).toString().getBytes();
				ret = KSNative.getInstance().CMSSign(dst, reqContentsBytes, cert.getCertData(), decPriKey, CACert);

				if ( ret < 0 ){
					Arrays.fill( decPriKey, (byte)0 );
					throw new RSKSWException( ret );
				}

				byte[] contentsSignData = new byte[ret];
				System.arraycopy(dst, 0, contentsSignData, 0, ret);

				String encContentsSign = RSKSWUtils.encodeBase64Url(contentsSignData);

				resultInfo.put(ReqInfoBean.decodeString(""), reqInfo.get(RSKSWSidManager.decodeString(""))); //request content 그대로 넣기
				resultInfo.put(ReqInfoBean.decodeString(""), encBinSign);
				resultInfo.put(RSKSWSidManager.decodeString(""), encContentsSign);
				resultInfoArray.put(resultInfo);
			}

			respInfo.put(ReqInfoBean.decodeString(""), resultInfoArray);
			respInfo.put(RSKSWSidManager.decodeString(""), cert.getIssuerOrg());
		} catch ( JSONException e ) {
			Arrays.fill( decPriKey, (byte)0 );
			e.printStackTrace();
			throw new RSKSWException( RSKSWException.RSKSW_ERR_INVALID_INPUT );
		}

		Arrays.fill( decPriKey, (byte)0 );
		String result = respInfo.toString();

		return result;
	}



	/**
	 * <p>파일서명을 위한 메소드이다.</p>
	 * 
	 * @param cert 사용자 인증서
	 * @param encryptedPriKey 개인키 복호화에 사용되는 값
	 * @param plain 평문
	 * @param songLabel 서명에 함께 전달되는 값
	 * @param CACert CA 인증서
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 * */
	public static byte[] cmsSignFile(RSKSWCertificate cert, byte[] encryptedPriKey, byte[] plain, byte[] songLabel, byte[] CACert) throws RSKSWException {
		byte[] dst = new byte[0x1000];

		KSPkcs8Util util = new KSPkcs8Util();
    	byte[] priKey = cert.getKeyData();
    	byte[] decPriKey = util.getDecryptedPrivateKey( priKey, encryptedPriKey );
    	
    	int ret = cmsSignFileNative(dst, cert.getCertData(), decPriKey, plain, songLabel, CACert);
    	
    	if ( ret < 0 ) throw new RSKSWException( ret );
    	
        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);

        return result;
	}
	
	private static int cmsSignFileNative(byte[] dst, byte[] cert, byte[] priKey, byte[] plain, byte[] songLabel, byte[] CACert) throws RSKSWException {
    	return KSNative.getInstance().CMSSignFile(dst, cert, priKey, plain, songLabel, CACert);
	}
	
	/**
	 * <p>분리서명을 위한 메소드이다.</p>
	 * 
	 * @param plain
	 *            평문
	 * @param cert
	 *            사용자 인증서
	 * @param decryptedPriKey
	 *            복호화된 개인키
	 * @param CACert
	 *            CA 인증서
	 * @return 분리서명 값
	 * @throws RSKSWException
	 *             실패시 예외가 발생한다.
	 * */
    public static byte[] cmsSignDetached(byte[] plain, byte[] cert, byte[] decryptedPriKey, byte[] CACert) throws RSKSWException {
    	byte[] dst = new byte[plain.length + 0x1000];

    	int ret = KSNative.getInstance().CMSSignDetached( dst, plain, cert, decryptedPriKey, CACert );

    	if ( ret < 0 ) throw new RSKSWException( ret );
    	
        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);
        
        return result;
	}

	/**
	 * <p>PKCS#1 서명값으로부터 CMS 서명을 생성한다.</p>
	 *
	 * @param cert 사용자 인증서
	 * @param plain 평문
	 * @param pkcs1Sign PKCS#1 서명값
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
    public static byte[] cmsFromPkcs1(RSKSWCertificate cert, byte[] plain, byte[] pkcs1Sign) throws RSKSWException {
    	byte[] dst = new byte[plain.length + 0x1000];

    	int ret = KSNative.getInstance().CMSSignFromPkcs1(dst, plain, cert.getCertData(), pkcs1Sign);

    	if ( ret < 0 ) throw new RSKSWException( ret );

        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);

        return result;
    }

	/**
	 * <p>PKCS#1 서명값으로부터 CMS 서명을 생성한다.</p>
	 *
	 * @param cert 사용자 인증서
	 * @param plain 평문
	 * @param pkcs1Sign PKCS#1 서명값
	 * @param CACert CA 인증서
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
    public static byte[] cmsFromPkcs1(RSKSWCertificate cert, byte[] plain, byte[] pkcs1Sign, byte[] CACert) throws RSKSWException {
    	byte[] dst = new byte[plain.length + 0x1000];

    	int ret = KSNative.getInstance().CMSSignFromPkcs1(dst, plain, cert.getCertData(), pkcs1Sign, CACert);

    	if ( ret < 0 ) throw new RSKSWException( ret );

        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);

        return result;
    }
	
	/**
	 * <p>인증서로부터 서명 알고리즘 값을 획득하기 위한 메소드이다.</p>
	 * 
	 * @param cert 인증서
	 * @return 추출된 서명 알고리즘 값
	 */
    public static int getSignAlg(byte[] cert) {
    	return KSNative.getInstance().getSignAlg( cert );    	
    }
    
	/**
	 * <p>입력값에 대한 간단 전자서명(brief signature)을 수행한다.</p>
	 * 
	 * @param input 서명에 대한 입력평문
	 * @param priKey 서명에 사용되는 개인키(PKCS#8 표준)
	 * @param signAlg 서명 알고리즘
	 * @return 간단전자서명이 수행된 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
    public static byte[] briefSign( byte[] input, byte[] priKey, int signAlg ) throws RSKSWException {
    	if ( priKey == null ) throw new RSKSWException( RSKSWException.RSKSW_ERR_INVALID_INPUT );
    	byte[] dst = new byte[0x1000];
    	
    	int ret = KSNative.getInstance().BriefSign( dst, priKey, priKey.length, input, input.length, signAlg );
    	
        if ( ret < 0 ) throw new RSKSWException( ret );
    	
        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);
        
        return result;
    }

	/**
	 * <p>입력된 평문데이터에 대해 간단 전자서명을 한다.</p>
	 *
	 * @param cert 사용자 인증서
	 * @param plain 평문
	 * @param encryptedPriKey 개인키 복호화에 사용되는 값
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
	public static byte[] koscomBriefSign(RSKSWCertificate cert, byte[] plain, byte[] encryptedPriKey) throws RSKSWException {
		byte[] dst = new byte[plain.length + 0x1000];

		KSPkcs8Util util = new KSPkcs8Util();
		byte[] keyData = cert.getKeyData();
		byte[] priKey = util.getDecryptedPrivateKey( keyData, encryptedPriKey );

		int ret = KSNative.getInstance().KoscomBriefSign(dst, plain, cert.getCertData(), priKey);

		Arrays.fill( priKey, (byte)0 );

		if ( ret < 0 ) throw new RSKSWException( ret );

		byte[] result = new byte[ret];
		System.arraycopy(dst, 0, result, 0, ret);

		return result;
	}

    /**
	 * <p>입력된 평문데이터에 대해 간단 전자서명을 한다.</p>
	 * 
	 * @param cert 사용자 인증서
	 * @param plain 평문
	 * @param encryptedPriKey 개인키 복호화에 사용되는 값
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
    public static byte[] briefSign(RSKSWCertificate cert, byte[] plain, byte[] encryptedPriKey) throws RSKSWException {
    	if ( plain == null ) throw new RSKSWException( RSKSWException.RSKSW_ERR_INVALID_INPUT );
    	byte[] dst = new byte[plain.length + 0x1000];
    	
    	KSPkcs8Util util = new KSPkcs8Util();
    	byte[] keyData = cert.getKeyData();
    	byte[] priKey = util.getDecryptedPrivateKey( keyData, encryptedPriKey );
    	
    	int ret = KSNative.getInstance().BriefSign(dst, plain, cert.getCertData(), priKey);
    	
    	Arrays.fill( priKey, (byte)0 );
        
    	if ( ret < 0 ) throw new RSKSWException( ret );
    	
        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);
        
        return result;
    }

	/**
	 * <p>입력된 평문데이터에 대해 전자서명을 한다.</p>
	 *
	 * @param cert 사용자 인증서
	 * @param plain 평문
	 * @param encryptedPriKey 개인키 복호화에 사용되는 값
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
	public static byte[] koscomSign(RSKSWCertificate cert, byte[] plain, byte[] encryptedPriKey) throws RSKSWException {
		byte[] dst = new byte[plain.length + 0x1000];

		KSPkcs8Util util = new KSPkcs8Util();
		byte[] keyData = cert.getKeyData();
		byte[] priKey = util.getDecryptedPrivateKey( keyData, encryptedPriKey );

		int ret = KSNative.getInstance().KoscomSign(dst, plain, cert.getCertData(), priKey);

		Arrays.fill( priKey, (byte)0 );

		if ( ret < 0 ) throw new RSKSWException( ret );

		byte[] result = new byte[ret];
		System.arraycopy(dst, 0, result, 0, ret);

		return result;
	}
	
    /**
	 * <p>입력된 평문데이터에 대해 전자서명을 한다.</p>
	 * 
	 * @param plain 평문
	 * @param cert 사용자 인증서
	 * @param priKey 복호화된 개인키
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
    public static byte[] koscomSign( byte[] plain, byte[] cert, byte[] priKey ) throws RSKSWException {
    	byte[] dst = new byte[plain.length + 0x1000];
    	
    	int ret = KSNative.getInstance().KoscomSign(dst, plain, cert, priKey);
    	
    	if ( ret < 0 ) throw new RSKSWException( ret );
    	
        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);
        
        return result;
    }

	/**
	 * <p>입력된 평문데이터에 대해 간단 전자서명을 한다.</p>
	 *
	 * @param plain 평문
	 * @param cert 사용자 인증서
	 * @param priKey 복호화된 개인키
	 * @return 전자서명 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
	public static byte[] koscomBriefSign( byte[] plain, byte[] cert, byte[] priKey ) throws RSKSWException {
		byte[] dst = new byte[plain.length + 0x1000];

		int ret = KSNative.getInstance().KoscomBriefSign(dst, plain, cert, priKey);

		if ( ret < 0 ) throw new RSKSWException( ret );

		byte[] result = new byte[ret];
		System.arraycopy(dst, 0, result, 0, ret);

		return result;
	}
	
	/**
	 * <p>입력값에 대한 간단 전자서명(brief signature)을 수행한다.</p>
	 * 
	 * @param input 서명에 대한 입력평문이 이미 해시된 값이다.
	 * @param priKey 서명에 사용되는 개인키(PKCS#8 표준)
	 * @param signAlg 서명 알고리즘
	 * @return 간단전자서명이 수행된 값
	 * @throws RSKSWException 실패시 예외가 발생한다.
	 */
    public static byte[] briefSign_withHash(byte[] input, byte[] priKey, int signAlg ) throws RSKSWException {
    	if ( priKey == null ) throw new RSKSWException( RSKSWException.RSKSW_ERR_INVALID_INPUT );
    	
    	byte[] dst = new byte[0x1000];

    	int ret = KSNative.getInstance().BriefSign_withHash( dst, priKey, priKey.length, input, input.length, signAlg );
    	
        if ( ret < 0 ) throw new RSKSWException( ret );
    	
        byte[] result = new byte[ret];
        System.arraycopy(dst, 0, result, 0, ret);
        
        return result;
    }

	/**
	 * CMS 서명을 수행한다.
	 * @param dst
	 * @param plain
	 * @param encryptedPriKey
	 * @param certData
	 * @param CACert
	 * @param hashType
	 * @param isAuthAttr
	 * @param ucpid
	 * @return 전자서명 값
	 * @throws RSKSWException
	 */
	public static byte[] cmsSignAll(byte[] dst, byte[] plain, byte[] encryptedPriKey, byte[] certData, byte[] CACert, int hashType, boolean isAuthAttr, byte[] ucpid ) throws RSKSWException {

		//dst array 초기 block size
		byte[] buffer = null;
		if(dst!=null)
			buffer = new byte[dst.length + 0x1000];
		else
			buffer =  new byte[ucpid.length + 0x1000];
		int ret = KSNative.getInstance().CmsSignAll(
				buffer, dst,(dst==null ? 0 : dst.length) , plain, plain.length, encryptedPriKey, (encryptedPriKey==null ? 0 :encryptedPriKey.length) , certData, (certData==null ? 0 : certData.length),
				CACert, (CACert==null ? 0 : CACert.length) , hashType, isAuthAttr, ucpid, (ucpid==null ? 0 :ucpid.length ) );

		if ( ret < 0 ) throw new RSKSWException( ret );

		byte[] result = new byte[ret];
		System.arraycopy(buffer, 0, result, 0, ret);

		return result;
	}

	/**
	 * 인증속성을 생성하는 함수
	 * @param msg
	 * @param crlData
	 * @param hashType
	 * @param lang
	 * @return authattr
	 * @throws RSKSWException
	 */
	public byte[] AthenticatedAttributes( byte[] msg, byte[] crlData, int hashType, byte[] lang) throws RSKSWException {

		byte[] result_byte = new byte[1024];
		int retLen = KSNative.getInstance().AthenticatedAttributes(result_byte, msg, crlData, hashType, lang);
		if ( retLen < 0 ) throw new RSKSWException( retLen );

		byte[] result = new byte[retLen];
		System.arraycopy(result_byte, 0, result, 0, retLen);

		return result;
	}

	public static int envIDNandRandomWhitoutIDN(byte[] dst, byte[] random, int randomLen, byte[] cert, int certLen) {
		return KSNative.getInstance().EnvIDNandRandomWhitoutIDN(dst, random, randomLen, cert, certLen);
	}

	public static int envIDNandRandom(byte[] dst, byte[] idn, int idnLen, byte[] random, int randomLen, byte[] cert, int certLen) {
		return KSNative.getInstance().EnvIDNandRandom(dst, idn, idnLen, random, randomLen, cert, certLen);
	}
}
