/*
 * Wraps either a JCE Cipher or an instance of the reflectively loaded
 * com.soltato.jcaos.cryptox.Gcsa class behind one init/doFinal interface. getInstance chooses the
 * backing object from the transformation string. init2 and doFinal2 call the Cipher directly when
 * the delegate is one. Otherwise they look up init(int, Key, AlgorithmParameterSpec) and
 * doFinal(byte[]) by reflection, and any reflective failure becomes an AlgorithmException. The
 * static Class fields are lookup caches shared by all instances, and the static flipped flag is
 * read and toggled together with ASN1Encodable.toggleCounter.
 */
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

public class CipherWrapper {
	/**
	 * These values equal the JCE constants Cipher.ENCRYPT_MODE (1) and Cipher.DECRYPT_MODE (2), so
	 * the same int works for both kinds of delegate.
	 */
	public static int encryptMode = 1, decryptMode = 2;
	/**
	 * Cached Class objects used to build reflective signatures; each stays null until the first
	 * method that needs it fills it in.
	 */
	static Class stringClass, keyClass, paramSpecClass, byteArrayClass;
	public static boolean flipped;
	/**
	 * Holds either a javax.crypto.Cipher or the Gcsa instance; every method dispatches on its
	 * runtime type with instanceof Cipher.
	 */
	Object delegate;
	
	CipherWrapper(Object cipher) {
		delegate = cipher;
	}
	
	public static CipherWrapper getInstance(String transformation, String provider) throws NoSuchModeException, NoSuchPaddingException,
			NoSuchProviderException, NoSuchAlgorithmException {
		// Captures flipped on entry; only the JCE path reaches the end, where a nonzero
		// toggleCounter sets flipped to the negation of this captured value.
		boolean flag = flipped;
		
		// "A/CBC/..." transformations are served by the Gcsa class, loaded reflectively
		if (transformation.startsWith("A/CBC")) {
			// For "A/CBC/PKCS5Padding", j points past the first slash, so mode is "CBC" and padding
			// is "PKCS5Padding". If there is no second slash, k is -1 and substring throws outside
			// the try block below.
			int j = transformation.indexOf('/') + 1;
			int k = transformation.indexOf('/', j);
			String mode = transformation.substring(j, k);
			String padding = transformation.substring(k + 1);
			Object obj;
			try {
				Class cls = Class.forName(
						"com.soltato.jcaos.cryptox.Gcsa");
				Class args[] = new Class[2];
				Class firstType;
				if (stringClass == null) {
					try {
						firstType = Class.forName("java.lang.String");
					} catch (ClassNotFoundException notFound) {
						throw new NoClassDefFoundError(notFound
								.getMessage());
					}
					stringClass = firstType;
				} else {
					firstType = stringClass;
				}
				args[0] = firstType;
				Class secondType;
				// By this point the first block has always filled stringClass, so this branch
				// reuses it and both parameter types are String, matching the (mode, padding) call
				// below.
				if (stringClass == null) {
					try {
						secondType = Class.forName("java.lang.String");
					} catch (ClassNotFoundException notFound) {
						throw new NoClassDefFoundError(notFound
								.getMessage());
					}
					stringClass = secondType;
				} else {
					secondType = stringClass;
				}
				args[1] = secondType;
				// getConstructor finds only a public constructor taking exactly (String, String).
				obj = cls.getConstructor(args).newInstance(mode, padding);
			} catch (Exception exception) {
				// A missing class, a missing constructor or a throwing constructor all end here
				// with the same fixed message, and the original exception is not attached.
				throw new NoSuchAlgorithmException("A is invalid algorithm");
			}
			return new CipherWrapper(obj);
		}
		// All other transformations go to the JCE, with provider as the provider name.
		CipherWrapper wrapper = new CipherWrapper(Cipher.getInstance(transformation,provider));
		if (ASN1Encodable.toggleCounter != 0) {
			flipped = !flag;
		}
		return wrapper;
	}

	public void init2(int i, Key key, AlgorithmParameterSpec paramSpec) throws AlgorithmException,
			InvalidKeyException, InvalidAlgorithmParameterException {
		boolean flag = flipped;
		Object obj = delegate;
		// JCE ciphers return here, before the toggleCounter update at the end of the method.
		if (obj instanceof Cipher) {
			((Cipher) obj).init(i, key, paramSpec);
			return;
		}
		// the reflectively loaded cipher is not used for encryption
		if (i == encryptMode) {
			throw new AlgorithmException("Invalid mode for the algorithm.");
		}
		try {
			Class cls = obj.getClass();
			Class args[] = new Class[3];
			// Integer.TYPE is int.class, so the lookup matches init(int, ...), and the boxed
			// Integer passed to invoke is unboxed to that int.
			args[0] = Integer.TYPE;
			Class keyType;
			if (keyClass == null) {
				try {
					keyType = Class.forName("java.security.Key");
				} catch (ClassNotFoundException notFound) {
					throw new NoClassDefFoundError(notFound
							.getMessage());
				}
				keyClass = keyType;
			} else {
				keyType = keyClass;
			}
			args[1] = keyType;
			Class specType;
			if (paramSpecClass == null) {
				try {
					specType = Class
							.forName("java.security.spec.AlgorithmParameterSpec");
				} catch (ClassNotFoundException notFound) {
					throw new NoClassDefFoundError(notFound
							.getMessage());
				}
				paramSpecClass = specType;
			} else {
				specType = paramSpecClass;
			}
			args[2] = specType;
			java.lang.reflect.Method method = cls.getMethod("init", args);
			method.invoke(delegate, new Object[] {new Integer(i), key,
					paramSpec });
		} catch (Exception exception) {
			throw new AlgorithmException("A is invalid algorithm");
		}
		// Reached only after a successful reflective init; the shared counter is incremented when
		// flipped was true on entry.
		if (flag) {
			ASN1Encodable.toggleCounter++;
		}
	}
	public byte[] doFinal2(byte input[]) throws AlgorithmException, BadPaddingException, IllegalBlockSizeException {
		Object obj = delegate;
		if (obj instanceof Cipher) {
			return ((Cipher) obj).doFinal(input);
		}
		try {
			Class cls = obj.getClass();
			Class args[] = new Class[1];
			Class inputType;
			if (byteArrayClass == null) {
				try {
					// "[B" is the JVM binary name of byte[].
					inputType = Class.forName("[B");
				} catch (ClassNotFoundException notFound) {
					throw new NoClassDefFoundError(notFound
							.getMessage());
				}
				byteArrayClass = inputType;
			} else {
				inputType = byteArrayClass;
			}
			args[0] = inputType;
			java.lang.reflect.Method method = cls.getMethod("doFinal", args);
			// Exceptions thrown by the delegate's own doFinal arrive wrapped in
			// InvocationTargetException and are reported as AlgorithmException below, as is a
			// ClassCastException if the result is not a byte[].
			return (byte[]) method.invoke(delegate, new Object[] { input });
		} catch (Exception exception) {
			throw new AlgorithmException("A is invalid algorithm");
		}
	}
}
