/*
 * Wraps one TCP connection whose traffic is protected by a HandshakeSession. connect() opens the
 * socket and runs the handshake; send() then encrypts a buffer before writing it, and receive()
 * reads one TlsRecord and decrypts it. Failures come back as MagicMRSPhone network codes rather
 * than exceptions: connect() and send() return them, while receive() returns null and leaves the
 * code for getLastError().
 */
package com.soltato.mobile.MagicMRSPhone;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketClient
{
	private Socket socket;
	
	private InputStream inputStream;
	private OutputStream outputStream;
	
	private int timeoutMillis;
	private String host = null;
	private int port = 0;
	private HandshakeSession cipher;
	private int lastError;
	public SocketClient()
	{
		
	}
	
	public SocketClient(String pszHost, int ulPort)
	{
		host = null;
		port = 0;
		host = pszHost;
		port = ulPort;
		
		socket = null;
		
		inputStream = null;
		outputStream = null;
		
		
		cipher = null;
		// Read timeout used until setTimeout is called.
		timeoutMillis = 30 * 1000;
	}
	
	/**
	 * Interruption is swallowed, so the sleep can end early without notice.
	 */
	public static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(Exception e){}
	}
	
	public int connect()
	{
		try
		{
			// Opening is skipped if a socket already exists, but the handshake below still runs
			// again on the existing streams.
			if(socket == null)
			{
				InetAddress inetaddr = InetAddress.getByName(host);
				InetSocketAddress sockaddr = new InetSocketAddress(inetaddr, port);
				
				socket = new Socket();
				// Connect timeout of 20 s. An unknown host returns without close(), while other
				// errors close first.
				socket.connect(sockaddr, 20 * 1000);
				
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
			}
		}
		catch(UnknownHostException e)
		{
			return MagicMRSPhone.MAGICMRS_NET_ERR_CONNECT_UNKNOWNHOST;
		}
		catch(Exception e)
		{
			close();
			return MagicMRSPhone.MAGICMRS_NET_ERR_CONNECT;
		}
		
		
		// Each connect makes a fresh HandshakeSession, so send and receive need a successful
		// connect first.
		cipher = new HandshakeSession();
		
		try
		{
			cipher.handshake(inputStream, outputStream);
			// The encoded certificate is discarded; any exception here, including one from a
			// missing certificate, is reported as a handshake failure.
			cipher.getServerCertificate().getEncoded();
		}
		catch (Exception e)
		{
			close();
			return MagicMRSPhone.MAGICMRS_NET_ERR_TMV2_HANDSHAKE;
		}
		
		return 0;
	}
	
	public int send(byte[] buffer)
	{
		byte[] sendBuffer;
		
		try
		{
			sendBuffer = cipher.encrypt(buffer);
		}
		catch (Exception e)
		{
			return MagicMRSPhone.MAGICMRS_NET_ERR_TMV2_ENCRYPT;
		}
		
		try
		{
			socket.setSoTimeout(timeoutMillis);
			outputStream.write(sendBuffer, 0, sendBuffer.length);
			outputStream.flush();
		}
		catch (InterruptedIOException e)
		{
			return MagicMRSPhone.MAGICMRS_NET_ERR_TIMEOUT;
		}
		catch (Exception e)
		{
			return MagicMRSPhone.MAGICMRS_NET_ERR_SEND;
		}
		
		return 0;
	}
	
	public void setTimeout(int ulTimeout)
	{
		timeoutMillis = ulTimeout;
	}
	
	public void close()
	{
		try
		{
			if(outputStream != null)
				outputStream.close();
		}
		catch (Exception e)
		{}
		
		try
		{
			if(inputStream != null)
				inputStream.close();
		}
		catch (Exception e)
		{}
		
		try
		{
			if(socket != null)
				socket.close();
		}
		catch (Exception e)
		{}
		// Clearing socket lets a later connect() open a new one. Until then, send and receive fail
		// internally and return their generic send or wrong-size codes, which is how a close from
		// MagicMRSPhone_StopAPI surfaces.
		socket = null;
	}
	
	public byte[] receive()
	{
		byte[] recvBuffer;
		byte[] buffer;
		
		try
		{
			socket.setSoTimeout(timeoutMillis);
			recvBuffer = TlsRecord.readRecord(inputStream);
		}
		catch (InterruptedIOException e)
		{
			lastError = MagicMRSPhone.MAGICMRS_NET_ERR_TIMEOUT;
			return null;
		}
		catch (Exception e)
		{
			// Any read failure other than a timeout, including a socket closed mid-read, is
			// reported as a wrong-size record.
			lastError = MagicMRSPhone.MAGICMRS_NET_ERR_TMV2_RECV_WRONGSIZE;
			return null; 
		}
		
		try
		{
			buffer = cipher.decrypt(recvBuffer);
			// lastError is cleared only by a fully successful receive.
			lastError = 0;
		}
		catch (Exception e)
		{
			buffer = null;
			lastError = MagicMRSPhone.MAGICMRS_NET_ERR_TMV2_DECRYPT;
		}
		
		return buffer;
	}
	
	public int getLastError()
	{
		return lastError;
	}
}
