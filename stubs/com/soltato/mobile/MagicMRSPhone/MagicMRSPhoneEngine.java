package com.soltato.mobile.MagicMRSPhone;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for MagicMRSPhone's native library (outside code): builds and reads the payload packets of the
 * certificate-move dialogue. Packet = [op u8] then fields, each [length u32 BE][bytes]. Ops:
 * READY_MOVE(userId, userData, serviceType, appHash, phoneId), AUTH_CODE(codeType, authCode 12 chars, isNewUser),
 * AUTH_ACK(authCode), SERVICE(kind "0" export / "1" import, usage, signCert, signKey, kmCert, kmKey),
 * IMPORT_RESULT(result), KEEP_ALIVE(), EXPORT(otp, signCert, kmCert, authCode, usage), EXPORT_RESULT(result).
 */
public class MagicMRSPhoneEngine
{
	public static final int READY_MOVE = 1, AUTH_CODE = 2, AUTH_ACK = 3, SERVICE = 4, IMPORT_RESULT = 5,
			KEEP_ALIVE = 6, EXPORT = 7, EXPORT_RESULT = 8;
	static final int ERR_PARSING_SERVER = 306;
	static final String VERSION = "1.0.0-java";

	private int errCode;
	private String authCode;
	private int usage;
	private byte[] signCert, signKey, kmCert, kmKey;

	long init(Context context)
	{
		return 1;
	}

	int getInfo(byte[] info)
	{
		byte[] v = VERSION.getBytes();
		System.arraycopy(v, 0, info, 0, Math.min(v.length, info.length));
		return 0;
	}

	int getErrCode()
	{
		return errCode;
	}

	byte[] readyMove(byte[] userId, byte[] userData, int serviceType, byte[] appHash, byte[] phone)
	{
		errCode = 0;
		return packet(READY_MOVE, userId, userData, String.valueOf(serviceType).getBytes(), appHash, phone == null ? new byte[0] : phone);
	}

	/** reads AUTH_CODE into the out buffers (type 4 digits, code 12 chars, new-user flag) and returns the AUTH_ACK */
	byte[] isPrintAuthCode(byte[] recv, byte[] codeType, byte[] code, byte[] isNewUser)
	{
		List<byte[]> f = parse(recv, AUTH_CODE, 3);
		if (f == null || f.get(0).length != codeType.length || f.get(1).length != code.length || f.get(2).length != isNewUser.length)
		{
			errCode = ERR_PARSING_SERVER;
			return null;
		}
		errCode = 0;
		System.arraycopy(f.get(0), 0, codeType, 0, codeType.length);
		System.arraycopy(f.get(1), 0, code, 0, code.length);
		System.arraycopy(f.get(2), 0, isNewUser, 0, isNewUser.length);
		authCode = new String(code);
		return packet(AUTH_ACK, code);
	}

	/** reads SERVICE: the kind goes into serviceType as 4 digits */
	int whatKindOfService(byte[] recv, byte[] serviceType)
	{
		List<byte[]> f = parse(recv, SERVICE, 6);
		if (f == null)
			return errCode = ERR_PARSING_SERVER;
		byte[] kind = String.format("%04d", Integer.parseInt(new String(f.get(0)))).getBytes();
		System.arraycopy(kind, 0, serviceType, 0, Math.min(kind.length, serviceType.length));
		usage = Integer.parseInt(new String(f.get(1)));
		signCert = orNull(f.get(2));
		signKey = orNull(f.get(3));
		kmCert = orNull(f.get(4));
		kmKey = orNull(f.get(5));
		return errCode = 0;
	}

	int importCertUsage()
	{
		return usage;
	}

	byte[] importSignCert()
	{
		return signCert;
	}

	byte[] importSignPri()
	{
		return signKey;
	}

	byte[] importKmCert()
	{
		return kmCert;
	}

	byte[] importKmPri()
	{
		return kmKey;
	}

	byte[] importResult(int result)
	{
		return packet(IMPORT_RESULT, String.valueOf(result).getBytes());
	}

	byte[] dummyPacket()
	{
		return packet(KEEP_ALIVE);
	}

	byte[] exportCertificate(byte[] otp, byte[] signCert, byte[] kmCert, byte[] authCode, int usage)
	{
		errCode = 0;
		return packet(EXPORT, otp, signCert == null ? new byte[0] : signCert, kmCert == null ? new byte[0] : kmCert, authCode,
				String.valueOf(usage).getBytes());
	}

	int exportResult(byte[] recv)
	{
		List<byte[]> f = parse(recv, EXPORT_RESULT, 1);
		if (f == null)
			return errCode = ERR_PARSING_SERVER;
		return errCode = Integer.parseInt(new String(f.get(0)));
	}

	private static byte[] orNull(byte[] b)
	{
		return b.length == 0 ? null : b;
	}

	/** @return the packet of op with the given fields */
	public static byte[] packet(int op, byte[]... fields)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(op);
		for (byte[] f : fields)
		{
			byte[] len = new byte[4];
			TlsRecord.putInt(len, 0, f.length);
			out.write(len, 0, 4);
			out.write(f, 0, f.length);
		}
		return out.toByteArray();
	}

	/** @return the fields of a packet of op (count of them), or null when it is another op or malformed */
	public static List<byte[]> parse(byte[] p, int op, int count)
	{
		if (p == null || p.length < 1 || p[0] != op)
			return null;
		List<byte[]> fields = new ArrayList<>();
		int pos = 1;
		while (pos + 4 <= p.length)
		{
			int len = ByteCodec.toInt(p, pos, 4);
			pos += 4;
			if (len < 0 || pos + len > p.length)
				return null;
			byte[] f = new byte[len];
			System.arraycopy(p, pos, f, 0, len);
			fields.add(f);
			pos += len;
		}
		return pos == p.length && fields.size() == count ? fields : null;
	}
}
