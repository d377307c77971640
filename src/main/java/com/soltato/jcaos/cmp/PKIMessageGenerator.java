/*
 * Builds CMP messages for a certificate client: general message (genm), initialization request
 * (ir), key update request (kur), revocation request (rr) and confirmation (conf), chosen by the
 * type string given at construction. A header is built from the settings in CMPInformation: names,
 * key id, nonces and protection algorithm. A body is built per type from certificate requests with
 * proof-of-possession, or from revocation details, and a protection value (password-based MAC or
 * signature) is computed over both. generate() does everything in one pass. Alternatively,
 * makePKIHeaderAndBody keeps header and body in fields so that makeTBSDataForPOP/composePOP and
 * makeTBSDataForProtPart/makePKIMessage can use signatures made elsewhere. Key pairs, cached
 * attributes and nonces persist in fields and in cmpInfo between calls, so call order matters.
 */
package com.soltato.jcaos.cmp;

import com.soltato.jcaos.Environment;
import com.soltato.jcaos.asn1.ASN1EncodableVector;
import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.DERObjectIdentifier;
import com.soltato.jcaos.asn1.DERSequence;
import com.soltato.jcaos.asn1.DERUTF8String;
import com.soltato.jcaos.asn1.EmptyValue;
import com.soltato.jcaos.asn1.cmp.ASN1PKIMessage;
import com.soltato.jcaos.asn1.cmp.GenMsgContent;
import com.soltato.jcaos.asn1.cmp.InfoTypeAndValue;
import com.soltato.jcaos.asn1.cmp.PBMParameter;
import com.soltato.jcaos.asn1.cmp.PKIBody;
import com.soltato.jcaos.asn1.cmp.PKIHeader;
import com.soltato.jcaos.asn1.cmp.ProtectedPart;
import com.soltato.jcaos.asn1.cmp.RevDetails;
import com.soltato.jcaos.asn1.cmp.RevReqContent;
import com.soltato.jcaos.asn1.crmf.CertId;
import com.soltato.jcaos.asn1.crmf.CertReqMessages;
import com.soltato.jcaos.asn1.crmf.CertReqMsg;
import com.soltato.jcaos.asn1.crmf.CertRequest;
import com.soltato.jcaos.cmp.CertTemplate;
import com.soltato.jcaos.asn1.crmf.Controls;
import com.soltato.jcaos.asn1.crmf.EncryptedKey;
import com.soltato.jcaos.asn1.crmf.EncryptedValue;
import com.soltato.jcaos.asn1.crmf.OptionalValidity;
import com.soltato.jcaos.asn1.crmf.PKIArchiveOptions;
import com.soltato.jcaos.asn1.crmf.POPOPrivKey;
import com.soltato.jcaos.asn1.crmf.POPOSigningKey;
import com.soltato.jcaos.asn1.crmf.POPOSigningKeyInput;
import com.soltato.jcaos.asn1.crmf.ProofOfPossession;
import com.soltato.jcaos.asn1.crmf.SubsequentMessage;
import com.soltato.jcaos.asn1.info.InfoValue;
import com.soltato.jcaos.asn1.oid.AlgorithmObjectIdentifiers;
import com.soltato.jcaos.asn1.oid.CMPObjectIdentifiers;
import com.soltato.jcaos.asn1.oid.VIDObjectIdentifiers;
import com.soltato.jcaos.asn1.oid.X509ObjectIdentifiers;
import com.soltato.jcaos.asn1.vid.EncryptedVID;
import com.soltato.jcaos.asn1.x509.AlgorithmIdentifier;
import com.soltato.jcaos.asn1.x509.AttributeTypeAndValue;
import com.soltato.jcaos.asn1.x509.GeneralName;
import com.soltato.jcaos.asn1.x509.Name;
import com.soltato.jcaos.asn1.x509.RDNSequence;
import com.soltato.jcaos.asn1.x509.ReasonFlags;
import com.soltato.jcaos.asn1.x509.SubjectPublicKeyInfo;
import com.soltato.jcaos.asn1.x509.Time;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.util.ByteUtil;
import com.soltato.jcaos.util.encoders.Hex;
import com.soltato.jcaos.vid.IdentityGenerator;
import com.soltato.jcaos.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PKIMessageGenerator {

	/**
	 * Lowercased message type, compared against the constants below by both buildHeader and
	 * buildBody to pick their branches.
	 */
	String messageType = null;
	CMPInformation cmpInfo = null;

	/**
	 * Set by generateKeyPairs or setSignKeyPair, and cleared at the end of the ir and kur bodies;
	 * makeTBSDataForPOP and buildCertReq both read it, so a pair must be present when they run.
	 */
	KeyPair signKeyPair = null;
	/**
	 * Stays null when the CA generates the km key; generateKeyPairs keeps an existing pair for ir,
	 * so a pair given through setKMKeyPair is used instead of a fresh one.
	 */
	KeyPair kmKeyPair = null;
	
	/**
	 * Encrypted identity attribute built once by buildGeneralInfo, normally for the sign request,
	 * and reused for the km request so both requests carry the same value.
	 */
	AttributeTypeAndValue encryptedVidAttr = null;
	/**
	 * Filled by makeTBSDataForPOP and read by composePOP, so the former must be called first.
	 */
	POPOSigningKeyInput popoTbsData = null;

	/**
	 * Random value from the identity generator; it is stored with the new sign private key in
	 * buildBody and handed out by getEVIDRandom.
	 */
	byte[] evidRandom = null;
	
	/**
	 * Header and body kept by makePKIHeaderAndBody for the later calls makeTBSDataForProtPart and
	 * makePKIMessage.
	 */
	PKIHeader protHeader = null;
	PKIBody protBody = null;
	
	//Message Types
	final static String genmType = "genm";
	final static String irType = "ir";
	final static String kurType = "kur";
	final static String rrType = "rr";
	final static String confType = "conf";
	/**
	 * The type is lowercased so that "IR" and "ir" behave the same; an unknown type is only
	 * rejected when the body is built.
	 */
	public PKIMessageGenerator(String string, CMPInformation cmpInfo) {
		messageType = string.toLowerCase();
		this.cmpInfo = cmpInfo;
	}
	
// 메시지 타입에 따른 PKIBody 생성.
	PKIBody buildBody(byte[] signCr, byte[] kmCr) throws IOException, ParseException, ParsingException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, InvalidKeyException, IllegalBlockSizeException, SignatureException, BadPaddingException, InvalidAlgorithmParameterException {
		// Dispatches on messageType. signCr and kmCr are optional DER-encoded ProofOfPossession
		// values made elsewhere; when one is null, buildCertReq signs the POP locally with the
		// matching key.
		PKIBody body = null;
		
		if(messageType.equals(genmType))	{
			// The genm body asks for a single info type, id_it_caProtEncCert, with no value
			// attached.
			ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
			asn1EncodableVector.add(new InfoTypeAndValue(CMPObjectIdentifiers.id_it_caProtEncCert));
			GenMsgContent genMsgContent = new GenMsgContent(asn1EncodableVector);			
			body = new PKIBody(genMsgContent);
		}
		else if(messageType.equals(irType))	{
			// Keys must exist before buildCertReq runs, because it reads signKeyPair and kmKeyPair
			// directly.
			generateKeyPairs();
			
			ASN1EncodableVector crtReqArr = new ASN1EncodableVector();
			// genCertType selects the requests: "both" gives two, "sign" or "km" one, and any
			// other value gives an empty request sequence.
			if(cmpInfo.genCertType.equals("both") || cmpInfo.genCertType.equals("sign")) {
				CertReqMsg insignCertReqMsg = buildCertReq("sign", signCr);
				crtReqArr.add(insignCertReqMsg);
				
				// The new sign private key is kept only when it was generated and used here. A
				// supplied signCr means the POP was signed elsewhere, and HSM keys stay in the
				// HSM. evidRandom was just set by buildGeneralInfo inside buildCertReq, which is
				// why this check comes after that call.
				if(signCr==null && !cmpInfo.keyPairByHsm)	{
					if(evidRandom != null)	//evid 암호화 생성 시 evid random값과 함께 sign 키쌍의 값을 저장,
						cmpInfo.newSignPriKey = new PKCS8PrivateKeyInfo(signKeyPair.getPrivate(), evidRandom);	//이 때 pin number는 따로 들어가지않는다.
					else
						cmpInfo.newSignPriKey = new PKCS8PrivateKeyInfo(signKeyPair.getPrivate());
				}
			}
			if(cmpInfo.genCertType.equals("both") || cmpInfo.genCertType.equals("km"))	{
				CertReqMsg inkmCertReqMsg = buildCertReq("km", kmCr);
				crtReqArr.add(inkmCertReqMsg);
				
				// kmKeyPair is null when the CA generates the km key, so nothing is saved in that
				// case.
				if(kmKeyPair!=null)
					cmpInfo.newKmPriKey = new PKCS8PrivateKeyInfo(kmKeyPair.getPrivate());
				// Clearing the pair makes the next ir body generate a fresh km key, since
				// generateKeyPairs reuses a non-null pair.
				this.kmKeyPair = null;
			}
			signKeyPair = null;	// the km request (CA-generated km key) still needs the sign public key
			
			CertReqMessages certReqMessages = new CertReqMessages(crtReqArr);
			// Body choice 0 is the ir request in the CMP PKIBody choice.
			body = new PKIBody(0, certReqMessages);

		}
		else if(messageType.equals(kurType)){
			// For kur, generateKeyPairs reuses the keys of the current certificates unless
			// keyPairUpdated is set.
			generateKeyPairs();
			
			ASN1EncodableVector crtReqArr = new ASN1EncodableVector();
			if(cmpInfo.genCertType.equals("both") || cmpInfo.genCertType.equals("sign"))	{
				CertReqMsg insignCertReqMsg = buildCertReq("sign", signCr);
				crtReqArr.add(insignCertReqMsg);
				
				if(signCr==null && !cmpInfo.keyPairByHsm)	{
					if(evidRandom != null)	//evid 암호화 생성 시 evid random값과 함께 sign 키쌍의 값을 저장,
						cmpInfo.newSignPriKey = new PKCS8PrivateKeyInfo(signKeyPair.getPrivate(), evidRandom);	//이 때 pin number는 따로 들어가지않는다.
					else
						cmpInfo.newSignPriKey = new PKCS8PrivateKeyInfo(signKeyPair.getPrivate());
				}
			}
			if(cmpInfo.genCertType.equals("both") || cmpInfo.genCertType.equals("km"))	{
				CertReqMsg inkmCertReqMsg = buildCertReq("km",kmCr);
				crtReqArr.add(inkmCertReqMsg);
				
				// Unlike the ir branch, the pair is cleared only when it was set; the resulting
				// state is the same null either way.
				if(kmKeyPair!=null)	{
					cmpInfo.newKmPriKey = new PKCS8PrivateKeyInfo(kmKeyPair.getPrivate());
					this.kmKeyPair = null;
				}
			}
			signKeyPair = null;	// the km request (CA-generated km key) still needs the sign public key
			
			CertReqMessages certReqMessages = new CertReqMessages(crtReqArr);
			// Body choice 7 is the key update request in the CMP PKIBody choice.
			body = new PKIBody(7, certReqMessages);

            
		}
		else if(messageType.equals(rrType))	{
			// One RevDetails is added for each certificate held, sign first, then km; with neither
			// set, the revocation content is empty.
			ASN1EncodableVector rrArr = new ASN1EncodableVector();
			if(cmpInfo.signCert!=null)	{
				rrArr.add(buildRevocationRequest(cmpInfo.signCert));
			}
			if(cmpInfo.kmKeyCert!=null)	{
				rrArr.add(buildRevocationRequest(cmpInfo.kmKeyCert));
			}
			
			RevReqContent revReqContent = new RevReqContent(rrArr);
			body = new PKIBody(revReqContent);


		}
		else if(messageType.equals(confType))	{
			// The conf body is built with no content.
			body = new PKIBody();
		}
		else	throw new IllegalArgumentException("The "+messageType+" is not supported.");
		
		return body;
	}
	
	/**
	 * Sender and receiver come from the certificates when there is no reference number, and from
	 * fixed values when there is one.
	 */
	PKIHeader buildHeader() throws IOException, ParsingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
		GeneralName sender = null;
		GeneralName receiver = null;
		
		// cert 필요: Subject DN(SignCert/ kmKeyCert), Issuer DN(SignCa/ KmKeyCa)

		if(cmpInfo.refNum==null || cmpInfo.refNum.length<=0)	{
			byte[] dn = null;
			byte[] issuerDN = null;
			
			if(cmpInfo.signCert!=null)	{
				dn = cmpInfo.signCert.getSubjectDN().getEncoded();
				issuerDN = cmpInfo.signCert.getIssuerDN().getEncoded();
			}
			else if(cmpInfo.kmKeyCert!=null)	{
				dn = cmpInfo.kmKeyCert.getSubjectDN().getEncoded();
				issuerDN = cmpInfo.kmKeyCert.getIssuerDN().getEncoded();
			}
			else	throw new IllegalArgumentException("The SignCert or KmCert is not setted.");
			
			// The DER bytes of each DN are parsed back into an RDNSequence so they can be wrapped
			// as directory-name GeneralNames.
			Name sendername = new Name(RDNSequence.getInstance((new ASN1InputStream(dn)).readObject()));
			sender = new GeneralName(sendername);
			Name receivername = new Name(RDNSequence.getInstance((new ASN1InputStream(issuerDN)).readObject()));
			receiver = new GeneralName(receivername);
		}
		else	{
			// Choice 1 of GeneralName is rfc822Name; with a reference number the sender is either
			// the literal "DR_NEW" or a single space, depending on cmpInfo.type.
			if(cmpInfo.type==CMPInformation.CA_KOSCOM)	sender = new GeneralName(1, "DR_NEW");
			else sender = new GeneralName(1, " ");
			// receiver는 빈 DN
			Name nm = new Name(new RDNSequence());
			receiver = new GeneralName(nm);			
		}

		// Current local time is used as the message time.
		Date time = Calendar.getInstance().getTime();		
		// The protection algorithm goes into the header here, and calculateProtection later reads
		// it back from the header to pick MAC or signature.
		AlgorithmIdentifier protectionAlg = buildProtectionAlg();
		
		byte[] sender_kid = null;
		byte[] recip_kid = null;
		
		// Key id: the reference number as given, or else the serial number of the held
		// certificate, which the branch above has already checked exists.
		if(cmpInfo.refNum != null && cmpInfo.refNum.length > 0)	sender_kid = cmpInfo.refNum;
		else	{
			if(cmpInfo.signCert!=null)	{
				sender_kid = cmpInfo.signCert.getSerialNumber().toByteArray();
			}
			else if(cmpInfo.kmKeyCert!= null)	{
				sender_kid = cmpInfo.kmKeyCert.getSerialNumber().toByteArray();
			}
			
			//serialnumber 앞에 00값이 오는 것에 대한 처리.
			if(sender_kid[0]==0x00)
				sender_kid = ByteUtil.subBytes(sender_kid, 1);
			
			// A positive serial whose top bit is set gets a leading 0x00 from toByteArray, and
			// that byte is stripped first. For example, 154 gives {0x00, 0x9A}, which becomes
			// {0x9A}. For CA_CROSS_CERT the bytes then become their hex text, "9a" as two ASCII
			// bytes.
			if(cmpInfo.type == CMPInformation.CA_CROSS_CERT)
				sender_kid = Hex.encode(sender_kid);
			
			// These CA types send the serial as decimal ASCII text. The stripped {0x9A} is read as
			// unsigned 154, so the key id becomes the bytes of "154".
			if(cmpInfo.type == CMPInformation.CA_SIGN_GATE || cmpInfo.type == CMPInformation.CA_YES_SIGN || cmpInfo.type == CMPInformation.CA_KOSCOM)
				sender_kid = (new BigInteger(1, sender_kid)).toString().getBytes();
		}

		byte[] senderNonce = null;
		byte[] recipNonce = null;
		// genm and rr create a fresh 128-byte sender nonce and store it in cmpInfo.keyBytes. The
		// other types reuse keyBytes as sender nonce and pubKeyBytes as recipient nonce, so those
		// must already hold values in cmpInfo.
		if(messageType.equals(genmType) || messageType.equals(rrType))	{
			senderNonce = new byte[128];
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.nextBytes(senderNonce);
			cmpInfo.keyBytes = senderNonce;
		}
		else	{
			senderNonce = cmpInfo.keyBytes;
			recipNonce = cmpInfo.pubKeyBytes;				
		}
		
		InfoValue infoValue = null;
		// generalInfo is only added to a genm without a reference number. It carries "DR_RENEW"
		// for CA_KOSCOM, or "keep_validity=true$" when type is 0 and validity is requested;
		// otherwise it stays null.
		if(messageType.equals(genmType) && (cmpInfo.refNum == null || cmpInfo.refNum.length == 0) )	{
			DERSequence infoValueSeq = null;
			
			if(cmpInfo.type == CMPInformation.CA_KOSCOM)	{
//				Genm 시 RenewCert를 위한 infoValue 설정
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(new DERUTF8String("DR_RENEW"));
				infoValueSeq = new DERSequence(v);
				infoValue = InfoValue.getInstance(infoValueSeq);				
			}
			else if(cmpInfo.type == 0 && cmpInfo.validity)	{
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(new DERUTF8String("keep_validity=true"+"$"));
				infoValueSeq = new DERSequence(v);
				infoValue = InfoValue.getInstance(infoValueSeq);				
			}
		}
		// recip_kid is never set here and stays null.
		PKIHeader h = new PKIHeader(1, sender, receiver, time, protectionAlg, sender_kid, recip_kid, null, senderNonce,recipNonce, infoValue, null);
		
		return h;
	}
	
	/**
	 * Revocation reasons map to ReasonFlags bit values, for example keyCompromise to 64 and
	 * superseded to 8. A reason matching no branch leaves 0.
	 */
	RevDetails buildRevocationRequest(X509Certificate cert) {
		int cmpReasonInt = 0;
		
		// ReasonFlags 비트 값
		if(cmpInfo.revocationReason==CMPInformation.ReasonFlags_keyCompromise)
			cmpReasonInt = 64;
		else if(cmpInfo.revocationReason==CMPInformation.ReasonFlags_aACompromise)
			cmpReasonInt = 32;
		else if(cmpInfo.revocationReason==CMPInformation.ReasonFlags_affiliationChanged)
			cmpReasonInt = 16;
		else if(cmpInfo.revocationReason==CMPInformation.ReasonFlags_superseded)
			cmpReasonInt = 8;
		else if(cmpInfo.revocationReason==CMPInformation.ReasonFlags_cessationOfOperation)
			cmpReasonInt = 4;
		else if(cmpInfo.revocationReason==CMPInformation.ReasonFlags_certificateHold)
			cmpReasonInt = 2;
		else if(cmpInfo.revocationReason==CMPInformation.ReasonFlags_privilegeWithdrawn)
			cmpReasonInt = 1;
		else if(cmpInfo.revocationReason==CMPInformation.ReasonFlags_aACompromise)
			cmpReasonInt = 32768;
		
		// The certificate is identified only by its serial number; every other template field is
		// left empty.
		CertTemplate certTemplate = new CertTemplate(-1, cert.getSerialNumber(), null, null, null, null, null, null);

		ReasonFlags reason = new ReasonFlags(cmpReasonInt);		
		RevDetails revDetails = new RevDetails(certTemplate, reason, null, null);
		
		return revDetails;
	}
	
	/**
	 * Convenience overload with no POP supplied, so the POP is always signed locally.
	 */
	CertReqMsg buildCertReq(String astrCertTpe) throws IOException, ParseException, ParsingException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, InvalidKeyException, IllegalBlockSizeException, SignatureException, BadPaddingException, InvalidAlgorithmParameterException	{
		return buildCertReq(astrCertTpe, null);
	}	
	/**
	 * keyId becomes the certReqId: 0 for the sign request and 1 for the km request. The public key
	 * comes from the held key pair; for kur, the certificate being replaced comes from cmpInfo.
	 */
	CertReqMsg buildCertReq(String astrCertTpe, byte[] cr) throws IOException, ParseException, ParsingException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, InvalidKeyException, IllegalBlockSizeException, SignatureException, BadPaddingException, InvalidAlgorithmParameterException	{
		String certType = astrCertTpe;
		
		SubjectPublicKeyInfo pubKeyInfo = null;
		PrivateKey priKey = null;
		int keyId = 0;
		X509Certificate certificate = null;
		if(certType.equals("sign"))	{
			// signKeyPair must be set here, either by generateKeyPairs or by setSignKeyPair.
			pubKeyInfo = SubjectPublicKeyInfo.getInstance((new ASN1InputStream(signKeyPair.getPublic().getEncoded())).readObject());
			priKey = signKeyPair.getPrivate();
			if(messageType.equals(kurType))
				certificate = cmpInfo.signCert;	//renew를 위해서는 old값이 필요하므로
			keyId = 0;
		}
		else	{
			// With a CA-generated km key, kmKeyPair is null, so pubKeyInfo and priKey stay null
			// for the km request.
			if(kmKeyPair!=null)	{
				pubKeyInfo = SubjectPublicKeyInfo.getInstance((new ASN1InputStream(kmKeyPair.getPublic().getEncoded())).readObject());
				priKey = kmKeyPair.getPrivate();
			}
			if(messageType.equals(kurType))
				certificate = cmpInfo.kmKeyCert;
			keyId = 1;
		}
		
		GeneralName issuerName = null;
		ASN1EncodableVector oidv = null; 
		// kur adds an oldCertID control naming the issuer and serial of the current certificate,
		// so signCert or kmKeyCert must be set for the requested type.
		if(messageType.equals(kurType))	{
			// kur: 기존 인증서 정보(oldCertID)를 controls에 추가
			CertId certId = null;	
			oidv = new ASN1EncodableVector();
			Name name = Name.getInstance((new ASN1InputStream(certificate.getIssuerDN().getEncoded())).readObject());
			issuerName = new GeneralName(name);
			certId = new CertId(issuerName, certificate.getSerialNumber());
			oidv.add(new AttributeTypeAndValue(CMPObjectIdentifiers.id_regCtrl_oldCertID, certId));			
		}
		CertTemplate cf = null;
		ProofOfPossession pop = null;
		// For a CA-generated km key the template has no public key. Instead the sign public key is
		// given as the protocolEncrKey control, which tells the CA which key to use for returning
		// the generated private key. That is why signKeyPair is still needed here.
		if(certType.equals("km") && cmpInfo.kmKeyGenByCa)	{
			cf = new CertTemplate(2, null, null, null, null, null, null, null);

			//oidv 안 만들어진 상태(IR)이므로 만들어 주어야 함.
			if(oidv==null)	oidv = new ASN1EncodableVector();				
			SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance((new ASN1InputStream(signKeyPair.getPublic().getEncoded())).readObject());
			oidv.add(new AttributeTypeAndValue(CMPObjectIdentifiers.id_regCtrl_protocolEncrKey, spki));
			// On kur without a key update, the existing km private key is encrypted under the CA
			// certificate's public key, and a POP is supplied or signed with the km key. In every
			// other CA-generated case the request carries no POP.
			if (messageType.equals(kurType) && !cmpInfo.keyPairUpdated) {
				byte[] kmPriKeyInfo = cmpInfo.kmPriKey.getEncoded();
				EncryptedValue encryptedValue = encryptValue(cmpInfo.caCert.getPublicKey(), kmPriKeyInfo);

				EncryptedKey encryptedKey = new EncryptedKey(encryptedValue);
				PKIArchiveOptions archiveOptions = new PKIArchiveOptions(encryptedKey);
				// archiveOptions 속성은 생성만 하고 controls에는 추가하지 않는다.
				new AttributeTypeAndValue(CMPObjectIdentifiers.id_regCtrl_pkiArchiveOptions, archiveOptions);
				if(cr!=null)
					pop = ProofOfPossession.getInstance((new ASN1InputStream(cr)).readObject());
				else
					pop = buildPopo(priKey, pubKeyInfo);
			} else {
				pop = null;
			}
		}
		else	{
			// For a locally held key, the template carries the public key and, if cmpInfo.validity
			// is set, the validity period of the current certificate.
			OptionalValidity K = null;
			if(cmpInfo.validity)
				K = buildValidity(certType);	//sign, km에 따라 알맞은 시간을 설정해서 넣어준다.

			cf = new CertTemplate(-1, null, null, null, K, null, pubKeyInfo, null);
			
			// For CA_YES_SIGN km requests, buildNullPopo is used in place of a signature POP.
			if(cmpInfo.type == CMPInformation.CA_YES_SIGN && certType.equals("km"))	{
				pop = buildNullPopo();
			}
			else	{
				// A supplied POP is parsed from its DER bytes and used as-is; otherwise the
				// private key of the pair is used to sign it.
				if(cr!=null)
					pop = ProofOfPossession.getInstance((new ASN1InputStream(cr)).readObject());
				else
					pop = buildPopo(priKey, pubKeyInfo);
			}
		}
		
		Controls exts = null;
		// Controls are only present when kur or a CA-generated km request added something to them.
		if(oidv != null) exts = new Controls(oidv);

		CertRequest certRequest = new CertRequest(keyId, cf, exts);
		
		// generalInfo may be null, and it may also carry the encrypted identity or the HSM marker.
		ASN1EncodableVector genInfoArr = buildGeneralInfo(certType);
		CertReqMsg template = new CertReqMsg(certRequest, pop, genInfoArr);
		
		return template;
	}
	// 대칭키(DES)로 데이터를 암호화하고, 대칭키는 주어진 공개키로 암호화한다.
	EncryptedValue encryptValue(PublicKey key, byte[] bytes) throws InvalidAlgorithmParameterException, IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, BadPaddingException, InvalidKeyException	{
		// The data is encrypted under a fresh DES key, and that key is then encrypted with the
		// given public key; both results go into the EncryptedValue.
		SecretKey symmetricKey = KeyGenerator.getInstance("DES", "JCAOS").generateKey();

		// DES works on 8-byte blocks, and this 8-character ASCII string yields an 8-byte IV.
		byte[] iv = new String("01234567").getBytes();

		IvParameterSpec algParamSpec = new IvParameterSpec(iv);
		Cipher desCipher;
		desCipher = Cipher.getInstance("DES", "JCAOS");
		desCipher.init(Cipher.ENCRYPT_MODE, symmetricKey, algParamSpec);
		byte[] encryptedValue = desCipher.doFinal(bytes);

		Cipher rsaCipher;
		// The cipher name is formed from the key's algorithm, for example
		// "RSA/ECB/PKCSV1_5Padding" for an RSA key.
		rsaCipher = Cipher.getInstance(key.getAlgorithm() + "/" + "ECB" + "/" + "PKCSV1_5Padding", "JCAOS");
		rsaCipher.init(Cipher.ENCRYPT_MODE, key);
		
		byte[] wrappedKey = rsaCipher.doFinal(((SecretKeySpec) symmetricKey).getEncoded());
		// Only the wrapped key and the encrypted data are filled; the other EncryptedValue fields
		// are null.
		EncryptedValue value = new EncryptedValue(null, null, wrappedKey, null, null, encryptedValue);
		return value;
	}
	/**
	 * POPO 서명 생성.
	 * @return	popo
	 */
	ProofOfPossession buildPopo(PrivateKey privateKey, SubjectPublicKeyInfo pubKeyInfo) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, IOException	{
		// The signed input is the DER of a POPOSigningKeyInput with a one-space rfc822 sender and
		// the request's public key, the same structure that makeTBSDataForPOP produces.
		GeneralName popoName = new GeneralName(1, " ");
		POPOSigningKeyInput popoTbs = new POPOSigningKeyInput(popoName, pubKeyInfo);

		// The algorithm name joins the hash and key algorithms; for example, SHA256 and an RSA key
		// give "SHA256withRSA".
		String popoString = cmpInfo.getHashAlg() + "with" + privateKey.getAlgorithm();
		AlgorithmIdentifier popoSignAlg = AlgorithmIdentifier.getInstance(popoString);
		Signature sig = null;
		
		// Keys whose string form names a token go through the default provider lookup or the
		// provider they name; any other key uses the JCAOS provider.
		if (privateKey.toString().toLowerCase().indexOf("pkcs11") != -1 || privateKey.toString().toLowerCase().indexOf("lunakey") != -1) {
			sig = Signature.getInstance(popoString);
		} else {
//			MagicToken 지원
			if (privateKey.toString().toLowerCase().indexOf("magictoken") != -1) {
				sig = Signature.getInstance(popoString, "MagicToken");				
			} else {
				sig = Signature.getInstance(popoString, "JCAOS");
			}
		}
		sig.initSign(privateKey);
		sig.update(popoTbs.getDEREncoded());
		byte[] popoSignValue = sig.sign();
		
		POPOSigningKey popoSignature = new POPOSigningKey(popoTbs, popoSignAlg, popoSignValue);
		ProofOfPossession popo = new ProofOfPossession(popoSignature);		
		
		return popo;
	}
	
	/**
	 * The protection is either a password-based MAC or a signature over the DER of
	 * ProtectedPart(header, body), depending on the algorithm OID in the header.
	 */
	byte[] calculateProtection(PKIHeader hdr, PKIBody k) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException	{
//		Protection 계산을 위해 Header, Body 가 필요.
		byte[] bytSignature = null;
		ProtectedPart np = new ProtectedPart(hdr, k);
		bytSignature = np.getDEREncoded();		// Protection 계산을 위한 DER Encoding.
		
		AlgorithmIdentifier p = hdr.getProtectionAlg();
		
		if(p.getAlgorithm().equals(AlgorithmObjectIdentifiers.id_PasswordBasedMac))	{
			PBMParameter	pp = (PBMParameter) hdr.getProtectionAlg().getParameters();	// getParameters : protectionAlg 값의 Parameters
			
			// The MAC key comes from repeated hashing: salt||authCode is hashed iterCount times,
			// each round hashing the previous digest. With a count of 2 the result is
			// H(H(salt||authCode)). The first 8 bytes of that digest become the key.
			byte[] protectionSalt = pp.getSalt().getOctets();
			int protectionIterCount = pp.getIterationCount().getValue().intValue();
			AlgorithmIdentifier protectionParamsMAC = pp.getMac();
			MessageDigest sha = MessageDigest.getInstance(pp.getOwf().getString(), "JCAOS");
			byte[] b = ByteUtil.concat(protectionSalt , cmpInfo.authCode);
			byte[] hash = null;
// 해시를 반복 계산한다
			int i = 0;
			while (i < protectionIterCount) {
				hash = sha.digest(b);
				b = hash;
				i++;
			}
			byte[] macKey = new byte[8];
			//해시값에서 초기의 8바이트만 추출.
			System.arraycopy(hash, 0, macKey, 0, 8);
			SecretKeySpec secretKey = new SecretKeySpec(macKey, protectionParamsMAC.getString());
			javax.crypto.Mac MAC = null;

		    // For DES-MAC, an input that is already a multiple of 8 bytes gets 8 zero bytes
		    // appended before the "desmac64" MAC runs. For example, a 96-byte ProtectedPart
		    // becomes 104 bytes, while 97 bytes is left as is.
		    if (protectionParamsMAC.getString().toLowerCase().equals("desmac"))  {
	            if((bytSignature.length % 8) == 0) 
	            	bytSignature = ByteUtil.concat(bytSignature, new byte[8]);
				MAC = Mac.getInstance(protectionParamsMAC.getString() + "64", "JCAOS");
	        }
	        else
	        	MAC = Mac.getInstance(protectionParamsMAC.getString(), "JCAOS");
			MAC.init(secretKey);
			bytSignature = MAC.doFinal(bytSignature);
		}
		else	{
			Signature sig = null;
			
			// The signature branch uses the stored private key of the current sign certificate,
			// with the algorithm named in the header, for example "SHA256withRSA".
			PrivateKey privateKey = cmpInfo.signPriKey.getPrivateKey();
			if (privateKey.toString().toLowerCase().indexOf("pkcs11") != -1 || privateKey.toString().toLowerCase().indexOf("lunakey") != -1) {
				sig = Signature.getInstance(p.getString());
			} else {
//				MagicToken 지원
				if (privateKey.toString().toLowerCase().indexOf("magictoken") != -1) {
					sig = Signature.getInstance(p.getString(), "MagicToken");				
				} else {
					sig = Signature.getInstance(p.getString(), "JCAOS");
				}
			}
			sig.initSign(privateKey);
			sig.update(bytSignature);
			
			bytSignature = sig.sign();
		}
		
		return bytSignature;
	}
	
	/**
	 * 요청 데이터의 General Info 정보를 설정.
	 * @param certType
	 * @return ASN1EncodableVector
	 * @throws IOException
	 * @throws ParsingException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws SignatureException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 */
	ASN1EncodableVector buildGeneralInfo(String certType) throws IOException, ParsingException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, InvalidKeyException, IllegalBlockSizeException, SignatureException, BadPaddingException	{
		// Returns null when no identity attribute and no HSM marker apply.
		ASN1EncodableVector genInfoArr = null;	
		

		//cert 발급 목적이 서명용일 때만, 혹은 kmCert의 vid 암호화가 필요할때만 ID 암호화 
		if(cmpInfo.vid != null && cmpInfo.vid.length()>0 )	{
			// The identity is encrypted with the km certificate from cmpInfo. This happens for a
			// sign request, or for a km request when vid2KmCert is set and no attribute is cached
			// yet. The generator's random value is kept in evidRandom for storing with the new
			// key.
			if(certType.equals("sign") || (cmpInfo.vid2KmCert && encryptedVidAttr == null))	{
				IdentityGenerator vidb = new IdentityGenerator(cmpInfo.getKmCert());		// vid 암호화에 사용할 공개키 (Kisa Kmcert)
				vidb.setType(cmpInfo.vid);						// VID 타입
				vidb.setHashAlgorithm(cmpInfo.getHashAlg());		

				EncryptedVID b = EncryptedVID.getInstance((new ASN1InputStream((vidb.generate()).getEncoded())).readObject());
				encryptedVidAttr = new AttributeTypeAndValue(VIDObjectIdentifiers.id_EncryptedVID, b);
				genInfoArr = new ASN1EncodableVector();
				genInfoArr.add(encryptedVidAttr);
				this.evidRandom = vidb.getRandom();
			}
			
			// Sign requests, and km requests with vid2KmCert, get a new vector holding the cached
			// attribute. A km request with vid2KmCert after a sign request therefore reuses the
			// same encrypted value.
			if(certType.equals("sign")||(certType.equals("km")&&cmpInfo.vid2KmCert))	{
				genInfoArr = new ASN1EncodableVector();
				genInfoArr.add(encryptedVidAttr);
			}
		}
		
		//HSM 정보가 추가되어야 하는 경우 서명용 요청에 HSM 속성 추가
		if(certType.equals("sign") && cmpInfo.keyPairByHsm){
			AttributeTypeAndValue encryptedVidAttr = new AttributeTypeAndValue(X509ObjectIdentifiers.id_kisa_HSM,new EmptyValue());
			if(genInfoArr == null)	genInfoArr = new ASN1EncodableVector();

			genInfoArr.add(encryptedVidAttr);
		}
		
		return genInfoArr;
	}
	
	/**
	 * CR 데이터 없이 PKIBody 생성.
	 * @return	PKIBody
	 * @throws IOException 
	 * @throws ParsingException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws InvalidKeyException 
	 * @throws NoSuchPaddingException 
	 * @throws ParseException 
	 * @throws InvalidAlgorithmParameterException 
	 * @throws NoSuchProviderException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeySpecException 
	 * @throws SignatureException 
	 */
	PKIBody buildDefaultBody() throws IOException, ParseException, ParsingException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, InvalidKeyException, IllegalBlockSizeException, SignatureException, BadPaddingException, InvalidAlgorithmParameterException	{
		// Both POPs are null, so every certificate request built from here signs its POP locally.
		return buildBody((byte[]) null, (byte[]) null);
	}
	/**
	 * ExtraCerts는 사용하지 않으므로 빈 값(null)으로 처리.
	 * @return ASN1EncodableVector
	 */
	ASN1EncodableVector buildExtraCerts() {
		// The extraCerts field is always omitted.
		return null;
	}
	/**
	 * 요청데이터의 기본적인 시작일, 만기일을 결정한다.
	 * sign, km에 따라 알맞은 시간 설정
	 * @param certType
	 * @return 
	 * @throws ParseException 
	 */
	OptionalValidity buildValidity(String certType) throws ParseException {
		// The requested validity copies the current certificate's notBefore and notAfter: the sign
		// certificate for "sign" and the km certificate for anything else. That certificate must
		// therefore be set.
		OptionalValidity vd = null;
		if(certType.equals("sign"))	{
			Date notBefore = cmpInfo.signCert.getNotBefore();		
			Date notAfter = cmpInfo.signCert.getNotAfter();
			OptionalValidity B = new OptionalValidity(new Time(notBefore), 
																new Time(notAfter));
			vd = B;		
		}
		else	{
			Date notBefore = cmpInfo.kmKeyCert.getNotBefore();		
			Date notAfter = cmpInfo.kmKeyCert.getNotAfter();
			OptionalValidity B = new OptionalValidity(new Time(notBefore), 
																new Time(notAfter));
			return B;
		}
		return vd;
	}
	
	// 외부에서 생성한 서명값으로 POPO를 구성한다.
	public byte[] composePOP(byte[] signature) throws IOException {
		// The algorithm is always the hash from cmpInfo plus "withRSA". The encoded
		// ProofOfPossession returned here can be passed as signCr to makePKIHeaderAndBody.
		AlgorithmIdentifier signAlg = AlgorithmIdentifier.getInstance(cmpInfo.getHashAlg() + "withRSA");
		
		POPOSigningKey ps = new POPOSigningKey(popoTbsData, signAlg, signature);
		return new ProofOfPossession(ps).getEncoded();
	}

	
	/**
	 * With a reference number the header gets a password-based MAC with an iteration count of 2;
	 * without one it gets a signature algorithm matching the held certificate's key.
	 */
	AlgorithmIdentifier buildProtectionAlg() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, IOException {
		AlgorithmIdentifier protectionAlg = null;
		if(cmpInfo.refNum!=null && cmpInfo.refNum.length>0)	{
			AlgorithmIdentifier p = null;
			
			DERObjectIdentifier oid = AlgorithmObjectIdentifiers.id_PasswordBasedMac;
			byte[] ba = null;
			PBMParameter asn1param = null;
			
			// This test depends on the numeric order of the CA type constants: types above
			// CA_KTNET get a fixed salt with SHA1 and DES-MAC.
			if(cmpInfo.type>CMPInformation.CA_KTNET)	{
				ba = "aaaaabbbbb".getBytes();
				p = AlgorithmIdentifier.getInstance("SHA1");
				AlgorithmIdentifier MAC = new AlgorithmIdentifier(AlgorithmObjectIdentifiers.id_desMAC);
				asn1param = new PBMParameter(ba, p, 2, MAC);
			}
			else	{
				// CA_KTNET and lower types get a random 10-byte salt. CA_KTNET always uses SHA1
				// with HMAC-SHA1, while the others follow getHashAlg and accept only SHA1 or
				// SHA256.
				ba = new byte[10];
				SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
				random.nextBytes(ba);
				
				if(cmpInfo.type == CMPInformation.CA_KTNET)	{
					p = AlgorithmIdentifier.getInstance("SHA1");
					AlgorithmIdentifier MAC = new AlgorithmIdentifier(AlgorithmObjectIdentifiers.id_HMAC_SHA1);
					asn1param = new PBMParameter(ba, p, 2, MAC);
				}
				else	{
					p = AlgorithmIdentifier.getInstance(cmpInfo.getHashAlg());
					AlgorithmIdentifier MAC = null;
					
					if(cmpInfo.getHashAlg().equals("SHA1"))
						MAC = new AlgorithmIdentifier(AlgorithmObjectIdentifiers.id_HMAC_SHA1);
					else if(cmpInfo.getHashAlg().equals("SHA256"))
						MAC = new AlgorithmIdentifier(AlgorithmObjectIdentifiers.id_hmacWithSHA256);
					else
						throw new NoSuchAlgorithmException("HmacWith"+cmpInfo.getHashAlg()+" is not supported.");
					
					asn1param = new PBMParameter(ba, p, 2, MAC);
				}
			}
			protectionAlg = new AlgorithmIdentifier(oid, asn1param);			
		}
		else	{
			PublicKey key = null;
			
			X509Certificate cert = null;
			if(cmpInfo.signCert!=null)	{
				cert = cmpInfo.signCert;
				key = cert.getPublicKey();
			}
			else if(cmpInfo.kmKeyCert!=null)	{
				cert = cmpInfo.kmKeyCert;
				key = cert.getPublicKey();
			}
			
			// The name is built the same way as in buildPopo, for example "SHA1withRSA" for SHA1
			// with an RSA certificate key.
			String protectionString = cmpInfo.getHashAlg() + "with" + key.getAlgorithm();
			protectionAlg = AlgorithmIdentifier.getInstance(protectionString);
		}
		
		return protectionAlg;
	}

	/**
	 * CR 생성 이전에 Key PAIR 를 우선 생성하거나 기존 키쌍을 설정한다.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException 
	 * @throws InvalidKeySpecException 
	 * @throws IOException 
	 * @throws InvalidAlgorithmParameterException 
	 */
	void generateKeyPairs() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, IOException, InvalidAlgorithmParameterException {

		// ir always creates keys locally. A pair that is already set, for example by
		// setSignKeyPair, is kept. KCDSA keys use the fixed domain parameters, while other
		// algorithms use signKeyBits.
		if(messageType.equals(irType))	{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(cmpInfo.signKeyPairAlg, Environment.getJCEProvider(cmpInfo.signKeyPairAlg));
			if(cmpInfo.genCertType.equals("both") || cmpInfo.genCertType.equals("sign"))	{
				if(cmpInfo.signKeyPairAlg.equals("KCDSA"))
					kpg.initialize(getDsaParams());						//Kcdsa domainParameter 설정
				else
					kpg.initialize(cmpInfo.signKeyBits);
				
				if(signKeyPair==null)
					signKeyPair = kpg.generateKeyPair();
			}
			// No km pair is made when the CA generates it or when km is not requested.
			if(cmpInfo.kmKeyGenByCa || (!cmpInfo.genCertType.equals("both") && !cmpInfo.genCertType.equals("km")))
				return;
			// The km generator uses kmKeyPairAlg when one is set, but the provider is still looked
			// up by signKeyPairAlg, and the size is signKeyBits.
			if(cmpInfo.kmKeyPairAlg != null && cmpInfo.kmKeyPairAlg.length()>0)
				kpg = KeyPairGenerator.getInstance(cmpInfo.kmKeyPairAlg, Environment.getJCEProvider(cmpInfo.signKeyPairAlg));
			kpg.initialize(cmpInfo.signKeyBits);
			if(kmKeyPair!=null)	return;	//한번 생성한 km keyPair 가 있을 경우 다시 generate하지 않도록 한다.
			kmKeyPair = kpg.generateKeyPair();
			return;
		}
		// kur without key update pairs each current certificate's public key with its stored
		// private key, replacing any pair set before.
		if(!cmpInfo.keyPairUpdated)	{	//기존 인증서의 키쌍을 사용
			if(cmpInfo.genCertType.equals("both") || cmpInfo.genCertType.equals("sign"))	{
				signKeyPair =  new KeyPair(cmpInfo.signCert.getPublicKey(), cmpInfo.signPriKey.getPrivateKey());
			}
			if(cmpInfo.genCertType.equals("both") || cmpInfo.genCertType.equals("km"))	{
				kmKeyPair = new KeyPair(cmpInfo.kmKeyCert.getPublicKey(), cmpInfo.kmPriKey.getPrivateKey());
			}
		}
		else	{
			// A new key is made as for ir. The first initialize call is repeated with KCDSA
			// parameters or the same bit size when a sign key is requested.
			KeyPairGenerator ikpg = KeyPairGenerator.getInstance(cmpInfo.signKeyPairAlg, Environment.getJCEProvider(cmpInfo.signKeyPairAlg));
			ikpg.initialize(cmpInfo.signKeyBits);
			if(cmpInfo.genCertType.equals("both") || cmpInfo.genCertType.equals("sign"))	{
				if(cmpInfo.signKeyPairAlg.equals("KCDSA"))
					ikpg.initialize(getDsaParams());						//Kcdsa domainParameter 설정
				else
					ikpg.initialize(cmpInfo.signKeyBits);
				
				if(signKeyPair==null)
					signKeyPair = ikpg.generateKeyPair();
			}
			if(!cmpInfo.kmKeyGenByCa && (cmpInfo.genCertType.equals("both") || cmpInfo.genCertType.equals("km")))	{
				if(cmpInfo.kmKeyPairAlg != null && cmpInfo.kmKeyPairAlg.length()>0)	{
					ikpg = KeyPairGenerator.getInstance(cmpInfo.kmKeyPairAlg, Environment.getJCEProvider(cmpInfo.signKeyPairAlg));
					ikpg.initialize(cmpInfo.signKeyBits);
				}
				
				if(kmKeyPair==null)
				    kmKeyPair = ikpg.generateKeyPair();
			}
		}
	}

	
	/**
	 * kcdsa 키의 도메인 파라미터 선언.
	 * @return AlgorithmParameterSpec
	 * @throws IOException
	 */
	AlgorithmParameterSpec getDsaParams() throws IOException {
		// Only 1024 and 2048 are supported; any other signKeyBits throws IOException.
		BigInteger dsaP = null;
        BigInteger dsaQ = null;
        BigInteger dsaG = null;
        //1024비트 인 경우
        if (cmpInfo.signKeyBits == 1024) {
            dsaP = new BigInteger("103970714542459137959847831942926004188639732075837711514996359889832816652309997829925313390064308636305662730819562188680300877840686952120312075806796367243960334651196219021890471066219533739109690021373228420745405819751745362853582540403914529699603218860242312319858178311195491017286951546705743498659");
            
            dsaQ = new BigInteger("1378341140379372288883906073095196746778748433483");

            dsaG = new BigInteger("98652219491870353450974069253227324076411134366859471408445312283215381124852928501946407891251693243051120368257518874092040892689909633093744725189908074795998042500328605773222925783665649102711769676534499568109338568220238924055767187677546069099733896248490762942771825955012431194843243092589730259754");

        } else if (cmpInfo.signKeyBits == 2048) {
            //2048비트 인경우
            dsaP = new BigInteger("23380051630277680208021640397538828198906092638103279490878174592882247290322440569069599065110147566546763239696977184136012921844832375313060962326152444617405614371427571048884233056373223211843123689955801724210414328970422548593248740921908604748193313606067049490853990836921515266048718029337797985793585247593164962526232666594921707495064796232365282393851135357702024265066967306150489921409905264090075696014263310495071836669042333710774401557031916743350465665949825605256076517887407542353037307157261427334110337935144413400826287141855905652369370332581661763902089569491823452718247064438734468857563");

            dsaQ = new BigInteger("80496390275984617257875536657227409528250053961835002216429095370447959283579");
            
            dsaG = new BigInteger("16625203563049917315655945679803843300810155416104110577577294949200409418615343883779294223640317312828494596013572336156472037356634333272508634687789541892303246640573107733854799677663905603907287979055530777866530871683843757220354456262640357437624273579913482400334325068544123839882725970842276270524987144501568914970275740107393515641802703678922495111582221629409904298839395440756532906585674186617554141854933288069892103970229047612728291585692286384687867866726334809260562493825947232753318392814301394512443206118987791097459906746312367355699724362959195922783541778995153267813513136583130968384418");
        } else throw new IOException("unsupported key length (" + cmpInfo.signKeyBits + ")");
        
		// The KCDSA domain values are passed as a DSAParameterSpec of p, q and g.
		AlgorithmParameterSpec dsaParamSpec = new DSAParameterSpec(dsaP, dsaQ, dsaG);
		
		return dsaParamSpec;

	}	
	/**
	 * yessign km 요청 시 사용할 빈 Popo 생성
	 * @return ProofOfPossession
	 */
	ProofOfPossession buildNullPopo()  {
		// In CRMF, subsequentMessage 0 is encrCert and choice 2 of ProofOfPossession is
		// keyEncipherment. Together they defer proof of the km key to a later exchange instead of
		// signing now.
		POPOPrivKey popo = new POPOPrivKey(new SubsequentMessage(0));
		ProofOfPossession p2 = new ProofOfPossession(2,  popo);
		return p2;
	}
	
	/**
	 * Runs the whole flow in one pass, with POPs and protection computed locally. It needs either
	 * the authCode (with a reference number) or the sign private key.
	 */
	public PKIMessage generate() throws IOException, ParseException, ParsingException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, InvalidKeyException, IllegalBlockSizeException, SignatureException, BadPaddingException, InvalidAlgorithmParameterException	{

		PKIHeader header = buildHeader();
		PKIBody body = buildDefaultBody();

		byte[] prot = calculateProtection(header, body);
		ASN1EncodableVector extraCerts = buildExtraCerts();
		
		ASN1PKIMessage message = new ASN1PKIMessage(header, body, prot, extraCerts);
		return new PKIMessage(message);
	}

	/**
	 * Null until buildGeneralInfo has encrypted an identity.
	 */
	public byte[] getEVIDRandom() {
		return evidRandom;
	}

	/**
	 * PKI Message 생성을 위하여 Header, Body에 들어갈 데이터를 미리 생성해놓음
	 * @param signCr
	 * @param kmCr
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeySpecException
	 * @throws IOException
	 * @throws ParsingException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws SignatureException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws ParseException
	 */
	public void makePKIHeaderAndBody(byte[] signCr, byte[] kmCr) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, IOException, ParsingException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, SignatureException, BadPaddingException, InvalidAlgorithmParameterException, ParseException {
		// The header is built before the body, and both are kept for makeTBSDataForProtPart and
		// makePKIMessage. signCr and kmCr may be POPs from composePOP.
		protHeader = buildHeader();
		protBody = buildBody(signCr, kmCr);
	}
//	PKIMessage 생성
	public PKIMessage makePKIMessage(byte[] protection) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
		// A null protection is computed locally from the stored header and body; any other value
		// is inserted as given, for example a signature made over makeTBSDataForProtPart.
		byte[] prot = null;
		if(protection == null)	prot = calculateProtection(protHeader, protBody);
		else			prot = protection;
		ASN1EncodableVector extraCerts = buildExtraCerts();
		
		ASN1PKIMessage message = new ASN1PKIMessage(protHeader, protBody, prot, extraCerts);
		return new PKIMessage(message);
	}
//	POP 서명에 사용할 TBS 데이터(POPOSigningKeyInput)를 생성한다.
	public byte[] makeTBSDataForPOP() throws IOException {
		// This is the same input buildPopo signs, a one-space rfc822 sender plus the sign public
		// key, so a signature made elsewhere over these bytes fits composePOP.
		GeneralName popoName = new GeneralName(1, " ");
		popoTbsData = new POPOSigningKeyInput(popoName, SubjectPublicKeyInfo.getInstance((new ASN1InputStream(signKeyPair.getPublic().getEncoded())).readObject()));
		return popoTbsData.getEncoded();
	}
//	Protection 계산에 사용할 TBS 데이터(ProtectedPart)를 생성한다.
	public byte[] makeTBSDataForProtPart() {
		// These are the bytes calculateProtection signs or MACs, and they are only meaningful
		// after makePKIHeaderAndBody.
		ProtectedPart tbsData = new ProtectedPart(protHeader, protBody); 
		return tbsData.getDEREncoded();
	}
//	KM 키쌍을 설정한다.
	public void setKMKeyPair(PublicKey key, PrivateKey sKey) {
		// For ir the pair set here is kept by generateKeyPairs; for kur without key update it is
		// replaced by the stored certificate keys.
		this.kmKeyPair = new KeyPair(key,sKey);
	}
//	서명용 키쌍을 설정한다.
	public void setSignKeyPair(PublicKey key, PrivateKey sKey) {
		// For ir generateKeyPairs keeps a pair set here. A kur without key update replaces it, and
		// any ir or kur body clears it once built.
		this.signKeyPair = new KeyPair(key, sKey);
	}

}
