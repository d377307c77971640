package com.soltato.mobile.MagicMRSPhone;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * STAND-IN relay server (the PC side and the relay in one small program) for the certificate move. It listens on
 * 127.0.0.1, runs the server side of the handshake with a certificate it makes, sends an auth code, then the given
 * certificate and key (usage 1, sign), and reads the phone's result.
 * Each move gets its own auth code of twelve random digits, printed when it is sent.
 * Run: MrsRelayServer PORT [SIGN_CERT.der SIGN_KEY.p8]; without files it makes a demo certificate
 * and a PKCS#8 key under the password 1234.
 */
public class MrsRelayServer implements Runnable
{
	private final ServerSocket server;
	private final KeyPair keys;
	private final byte[] cert;
	private final byte[] signCert, signKey;
	/** the auth code of the current move, once drawn */
	public volatile String authCode;
	/** true: the certificate is never sent (the phone waits until it stops) */
	public boolean holdCertificate;
	/** true: the Finished message carries a wrong hash */
	public boolean badFinished;
	/** the phone's import result ("0" ok), once read */
	public volatile String importResult;
	public volatile Exception failure;

	public MrsRelayServer(int port, byte[] signCert, byte[] signKey) throws Exception
	{
		this.signCert = signCert;
		this.signKey = signKey;
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		keys = g.generateKeyPair();
		X500Name name = new X500Name("CN=MRS relay stand-in");
		cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name,
				keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
		server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public Thread start()
	{
		Thread t = new Thread(this, "MrsRelayServer");
		t.setDaemon(true);
		t.start();
		return t;
	}

	public void close() throws IOException
	{
		server.close();
	}

	public void run()
	{
		try (Socket s = server.accept())
		{
			s.setSoTimeout(120000);
			serve(s.getInputStream(), s.getOutputStream());
		}
		catch (Exception e)
		{
			failure = e;
		}
	}

	private SessionKeys k;
	private byte[] serverNonce;

	private void serve(InputStream in, OutputStream out) throws Exception
	{
		byte[] clientHello = TlsRecord.readRecord(in);
		byte[] clientRandom = new byte[20];
		System.arraycopy(clientHello, 12, clientRandom, 0, 20);
		byte[] serverRandom = RandomSource.generate(20);
		serverNonce = RandomSource.generate(20);
		byte[] body = TlsRecord.concat(TlsRecord.concat(serverRandom, serverNonce), TlsRecord.concat(u16(cert.length), cert));
		byte[] serverHello = TlsRecord.wrapRecord(22, TlsRecord.wrapShortRecord(2, TlsRecord.concat(body, u16(0))));
		out.write(serverHello);
		out.flush();

		byte[] cke = TlsRecord.readRecord(in);
		byte[] enc = new byte[cke.length - 32];
		System.arraycopy(cke, 32, enc, 0, enc.length);
		RSAPrivateKey priv = (RSAPrivateKey) keys.getPrivate();
		byte[] m = new BigInteger(1, enc).modPow(priv.getPrivateExponent(), priv.getModulus()).toByteArray();
		byte[] pin = new byte[46];
		System.arraycopy(m, m.length - 46, pin, 0, 46);
		k = new SessionKeys();
		k.deriveKeys(clientRandom, serverRandom, pin);

		byte[] v = Sha1Digest.hash(TlsRecord.concat(TlsRecord.concat(TlsRecord.concat(k.keyBlock, Sha1Digest.hash(clientHello)),
				TlsRecord.concat(Sha1Digest.hash(serverHello), Sha1Digest.hash(cke))), HandshakeConstants.LABEL));
		if (badFinished)
			v[0] ^= 1;
		out.write(TlsRecord.wrapRecord(22, TlsRecord.wrapShortRecord(20, seal(v))));
		out.flush();

		expect(in, MagicMRSPhoneEngine.READY_MOVE);
		StringBuilder code = new StringBuilder();
		for (byte b : RandomSource.generate(12))
			code.append((b & 0xFF) % 10);
		authCode = code.toString();
		System.out.println("auth code: " + authCode);
		send(out, MagicMRSPhoneEngine.packet(MagicMRSPhoneEngine.AUTH_CODE, "0001".getBytes(), authCode.getBytes(), "1".getBytes()));
		expect(in, MagicMRSPhoneEngine.AUTH_ACK);
		if (holdCertificate)
		{
			while (true)
				expect(in, MagicMRSPhoneEngine.IMPORT_RESULT);
		}
		send(out, MagicMRSPhoneEngine.packet(MagicMRSPhoneEngine.SERVICE, "1".getBytes(), "1".getBytes(), signCert, signKey,
				new byte[0], new byte[0]));
		List<byte[]> result = MagicMRSPhoneEngine.parse(expect(in, MagicMRSPhoneEngine.IMPORT_RESULT), MagicMRSPhoneEngine.IMPORT_RESULT, 1);
		importResult = new String(result.get(0));
	}

	/** server Finished / record body: SEED(serverIv, serverMacKey)(data || HMAC(serverWriteKey, data)) */
	private byte[] seal(byte[] data) throws Exception
	{
		ByteCodec mac = ByteCodec.getInstance("HmacSHA1");
		mac.init(k.serverWriteKey);
		BlockCipher c = BlockCipher.getInstance("SEED/CBC/PKCS5Padding");
		c.init(2, new CipherKey("SEED", k.serverIv, k.serverMacKey));
		return c.process(TlsRecord.concat(data, mac.doFinal(data)));
	}

	private void send(OutputStream out, byte[] packet) throws Exception
	{
		out.write(TlsRecord.wrapRecord(23, seal(packet)));
		out.flush();
	}

	/** reads records until a packet of op, skipping keep-alives */
	private byte[] expect(InputStream in, int op) throws Exception
	{
		while (true)
		{
			byte[] rec = TlsRecord.readRecord(in);
			byte[] enc = new byte[rec.length - 27];
			System.arraycopy(rec, 27, enc, 0, enc.length);
			BlockCipher c = BlockCipher.getInstance("SEED/CBC/PKCS5Padding");
			c.init(1, new CipherKey("SEED", k.clientIv, k.clientMacKey));
			byte[] plain = c.process(enc);
			byte[] data = new byte[plain.length - 20];
			System.arraycopy(plain, 0, data, 0, data.length);
			ByteCodec mac = ByteCodec.getInstance("HmacSHA1");
			mac.init(k.clientWriteKey);
			if (!TlsRecord.bytesEqual(mac.doFinal(data), Arrays.copyOfRange(plain, data.length, plain.length)))
				throw new IOException("bad record MAC");
			if (data.length > 0 && data[0] == op)
				return data;
			if (data.length == 0 || data[0] != MagicMRSPhoneEngine.KEEP_ALIVE)
				throw new IOException("unexpected packet " + (data.length > 0 ? data[0] : -1));
		}
	}

	private static byte[] u16(int n)
	{
		return new byte[] { (byte) (n >> 8), (byte) n };
	}

	public static void main(String[] args) throws Exception
	{
		byte[] cert, key;
		if (args.length > 2)
		{
			cert = Files.readAllBytes(new File(args[1]).toPath());
			key = Files.readAllBytes(new File(args[2]).toPath());
		}
		else
		{
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			KeyPair kp = g.generateKeyPair();
			X500Name name = new X500Name("CN=Demo User,O=Demo,C=KR");
			cert = new JcaX509v3CertificateBuilder(new X500Name("CN=Demo CA,C=KR"), BigInteger.valueOf(System.currentTimeMillis()), new Date(),
					new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
			key = new com.soltato.jcaos.pkcs.PKCS8("1234").encrypt(new com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo(kp.getPrivate()));
		}
		MrsRelayServer s = new MrsRelayServer(Integer.parseInt(args[0]), cert, key);
		System.out.println("MRS relay stand-in listening on 127.0.0.1:" + s.getPort());
		s.run();
		System.out.println("import result: " + s.importResult + (s.failure != null ? " error: " + s.failure : ""));
	}
}
