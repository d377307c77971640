package com.soltato.jcaos.b;

import com.soltato.jcaos.asn1.ASN1Encodable;
import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.NoSuchModeException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Wraps either a javax.crypto.Cipher or a reflectively created Gcsa object that exposes init(int,
 * Key, AlgorithmParameterSpec) and doFinal(byte[]). Each call checks which of the two the delegate
 * holds.
 */
public class CipherWrapper {
	public static int encryptMode = 1, decryptMode = 2;
	static Class stringClass, keyClass, paramSpecClass, byteArrayClass;
	public static boolean flipped;
	Object delegate;
	
	CipherWrapper(Object arg) {
		delegate = arg;
	}
	
	public static CipherWrapper getInstance(String str, String arg) throws NoSuchModeException, NoSuchPaddingException,
			NoSuchProviderException, NoSuchAlgorithmException {
		boolean flag = flipped;
		
		// "A/CBC/..." transformations are served by the Gcsa class, loaded reflectively
		if (str.startsWith("A/CBC")) {
			// For "A/CBC/PKCS5Padding", j points past the first slash, so str1 is "CBC" and str2
			// is "PKCS5Padding". If there is no second slash, k is -1 and substring throws outside
			// the try block below.
			int j = str.indexOf('/') + 1;
			int k = str.indexOf('/', j);
			String str1 = str.substring(j, k);
			String str2 = str.substring(k + 1);
			Object obj;
			try {
				Class cls = Class.forName(
						"com.soltato.jcaos.cryptox.Gcsa");
				Class args[] = new Class[2];
				Class class2;
				// The Class lookup is cached in a static field. Both constructor parameters are
				// String, so the constructor is Gcsa(String, String).
				if (stringClass == null) {
					try {
						class2 = Class.forName("java.lang.String");
					} catch (ClassNotFoundException classnotfoundexception) {
						throw new NoClassDefFoundError(classnotfoundexception
								.getMessage());
					}
					stringClass = class2;
				} else {
					class2 = stringClass;
				}
				args[0] = class2;
				Class class3;
				if (stringClass == null) {
					try {
						class3 = Class.forName("java.lang.String");
					} catch (ClassNotFoundException classnotfoundexception1) {
						throw new NoClassDefFoundError(classnotfoundexception1
								.getMessage());
					}
					stringClass = class3;
				} else {
					class3 = stringClass;
				}
				args[1] = class3;
				obj = cls.getConstructor(args).newInstance(str1, str2);
			} catch (Exception exception) {
				// Any reflective failure is reported as this exception, including a missing class
				// or an exception thrown by the constructor.
				throw new NoSuchAlgorithmException("A is invalid algorithm");
			}
			return new CipherWrapper(obj);
		}
		// All other transformations go to the JCE, with arg as the provider name.
		CipherWrapper cipherwrapper = new CipherWrapper(Cipher.getInstance(str,arg));
		if (ASN1Encodable.toggleCounter != 0) {
			flipped = !flag;
		}
		return cipherwrapper;
	}

	public void init2(int i, Key key, AlgorithmParameterSpec algorithmparameterspec) throws AlgorithmException,
			InvalidKeyException, InvalidAlgorithmParameterException {
		boolean flag = flipped;
		Object obj = delegate;
		if (obj instanceof Cipher) {
			((Cipher) obj).init(i, key, algorithmparameterspec);
			return;
		}
		// the reflectively loaded cipher is not used for encryption
		if (i == encryptMode) {
			throw new AlgorithmException("Invalid mode for the algorithm.");
		}
		// Reflective failures, including exceptions thrown by the delegate's own init, surface as
		// AlgorithmException with a fixed message and no cause.
		try {
			Class cls = obj.getClass();
			Class args[] = new Class[3];
			// Integer.TYPE is the primitive int, so this matches init(int, ...) and not
			// init(Integer, ...).
			args[0] = Integer.TYPE;
			Class class1;
			if (keyClass == null) {
				try {
					class1 = Class.forName("java.security.Key");
				} catch (ClassNotFoundException classnotfoundexception) {
					throw new NoClassDefFoundError(classnotfoundexception
							.getMessage());
				}
				keyClass = class1;
			} else {
				class1 = keyClass;
			}
			args[1] = class1;
			Class class3;
			if (paramSpecClass == null) {
				try {
					class3 = Class
							.forName("java.security.spec.AlgorithmParameterSpec");
				} catch (ClassNotFoundException classnotfoundexception2) {
					throw new NoClassDefFoundError(classnotfoundexception2
							.getMessage());
				}
				paramSpecClass = class3;
			} else {
				class3 = paramSpecClass;
			}
			args[2] = class3;
			java.lang.reflect.Method method = cls.getMethod("init", args);
			method.invoke(delegate, new Object[] {new Integer(i), key,
					algorithmparameterspec });
		} catch (Exception exception) {
			throw new AlgorithmException("A is invalid algorithm");
		}
		if (flag) {
			ASN1Encodable.toggleCounter++;
		}
	}
	public byte[] doFinal2(byte abyte0[]) throws AlgorithmException, BadPaddingException, IllegalBlockSizeException {
		Object obj = delegate;
		if (obj instanceof Cipher) {
			return ((Cipher) obj).doFinal(abyte0);
		}
		try {
			Class cls = obj.getClass();
			Class args[] = new Class[1];
			Class class1;
			if (byteArrayClass == null) {
				try {
					// "[B" is the JVM binary name of byte[], which Class.forName accepts.
					class1 = Class.forName("[B");
				} catch (ClassNotFoundException classnotfoundexception) {
					throw new NoClassDefFoundError(classnotfoundexception
							.getMessage());
				}
				byteArrayClass = class1;
			} else {
				class1 = byteArrayClass;
			}
			args[0] = class1;
			java.lang.reflect.Method method = cls.getMethod("doFinal", args);
			return (byte[]) method.invoke(delegate, new Object[] { abyte0 });
		} catch (Exception exception) {
			throw new AlgorithmException("A is invalid algorithm");
		}
	}
}
