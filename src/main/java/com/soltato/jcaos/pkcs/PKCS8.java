/*
 * Encrypts and decrypts PKCS#8 private key info with a password, under either PKCS#5 PBES1-style
 * schemes or PBES2 with PBKDF2. The constructors and setters fill the shared scheme fields
 * (version, digest, cipher, key bits, iteration count), which encrypt and buildAlgorithmIdentifier
 * read. decrypt overwrites those same fields from the parsed algorithm identifier, so a later
 * encrypt on the same instance reuses the decrypted key's scheme. Keys and IVs come from
 * KeyMaterial or, for some legacy identifiers, from PKCS12.deriveKey, and a CipherWrapper with
 * PKCS5Padding does the block cipher work.
 */
package com.soltato.jcaos.pkcs;

import com.soltato.jcaos.Environment;
import com.soltato.jcaos.Logger;
import com.soltato.jcaos.ModuleCheck;
import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.DERObjectIdentifier;
import com.soltato.jcaos.asn1.DEROctetString;
import com.soltato.jcaos.asn1.oid.AlgorithmObjectIdentifiers;
import com.soltato.jcaos.asn1.oid.PKCS5ObjectIdentifiers;
import com.soltato.jcaos.asn1.pbe.PbeParameter;
import com.soltato.jcaos.asn1.pbe.Pbes2Parameter;
import com.soltato.jcaos.asn1.pbe.Pbkdf2Parameter;
import com.soltato.jcaos.asn1.pkcs8.EncryptedPrivateKeyStructure;
import com.soltato.jcaos.asn1.x509.AlgorithmIdentifier;
import com.soltato.jcaos.b.CipherWrapper;
import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.exception.ParsingException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PKCS8 암호화/복호화 클래스
 *
 * <pre>
 * <strong>사용 예제</strong>
 * PKCS8PrivateKeyInfo priKeyInfo = pkcs8.decrypt(encPriKey);
 * PrivateKey prv = priKeyInfo.getPrivateKey();
 *
 * pkcs8.setPBES2Algorithm("SEED/CBC");
 * pkcs8.setIterationCount(1024);
 * byte[] encPriKey = pkcs8.encrypt(priKeyInfo);
 * </pre>
 *
 */
public class PKCS8 {
	/** 비밀번호 */
	byte[] password;
	
	/** PBE Scheme Version -- 1.5(PKCS #5), 2.0(PKCS #5) */
	String pbesVersion;
	
	/** 다이제스트 종류 */
	String digestName;
	
	/** 암호 알고리즘 */
	String cipherName;
	
	/** 키 비트 -- ARIA128, ARIA192, ARIA256 */
	int keyBits;
	
	/** 반복횟수 */
	int iterationCount;

	/** 로그 사용 유무 */
	boolean logEnabled = false;
	
	/**
	 * 생성자
	 * 
	 * @param passwd 비밀번호
	 */
	public PKCS8(byte[] passwd) {
		// The array is kept by reference, so changes the caller makes to it afterwards change the
		// password every later derivation uses.
		this.password = passwd;
		
		// The defaults are PBES2 with an HmacSHA1 PRF, SEED/CBC and 1024 iterations; keyBits stays
		// 0 until a setter or decrypt sets it.
		this.pbesVersion = "V2.0";
		this.digestName = "HmacSHA1";
		this.cipherName = "SEED/CBC";
		this.iterationCount = 1024;
		
		// The logging switch is read once here, so enabling Logger later does not affect an
		// existing instance.
		logEnabled = Logger.isEnabled();
	}
	
	/**
	 * 생성자
	 * 
	 * @param passwd 비밀번호
	 */
	public PKCS8(String passwd) {
		// String.getBytes uses the platform default charset, so a non-ASCII password can give
		// different bytes, and so different keys, on different platforms.
		this.password = passwd.getBytes();
		
		this.pbesVersion = "V2.0";
		this.digestName = "HmacSHA1";
		this.cipherName = "SEED/CBC";
		this.iterationCount = 1024;
		
		logEnabled = Logger.isEnabled();
	}
	
	/**
	 * 암호화에 사용할 PBE 알고리즘 설정
	 * 
	 * @param algorithm PBE 알고리즘(SEED/CBC, ARIA/CBC, 3DES/CBC(DESede/CBC))
	 */
	public void setPBES2Algorithm(String algorithm) {
		// Delegates with keyBit 0 and the HmacSHA1 PRF, which buildAlgorithmIdentifier leaves out
		// of the PBKDF2 parameters.
		this.setPBES2Algorithm(algorithm, 0, "HmacSHA1");
	}
	
	/**
	 * 암호화에 사용할 PBE 알고리즘 설정
	 * 
	 * @param algorithm PBE 알고리즘(SEED/CBC, ARIA/CBC, 3DES/CBC(DESede/CBC))
	 * @param keyBit ARIA의 Key 크기(128, 192, 256)
	 */
	public void setPBES2Algorithm(String algorithm, int keyBit) {
		this.setPBES2Algorithm(algorithm, keyBit, "HmacSHA1");
	}

	/**
	 * 암호화에 사용할 PBE 알고리즘 설정
	 * 
	 * @param algorithm PBE 알고리즘(SEED/CBC, ARIA/CBC, 3DES/CBC(DESede/CBC))
	 * @param digestAlg 다이제스트 종류 (기본값 HmacSHA1)
	 */
	public void setPBES2Algorithm(String algorithm, String digestAlg) {
		this.setPBES2Algorithm(algorithm, 0, digestAlg);
	}

	/**
	 * 암호화에 사용할 PBE 알고리즘 설정
	 * 
	 * @param algorithm 암호 알고리즘(SEED/CBC, ARIA/CBC, 3DES/CBC(DESede/CBC))
	 * @param keyBit ARIA의 Key 크기(128, 192, 256)
	 * @param digestAlg 다이제스트 종류 (기본값 HmacSHA1)
	 */
	public void setPBES2Algorithm(String algorithm, int keyBit, String digestAlg) {
		// Any earlier setPBES1Algorithm choice is replaced, because every overload ends here and
		// forces version V2.0.
		this.pbesVersion = "V2.0";
		this.digestName = digestAlg;

		// "3DES/CBC" is turned into the JCE name "DESede/CBC", because cipherName becomes the
		// prefix of the cipher transformation and the key for AlgorithmIdentifier.getInstance.
		if("3DES/CBC".equals(algorithm)) {
			cipherName = "DESede/CBC";
			if(PKCS8PrivateKeyInfo.debugFlag) {
				cipherName = algorithm;
			}
		} else {
			cipherName = algorithm;
		}
		
		// keyBits is passed on to KeyMaterial.derive and AlgorithmIdentifier.getInstance; 0 is
		// what the non-ARIA overloads pass.
		this.keyBits = keyBit;
	}
	
	/**
	 * 암호화에 사용할 PBE 알고리즘 설정
	 * 
	 * @param algorithm PBE 알고리즘(SEED/CBC, DES/CBC, NEAT/CBC)
	 */
	public void setPBES1Algorithm(String algorithm) {
		// PBES1 fixes the digest to SHA1 and leaves keyBits and the iteration count as they were.
		this.pbesVersion = "V1.5";
		this.digestName = "SHA1";
		this.cipherName = algorithm;
	}

	/**
	 * 비밀번호 반복 횟수 설정
	 * 
	 * @param iteration 반복 횟수
	 */
	public void setIterationCount(int iteration) {
		// No range check is made; the value feeds key derivation and is written into the encoded
		// parameters, and decrypt overwrites it with the count found in the input.
		this.iterationCount = iteration;
	}
	
	/**
	 * AlgorithmIdentifier 생성
	 * 
	 * @param salt salt
	 * @param iv iv
	 * @return AlgorithmIdentifier
	 * @throws IOException IOException
	 * @throws InvalidKeyException InvalidKeyException
	 * @throws NoSuchAlgorithmException NoSuchAlgorithmException
	 */
	@SuppressWarnings("deprecation")
	AlgorithmIdentifier buildAlgorithmIdentifier(byte[] salt, byte[] iv) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		// For V1.5 the outer OID names the cipher and digest together and the parameters hold only
		// salt and count; for V2.0 the OID is id-PBES2 and the parameters nest a PBKDF2 identifier
		// and a cipher identifier.
		DERObjectIdentifier PBES2OID = null;
		ASN1Encodable PBES2Params = null;

		if(pbesVersion.equals("V1.5")) {
			// Only SEED, DES and NEAT with SHA1 are accepted; for example, after decrypting a key
			// under pbeWithMD5AndDES_CBC, digestName is "MD5", so encrypt on that instance ends at
			// the exception below.
			if(cipherName.equals("SEED/CBC") && digestName.equals("SHA1")) {
				PBES2OID = AlgorithmObjectIdentifiers.seedCBCWithSHA1;
			} else if(cipherName.equals("DES/CBC") && digestName.equals("SHA1")) {
				PBES2OID = PKCS5ObjectIdentifiers.pbeWithSHA1AndDES_CBC;
			} else if(cipherName.equals("NEAT/CBC") && digestName.equals("SHA1")) {
				PBES2OID = AlgorithmObjectIdentifiers.pbeWithSHA1AndNEAT_CBC;
			} else {
                throw new NoSuchAlgorithmException("The " + cipherName + " algorithm does not supported.");
			}
		
			// PBES1 parameters carry no IV, so on decrypt the IV is derived again from the
			// password and salt.
			PBES2Params = new PbeParameter(salt, this.iterationCount);
		} else {
			PBES2OID = PKCS5ObjectIdentifiers.id_PBES2;
			AlgorithmIdentifier digestAlgId = null;
			
			// With HmacSHA1 the PRF identifier stays null, so it is left out of the encoding and
			// PBKDF2 falls back to its standard HMAC-SHA1 default.
			if(digestName.equals("HmacSHA1") == false) {
				digestAlgId = AlgorithmIdentifier.getInstance(digestName);
			}
			
			AlgorithmIdentifier pbkdf2AlgId = new AlgorithmIdentifier(
					PKCS5ObjectIdentifiers.id_PBKDF2,
					new Pbkdf2Parameter(salt, this.iterationCount, digestAlgId));
			// The IV is stored as the OCTET STRING parameters of the cipher identifier; decrypt
			// reads it back from there.
			AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(cipherName, keyBits, new DEROctetString(iv));
	
			PBES2Params = new Pbes2Parameter(pbkdf2AlgId, algId);
		}
		
		return new AlgorithmIdentifier(PBES2OID, PBES2Params);
	}
	
	/**
	 * 복호화
	 * 
	 * @param encPriKey PKCS #8 암호화 키
	 * @return PKCS8PrivateKeyInfo
	 * @throws IOException IOException
	 * @throws ParsingException ParsingException
	 * @throws AlgorithmException AlgorithmException
	 * @throws NoSuchAlgorithmException NoSuchAlgorithmException
	 * @throws NoSuchPaddingException NoSuchPaddingException
	 * @throws NoSuchProviderException NoSuchProviderException
	 * @throws NoSuchModeException NoSuchModeException
	 * @throws InvalidKeyException InvalidKeyException
	 * @throws InvalidAlgorithmParameterException InvalidAlgorithmParameterException
	 */
	public PKCS8PrivateKeyInfo decrypt(byte[] encPriKey)
		throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException, InvalidAlgorithmParameterException {
		boolean pkcs8Nov2008 = PKCS8PrivateKeyInfo.debugFlag;
		ModuleCheck.verify();
		
		if(logEnabled) {
			Logger.enter(getClass(), "decrypt");
			// Only a mask is logged for the password; the encrypted input bytes themselves are
			// logged.
			Logger.logMessage(Logger.DEBUG, getClass(), "decrypt", "(IN) Passwd", "****");
			Logger.logData(Logger.DEBUG, getClass(), "decrypt", "(IN) encPriKey", encPriKey);
		}
		
		// The outer DER object is parsed into an EncryptedPrivateKeyStructure; its algorithm
		// identifier picks the branch below.
		ASN1InputStream ai = new ASN1InputStream(encPriKey);
		EncryptedPrivateKeyStructure pbePrivateKey = EncryptedPrivateKeyStructure.getInstance(ai.readObject());
		AlgorithmIdentifier algId = pbePrivateKey.getEncryptionAlgorithm();

		IvParameterSpec iv = null;
		IvParameterSpec ivOpt = null;

		// useLegacy routes key and IV derivation through PKCS12.deriveKey rather than KeyMaterial.
		boolean useLegacy = false;
	    byte[] salt = null;

		// Each branch writes the instance's scheme fields, so these parsed values persist into
		// later calls on this object.
		if(algId.getAlgorithm().equals(PKCS5ObjectIdentifiers.id_PBES2)) {
			pbesVersion = "V2.0";
			
		    Pbes2Parameter pbes2Prm = Pbes2Parameter.getInstance(algId.getParameters());
		    // PBES2 is accepted only with PBKDF2 as its key derivation function.
		    if(!pbes2Prm.getKeyDerivationFunc().getAlgorithm().equals(PKCS5ObjectIdentifiers.id_PBKDF2)) {
		    	throw new ParsingException("KDF is not PBKDF2.");
		    }
		    
		    Pbkdf2Parameter pbkdf2Prm = Pbkdf2Parameter.getInstance(pbes2Prm.getKeyDerivationFunc().getParameters());
		    
		    salt = pbkdf2Prm.getSalt().getOctets();
		    // BigInteger.intValue keeps only the low 32 bits, so a count above Integer.MAX_VALUE
		    // would wrap.
		    iterationCount = pbkdf2Prm.getIterationCount().getValue().intValue();
		    digestName = pbkdf2Prm.getPrf().getString();
		    
		    cipherName = pbes2Prm.getEncryptionScheme().getString();
		    
		    // ARIA starts at 128 bits and the 192 or 256 OID raises it; for example,
		    // nsri_aria256_cbc fails the 192 test and then sets 256.
		    if(cipherName.equals("ARIA/CBC")) {
			    keyBits = 128;
			    if(pbes2Prm.getEncryptionScheme().getAlgorithm().equals(AlgorithmObjectIdentifiers.nsri_aria192_cbc)) {
			    	keyBits = 192;
			    	
		    		if(pkcs8Nov2008) {
		    			ASN1Encodable.counter++;
		    		}
			    }
			    
			    if(pbes2Prm.getEncryptionScheme().getAlgorithm().equals(AlgorithmObjectIdentifiers.nsri_aria256_cbc)) {
			    	keyBits = 256;
			    }
		    }
		    
		    // The IV taken from the encryption scheme parameters is later preferred over any IV
		    // that KeyMaterial derives.
		    DEROctetString ivStr = DEROctetString.getInstance(pbes2Prm.getEncryptionScheme().getParameters());
		    iv = new IvParameterSpec(ivStr.getOctets());
		} else {
		    // The OID tests are independent ifs; matched counts the hits, and a count of zero
		    // means the identifier is not supported.
		    pbesVersion = "V1.5";
		    
		    useLegacy = false;
		    int matched = 0;
		    
		    if(algId.getAlgorithm().equals(AlgorithmObjectIdentifiers.seedCBCWithSHA1)) {
		    	cipherName = "SEED/CBC";
		    	digestName = "SHA1";
		    	matched++;
		    }
		    
		    // This SEED identifier uses PKCS#12-style derivation instead of KeyMaterial.
		    if(algId.getAlgorithm().equals(AlgorithmObjectIdentifiers.pbeWithseed_CBC)) {
		    	cipherName = "SEED/CBC";
		    	digestName = "SHA1";
		    	
		    	useLegacy = true;
		    	matched++;
		    }

		    boolean isIvFixed = false;
		    // This identifier decrypts with a fixed IV that replaces the derived one.
		    if(algId.getAlgorithm().equals(AlgorithmObjectIdentifiers.seedCBC)) {
		    	cipherName = "SEED/CBC";
		    	digestName = "SHA1";
		    	
		    	isIvFixed = true;
		    	matched++;
		    }
		    if(algId.getAlgorithm().equals(PKCS5ObjectIdentifiers.pbeWithSHA1AndDES_CBC)) {
		    	cipherName = "DES/CBC";
		    	digestName = "SHA1";
		    	matched++;
		    }
		    if(algId.getAlgorithm().equals(PKCS5ObjectIdentifiers.pbeWithMD5AndDES_CBC)) {
		    	cipherName = "DES/CBC"; 
		    	digestName = "MD5";
		    	matched++;
		    }

		    if(algId.getAlgorithm().equals(AlgorithmObjectIdentifiers.pbeWithSHA1AndNEAT_CBC)) {
		    	cipherName = "A/CBC";
		    	digestName = "SHA1";
		    	
		    	useLegacy = true;
		    	matched++;
		    }
		    if(algId.getAlgorithm().equals(AlgorithmObjectIdentifiers.pbeWithSHA1AndARIA_CBC)
		    		|| algId.getAlgorithm().equals(AlgorithmObjectIdentifiers.dream_pbeWithSHA1AndARIA_CBC)) {
		    	cipherName = "ARIA/CBC";
		    	digestName = "SHA1";
		    	matched++;
		    }
		    
		    // An unknown OID is reported by its dotted identifier.
		    if(matched == 0 || pkcs8Nov2008) {
		    	throw new NoSuchAlgorithmException(algId.getAlgorithm().getId() + " is not works.");
		    }
		    
		    // PBES1 parameters hold just the salt and the iteration count.
		    PbeParameter pbeParam = PbeParameter.getInstance(algId.getParameters());
		    salt = pbeParam.getSalt().getOctets();
			iterationCount = pbeParam.getIterationCount().getValue().intValue();
			
			// seedCBC는 고정 IV 사용
			if(isIvFixed) {
				// ivOpt takes priority over the KeyMaterial IV in the non-legacy path below.
				ivOpt = new IvParameterSpec(new byte[] {
						0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35
				});
			}
		}

		Key skeySpec = null;
		IvParameterSpec ivSpec = null;

		// The same salt and count give a 16-byte key and a 16-byte IV, kept apart by the KEY_ID
		// and IV_ID diversifiers.
		if(useLegacy) {
			byte[] passwdBuff = PKCS12.formatPassword(this.password);
			
			// key 생성
			byte[] key = PKCS12.deriveKey(passwdBuff, salt, PKCS12.KEY_ID, iterationCount, 16);
			
			// iv 생성
			byte[] ivBuff = PKCS12.deriveKey(passwdBuff, salt, PKCS12.IV_ID, iterationCount, 16);
	        
	        // The scan stops at the first '/', giving the bare algorithm name for the key; for
	        // example, "SEED/CBC" stops at pos 4 and gives "SEED", and a name without '/' is used
	        // whole.
	        int pos = 0, len = cipherName.length();
	        while(pos < len && (cipherName.charAt(pos) != '/' || pkcs8Nov2008)) {
	        	pos++;
	        	
	        	if(pkcs8Nov2008) {
	        		break;
	        	}
	        }
	        
	        String algName = cipherName.substring(0, pos);
	        skeySpec = new SecretKeySpec(key, algName);
	        
	        ivSpec = new IvParameterSpec(ivBuff);
		} else {
			// KeyMaterial derives the key and a parameter spec from the scheme version, password,
			// salt, count, cipher name, key bits and digest.
			KeyMaterial km = new KeyMaterial();
	        km.derive(pbesVersion, this.password, salt, iterationCount, cipherName, keyBits, digestName);
	        
	        skeySpec = km.getKey();
	        // iv is non-null only on the PBES2 path, where it came from the encoded parameters.
	        if (iv == null) {
	        	ivSpec = (IvParameterSpec)km.getParameterSpec();
	        } else {
	        	ivSpec = iv;
	        }
	        
	        // Set only for the fixed-IV SEED identifier, so it overrides both other sources.
	        if(ivOpt != null) {
	        	ivSpec = ivOpt;
	        }
		}
		
        // p8 데이터 복호화
        CipherWrapper d = CipherWrapper.getInstance(cipherName + "/PKCS5Padding", Environment.getJCEProvider(cipherName + "/PKCS5Padding"));
        // The transformation is cipherName plus "/PKCS5Padding", and Environment picks the
        // provider for that same string; errors from init2 are thrown outside the try and keep
        // their own types.
        d.init2(CipherWrapper.decryptMode, skeySpec, ivSpec);
        
        // Any failure from here on, whether bad padding or plaintext that PKCS8PrivateKeyInfo
        // cannot parse or does not support, is reported as ConfirmPasswordException, and the cause
        // is dropped.
        try {
        	byte[] priKeyInfo = d.doFinal2(pbePrivateKey.getEncryptedData().getOctets());
            
            // Parsing the plaintext rebuilds a PrivateKey from the decoded structure.
            PKCS8PrivateKeyInfo priKeyInfoObj = new PKCS8PrivateKeyInfo(priKeyInfo);
            if(logEnabled) {
				Logger.logMessage(Logger.DEBUG, this.getClass(), "decrypt", "(OUT) priKeyInfo", "****");
				Logger.exit(getClass(), "decrypt");
            }
            
            return priKeyInfoObj;
        } catch(Exception e) {
			if(logEnabled) {
				Logger.logMessage(Logger.ERROR, this.getClass(), "decrypt", "", "Confirm password.");
			}
        	throw new ConfirmPasswordException("Confirm password.");
        }
	}
	
	/**
	 * 암호화
	 * 
	 * @param priKey PrivateKeyInfo
	 * @return PKCS #8 암호화 키
     * @throws IOException IOException
     * @throws AlgorithmException AlgorithmException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws NoSuchPaddingException NoSuchPaddingException
     * @throws NoSuchProviderException NoSuchProviderException
     * @throws NoSuchModeException NoSuchModeException
     * @throws InvalidKeyException InvalidKeyException
     * @throws InvalidAlgorithmParameterException InvalidAlgorithmParameterException
	 */
	public byte[] encrypt(PKCS8PrivateKeyInfo priKey)
		throws IOException, AlgorithmException, NoSuchAlgorithmException, NoSuchModeException, NoSuchPaddingException, NoSuchProviderException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
		
		boolean pkcs8Nov2008 = PKCS8PrivateKeyInfo.debugFlag;
		if(logEnabled) {
			Logger.enter(getClass(), "encrypt");
			Logger.logMessage(Logger.DEBUG, getClass(), "encrypt", "(IN) Passwd", "****");
			Logger.logMessage(Logger.DEBUG, getClass(), "encrypt", "(IN) priKeyInfo", "****");
		}
		
		// A fresh 8-byte salt is drawn on each call, so two encryptions of the same key with the
		// same password give different output.
		byte[] salt = new byte[8];
		
		// random 생성
        SecureRandom sRand = SecureRandom.getInstance("SHA1PRNG");
        sRand.nextBytes(salt);
        
        Key skeySpec = null;
        IvParameterSpec ivSpec = null;
        
        // This path is taken only under V1.5 when cipherName is "A/CBC", the value decrypt sets
        // for the NEAT identifier.
        if(pbesVersion.equals("V1.5")
        		&& cipherName.equals("A/CBC")) {
        	byte[] passwdBuff = PKCS12.formatPassword(this.password);
			
			// key 생성
			byte[] key = PKCS12.deriveKey(passwdBuff, salt, PKCS12.KEY_ID, iterationCount, 16);
			
			// iv 생성
			byte[] ivBuff = PKCS12.deriveKey(passwdBuff, salt, PKCS12.IV_ID, iterationCount, 16);
	        
	        // Same name extraction as in decrypt: the text before the first '/' names the key
	        // algorithm.
	        int pos = 0, len = cipherName.length();
	        while(pos < len && (cipherName.charAt(pos) != '/' || pkcs8Nov2008)) {
	        	pos++;
	        	
	        	if(pkcs8Nov2008) {
	        		break;
	        	}
	        }
	        
	        String algName = cipherName.substring(0, pos);
	        skeySpec = new SecretKeySpec(key, algName);
	        ivSpec = new IvParameterSpec(ivBuff);
        } else {
	        // Encryption takes the key and IV from KeyMaterial for all other settings; the IV is
	        // written into the identifier only for PBES2.
	        KeyMaterial km = new KeyMaterial();
	        km.derive(pbesVersion, this.password, salt, iterationCount, cipherName, keyBits, digestName);
	        
	        skeySpec = km.getKey();
	        ivSpec = (IvParameterSpec)km.getParameterSpec();
        }
        
        // p8 데이터 암호화
        CipherWrapper c = CipherWrapper.getInstance(cipherName + "/PKCS5Padding", Environment.getJCEProvider(cipherName + "/PKCS5Padding"));
        c.init2(CipherWrapper.encryptMode, skeySpec, ivSpec);
        // The plaintext is the DER encoding of the PrivateKeyStructure held by priKey.
        byte[] encPriKey = c.doFinal2(priKey.getEncoded());
        
        // Encrypted PrivateKey 구조체 생성
        EncryptedPrivateKeyStructure encryptedKeyObj = new EncryptedPrivateKeyStructure(buildAlgorithmIdentifier(salt, ivSpec.getIV()), encPriKey);
        
        if(logEnabled) {
			Logger.logData(Logger.DEBUG, this.getClass(), "encrypt", "(OUT) encPriKey", encryptedKeyObj.getDEREncoded());
			Logger.exit(getClass(), "encrypt");
        }
        
        // The result is the DER encoding of the algorithm identifier and the ciphertext, which is
        // the input format decrypt expects.
        return encryptedKeyObj.getDEREncoded();
    }
}
