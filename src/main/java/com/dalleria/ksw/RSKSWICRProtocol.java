/*
 * Runs a client for a certificate exchange with one server over KSNet connections, on top of the
 * request builders and parsers inherited from KSICRProtocolTools. import1 sends a token request
 * built from the doP() result and keeps the token, AES key and IV. import2 and readReply then
 * reuse them, so import1 must run first. Every operation opens its own connection, writes one
 * packet, parses the reply in readReply and closes the connection. The replies are returned as
 * Hashtables of code, message and any key material. The reply of the most recent import is also
 * kept in result for generatedNumber and the getters.
 */
package com.dalleria.ksw;

import android.content.Context;

import com.dalleria.crypto.KSBigInt;
import com.dalleria.crypto.KSICRProtocolTools;
import com.dalleria.crypto.KSNet;
import com.dalleria.crypto.KSNetException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class RSKSWICRProtocol extends KSICRProtocolTools
{
	/**
	 * readReply reads exactly this many bytes (0x2c = 44) as the header before it parses the
	 * message type and the body length.
	 */
	static final int headerLength = 0x2c;
	static final int lengthPrefixSize = 4;
	/**
	 * Set by import1 from the doP() result and sent again by import2, so it is null until import1
	 * has run.
	 */
	private byte[] token = null;
	/**
	 * Copied from the doP() result in import1 and added to the reply table when the import reply
	 * type matches.
	 */
	public String userRandomValue = null;
	/**
	 * Replaced, along with aesIv, by values from the doP() result in import1; readReply decrypts
	 * encrypted reply bodies with this pair.
	 */
	private byte[] aesKey = new byte[16];
	private byte[] aesIv = new byte[16];
	/**
	 * Appended to every token, certificate request built here; a constructor replaces it only with
	 * a non-null, non-empty distanceNo.
	 */
	private byte[] defaultData = new byte[] { 0x30, 0x30, 0x30, 0x30, 0x30 };
	private Context context = null;

	private String host = null;
	private int port = 0;
	/**
	 * One connection per operation: primaryNet for import1, secondaryNet for import2 and exportNet
	 * for both export1 overloads.
	 */
	KSNet primaryNet = null;
	KSNet secondaryNet = null;
	KSNet exportNet = null;
	/**
	 * Reply table of the last import1 or import2 call; export1 returns its reply without storing
	 * it here.
	 */
	Hashtable result = null;

	/**
	 * Passes a null distanceNo, so defaultData keeps its initial bytes.
	 */
	public RSKSWICRProtocol(Context c, String host,
			int port) throws RSKSWException
	{
		this(c, host, port, null);
	}

	public RSKSWICRProtocol(Context c, String host,
			int port, byte[] distanceNo)
			throws RSKSWException
	{
		this.context = c;
		this.host = host;
		this.port = port;

		// The instance is obtained before the state query, in the same order
		// getLibraryState(Context) uses.
		RSKSWLibrary.getInstance(context);
		int success = RSKSWLibrary.getLibraryState(RSKSWLibrary.icrpFlag);
		// A negative library state aborts construction, and the exception carries that state
		// value.
		if (success < 0)
		{
			throw new RSKSWException(success);
		}
		if (distanceNo != null)
		{
			if (distanceNo.length > 0)
			{
				defaultData = distanceNo;
			}
		}
	}

	/**
	 * Deprecated variant without a Context; it delegates with a null distanceNo.
	 */
	@Deprecated
	public RSKSWICRProtocol(String host, int port)
	{

		this(host, port, null);
	}

	@Deprecated
	public RSKSWICRProtocol(String host, int port, byte[] distanceNo)
	{
		// Unlike the Context constructors, a negative state is only logged. host and port then
		// stay at null and 0.
		int success = RSKSWLibrary.getLibraryState(RSKSWLibrary.icrpFlag);
		if (success < 0)
		{
			RSKSWLog.e(RSKSWSidManager.resolveString("")
					, KSBigInt.decodeString(""));
		} else
		{
			this.host = host;
			this.port = port;

			if (distanceNo != null)
			{
				if (distanceNo.length > 0)
				{
					defaultData = distanceNo;
				}
			}
		}
	}

	/**
	 * Closes each opened connection in the order primary, secondary, export. A KSNetException is
	 * swallowed, and it also skips any connection later in that order.
	 */
	public void close()
	{
		try
		{
			if (primaryNet != null)
			{
				primaryNet.close();
			}

			if (secondaryNet != null)
			{
				secondaryNet.close();
			}
			if (exportNet != null)
			{
				exportNet.close();
			}
		} catch (KSNetException e)
		{
			;
		}
	}

	/**
	 * Returns the same library state that the Context constructors check, where any negative value
	 * means failure.
	 */
	public static int getLibraryState(Context c)
	{
		RSKSWLibrary.getInstance(c);
		return RSKSWLibrary.getLibraryState(RSKSWLibrary.icrpFlag);
	}

	/**
	 * First import step. It builds a token request from the doP() data, sends it on a fresh
	 * connection and parses the reply with readReply. It returns that reply, or a code/message
	 * table built here when a step fails.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable import1()
	{
		result = new Hashtable();

		// doP() supplies the token source, the user random value, the IV and the AES key. These
		// must be stored before readReply runs, because readReply decrypts with aesKey and aesIv.
		Hashtable ev = doP();
		token = extractToken(ev);
		userRandomValue = (String) ev.get(
				RSKSWSidManager.resolveString(""));
		aesIv = (byte[]) ev.get(
				KSBigInt.decodeString(""));
		aesKey = (byte[]) ev.get(
				RSKSWSidManager.resolveString(""));

		byte[] packet = null;

		try
		{
			// A build failure returns a fresh formResult table before any connection is opened.
			packet = buildTokenRequest(
					KSBigInt.decodeString(""), token,
					defaultData);
		} catch (RSKSWException e)
		{
			return formResult("");
		}

		try
		{
			primaryNet = new KSNet(host, port);
		} catch (KSNetException e)
		{
			return formResult("");
		}

		try
		{
			primaryNet.write(packet);
		} catch (IOException e)
		{
			result.put(RSKSWSidManager.resolveString("")
					, "");
			result.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
							""));
			try
			{
				primaryNet.close();
			} catch (KSNetException e1)
			{
				;
			}
			return result;
		}

		// The parsed reply replaces result, so the getters then read from this reply.
		result = readReply(primaryNet);

		String protocolMessageType = (String) result.get(
				RSKSWSidManager.resolveString(""));

		// Only the first two characters of the type are compared; on a mismatch the reply is
		// returned without the user random value.
		if (!protocolMessageType.substring(0, 2).equals(
				KSBigInt.decodeString("")))
		{
			try
			{
				primaryNet.close();
			} catch (KSNetException e)
			{
				;
			}
			return result;
		}

		result.put(RSKSWSidManager.resolveString("")
				, userRandomValue);

		try
		{
			primaryNet.close();
		} catch (KSNetException e)
		{
			;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private Hashtable formResult(String errCode)
	{
		Hashtable t = new Hashtable();
		t.put(RSKSWSidManager.resolveString("")
				, errCode);
		t.put(KSBigInt.decodeString("")
				, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
						errCode));
		return t;
	}

	@SuppressWarnings("unchecked")
	public Hashtable import2()
	{
		result = new Hashtable();

		byte[] packet = null;

		try
		{
			packet = buildTokenRequest(
					KSBigInt.decodeString(""), token, defaultData);

		} catch (RSKSWException e)
		{
			result.put(RSKSWSidManager.resolveString("")
					, "");
			result.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
							""));
			return result;
		}

		try
		{
			secondaryNet = new KSNet(host, port);
		} catch (KSNetException e)
		{

			result.put(RSKSWSidManager.resolveString("")
					, "");
			result.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
							""));
			return result;
		}

		try
		{
			secondaryNet.write(packet);
		} catch (IOException e)
		{
			result.put(RSKSWSidManager.resolveString("")
					, "");
			result.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
							""));
			try
			{
				secondaryNet.close();
			} catch (KSNetException e1)
			{
				return result;
			}
			return result;
		}

		result = readReply(secondaryNet);

		String protocolMessageType = (String) result.get(
				RSKSWSidManager.resolveString(""));

		if (!protocolMessageType.substring(0, 1).equals(
				KSBigInt.decodeString("")))
		{
			try
			{
				secondaryNet.close();
			} catch (KSNetException e)
			{
				;
			}
			return result;
		}

		try
		{
			secondaryNet.close();
		} catch (KSNetException e)
		{
			;
		}

		return result;
	}

	/**
	 * Reads one entry from the last import reply; result is null until import1 or import2 has run.
	 */
	public String generatedNumber()
	{
		return (String) result.get(RSKSWSidManager.resolveString(""));
	}

	@SuppressWarnings("unchecked")
	private Hashtable readReply(KSNet pNet)
	{
		byte[] header = new byte[headerLength];
		Hashtable errRet = new Hashtable();

		try
		{
			pNet.read(header);
		} catch (IOException e)
		{
			errRet.put(KSBigInt.decodeString("")
					, "");
			errRet.put(RSKSWSidManager.resolveString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		}

		String protocolMessageType = parseMessageType(header);

		// Only these four message types continue; any other type returns an error table without
		// reading the body.
		if (protocolMessageType.equals(KSBigInt.decodeString("")) ||
				protocolMessageType.equals(RSKSWSidManager.resolveString("")) ||
				protocolMessageType.equals(KSBigInt.decodeString("")) ||
				protocolMessageType.equals(RSKSWSidManager.resolveString("")))
		{
			// 응답값을 받음
		} else
		{
			errRet.put(KSBigInt.decodeString("")
					, "");
			errRet.put(RSKSWSidManager.resolveString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		}

		int bodyLength = 0;
		try
		{
			bodyLength = parseBodyLength(header);
		} catch (RSKSWException e)
		{
			errRet.put(KSBigInt.decodeString("")
					, "");
			errRet.put(RSKSWSidManager.resolveString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		}

		// A negative parsed length is rejected before readBody, which would otherwise loop zero
		// times and return an empty body.
		if (bodyLength < 0)
		{
			errRet.put(KSBigInt.decodeString("")
					, "");
			errRet.put(RSKSWSidManager.resolveString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		}

		byte[] body = null;

		try
		{
			body = readBody(pNet, bodyLength);
		} catch (IOException e)
		{
			errRet.put(KSBigInt.decodeString("")
					, "");
			errRet.put(RSKSWSidManager.resolveString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		}

		// body 처리

		String returnCode = parseReturnCode(body);
		// The code and message are stored first, so replies of the other accepted types return
		// just these two entries.
		String returnMessage = parseReturnMessage(body);

		errRet.put(KSBigInt.decodeString("")
				, returnCode);
		errRet.put(RSKSWSidManager.resolveString("")
				, returnMessage);

		// Only this reply type carries an encrypted body to decrypt.
		if (protocolMessageType
				.equals(KSBigInt.decodeString("")))
		{
			// One return code yields the X.509 key and a digest; the other also yields a
			// certificate and a private key. Codes -8841 to -8844 mark failures of, in order, key
			// extraction, digest building, certificate extraction and private key extraction.
			if (returnCode.equals(RSKSWSidManager.resolveString("")))
			{
				byte[] nonces = null;

				try
				{
					nonces = decryptBody(body, aesKey, aesIv);
				} catch (Exception e)
				{
					return formResult("");
				}

				byte[] x509v3Key = null;
				try
				{
					x509v3Key = extractX509Key(nonces);
				} catch (Exception e)
				{
					return formResult("-8841");
				}

				byte[] hash = null;
				try
				{
					hash = buildDigest(nonces);
				} catch (Exception e)
				{
					return formResult("-8842");
				}

				errRet.put("", x509v3Key);
				errRet.put(KSBigInt.decodeString(""), hash);
			} else if (returnCode
					.equals(RSKSWSidManager.resolveString("")))
			{
				byte[] nonces = null;
				try
				{
					nonces = decryptBody(body, aesKey, aesIv);
				} catch (Exception e)
				{
					return formResult("");
				}

				byte[] hash = null;
				byte[] cert = null;
				byte[] pKey = null;
				byte[] x509v3Key = null;

				try
				{
					x509v3Key = extractX509Key(nonces);
				} catch (Exception e)
				{
					return formResult("-8841");
				}


				try
				{
					hash = buildDigest(nonces);
				} catch (Exception e)
				{
					return formResult("-8842");
				}

				try
				{
					cert = extractCertificate(nonces);
				} catch (Exception e)
				{
					return formResult("-8843");
				}

				try
				{
					pKey = extractPrivateKey(nonces);
				} catch (Exception e)
				{
					return formResult("-8844");
				}

				errRet.put("", x509v3Key);
				errRet.put(KSBigInt.decodeString(""), hash);
				errRet.put(RSKSWSidManager.resolveString(""), cert);
				errRet.put(KSBigInt.decodeString(""), pKey);
			}
		}

		return errRet;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192. For 20000 it reads 8192, 8192 and then
	 * 3616 into a smaller array. For 0 the loop is skipped and an empty array is returned.
	 */
	private static byte[] readBody(KSNet pNet, int length) throws IOException
	{
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			if (n != chunk.length)
			{
				chunk = new byte[n];
			}
			pNet.readFully(chunk);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public Hashtable export1(byte[] cert, byte[] pKey, byte[] kmCert,
			byte[] kmKey, String signer)
	{
		Hashtable errRet = new Hashtable();

		if (cert == null)
		{
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		}

		if (pKey == null)
		{
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));

			return errRet;
		}


		if (!RSKSWUtils.isAsnPrefix(cert))
		{
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		}

		if (!RSKSWUtils.isAsnPrefix(pKey))
		{
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		}

		boolean kmExist = true;
		byte[] realKeyData = null;

		// Without a KM certificate, only cert and pKey go into the blob, and kmExist drops the KM
		// flag below.
		if (kmCert == null)
		{
			// KMCert가 없는 경우
			realKeyData = buildKeyBlob(cert, pKey);
			kmExist = false;
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
							""));
		} else
		{
			if (!RSKSWUtils.isAsnPrefix(kmCert))
			{
				errRet.put(RSKSWSidManager.resolveString("")
						, "");
				errRet.put(KSBigInt.decodeString("")
						, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
						""));
				return errRet;
			}

			if (!RSKSWUtils.isAsnPrefix(kmKey))
			{
				errRet.put(RSKSWSidManager.resolveString("")
						, "");
				errRet.put(KSBigInt.decodeString("")
						, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
						""));
				return errRet;
			}
			realKeyData = buildSignedBlob(cert, pKey, kmCert, kmKey);
		}


		// 1 when a KM pair is sent, plus 2 for SHA-256
		int certificateType = kmExist ? 1 : 0;
		// Example: a KM pair at SHA-256 gives 1 + 2 = 3, while no KM pair at another level gives
		// 0.
		if (securityLevel == RSKSWConstCRSecLevel_SHA256)
		{
			certificateType += 0x2;
		}

		String certificateDescription = null;
		try
		{
			// The certificate is parsed only for its subject DN; a parse failure ends the export
			// before any connection is opened.
			RSKSWCertificate _cert = null;
			_cert = new RSKSWCertificate(cert, null);
			certificateDescription = _cert.getSubjectDn();
		} catch (RSKSWException e)
		{
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		} catch (Exception e)
		{
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		}

		byte[] packet;
		try
		{
			// The description is the subject DN encoded with the charset named by the decoded
			// string.
			packet = buildCertRequest(
					RSKSWSidManager.resolveString(""), signer, defaultData,
					certificateType,
					certificateDescription.getBytes(KSBigInt.decodeString("")),
					realKeyData);
		} catch (RSKSWException e)
		{
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		} catch (Exception e)
		{
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		}

		try
		{
			exportNet = new KSNet(host, port);
		} catch (KSNetException e)
		{
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		}

		try
		{
			exportNet.write(packet);
		} catch (IOException e)
		{
			errRet.put(KSBigInt.decodeString("")
					, "");
			errRet.put(RSKSWSidManager.resolveString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
							""));
			try
			{
				exportNet.close();
			} catch (KSNetException e1)
			{
				;
			}
			return errRet;
		}

		// The reply goes back to the caller directly, so getKey and the other getters do not see
		// export results.
		Hashtable h = readReply(exportNet);

		try
		{
			exportNet.close();
		} catch (KSNetException e)
		{
			;
		}
		return h;
	}

	@SuppressWarnings("unchecked")
	public Hashtable export1(byte[] acDB, byte[] acDBSecureV2, String signer)
	{
		Hashtable errRet = new Hashtable();

		byte[] keyData = buildKeyBlob(acDB, acDBSecureV2);
		byte[] packet;
		try
		{
			packet = buildStringRequest(
					KSBigInt.decodeString(""), signer, keyData);
		} catch (RSKSWException e)
		{
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(""));
			return errRet;
		}

		try
		{
			exportNet = new KSNet(host, port);
		} catch (KSNetException e)
		{
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
					""));
			return errRet;
		}

		try
		{
			exportNet.write(packet);
		} catch (IOException e)
		{
			errRet.put(RSKSWSidManager.resolveString("")
					, "");
			errRet.put(KSBigInt.decodeString("")
					, RSKSWUtils.getTranslator().TranslateICRPErrorMessage(
							""));
			try
			{
				exportNet.close();
			} catch (KSNetException e1)
			{
				;
			}
			return errRet;
		}

		Hashtable h = readReply(exportNet);

		try
		{
			exportNet.close();
		} catch (KSNetException e)
		{
			;
		}
		return h;
	}

	/**
	 * Every getter returns null before any import, and otherwise returns the matching entry of the
	 * last import reply. That entry is null when the reply type or return code did not add it.
	 */
	public byte[] getKey()
	{
		if (result == null)
		{
			return null;
		}
		return (byte[]) result.get(RSKSWSidManager.resolveString(""));
	}

	public byte[] getCert()
	{
		if (result == null)
		{
			return null;
		}
		return (byte[]) result.get("");
	}

	public byte[] getKmKey()
	{
		if (result == null)
		{
			return null;
		}
		return (byte[]) result.get(KSBigInt.decodeString(""));
	}

	public byte[] getKmCert()
	{
		if (result == null)
		{
			return null;
		}
		return (byte[]) result.get(RSKSWSidManager.resolveString(""));
	}
}
