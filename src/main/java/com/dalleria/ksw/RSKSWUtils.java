package com.dalleria.ksw;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.dalleria.crypto.KSBase64;
import com.dalleria.crypto.KSCrypto;
import com.dalleria.crypto.KSHex;
import com.dalleria.crypto.KSHmacSha;
import com.dalleria.crypto.KSNative;
import com.dalleria.crypto.KSPem;
import com.dalleria.crypto.KSPkcs5;
import com.dalleria.crypto.KSRand;
import com.dalleria.crypto.KSSeed;
import com.dalleria.crypto.KSTranslator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * util 모듈로서, 암복호화 함수들과 기타 필요 함수들을 제공한다.
 */
/**
 * This class includes about utility functions of RSKSW.
 *
 */
public final class RSKSWUtils {

    public static final int RSKSW_ENCODING_HEXUP = 1;
    public static final int RSKSW_ENCODING_HEXLOW = 2;
    public static final int RSKSW_ENCODING_BINARY = 0;
    public static final int RSKSW_ENCODING_BASE64 = 3;
    public static final int RSKSW_ENCODING_PEMCERT    = 4;

    public static final int TYPE_LANGUAGE_KR = 1;
    public static final int TYPE_LANGUAGE_US = 2;

    private static KSTranslator translator;

    private static final String emptyString = "";
    private static final byte[] xorMask = {};
    private static final byte[] secureKeypadKey = {};

    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * 사설 서버 주소가 지정되었으면 그 호스트만 받고, 인증서의 호스트 이름은 플랫폼 기본 검증을 따른다.
     */
    public static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (RSKSWQRRelay.getPrivateServerUrl().equals(hostname)) {
                return platformHostnameVerifier.verify(hostname, session);
            }
            if (RSKSWQRRelay.getPrivateServerUrl().equals("")) {
                return platformHostnameVerifier.verify(hostname, session);
            }
            return false;
        }
    };

    /**
     * byte[]를 원하는 방식의 문자열로 인코딩
     * @param data 인코딩 할 데이터
     * @param type 인코딩 할 방식
     * @return 인코딩 된 문자열
     */
    /**
     * Encode input data to hex,base64,pem type.
     *
     * @param in data to encode
     * @param type 1:hex upper, 2:hex low, 3:base64, 4:pem
     * @return null if in is null,string
     * @throws RSKSWException raise error when type is invalid or underlying functions fail
     */
    public static String encode(byte[] in, int type) throws RSKSWException {
        if (in == null)
            return null;

        switch(type) {
            case RSKSW_ENCODING_HEXUP:
                return KSHex.encodeUpper(in);
            case RSKSW_ENCODING_HEXLOW:
                return KSHex.encodeLower(in);
            case RSKSW_ENCODING_BASE64:
                return new String(KSBase64.encode(in));
            case RSKSW_ENCODING_PEMCERT:
                return KSPem.encode("", in);
            default:
                throw new RSKSWException(-8907);
        }
    }

    /**
     * byte 배열을 해당위치에 저장한다.
     *
     * @param filePath - 위치
     * @param data - 데이터
     * @throws IOException 파일에 쓸 때 에러 발생
     */
    /**
     * Save byte data to a specified location.
     *
     * @param filePath saving location
     * @param data data to save
     * @throws IOException raise error when failt open or write of fail
     */
    public static void saveFile(String filePath, byte[] data) throws IOException {
        FileOutputStream fos = new FileOutputStream(filePath);
        fos.write(data);
        fos.close();
    }

    /**
     * 문자열 데이터를 byte배열로 변환해준다.
     *
     * @param in - 인코딩된 데이터
     * @param fmt - 인코딩 포맷
     * @return 성공 : byte배열 값 / 입력이 null : null
     * @throws RSKSWException 지정되지 않는 포멧일때 예외발생
     */
    /**
     * Decode hex,base64,pem type string to byte array.
     *
     * @param in encoded string
     * @param fmt 1:hex upper, 2:hex low, 3:base64, 4:pem
     * @return null if in is null,byte array
     * @throws RSKSWException raise error when fmt param invalid
     */
    public static byte[] decode(String in, int fmt) throws RSKSWException {

        if ( in == null )
            return null;

        switch ( fmt ) {

            case RSKSW_ENCODING_HEXUP:
            case RSKSW_ENCODING_HEXLOW:
                return KSHex.decode(in);

            case RSKSW_ENCODING_BASE64:
                return KSBase64.decode(in);

            case RSKSW_ENCODING_PEMCERT:
                return KSPem.decode(in);

            default:
                throw new RSKSWException(-8907);
        }
    }

    /**
     * CodeHandler 반환
     */
    public static KSTranslator getTranslator() {
        if ( translator == null ) {
            // 기본 언어팩 KOREAN
            translator = KSTranslator.KOREAN;
        }
        return translator;
    }

    /**
     * 언어 설정
     *
     * @param type 1 : KOREAN 언어팩, 2 : ENGLISH 언어팩
     */
    public static void setLanguage(int type) {

        if ( type == TYPE_LANGUAGE_KR )
            setTranslator(KSTranslator.KOREAN);

        if ( type == TYPE_LANGUAGE_US )
            setTranslator(KSTranslator.ENGLISH);
    }

    /**
     * byte 배열을 해당위치에 저장한다.
     *
     * @param filePath - 위치
     * @param data - 데이터
     * @throws IOException 파일에 쓸 때 에러 발생
     */
    /**
     * Append byte data to a specified location.
     *
     * @param filePath append location
     * @param data data to append
     * @throws IOException raise error when failt open or write of fail
     */
    public static void saveFileAppend(String filePath, byte[] data, boolean append) throws IOException {
        FileOutputStream fos = new FileOutputStream(filePath, append);
        fos.write(data);
        fos.close();
    }

    /**
     * 언어 핸들러 등록
     * @param language KSTranslator 언어 핸들러
     */
    public static void setTranslator(KSTranslator language) {
        translator = language;
    }

    /**
     * 데이터를 조작하는 기능인 rsaes-pkcs1-v1_5 방식을 이용한다.
     * @param cert 암호화 할 때 사용할 인증서
     * @param in 암호화 할 데이터
     * @param isPadding PKCS#1 패딩
     * @return 암호화 된 데이터
     * @throws RSKSWException pkcs1Encrypt 함수 호출 시 예외발생
     */
    /**
     * Encrypt data with the public key of a certificate.
     *
     * @param cert certificate
     * @param in data to encrypt
     * @param isPadding true : PKCS1 / false : RAW
     * @return encrypted byte array
     * @throws RSKSWException when raise error underlying funciton
     */
    public static byte[] pkcs1Encrypt(byte[] cert, byte[] in, boolean isPadding) throws RSKSWException {
        RSKSWCertificate signCert	= new RSKSWCertificate(cert, null);
        byte[] 		  	pub		    = null;
        byte[] 		  	enc		    = null;

        pub 	= signCert.getPublicKey();
        enc		= KSCrypto.encode(in, pub, isPadding?((pub.length&0x00000FF0)==128?3:12):1);

        return enc;
    }

    /**
     * SO VERSION을 반환한다.
     * @return String : SO
     */
    /**
     * get version of core
     *
     * @return core version
     */
    public String getSOVersion() {
        final int maxVersionLen = 50;
        byte[] buf = new byte[maxVersionLen];
        KSNative ksnat = KSNative.getInstance();
        int len = ksnat.getVersion(buf);

        return new String(buf, 0, len);
    }

    /**
     * ISO 난수를 요청한다.
     * @param len 난수길이
     * @return byte[] : 난수
     */
    /**
     * get iso random byte data.
     *
     * @param len data length
     * @return random data
     * @throws RSKSWException when raise error underlying funciton
     */
    public static byte[] genSecRandom(int len) throws RSKSWException {
        byte[] rand		= null;
        KSRand rnd		= new KSRand();

        rand = rnd.getRand(len);

        return rand;
    }

    /**
     * filePath로 부터 정해진 text를 제외하고 반환한다.
     * @param filePath file path
     * @return file path except specific text
     */
    public static String makeCertFilePath(String filePath) {
        if (filePath.contains(RSKSWSidManager.decryptString(emptyString)))
            filePath = filePath.replace(KSHmacSha.decryptString(emptyString), emptyString);
        else if (filePath.contains(RSKSWSidManager.decryptString(emptyString)))
            filePath = filePath.replace(KSHmacSha.decryptString(emptyString), emptyString);

        String ret = null;
        if (new File(filePath + RSKSWSidManager.decryptString(emptyString)).exists() && filePath.indexOf(emptyString) > -1) {
            ret = filePath + KSHmacSha.decryptString(emptyString);
        } else if (filePath.indexOf(emptyString) > -1) {
            if (filePath.contains(RSKSWSidManager.decryptString(emptyString))) {
                ret = filePath.replace(KSHmacSha.decryptString(emptyString), RSKSWSidManager.decryptString(emptyString));
            }
        }
        return ret == null ? filePath : ret;
    }

    /**
     * SEED 알고리즘으로 암호화한다.
     *
     * @param realData 암호화 할 데이터
     * @param realKey 암호화 키
     * @param realIv 초기벡터
     * @return 암호화 성공 : 암호화된 데이터 / 암호화 실패 : null
     */
    /**
     * Encrypt data using symmetric algorithm SEED.
     *
     * @param in byte array to encrypt
     * @param key byte array for symmetric encryption of data
     * @param seedIv byte array for symmetric encryption of data
     * @return null if failt generating seed,seed encrypte data
     */
    public static byte[] encryptSeed(byte[] in, byte[] key, byte[] seedIv) {
        int padLen = 16;
        int junkDataLen = in.length % padLen;
        int paddingIdx = in.length;
        padLen-=junkDataLen;

        byte[] data = new byte[in.length+padLen];
        System.arraycopy(in, 0, data, 0, in.length);
        for (int i=0; i<padLen; i++) {
            data[paddingIdx+i] = (byte)padLen;
        }

        KSSeed seed = new KSSeed();
        try {
            return seed.CBCEncrypt(data, seedIv, key);
        } catch (RSKSWException e) {
        }

        return null;
    }

    /**
     * filePath 파일을 읽어 리턴한다.
     * @param filePath 파일 위치
     * @return 데이터 길이가 0이면 null, 아니면 file read.
     * @throws IOException 파일이 없거나 경로 이름이 틀리면 예외 발생
     */
    /**
     * read data of fileName location.
     *
     * @param fileName reading file location
     * @return null if file size is 0,reading data
     * @throws IOException
     */
    public static byte[] readFile(String fileName) throws IOException{
        if(fileName == null || fileName.length() == 0)
            throw new IOException(KSHmacSha.decryptString(emptyString));
        File file = new File(fileName);
        if(!file.exists()) {
            throw new IOException(RSKSWSidManager.decryptString(emptyString));
        }

        int size = (int)file.length();

        if(size == 0)
            return null;

        byte[] buf = new byte[size];
        FileInputStream inputStream = new FileInputStream(fileName);
        inputStream.read(buf);
        inputStream.close();

        return buf;
    }

    /**
     * 날짜를 숫자(int)로 바꾼다. (sum of day)
     *
     * @param in 날짜가 담긴 byte 배열
     * @return int : 변환 결과
     */
    /**
     * Change day to number (int).
     *
     * @param in date array
     * @return int type
     */
    public static int getTimeNum(byte[] in) {

        int year = 0;
        int month = 0;
        int day = 0;
        int sum = 0;

        int[] daysPerMonth = { };

        if ( in.length == 15 ) {
            year  = (in[0] - '0') * 1000 + (in[1] - '0') * 100 + (in[2] - '0') * 10 + (in[3] - '0');
            month = (in[4] - '0') *  10 + (in[5] - '0');
            day   = (in[6] - '0') *  10 + (in[7] - '0');
        } else {
            year  = (in[0] - '0') * 10 + (in[1] - '0');
            month = (in[2] - '0') * 10 + (in[3] - '0');
            day   = (in[4] - '0') * 10 + (in[5] - '0');
        }


        sum += daysPerMonth[month-1] + 365 * year + day;
        sum += year/4;

        if ( month > 2 )
            sum++;

        return sum;
    }

    public static void saveFile(String filePath, byte[] data, int pos, int size) throws IOException {
        FileOutputStream fos = new FileOutputStream(filePath);
        fos.write(data, pos, size);
        fos.close();
    }

    /**
     * 암호화 할 때 패딩을 사용하지 않는 함수이다.
     *
     * @param realData 암호화 할 데이터
     * @param realKey 암호화 키
     * @param realIv 초기벡터
     * @return 암호화 성공 : 암호화된 데이터 / 암호화 실패 : null
     */
    /**
     * Encrypt data using symmetric algorithm SEED without padding.
     *
     * @param in byte array to encrypt
     * @param key byte array for symmetric encryption of data
     * @param seedIv byte array for symmetric encryption of data
     * @return null if data length is not a multiple of 16,null if failt generating seed,seed encrypte data
     */
    public static byte[] encryptSeedNoPadding(byte[] in, byte[] key, byte[] seedIv) {

        if ( (in.length % 16) != 0 )
            return null;

        KSSeed seed = new KSSeed();
        try {
            return seed.CBCEncrypt(in, seedIv, key);
        } catch (RSKSWException e) {
            return null;
        }
    }

    /**
     * 패딩을 사용할 때 복호화 함수이다.
     * @param realData 복호화 할 데이터
     * @param realKey 복호화 키
     * @param realIv 초기 벡터
     * @return 패딩이 잘못되거나 복호화에 실패하면 null, 아닌 경우 복호화된 데이터
     */
    /**
     * Decrypt data using symmetric algorithm SEED.
     *
     * @param in byte array to decrypt
     * @param key byte array for symmetric decryption of data
     * @param seedIv byte array for symmetric decryption of data
     * @return null if failt decrypt,decrypte data
     */
    public static byte[] decryptSeed(byte[] in, byte[] key, byte[] seedIv) {
        byte[] plainText;
        byte[] data;
        byte padLen;
        int outLen;

        try {
            KSSeed seed = new KSSeed();
            plainText = seed.CBCDecrypt(in, seedIv, key);

            // 패딩 사용
            padLen = plainText[plainText.length-1];
            if (padLen>16)
                return null;
            outLen = (plainText.length - padLen);
            data   = new byte[outLen];
            System.arraycopy(plainText, 0, data, 0, outLen);
        } catch (Exception e) {
            return null;
        }

        return data;
    }

    /**
     * 패딩을 사용하지 않을때 복호화 함수이다.
     * @param realData 복호화 할 데이터
     * @param realKey 복호화 할 키
     * @param realIv 초기벡터
     * @return 복호화에 실패하면 null, 아닌 경우 복호화된 데이터
     */
    /**
     * Decrypt data using symmetric algorithm SEED without padding.
     *
     * @param in byte array to decrypt
     * @param key byte array for symmetric decryption of data
     * @param seedIv byte array for symmetric decryption of data
     * @return null if failt decrypt,decrypte data
     */
    public static byte[] decryptSeedNoPadding(byte[] in, byte[] key, byte[] seedIv) {
        byte[] data;

        try {
            KSSeed seed = new KSSeed();
            data = seed.CBCDecrypt(in, seedIv, key);
        } catch (Exception e) {
            return null;
        }

        return data;
    }

    /**
     * 지정된 byte 배열들이 같은지 비교한다.
     * @param b1 비교 대상 1
     * @param b2 비교 대상 2
     * @return 같으면 true, 다르면 false
     */
    /**
     * compare byte array1 & array2 .
     *
     * @param b1 compare byte array1
     * @param b2 compare byte array2
     * @return true or false
     */
    public static boolean bytesCmp(byte[] b1, byte[] b2) {

        int len = b1.length;
        if ( len != b2.length )
            return false;

        for ( int i = 0; i < len ; i++ ) {
            if ( b1[i] != b2[i] )
                return false;
        }

        return true;
    }

    /**
     * 두 날짜의 차이를 계산한다.
     *
     * @param a 날짜가 담긴 byte 배열
     * @param b 날짜가 담긴 byte 배열
     * @return int : 두 날짜의 차이 값
     */
    /**
     * Get difference of time between two times (int).
     *
     * @param a compare date array1
     * @param b compare date array2
     * @return int type
     */
    public static int diffTime(byte[] a, byte[] b) {
        return ( getTimeNum(b) - getTimeNum(a) );
    }


    /**
     * 패스워드가 정해진 규칙에 맞는지 검사한다.
     * @param pwd 패스워드
     * @return 맞으면 true
     * @throws RSKSWException 검증실패 시 에러메시지를 출력해준다.
     */
    /**
     * Password policy.
     *
     * @param pwd password byte array
     * @return true : password pattern is valid
     * @throws RSKSWException raise error when password is invalid
     */
    public static boolean isValidPassword(byte[] pwd) throws RSKSWException {

        boolean	isAlph=false, isDigit=false, isSpch = false;

        if(pwd.length < 10) {
            throw new RSKSWException(-8911);
        }

        for(byte t : pwd) {
            if( t  == 0x27 || t == 0x5C || t == 0x7C || t == 0x22 ){
                throw new RSKSWException(-8915);
            }

            if ( t  >= 0x61 && t <= 0x7A ) isAlph = true;
            if ( t  >= 0x41 && t <= 0X5A ) isAlph = true;
            if ( t  >= 0x30 && t <= 0X39 ) isDigit = true;

            // 특수문자 범위 - (32~47) (58~64) (91~96) (123~126)
            if ( t  >= 0x20 && t <= 0X2F ) isSpch = true;
            if ( t  >= 0x3A && t <= 0X40 ) isSpch = true;
            if ( t  >= 0x5B && t <= 0X60 ) isSpch = true;
            if ( t  >= 0x7B && t <= 0X7E ) isSpch = true;
        }
        if(!isAlph) {
            throw new RSKSWException(-8912);
        }

        if(!isDigit) {
            throw new RSKSWException(-8913);
        }

        if(!isSpch) {
            throw new RSKSWException(-8914);
        }

        return isDigit && isAlph &&isSpch;
    }

    /**
     * do operator xor with byte array for idmask.
     *
     * @param in byte array to encode
     * @return encode byte array
     */
    static byte[] xorWithMask(byte[] in) {
        byte[] mask = {};
        byte[] out  = new byte[in.length];

        for (int i = 0, j = 0; i < in.length; i++, j++) {
            if ( j >= mask.length )
                j = 0;

            out[i] = (byte)(in[i] ^ mask[j]);
        }

        return out;
    }

    /**
     * 단말의 고유 식별자를 리턴한다.
     * Get unique id of this device.
     *
     * @param ctx current context
     * @return unique id to string
     * @throws RSKSWException raise error for creating unique id of this device
     */
    public static String getUniqueId(Context ctx) throws RSKSWException {
        String rt = null;

        try {

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {

                // 생성된 UUID 를 앱 데이터 디렉토리에 저장하여 Unique 키로 활용한다.
                File file = new File(ctx.getApplicationInfo().dataDir + KSHmacSha.decryptString(emptyString));
                if ( file.exists() ) {
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    rt = reader.readLine();
                    reader.close();

                } else {
                    rt = UUID.randomUUID().toString();
                    FileWriter writer = new FileWriter(file);
                    writer.write(rt);
                    writer.close();
                }

            }

            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // IMEI 를 우선 사용하고, 없으면 MEID 를 사용한다.
                TelephonyManager telephony = (TelephonyManager)ctx.getSystemService(
                        RSKSWSidManager.decryptString(emptyString));
                String tmpId = telephony.getImei();

                if ( tmpId == null || tmpId.length() == 0 )
                    tmpId = telephony.getMeid();

                File file = new File(ctx.getApplicationInfo().dataDir + KSHmacSha.decryptString(emptyString));
                // 식별자가 있고 저장된 파일이 없을 때에만 식별자를 저장한다.
                if ( tmpId != null && !file.exists() ) {
                    FileWriter writer = new FileWriter(file);
                    writer.write(tmpId);
                    writer.close();
                }

                rt = tmpId;

            } else {
                TelephonyManager telephony = (TelephonyManager)ctx.getSystemService(
                        RSKSWSidManager.decryptString(emptyString));
                rt = telephony.getDeviceId();
            }

            if ( rt == null || rt.length() == 0 )
                rt = Settings.Secure.getString(ctx.getContentResolver(), KSHmacSha.decryptString(emptyString));

        } catch ( SecurityException e ) {
            throw new RSKSWException(-8951, e.getMessage());

        } catch ( Exception e ) {
            RSKSWLog.printStackTrace(e);
            throw new RSKSWException(RSKSWException.RSKSW_ERR_GET_UNIQUE_ID_FAILED);
        }

        return rt;
    }

    /**
     * SharedPreferences 에서 String 값을 읽어들인다.
     *
     * @param key 키 값
     * @param ctx 앱컨텍스트
     * @return 결과 String
     */
    /**
     * Reading string a value in SharedPreferences to key.
     *
     * @param key SharedPreferences key
     * @param ctx Context
     * @return null : none value / other : setted value
     */
    public static String loadFromSharedPreferences(String key, Context ctx) {
        String val = ctx.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, null);
        Log.e(RSKSWSidManager.decryptString(emptyString), key + KSHmacSha.decryptString(emptyString) + val);
        return val;
    }

    /**
     * filePath 로부터 앱 고유 식별자를 포함한 키 개인키 위치를 반환.
     *
     * @param filePath 기준위치
     * @return 식별자를 추가한 최종위치
     */
    /**
     * return key file path.
     *
     * @param filePath base file path
     * @return any key file path for certificate
     */
    public static String makeKeyFilePath(String filePath) {
        // 키 파일에서 쓸데 없는 것들만...
        if (filePath.contains(RSKSWSidManager.decryptString(emptyString))) {
            filePath = filePath.replace(KSHmacSha.decryptString(emptyString), emptyString);
        } else if (filePath.contains(RSKSWSidManager.decryptString(emptyString))) {
            filePath = filePath.replace(KSHmacSha.decryptString(emptyString), emptyString);
        }

        if (new File(filePath + RSKSWSidManager.decryptString(emptyString)).exists() && filePath.indexOf(emptyString) > -1) {
            filePath += KSHmacSha.decryptString(emptyString);
        } else if (filePath.indexOf(emptyString) > -1) {
            if (filePath.contains(RSKSWSidManager.decryptString(emptyString))) {
                filePath = filePath.replace(KSHmacSha.decryptString(emptyString), RSKSWSidManager.decryptString(emptyString));
            }
        } else {
            filePath = null;
        }

        return filePath;
    }

    /**
     * TransKey 암호화 데이터에서 Password 를 추출.
     *
     * @param encData 암호화 데이터
     * @param sk 암호화된 Password 데이터
     * @param keypadMode 인증서 Password 모드 보안키패드 / 커스텀키패드
     * @param isPlain true : encData 를 그대로 사용 / false : encData 로부터 PBKDF2 로 유도한 값 사용
     * @return 복호화된 Password 원문
     * @throws RSKSWException 복호화 실패 시 에러메시지 출력
     */
    /**
     * decrypte input data to encData and random(keypad) key of xor mask
     *
     * @param encData encoded password data
     * @param sk encrypted password data
     * @param keypadMode keypad mode
     * @param isPlain true : use encData as is / false : derive from encData with PBKDF2
     * @return decrypte password byte array
     * @throws RSKSWException raise error underlying function
     */
    public static byte[] getPasswdFromTranskeyEncData(byte[] encData, byte[] sk, int keypadMode, boolean isPlain) throws RSKSWException {
        boolean isPwdModeByKeypad = false;
        byte[] iv = null;
        byte[] cleartextPasswd = null;
        byte[] plainDecoded = null;
        byte[] decryptedCleartext = null;
        KSSeed ksSeed = null;

        if (encData == null || encData.length == 0)
            throw new RSKSWException(-8922);
        if (sk == null || sk.length == 0)
            throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT);

        // passwdMode 값을 판단하여 패스워드 복호화 로직을 따로 구성.
        // 보안키패드/생체보안키패드의 경우 패딩을 사용하는 복호화를 한다.
        if (keypadMode == RSKSWShared.RSKSWConstCertPwdMode.SECUREKEYPAD.getId() || keypadMode == RSKSWShared.RSKSWConstCertPwdMode.BIOPIN_SECUREKEYPAD.getId()) {
            isPwdModeByKeypad = true;
            iv = Arrays.copyOf(secureKeypadKey, secureKeypadKey.length);
        } else {
            iv = xorWithMask(xorMask);
        }

        if (isPlain) {

            plainDecoded = new byte[encData.length];
            System.arraycopy(encData, 0, plainDecoded, 0, encData.length);

        } else {
            // 암호화 데이터로부터 PBKDF2 로 유도
            plainDecoded = deriveKey(encData, keypadMode);
        }

        // 키패드 암,복호화 PKCS#5 패딩
        if (isPwdModeByKeypad) {
            ksSeed = new KSSeed();

            try {
                cleartextPasswd = ksSeed.CBCDecryptPKCS(sk, iv, plainDecoded);
                decryptedCleartext = new byte[cleartextPasswd.length];
                System.arraycopy(cleartextPasswd, 0, decryptedCleartext, 0, decryptedCleartext.length);

                Arrays.fill(cleartextPasswd, (byte)0);

            } catch (RSKSWException e) {
                RSKSWLog.printStackTrace(e);
                throw new RSKSWException(-8923);
            } finally {
                Arrays.fill(iv, (byte) 0);
                Arrays.fill(plainDecoded, (byte) 0);
            }

        } else {
            // Temp Key 로 복호화 작업
            ksSeed = new KSSeed();

            try {
                cleartextPasswd = ksSeed.CBCDecrypt(sk, iv, plainDecoded);

                // 첫 0x00 바이트 앞까지만 패스워드로 사용한다.
                int size = 0;
                int numbound = cleartextPasswd.length;
                for ( int index = 0; index < numbound; index++ ) {
                    if ( cleartextPasswd[index] == 0x00 )
                        break;
                    size++;
                }

                decryptedCleartext = new byte[size];
                System.arraycopy(cleartextPasswd, 0, decryptedCleartext, 0, decryptedCleartext.length);

                Arrays.fill(cleartextPasswd, (byte)0);

            } catch (RSKSWException e) {
                RSKSWLog.printStackTrace(e);
                throw new RSKSWException(-8923);
            } finally {
                Arrays.fill(iv, (byte) 0);
                Arrays.fill(plainDecoded, (byte) 0);
            }

        }

        return decryptedCleartext;
    }

    /**
     * Base64Url 인코딩
     *
     * @param in 인코딩할 String
     * @param charSet 문자셋
     * @return 인코딩된 String
     * @throws UnsupportedEncodingException 문자셋 지정 시 예외발생 처리
     */
    /**
     * encdoing charset to base64url.
     *
     * @param in encoding data
     * @param charSet charset name
     * @return base64url encoding string
     * @throws UnsupportedEncodingException if charSet is not supported
     */
    public static String encodeBase64Url(String in, String charSet) throws UnsupportedEncodingException {
        byte[] bin	= in.getBytes(charSet);
        return encodeBase64Url(bin);
    }

    /**
     * SharedPreferences 에서 long 값을 읽어들인다.
     *
     * @param key 키 값
     * @param ctx 앱컨텍스트
     * @return 결과 long
     */
    /**
     * Reading long a value in SharedPreferences to key.
     *
     * @param key SharedPreferences key
     * @param ctx Context
     * @return 0 : none value / other : setted value
     */
    public static long loadLongFromSharedPreferences(String key, Context ctx) {
        long val = ctx.getSharedPreferences(key, Context.MODE_PRIVATE).getLong(key, 0);
        Log.e(RSKSWSidManager.decryptString(emptyString), key + KSHmacSha.decryptString(emptyString) + val);
        return val;
    }

    /**
     * assets 디렉토리에서 파일을 읽는다.
     *
     * @param name 파일명
     * @param asset 기본 에셋
     * @return 읽은 결과를 byte[]로 반환.
     */
    /**
     * load asset file.
     *
     * @param name filePath
     * @param asset AssetManager instance
     * @return null : loading fail / other : resource data
     */
    public static byte[] readAsset(String name, AssetManager asset) {
        byte[] buffer = null;

        InputStream is = null;
        try {
            is = asset.open(name);
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // 스트림을 닫지 못하면 결과를 버린다.
                    return null;
                }
            }
        }

        return buffer;
    }

    /**
     * Base64Url 인코딩
     *
     * @param in 인코딩할 byte[]
     * @return 인코딩된 String
     */
    /**
     * encdoing byte array to base64url.
     *
     * @param in encoding data
     * @return base64url encoding string
     */
    public static String encodeBase64Url(byte[] in) {
        byte[] arr	= Base64.encode(in, (Base64.URL_SAFE | Base64.NO_WRAP));
        return new String(arr);
    }

    /**
     * make pem format
     * 파라미터로 넘어온 string 을 base64 decoding 처리 후 pem 포맷으로 변환 후 리턴.
     *
     * @param certific base64 파라미터.
     * @return PEM 포맷으로 변환 후 결과 반환
     * @throws RSKSWException decoding 실패 시 예외처리
     */
    /**
     * make pem format
     *
     * @param certific base64 encoded certificate
     * @return pem format
     * @throws RSKSWException
     */
    public static String base64Url2PemCert(String certific) throws RSKSWException {
        byte[] certificByte = decode(certific, 3);
        return encode(certificByte, 4);
    }

    /**
     * Array 시작부분 비교.
     *
     * @param array 본래의 Array
     * @param search 비교할 Array
     * @return 시작부분 일치하면 true 반환, 불일치는 false 반환.
     */
    /**
     * compare byte array to array starts with array.
     *
     * @param array byte array
     * @param search array starts with other byte array
     * @return true : starts with ok / false : starts with fail
     */
    public static boolean startsWith(byte[] array, byte[] search) {

        if ( array == null )
            return false;

        if ( search.length > array.length )
            return false;

        int numbound = search.length;
        for ( int index = 0; index < numbound; index++ ) {
            if ( search[index]!= array[index] )
                return false;
        }

        return true;
    }

    /**
     * Base64Url 디코딩 후 문자열로 변환.
     *
     * @param in base64url 포맷의 String
     * @param charSet 문자셋
     * @return 디코딩된 String
     * @throws UnsupportedEncodingException 문자셋 지정 시 예외발생 처리
     */
    /**
     * decoding base64url to charset.
     *
     * @param in decoded string
     * @param charSet charset name
     * @return base64url decode string
     * @throws UnsupportedEncodingException if charSet is not supported
     */
    public static String decodeBase64Url(String in, String charSet) throws UnsupportedEncodingException {

        byte[] bin = decodeBase64Url(in);
        return new String(bin, charSet);
    }

    /**
     * TransKey 암호화 데이터에서 Password 를 추출.
     *
     * @param encData 암호화 데이터
     * @param sk 암호화된 Password 데이터
     * @param keypadMode 인증서 Password 모드 보안키패드 / 커스텀키패드
     * @return 복호화된 Password 원문
     * @throws RSKSWException 복호화 실패 시 에러메시지 출력
     */
    /**
     * decrypte input data to encData and random(keypad) key of xor mask
     *
     * @param encData encoded password data
     * @param sk encrypted password data
     * @param keypadMode keypad mode
     * @return decrypte password byte array
     * @throws RSKSWException raise error to underlying function
     */
    public static byte[] getPasswdFromTranskeyEncData(byte[] encData, byte[] sk, int keypadMode) throws RSKSWException {
        return getPasswdFromTranskeyEncData(encData, sk, keypadMode, false);
    }

    /**
     * Base64Url 디코딩
     *
     * @param in 인코딩된 String
     * @return 디코딩된 byte[]
     */
    /**
     * decdoing base64url to byte array.
     *
     * @param in decoded data
     * @return decode byte array
     */
    public static byte[] decodeBase64Url(String in) {

        byte[] arr = Base64.decode(in, (Base64.URL_SAFE | Base64.NO_WRAP));
        return arr;
    }

    /**
     * convert for int type into char type.
     *
     * @param in int data
     * @param radix radix
     * @return encode character
     */
    public static char forDigit(int in, int radix) {

        if ( in >= radix || in < 0 || radix < 2 || radix > 36 )
            return (char)0;

        if ( in < 10 )
            return (char)('0' + in);
        else
            return (char)('a' - 10 +in);
    }

    /**
     * return RSKSW version.
     *
     * @return release version
     */
    public static String getVersion() {
        return "";
    }

    public static byte[] intToByte(int in) {
        return new byte[] {
            (byte) (in >>> 24), (byte) (in >>> 16), (byte) (in >>> 8), (byte) in
        };
    }

    public static boolean isISOControl(char cp) {
        return cp<=0x9F && (cp<=0x1F || cp>=0x7F);
    }

    public static void removeBytes(byte[] bytes) {

        if (bytes == null) {
            return ;
        }

        for ( int index = 0 ; index < bytes.length ; index++ )
            bytes[index] = 1 - 1;
    }


    /**
     * 설명 : 인증서의 encoder byte array 는 0x30 0x82 로 시작하므로 이를 검증.
     *
     * @param in 원본 데이터
     * @return ASN.1 의 시작 부분일 경우에 true 를 반환함.
     */
    public static boolean isAsnPrefix(byte[] in) {

        if ( in == null )
            return false;

        byte[] asn 		= { (byte)0x30, (byte)0x82 };
        byte[] emsg 	= {};

        if ( startsWith(in, emsg) )
            return true;

        if ( startsWith(in, asn) )
            return true;

        return false;
    }

    /**
     * 파일 존재여부 확인
     *
     * @param filePath 입력받은 파일의 경로
     * @return 해당 파일이 있으면 true, 존재하지 않으면 false를 반환한다. filePath의 파라미터가 null의 값을 가지면 false를 반환한다.
     */
    public static boolean existFile(String filePath) {

        if (filePath == null)
            return false;

        File file = new File(filePath);

        return file.isFile();
    }

    /**
     * SharedPreferences 에 long 값을 저장한다.
     *
     * @param key 키 값
     * @param val 쓸 long 값
     * @param ctx 앱컨텍스트
     */
    /**
     * Save long a value in SharedPreferences to key.
     *
     * @param key SharedPreferences key
     * @param val setting value
     * @param ctx Context
     */
    public static void saveLongToSharedPreferences(String key, long val, Context ctx) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        editor.putLong(key, val);
        editor.apply();

        Log.e(RSKSWSidManager.decryptString(emptyString), key + KSHmacSha.decryptString(emptyString) + val);
    }

    /**
     * filePath 디렉토리 안의 파일들을 삭제한다.
     *
     * @param filePath 입력받은 디렉토리의 경로
     */
    public static void rmdirs(String filePath) {
        File file = new File(filePath);
        if (file.isDirectory()) {
            String[] filePathList = file.list();

            for (int i = 0; i < filePathList.length; i++) {
                File fileInFolders = new File(file, filePathList[i]);
                fileInFolders.delete();
            }
        }
    }

    /**
     * SharedPreferences 에 String 값을 저장한다.
     *
     * @param key 키 값
     * @param val 쓸 String
     * @param ctx 앱컨텍스트
     */
    /**
     * Save string a value in SharedPreferences to key.
     *
     * @param key SharedPreferences key
     * @param val setting value
     * @param ctx Context
     */
    public static void saveToSharedPreferences(String key, String val, Context ctx) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        editor.putString(key, val);
        editor.apply();

        Log.e(RSKSWSidManager.decryptString(emptyString), key + KSHmacSha.decryptString(emptyString) + val);
    }

    /**
     * 입력 데이터로부터 PBKDF2 로 16바이트 값을 유도한다.
     *
     * @param in 입력 데이터
     * @param keypadMode 보안키패드 / 커스터마이징키패드
     * @return 유도된 값, 실패 시 null
     */
    private static byte[] deriveKey(byte[] in, int keypadMode) {
        byte[] salt = null;
        byte[] key = null;

        // keypadMode 값에 따라 salt 를 선택한다.
        if (keypadMode == RSKSWShared.RSKSWConstCertPwdMode.SECUREKEYPAD.getId() || keypadMode == RSKSWShared.RSKSWConstCertPwdMode.BIOPIN_SECUREKEYPAD.getId()) {
            salt = new byte[] {};
        } else {
            salt = new byte[] {};
        }

        KSPkcs5 pkcs5 = new KSPkcs5();

        try {
            key = pkcs5.PBKDF2(in, salt, 1024, 16);
        } catch (RSKSWException e) { }
        finally {
            Arrays.fill(salt, (byte)0);
        }
        return key;
    }
}
