package com.soltato.magicxsign.util;

import android.content.Context;
import android.os.Environment;

import com.soltato.JCAOSProvider;
import com.soltato.jcaos.cms.SignedData;
import com.soltato.jcaos.cms.SignedDataGenerator;
import com.soltato.jcaos.exception.AlreadyExistSignerException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.exception.UseOrderException;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.util.encoders.Base64;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.magicxsign.MagicXSign;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

// IROS 서명 데이터를 생성하고 추가서명한다.
public class MakeIrosSign {
	// 서명 데이터 SEQUENCE 의 노드 순서
	static interface Nodes {
		  final int SIGNEDDATA = 0;
		  final int FILENAME = 1;
		  final int MODTIME = 2;
		  final int PDFINFO = 3;
	}
	
	// 실행 로그 출력 여부 = true/false
	public static boolean bLog;
	// 실행 로그 출력 하여 파일로 저장 여부 = true/false
	public static boolean bLogFile;
	// 실행 로그 파일 저장 위치(비어 있으면 /sdcard 임)
	public static String sLogPath = "";
	
	static {
		JCAOSProvider.installProvider();
	}
	
	public static void setLog(boolean enabled){
		
		bLog = enabled;
	
	}
	public static void setLogFile(boolean enabled){
		
		bLogFile = enabled;
	
	}
	public static void setLogPath(String path){
		
		sLogPath = path;
	
	}
	private void printf(String str){
		
		if(bLog){
			System.out.println("[XSIGN][IROS] "+ str);
		}
		
	}
	private void saveFile(String filename,byte[] data){
		
		if(bLogFile){
			try {
			   WriteFile(sLogPath,filename,data);
			} catch (Exception e) {
			   e.printStackTrace();
			}	
		}
		
	}
	/**
	 * 매체의 인증서로 IROS 서명을 생성합니다.
	 * 
	 * @param context Context
	 * @param index 인증서 인덱스
	 * @param pwd 개인키 암호(PIN)
	 * @param contents 전자서명할 데이터(base64 인코딩으로 입력)
	 * @param title 선택 : 입력한 title 은 FILENAME 속성으로 입력됨
	 * @return String IROS 서명(base64), 인증서가 없으면 null
	 */
	public String makeSignIndex(Context context,int index,byte[] pwd,String contents, String title) throws Exception {
		
			 byte[] ret = null;

	    		MagicXSign xign = new MagicXSign();
	    		xign.Init(context, 300);
	    		
				xign.MEDIA_Load(1, 3, 1, 3, Environment.getExternalStorageDirectory().getPath());

				if (xign.MEDIA_GetCertCount() <= index) {
					System.out.println("- 인증서가 없습니다");
					xign.Finish();
					return null;
				}

				ret = makeSign(xign.MEDIA_ReadCert(index,1,null),xign.MEDIA_ReadPriKey(index,1), pwd,Base64.decode(contents),title);

				xign.Finish();
				return new String(Base64.encode(ret));	   
	    		
	}
	/**
	 * 매체의 인증서로 IROS 서명에 추가서명을 합니다.
	 * 
	 * @param context Context
	 * @param index 인증서 인덱스
	 * @param pwd 개인키 암호(PIN)
	 * @param signature IROS 서명(base64 인코딩으로 입력)
	 * @return String IROS 서명(base64), 인증서가 없으면 null
	 */
	public String addSignIndex(Context context,int index,byte[] pwd,String signature) throws Exception {
		
			 byte[] ret = null;

	    		MagicXSign xign = new MagicXSign();
	    		xign.Init(context, 300);
	    		
				xign.MEDIA_Load(1, 3, 1, 3, Environment.getExternalStorageDirectory().getPath());

				if (xign.MEDIA_GetCertCount() <= index) {
					System.out.println("- 인증서가 없습니다");
					xign.Finish();
					return null;
				}

				ret = addSign(xign.MEDIA_ReadCert(index,1,null),xign.MEDIA_ReadPriKey(index,1), pwd,Base64.decode(signature));

				xign.Finish();
				return new String(Base64.encode(ret));	   
	    		
	}
	/**
	 * IROS 서명을 생성합니다.
	 * 
	 * @param cert 인증서(base64 인코딩으로 입력)
	 * @param privkey 암호화된 개인키(base64 인코딩으로 입력)
	 * @param pwd 개인키 암호(PIN)
	 * @param contents 전자서명할 데이터(base64 인코딩으로 입력)
	 * @param title 선택 : 입력한 title 은 FILENAME 속성으로 입력됨
	 * @return String IROS 서명(base64)
	 */
	public  String makeSignB64(String cert,String privkey,byte[] pwd,String contents, String title) throws Exception {
		
		return new String ( Base64.encode( makeSign(Base64.decode(cert), Base64.decode(privkey), pwd, Base64.decode(contents), title) ) );
		
	}
	/**
	 * IROS 서명을 생성합니다.
	 * 
	 * @param cert 인증서
	 * @param privkey 암호화된 개인키
	 * @param pwd 개인키 암호(PIN)
	 * @param contents 전자서명할 데이터
	 * @param title 선택 : 입력한 title 은 FILENAME 속성으로 입력됨
	 * @return byte[] IROS 서명
	 */
	public  byte[] makeSign(byte[] cert,byte[] privkey,byte[] pwd,byte[] contents, String title) throws Exception {
		
		printf( " makeSign Start");
		
		// 1.서명하기
		SignedData sd = makeSignedData(null,X509Certificate.getInstance(cert),
				                             new PKCS8(pwd).decrypt(privkey),contents);
		
		// 2.fileNode is UTF8String
		byte[] fileString = ASN1Util.setUTF8String(title);
		
	    // 3.modTime is UTCTime 
		byte[] modTime = ASN1Util.setUtcTime(new Date());
		
		// 4.signedData
	    byte[] pdfInfo = ASN1Util.setOctetString(contents);
	    
	    ByteArrayOutputStream bout  = new ByteArrayOutputStream();
		bout.write(sd.getEncoded());
		bout.write(fileString);
		bout.write(modTime);
	    bout.write(pdfInfo);

		saveFile(title+".sig",bout.toByteArray());	
		
		printf( " makeSign End");
		
		// 5.signature
		return bout.toByteArray();	
		
	}
	
	/**
	 * IROS 서명에 추가서명을 합니다.
	 * 
	 * @param cert 인증서(base64 인코딩으로 입력)
	 * @param privkey 암호화된 개인키(base64 인코딩으로 입력)
	 * @param pwd 개인키 암호(PIN)
	 * @param signature IROS 서명(base64 인코딩으로 입력)
	 * @return String IROS 서명(base64)
	 */
	public  String addSignB64(String cert,String privkey,byte[] pwd,String signature) throws Exception{
		return new String(Base64.encode(addSign(Base64.decode(cert),Base64.decode(privkey), pwd,Base64.decode(signature)) ));
	}
	/**
	 * IROS 서명에 추가서명을 합니다.
	 * 
	 * @param cert 인증서
	 * @param privkey 암호화된 개인키
	 * @param pwd 개인키 암호(PIN)
	 * @param signature IROS 서명
	 * @return byte[] IROS 서명
	 */
	public  byte[] addSign(byte[] cert,byte[] privkey,byte[] pwd,byte[] signature) throws Exception{
		
		printf( " addSign Start");
		
		X509Certificate cs = X509Certificate.getInstance(cert);
		PKCS8PrivateKeyInfo privateKey = new PKCS8(pwd).decrypt(privkey);
		
		// * Signature is SEQUENCE ...
		byte[] sign = ASN1Util.setSequence(signature);		
	
		// 1. DER SignedData(byte[])
	    byte[] signedData = ASN1Util.getNode(sign, Nodes.SIGNEDDATA);
	    // 2. fileNode (ASN1OBject)
	    byte[] fileNode = ASN1Util.getNode(sign, Nodes.FILENAME);
		// 3.signedData
	    byte[] pdfFile = ASN1Util.getOctetString(ASN1Util.getNode(sign, Nodes.PDFINFO));
		
		// 1.기존 서명검증
		SignedData sd = SignedData.getInstance(signedData);
		sd.verify(pdfFile);
		
		// 2.서명하기
		sd = makeSignedData(sd,cs,
				                      privateKey,pdfFile);	  
		// 3.fileNode is UTF8String
		byte[] fileString = ASN1Util.setUTF8String(new String(ASN1Util.getUTF8String(fileNode)));
		
	    // 4.modTime is UTCTime 
		byte[] modTime = ASN1Util.setUtcTime(new Date());
		
		// 5.signedData
	    byte[] pdfInfo = ASN1Util.setOctetString(pdfFile);
	    
	    ByteArrayOutputStream bout  = new ByteArrayOutputStream();
		bout.write(sd.getEncoded());
		bout.write(fileString);
		bout.write(modTime);
	    bout.write(pdfInfo);
	    
		saveFile(new String(ASN1Util.getUTF8String(fileNode))+".sig.sig",bout.toByteArray());	
		
		// 6.signature
		return bout.toByteArray();		   		

	}
	
	/**
	 * 서명을 만든다.
	 * 
	 * @param signedData 추가서명할 기존 서명(최초 생성시 null)
	 * @param cs 서명자 인증서
	 * @param privateKey 서명자 개인키
	 * @param contents 서명할 데이터
	 * @return SignedData
	 */
	private SignedData makeSignedData(SignedData signedData,X509Certificate cs,PKCS8PrivateKeyInfo privateKey,
                                         byte[] contents) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, SignatureException, IOException, UseOrderException, AlreadyExistSignerException, ParsingException{
		
		SignedDataGenerator sGen = (signedData == null)? new SignedDataGenerator():new SignedDataGenerator(signedData);
		
		sGen.dontIncludeContent();
		sGen.setContent(contents);
			    		 
		byte[] tbsData = (byte[]) sGen.getTBSData(cs,"SHA256");
	
		Signature sig = Signature.getInstance("SHA256WithRSA","JCAOS");
		sig.initSign(privateKey.getPrivateKey());  
		sig.update(tbsData);	    	
		byte[] signature = sig.sign();
		
		// composeSignedData
		return sGen.composeSignedData(signature);
	}
	
	/**
	 * PRINT BYTE FOR TEST
	 */
	private void BytePrint(String sTitle,byte[] strToBytes,int arraySize)
	{
		System.out.println("-["+sTitle+"] Start ---------------------------------------");
	    int curpos;
	    for(curpos=0; curpos<strToBytes.length; curpos++)
	    {
	    	if (((curpos+1) % arraySize) == 0  &&  (curpos+1)/arraySize > 0)
	    		System.out.printf("%02x\n", strToBytes[curpos]);
	        else
	            System.out.printf("%02x ", strToBytes[curpos]);
	    }
	    System.out.println("\n-["+sTitle+"]End   ---------------------------------------");
	}
	
	
	/**
	 * WRITE FILE
	 */
	private void WriteFile(String path,String name,byte[] buf) throws Exception {
        FileOutputStream fo;

        if (path == null)
        	path = "/sdcard";
        
        try {
        	if (path.length() == 0)
        		path = "/sdcard";
        	fo = new FileOutputStream(path+"/"+name);
            fo.write(buf,0,buf.length);
            fo.flush();
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }
}
