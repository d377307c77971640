/*
 * Drives the phone side of a certificate transfer through a relay server. The caller initializes a
 * handle and sets host and user details. It then calls MagicMRSPhone_GetAuthCode, which opens an
 * encrypted SocketClient connection, sends a ready-move packet and returns the value the engine
 * extracts from the server's reply. That same open connection is used next, either by
 * MagicMRSPhone_GetCertUsage to receive and store certificates and keys (import) or by
 * MagicMRSPhone_ExportCertificate to send them (export); both first read which service kind the
 * server expects. Packets are built and parsed by a MagicMRSPhoneEngine through private wrappers,
 * and each public call leaves its outcome for MagicMRSPhone_GetErrCode.
 */
package com.soltato.mobile.MagicMRSPhone;

import android.content.Context;
import android.net.wifi.WifiManager;

public class MagicMRSPhone
{
	/**
	 * Result codes returned by the public methods and stored for MagicMRSPhone_GetErrCode; zero
	 * means success.
	 */
	public static final int MAGICMRSPHONE_OK = 0;
	public static final int MAGICMRSPHONE_FAIL = -1;
	public static final int MAGICMRSPHONE_INVALID_INPUT = 101;
	public static final int MAGICMRSPHONE_INVALID_OUTPUT = 102;
	public static final int MAGICMRSPHONE_ALLOC_MEMORY = 103;
	public static final int MAGICMRSPHONE_STOPAPI = 104;
	public static final int MAGICMRSPHONE_ALREADY_INITIALIZED = 105;
	public static final int MAGICMRSPHONE_NOT_INITIALIZED = 106;
	public static final int MAGICMRSPHONE_TIMEOUT = 107;
	public static final int MAGICMRSPHONE_INVALID_INPUT_SET = 108;
	public static final int MAGICMRSPHONE_USAGE_NOT_CERT = 109;
	public static final int MAGICMRSPHONE_USAGE_NOT_PRI = 110;
	public static final int MAGICMRSPHONE_INVALID_INPUT_SIGN = 111;
	public static final int MAGICMRSPHONE_INVALID_INPUT_KM = 112;
	
	public static final int MAGICMRSPHONE_INVALID_OPCODE = 303;
	public static final int MAGICMRSPHONE_OUTPUT_ASN1 = 302;
	public static final int MAGICMRSPHONE_INPUT_ASN1 = 301;
	public static final int MAGICMRSPHONE_INVALID_HASH = 304;
	public static final int MAGICMRSPHONE_NOT_EXIST_SERVER_ERR = 305;
	public static final int MAGICMRSPHONE_PARSING_SERVER_ERR = 306;
	public static final int MAGICMRSPHONE_INVALID_APP_HASH = 307;
	public static final int MAGICMRSPHONE_EMPTY_APP_HASH = 308;
	public static final int MAGICMRSPHONE_SEND_QH9000 = 309;
	public static final int MAGICMRSPHONE_INVALID_SVC_TYPE = 310;
	public static final int MAGICMRSPHONE_INVALID_APPID = 311;
	public static final int MAGICMRSPHONE_READ_MODULE = 312;
	public static final int MAGICMRSPHONE_NOT_SUPPORT_SERVICETYPE = 313;
	
	public static final int MAGICMRSPHONE_NOT_SUPORTED = 999;
	
	
	/**
	 * Codes produced by SocketClient and passed through unchanged. MAGICMRS_NET_ERR_TIMEOUT also
	 * drives the receive loops, which treat it as a cue to send a dummy packet and retry rather
	 * than as a failure.
	 */
	public static final int MAGICMRS_NET_ERR_CONNECT = 71100;
	public static final int MAGICMRS_NET_ERR_CONNECT_UNKNOWNHOST = 71200;
	public static final int MAGICMRS_NET_ERR_SEND = 71400;
	public static final int MAGICMRS_NET_ERR_TIMEOUT = 71500;
	public static final int MAGICMRS_NET_ERR_TMV2_HANDSHAKE = 72100;
	public static final int MAGICMRS_NET_ERR_TMV2_ENCRYPT = 72200;
	public static final int MAGICMRS_NET_ERR_TMV2_DECRYPT = 72300;
	public static final int MAGICMRS_NET_ERR_TMV2_RECV_WRONGSIZE = 72400;
	
	/**
	 * Service types accepted by MagicMRSPhone_SetUserInfo. The two PC values are not set by
	 * callers: they come back as errors when the server's service kind does not match the call
	 * made, 314 from MagicMRSPhone_GetCertUsage and 315 from MagicMRSPhone_ExportCertificate.
	 */
	public static final int MAGICMRSPHONE_SERVICETYPE_EXPORT = 10000;
	public static final int MAGICMRSPHONE_SERVICETYPE_IMPORT = 10001;
	public static final int MAGICMRSPHONE_SERVICETYPE_SIGNED = 10002;
	public static final int MAGICMRSPHONE_SERVICETYPE_PC_IMPORTCERT = 314;
	public static final int MAGICMRSPHONE_SERVICETYPE_PC_EXPORTCERT = 315;
	
	/**
	 * Usage flags combine bitwise, since 3 is 1 | 2. ExportCertificate builds the value with |=,
	 * and each getter accepts either its single flag or 3.
	 */
	public static final int MAGICMRSPHONE_USAGE_SIGN = 1;
	public static final int MAGICMRSPHONE_USAGE_KM = 2;
	public static final int MAGICMRSPHONE_USAGE_ALL = 3;
	
	/**
	 * Engine handle; zero means not initialized, and the packet-building paths check it before
	 * doing anything.
	 */
	private long m_hHandle = 0;
	/**
	 * Used to reach the Wi-Fi service in prh_MagicMRSPhone and passed to the engine at init;
	 * MagicMRSPhone_Init assigns it even when it then reports already initialized.
	 */
	private Context m_context = null;
	
	private String m_pszHost = null;
	private int m_ulPort = 0;
	private String m_pszServerName = null;
	private String m_pszServerAddress = null;
	private String m_pszServiceName = null;
	private String m_pbHashValue = null;
	private String m_pszAppId = null;
	private String m_pszAppKey = null;
	private String m_pszAppName = null;
	private boolean m_bEnabled = false;
	private String m_pszUserId = null;
	private String m_pszUserData = null;
	/**
	 * Default used if MagicMRSPhone_SetUserInfo is never called, but prh_MagicMRSPhone still needs
	 * m_pszAppHash, which only that setter assigns.
	 */
	private int m_ulServiceType = MAGICMRSPHONE_SERVICETYPE_IMPORT;
	private String m_pszAppHash = null;
	
	
	private String m_pszAuthCode = null;
	/**
	 * Service kind the server announced, parsed by prh_MagicMRSPhone_ServiceKind: 0 selects the
	 * export path and 1 the import path. The default 1 stands until a server reply overwrites it.
	 */
	private int m_ulServiceKind = 1;
	private byte[] m_pbSignCert = null;
	private byte[] m_pbSignPrivateKey = null;
	private byte[] m_pbKmCert = null;
	private byte[] m_pbKmPrivateKey = null;
	/**
	 * Usage the engine reported on import. The four getters return data only when it includes
	 * their flag, so while it is still 0 they all return null.
	 */
	private int m_ulCertUsage = 0;
	
	private int m_nErrCode = 0;
	
	/**
	 * Connection opened by prh_MagicMRSPhone and reused by the later receive steps, which never
	 * open one themselves. MagicMRSPhone_GetAuthCode must therefore succeed before GetCertUsage or
	 * ExportCertificate is called.
	 */
	private SocketClient m_pSC;
	/**
	 * Set by MagicMRSPhone_StopAPI. The error paths check it after a socket failure, so a close
	 * caused by a stop reports MAGICMRSPHONE_STOPAPI instead of a network code.
	 */
	private boolean m_bStopApi = false;
	
	// the native library is replaced by a Java engine (stubs/): see MagicMRSPhoneEngine
	private final MagicMRSPhoneEngine m_engine = new MagicMRSPhoneEngine();
	
	/**
	 * The wrappers drop the handle and length arguments. The engine works from the arrays alone
	 * and, as the argument-free import calls show, holds the session state itself.
	 */
	private long MagicMRSPhone_JInit(Context context) { return m_engine.init(context); }
	private void MagicMRSPhone_JUnInit(long hHandle) { }
	private int MagicMRSPhone_JGetInfo(byte[] pszInfo) { return m_engine.getInfo(pszInfo); }
	private byte[] MagicMRSPhone_JExportCertificate(			long	hHandle,
																	byte[]	pbOTP,
																	int		ulOTPLen,
																	byte[]	pbSignCert,
																	int		ulSignCertLen,
																	byte[]	pbKmCert,
																	int		ulKmCertLen,
																	byte[]	pszAuthCode,
																	int		ulAuthCodeLen,
																	int		ulUsage) { return m_engine.exportCertificate(pbOTP, pbSignCert, pbKmCert, pszAuthCode, ulUsage); }
	private int MagicMRSPhone_JExportResult(long hHandle, byte[] pRecvData, int ulRecvLen) { return m_engine.exportResult(pRecvData); }
	private byte[] MagicMRSPhone_JImportKmPri(long hHandle) { return m_engine.importKmPri(); }
	private byte[] MagicMRSPhone_JImportKmCert(long hHandle) { return m_engine.importKmCert(); }
	private byte[] MagicMRSPhone_JImportSignPri(long hHandle) { return m_engine.importSignPri(); }
	private byte[] MagicMRSPhone_JImportSignCert(long hHandle) { return m_engine.importSignCert(); }
	private int MagicMRSPhone_JImportCertUsage(long hHandle) { return m_engine.importCertUsage(); }
	private byte[] MagicMRSPhone_JReadyMove(long hHandle, byte[] pszUserId, byte[] pszUserData, int ulServiceType, byte[] pszAppHash, byte[] pszPhoneNum) { return m_engine.readyMove(pszUserId, pszUserData, ulServiceType, pszAppHash, pszPhoneNum); }
	private byte[] MagicMRSPhone_JIsPrintAuthCode(long hHandle, byte[] pSelfCert, int ulSelfCertLen, byte[] pszAuthCodeType, byte[] pszGenTime, byte[] pszIsNewUser) { return m_engine.isPrintAuthCode(pSelfCert, pszAuthCodeType, pszGenTime, pszIsNewUser); }
	private int MagicMRSPhone_JWhatKindOfService(long hHandle, byte[] pRecvData, int ulRecvLen, byte[] pszServiceType) { return m_engine.whatKindOfService(pRecvData, pszServiceType); }
	private byte[] MagicMRSPhone_JImportResult(long hHandle, int ulResult) { return m_engine.importResult(ulResult); }
	private byte[] MagicMRSPhone_JDummyPacket(long hHandle) { return m_engine.dummyPacket(); }
	/**
	 * Engine error for the last packet call; callers check this after calls that return a packet,
	 * rather than testing the packet for null.
	 */
	private int MagicMRSPhone_JGetErrCode(long hHandle) { return m_engine.getErrCode(); }
	
	
	/**
	 * Called at the start of each public call, so a stop flag or error code only applies to the
	 * call in progress.
	 */
	private void reset()
	{
		m_bStopApi = false;
		m_nErrCode = 0;
	}
	/**
	 * Opens the connection and sends the ready-move packet, leaving the socket open on success. It
	 * returns NOT_INITIALIZED, INVALID_INPUT_SET when host, port or app hash is missing, a
	 * SocketClient connect code, an engine code, or a send code.
	 */
	private int prh_MagicMRSPhone()
	{
		reset();
		if(m_hHandle == 0)
			return MAGICMRSPHONE_NOT_INITIALIZED;
		if(m_pszHost == null || m_ulPort <= 0 || m_ulServiceType < 0 || m_pszAppHash == null)
			return MAGICMRSPHONE_INVALID_INPUT_SET;
		if(m_pszUserId == null)
	    	m_pszUserId = new String("");
	    if(m_pszUserData == null)
	    	m_pszUserData = new String("");
	    // Each call makes a new SocketClient that replaces any earlier one. connect() closes its
	    // own socket on failure, except when the host is unknown.
	    m_pSC = new SocketClient(m_pszHost, m_ulPort);
	    int nResult = m_pSC.connect();
	    if(nResult != 0)
	    	return nResult;
	    // Read timeout for the receives that follow on this connection: 5 s instead of the 30 s
	    // default.
	    m_pSC.setTimeout(5000);
	    String pszPhoneNum = "";
	    int nWiFiCtrl = 0;
	    // The value sent in the phone-number slot is the Wi-Fi MAC address. Wi-Fi is switched on
	    // briefly if it is off, then switched off again. Any exception is swallowed and leaves the
	    // empty string, while a null MAC is passed on as null.
	    try
		{
	    	WifiManager wm = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
	    	if(!wm.isWifiEnabled())
	    	{
	    		nWiFiCtrl = 1;
	    		wm.setWifiEnabled(true);
	    	}
    		pszPhoneNum = wm.getConnectionInfo().getMacAddress();
	    	if(nWiFiCtrl == 1)
	    		wm.setWifiEnabled(false);
		}
		catch(Exception e)
		{
		}
	    byte[] pPacket = null;
	    if(pszPhoneNum == null)
	    	pPacket = MagicMRSPhone_JReadyMove(m_hHandle, m_pszUserId.getBytes(), m_pszUserData.getBytes(), m_ulServiceType, m_pszAppHash.getBytes(), null);
	    else
	    	pPacket = MagicMRSPhone_JReadyMove(m_hHandle, m_pszUserId.getBytes(), m_pszUserData.getBytes(), m_ulServiceType, m_pszAppHash.getBytes(), pszPhoneNum.getBytes());
	    // On an engine failure the connection is closed, and a stop request in progress takes
	    // precedence over the engine's code.
	    int nErrCode = MagicMRSPhone_JGetErrCode(m_hHandle);
	    if(nErrCode != MAGICMRSPHONE_OK)
	    {
	    	m_pSC.close();
	    	if(m_bStopApi)
	    		nErrCode = MAGICMRSPHONE_STOPAPI;
	    	return nErrCode;
	    }
	    // On a send failure the socket is closed; on success the method returns 0 with the socket
	    // still open for the reply.
	    nErrCode = m_pSC.send(pPacket);
	    if(nErrCode != 0)
    	{
    		m_pSC.close();
    		if(m_bStopApi)
    			nErrCode = MAGICMRSPHONE_STOPAPI;
    	}
	    return nErrCode;
	}
	
	/**
	 * Waits for the server's service-kind packet on the already open connection and stores the
	 * kind in m_ulServiceKind. m_pSC must come from an earlier successful prh_MagicMRSPhone.
	 */
	private int prh_MagicMRSPhone_ServiceKind()
	{
		int nErrCode = 0;
		byte[] pszServiceType = new byte[4];
		reset();
	    if(m_hHandle == 0)
	    {
	    	m_nErrCode = MAGICMRSPHONE_NOT_INITIALIZED;
	    	return m_nErrCode;
	    }
	    m_pSC.setTimeout(5000);
	    byte[] pPacket = null;
	    boolean bFail = true;
		// Up to 62 reads with a 5 s timeout each, so roughly 310 s before giving up. Each timeout
		// sends a dummy packet and retries; any other receive error closes the socket and returns
		// that error.
		for(int k=0; k<62; ++k)
	    {
	    	pPacket = m_pSC.receive();
	    	if(pPacket != null)
	    	{
	    		bFail = false;
	    		break;
	    	}
	    	if(m_pSC.getLastError() == MAGICMRS_NET_ERR_TIMEOUT)
	    	{
	    		byte[] pDummy = MagicMRSPhone_JDummyPacket(m_hHandle);
	    		m_pSC.send(pDummy);
	    		continue;
	    	}
	    	else
	    	{
	    		m_nErrCode = m_pSC.getLastError();
		    	m_pSC.close();
		    	if(m_bStopApi)
		    		m_nErrCode = MAGICMRSPHONE_STOPAPI;
		    	return m_nErrCode;
	    	}
	    }
	    // All 62 reads timed out, so the connection is closed and MAGICMRSPHONE_TIMEOUT is
	    // reported.
	    if(bFail)
	    {
	    	m_pSC.close();
	    	m_nErrCode = MAGICMRSPHONE_TIMEOUT;
	    	if(m_bStopApi)
	    		m_nErrCode = MAGICMRSPHONE_STOPAPI;
	    	return m_nErrCode;
	    }
        nErrCode = MagicMRSPhone_JWhatKindOfService(m_hHandle, pPacket, pPacket.length, pszServiceType);
        if(nErrCode != MAGICMRSPHONE_OK)
        {
        	m_pSC.close();
        	if(m_bStopApi)
        		nErrCode = MAGICMRSPHONE_STOPAPI;
        	return nErrCode;
        }
        // parseInt needs the four bytes to read as an integer, so "0001" gives 1; any other
        // content throws NumberFormatException out of this method.
        m_ulServiceKind = Integer.parseInt(new String(pszServiceType));
	    return MAGICMRSPHONE_OK;
	}
	
	/**
	 * Creates the engine handle once. A second call without UnInit reports ALREADY_INITIALIZED,
	 * and a zero handle from the engine is reported as ALLOC_MEMORY.
	 */
	public int MagicMRSPhone_Init(Context context)
	{
		int nErrCode = 0;
		reset();
	    m_context = context;
	    if(m_hHandle != 0)
	    {
	    	m_nErrCode = MAGICMRSPHONE_ALREADY_INITIALIZED;
			return m_nErrCode;
	    }
	    m_hHandle = MagicMRSPhone_JInit(context);
	    nErrCode = m_hHandle != 0 ? MAGICMRSPHONE_OK : MAGICMRSPHONE_ALLOC_MEMORY;
	    m_nErrCode = nErrCode;
		return nErrCode;
	}
	
	/**
	 * Closes any open connection and zeroes the handle, so later calls report NOT_INITIALIZED; a
	 * repeat call finds m_pSC null and skips the close.
	 */
	public void MagicMRSPhone_UnInit()
	{
		reset();
		if(m_pSC != null)
	    {
	    	m_pSC.close();
	    	m_pSC = null;
	    }
		MagicMRSPhone_JUnInit(m_hHandle);
	    m_hHandle = 0;
	}
	
	/**
	 * Aborts a call blocked on the socket from another thread. It sets the stop flag, waits
	 * nDelayTick ms on the calling thread, then closes the socket so the blocked read or write
	 * fails and maps to STOPAPI. It does nothing if no connection was ever created.
	 */
	public void MagicMRSPhone_StopAPI(int nDelayTick)
	{
		if(m_pSC != null)
		{
			m_bStopApi = true;
			SocketClient.sleep(nDelayTick);
			m_pSC.close();
		}
	}
	
	/**
	 * Appends the engine's 11-byte info on success. Nothing is appended when the buffer is null or
	 * the engine fails; that code is left in m_nErrCode. All 11 bytes are converted, so any unused
	 * zero bytes become NUL characters.
	 */
	public void MagicMRSPhone_GetVersion(StringBuffer pszVersion)
	{
		byte[] pInfo = new byte[11];
	    reset();
		if(pszVersion == null)
		{
	    	m_nErrCode = MAGICMRSPHONE_INVALID_INPUT;
	    	return;
		}
		m_nErrCode = MagicMRSPhone_JGetInfo(pInfo);
		if(m_nErrCode != 0)
			return;
		pszVersion.append(new String(pInfo));
	}
	
	/**
	 * A pending stop overrides whatever code was stored.
	 */
	public int MagicMRSPhone_GetErrCode()
	{
		if(m_bStopApi)
			m_nErrCode = MAGICMRSPHONE_STOPAPI;
		return m_nErrCode;
	}
	
	/**
	 * Only stores the values; the connection is made later by MagicMRSPhone_GetAuthCode.
	 */
	public int MagicMRSPhone_SetHostInfo(String pszHost, int ulPort)
	{
		reset();
		if(pszHost == null || ulPort <= 0)
		{
			m_nErrCode = MAGICMRSPHONE_INVALID_INPUT_SET;
			return m_nErrCode;
		}
		m_pszHost = pszHost;
		m_ulPort = ulPort;
		return MAGICMRSPHONE_OK;
	}
	
	public int MagicMRSPhone_SetUserInfo(String pszUserId, String pszUserData, int ulServiceType, String pszAppHash)
	{
		reset();
		if(pszAppHash == null)
		{
			m_nErrCode = MAGICMRSPHONE_INVALID_INPUT;
			return m_nErrCode;
		}
		// SIGNED is rejected here, before anything is stored.
		if(ulServiceType == MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_SIGNED)
		{
			m_nErrCode = MagicMRSPhone.MAGICMRSPHONE_NOT_SUPPORT_SERVICETYPE;
			return m_nErrCode;
		}
		if(pszUserId == null)
	    	m_pszUserId = new String("");
		else
			m_pszUserId = pszUserId;
	    if(pszUserData == null)
	    	m_pszUserData = new String("");
	    else
	    	m_pszUserData = pszUserData;
	    // Values below 10000 fall back to IMPORT, so 314 becomes 10001. 10000, 10001 and 40001 are
	    // kept as given. Any other value from 10000 up, such as 10005, is stored as 310 while the
	    // call still returns OK.
	    if(ulServiceType >= MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_EXPORT)
	    {
	    	if(ulServiceType == MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_EXPORT)
	    		m_ulServiceType = MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_EXPORT;
	    	else if(ulServiceType == MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_IMPORT)
	    		m_ulServiceType = MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_IMPORT;
	    	else if(ulServiceType == MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_SIGNED)
	    		m_ulServiceType = MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_SIGNED;
	    	else if(ulServiceType == 40001)
	    		m_ulServiceType = 40001;
	    	else
	    		m_ulServiceType = MagicMRSPhone.MAGICMRSPHONE_INVALID_SVC_TYPE;
	    }
	    else
	    	m_ulServiceType = MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_IMPORT;
	    
	    m_pszAppHash = pszAppHash;
	    return MagicMRSPhone.MAGICMRSPHONE_OK;
	}
	
	/**
	 * Import step after GetAuthCode. It reads the service kind; for kind 1 it pulls the
	 * certificates and keys from the engine, sends the import result and closes the connection. It
	 * returns the usage on success and -1 on any error, with the code left in m_nErrCode.
	 */
	public int MagicMRSPhone_GetCertUsage()
	{
		int nErrCode = 0;
		reset();
		nErrCode = prh_MagicMRSPhone_ServiceKind();
		if(nErrCode != MAGICMRSPHONE_OK)
		{
			m_nErrCode = nErrCode;
			return -1;
		}
		// service kind reported by the server: 0 = export, 1 = import
		switch(m_ulServiceKind)
		{
		case 1:
			reset();
		    if(m_hHandle == 0)
		    {
		    	nErrCode = MAGICMRSPHONE_NOT_INITIALIZED;
		    	break;
		    }
		    // Trace for usage 3: a good sign pair sets bFail false, and a missing KM certificate
		    // or key sets it back to true. The KM branch clears it only for usage 2, and any usage
		    // other than 1, 2 or 3 leaves it true.
		    boolean bFail = true;
		    m_ulCertUsage = MagicMRSPhone_JImportCertUsage(m_hHandle);
		    nErrCode = MagicMRSPhone_JGetErrCode(m_hHandle);
		    if(nErrCode != 0)
	    	{
	    		m_pSC.close();
	    		if(m_bStopApi)
	    			nErrCode = MAGICMRSPHONE_STOPAPI;
	    		break;
	    	}
			if(m_ulCertUsage == MagicMRSPhone.MAGICMRSPHONE_USAGE_SIGN || m_ulCertUsage == MagicMRSPhone.MAGICMRSPHONE_USAGE_ALL)
			{
				m_pbSignCert = MagicMRSPhone_JImportSignCert(m_hHandle);
			    m_pbSignPrivateKey = MagicMRSPhone_JImportSignPri(m_hHandle);
			    if(m_pbSignCert == null || m_pbSignPrivateKey == null)
			    	bFail = true;
			    else
			    	bFail = false;
			}
			if(m_ulCertUsage == MagicMRSPhone.MAGICMRSPHONE_USAGE_KM || m_ulCertUsage == MagicMRSPhone.MAGICMRSPHONE_USAGE_ALL)
			{
				m_pbKmCert = MagicMRSPhone_JImportKmCert(m_hHandle);
			    m_pbKmPrivateKey = MagicMRSPhone_JImportKmPri(m_hHandle);
			    if(m_pbKmCert == null || m_pbKmPrivateKey == null)
			    	bFail = true;
			    else if(m_ulCertUsage == MagicMRSPhone.MAGICMRSPHONE_USAGE_KM)
			    	bFail = false;
			}
			// Tells the server 0 for success or 1 for failure. The method's own result depends
			// only on this send, not on bFail, and the connection is closed on both outcomes, so
			// another transfer needs a new GetAuthCode.
			byte[] pPacket = MagicMRSPhone_JImportResult(m_hHandle, (!bFail) ? 0 : 1);
			nErrCode = m_pSC.send(pPacket);
			if(nErrCode == 0)
			{
				SocketClient.sleep(2000);
				m_pSC.close();
			}
			else
			{
				m_pSC.close();
				if(m_bStopApi)
					nErrCode = MAGICMRSPHONE_STOPAPI;
			}
			break;
		// The server expects an export, so this import call fails with 314.
		case 0:
			nErrCode = MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_PC_IMPORTCERT;
			break;
		default:
			nErrCode = MagicMRSPhone.MAGICMRSPHONE_INVALID_SVC_TYPE;
			break;
		}
		m_nErrCode = nErrCode;
		if(m_nErrCode != 0)
			return -1;
		return m_ulCertUsage;
	}
	
	/**
	 * Usage-gated getters: each returns the stored array only when m_ulCertUsage contains its
	 * flag. Otherwise it returns null, with USAGE_NOT_CERT for certificates or USAGE_NOT_PRI for
	 * keys.
	 */
	public byte[] MagicMRSPhone_GetSignCert()
	{
		if(m_ulCertUsage != MagicMRSPhone.MAGICMRSPHONE_USAGE_SIGN && m_ulCertUsage != MagicMRSPhone.MAGICMRSPHONE_USAGE_ALL)
		{
			m_nErrCode = MagicMRSPhone.MAGICMRSPHONE_USAGE_NOT_CERT;
			return null;
		}
		return m_pbSignCert;
	}
	
	public byte[] MagicMRSPhone_GetSignPri()
	{
		if(m_ulCertUsage != MagicMRSPhone.MAGICMRSPHONE_USAGE_SIGN && m_ulCertUsage != MagicMRSPhone.MAGICMRSPHONE_USAGE_ALL)
		{
			m_nErrCode = MagicMRSPhone.MAGICMRSPHONE_USAGE_NOT_PRI;
			return null;
		}
		return m_pbSignPrivateKey;
	}
	
	public byte[] MagicMRSPhone_GetKmCert()
	{
		if(m_ulCertUsage != MagicMRSPhone.MAGICMRSPHONE_USAGE_KM && m_ulCertUsage != MagicMRSPhone.MAGICMRSPHONE_USAGE_ALL)
		{
			m_nErrCode = MagicMRSPhone.MAGICMRSPHONE_USAGE_NOT_CERT;
			return null;
		}
		return m_pbKmCert;
	}
	
	public byte[] MagicMRSPhone_GetKmPri()
	{
		if(m_ulCertUsage != MagicMRSPhone.MAGICMRSPHONE_USAGE_KM && m_ulCertUsage != MagicMRSPhone.MAGICMRSPHONE_USAGE_ALL)
		{
			m_nErrCode = MagicMRSPhone.MAGICMRSPHONE_USAGE_NOT_PRI;
			return null;
		}
		return m_pbKmPrivateKey;
	}
	
	/**
	 * First step of either transfer. It connects and sends the ready-move packet, waits for the
	 * server's packet, sends the engine's reply back, and returns the 12 bytes the engine writes
	 * into pszGenTime as the auth code. On success the connection stays open for GetCertUsage or
	 * ExportCertificate; on failure it returns null with the code in m_nErrCode.
	 */
	public String MagicMRSPhone_GetAuthCode()
	{
		int nErrCode = prh_MagicMRSPhone();
		if(nErrCode != MAGICMRSPHONE_OK)
		{
			m_nErrCode = nErrCode;
			return null;
		}
		byte[] pszAuthCodeType = new byte[4];
		byte[] pszGenTime = new byte[12];
		byte[] pszIsNewUser = new byte[1];
		reset();
	    if(m_hHandle == 0)
	    {
	    	nErrCode = MAGICMRSPHONE_NOT_INITIALIZED;
			m_nErrCode = nErrCode;
			return null;
	    }
	    m_pSC.setTimeout(5000);
	    byte[] pPacket = null;
	    boolean bFail = true;
	    // Up to 12 reads of 5 s each, about 60 s in all, with a dummy packet sent after each
	    // timeout.
	    for(int k=0; k<12; ++k)
	    {
	    	pPacket = m_pSC.receive();
	    	if(pPacket != null)
	    	{
	    		bFail = false;
	    		break;
	    	}
	    	if(m_pSC.getLastError() == MAGICMRS_NET_ERR_TIMEOUT)
	    	{
	    		byte[] pDummy = MagicMRSPhone_JDummyPacket(m_hHandle);
	    		m_pSC.send(pDummy);
	    		continue;
	    	}
	    	else
	    	{
	    		nErrCode = m_pSC.getLastError();
		    	m_pSC.close();
		    	if(m_bStopApi)
		    		nErrCode = MAGICMRSPHONE_STOPAPI;
		    	m_nErrCode = nErrCode;
				return null;
	    	}
	    }
	    if(bFail)
	    {
	    	m_pSC.close();
	    	nErrCode = MAGICMRSPHONE_TIMEOUT;
	    	if(m_bStopApi)
	    		nErrCode = MAGICMRSPHONE_STOPAPI;
	    	m_nErrCode = nErrCode;
			return null;
	    }
	    // The engine parses the server packet, fills the three output buffers and returns the
	    // reply packet to send.
	    pPacket = MagicMRSPhone_JIsPrintAuthCode(m_hHandle, pPacket, pPacket.length, pszAuthCodeType, pszGenTime, pszIsNewUser);
	    nErrCode = MagicMRSPhone_JGetErrCode(m_hHandle);
	    if(nErrCode == 0)
	    {
		    nErrCode = m_pSC.send(pPacket);
		    if(nErrCode == 0)
		    {
		    	// All 12 bytes are decoded with the platform default charset, including any the
		    	// engine left as zero.
		    	m_pszAuthCode = new String(pszGenTime);
		    	int nAuthCodeType = Integer.parseInt(new String(pszAuthCodeType));
		    	boolean bIsNewUser = new String(pszIsNewUser).equals("1");
		    }
		    else
		    {
		    	m_pSC.close();
		    	if(m_bStopApi)
		    		nErrCode = MAGICMRSPHONE_STOPAPI;
		    }
	    }
	    else
	    {
	    	m_pSC.close();
	    	if(m_bStopApi)
	    		nErrCode = MAGICMRSPHONE_STOPAPI;
	    }
	    m_nErrCode = nErrCode;
		if(m_nErrCode != 0)
			return null;
	    return m_pszAuthCode;
	}
	
	/**
	 * Export step after GetAuthCode. For server kind 0 it sends the signing pair (OTP with sign
	 * certificate) and/or the KM pair (auth code with KM certificate), waits for the server's
	 * answer and returns the engine's verdict on it. The code is returned directly, with 315 when
	 * the server expects an import.
	 */
	public int MagicMRSPhone_ExportCertificate(	byte[] pbOTP,
												byte[] pbSignCert,
												byte[] pbKmCert,
												byte[] pszAuthCode)
	{
		int nErrCode = MagicMRSPhone.MAGICMRSPHONE_OK;
		reset();
		m_nErrCode = nErrCode;
		nErrCode = prh_MagicMRSPhone_ServiceKind();
		if(nErrCode != MAGICMRSPHONE_OK)
		{
			m_nErrCode = nErrCode;
			return m_nErrCode;
		}
		// service kind reported by the server: 0 = export, 1 = import
		switch(m_ulServiceKind)
		{
		case 0:
			int ulOTPLen = pbOTP == null ? 0 : pbOTP.length;
			int ulSignCertLen = pbSignCert == null ? 0 : pbSignCert.length;
			int ulKmCertLen = pbKmCert == null ? 0 : pbKmCert.length;
			int ulAuthCodeLen = pszAuthCode == null ? 0 : pszAuthCode.length;
			// Each pair must be fully present or fully absent. An OTP without a sign certificate,
			// or the reverse, gives INVALID_INPUT_SIGN; the same rule for auth code and KM
			// certificate gives INVALID_INPUT_KM. At least one pair must be given.
			if((ulOTPLen <= 0 && ulSignCertLen > 0) || (ulOTPLen > 0 && ulSignCertLen <= 0))
			{
				nErrCode = MagicMRSPhone.MAGICMRSPHONE_INVALID_INPUT_SIGN;
				break;
			}
			if((ulAuthCodeLen <= 0 && ulKmCertLen > 0) || (ulAuthCodeLen > 0 && ulKmCertLen <= 0))
		    {
				nErrCode = MagicMRSPhone.MAGICMRSPHONE_INVALID_INPUT_KM;
				break;
		    }
		    if(ulOTPLen <= 0 && ulSignCertLen <= 0 && ulAuthCodeLen <= 0 && ulKmCertLen <= 0)
		    {
		    	nErrCode = MagicMRSPhone.MAGICMRSPHONE_INVALID_INPUT;
		    	break;
		    }
		    // Usage follows the pairs given: OTP only gives 1, auth code only gives 2, and both
		    // give 3.
		    int ulUsage = 0;
			if(ulOTPLen > 0)
				ulUsage = MagicMRSPhone.MAGICMRSPHONE_USAGE_SIGN;
			if(ulAuthCodeLen > 0)
				ulUsage |= MagicMRSPhone.MAGICMRSPHONE_USAGE_KM;
			// A null packet means the engine failed, so nothing is sent and its error code is
			// returned.
			byte[] pPacket = MagicMRSPhone_JExportCertificate(m_hHandle, pbOTP, ulOTPLen, pbSignCert, ulSignCertLen, pbKmCert, ulKmCertLen, pszAuthCode, ulAuthCodeLen, ulUsage);
			if(pPacket != null)
			{
				nErrCode = m_pSC.send(pPacket);
				if(nErrCode != 0)
		    	{
		    		m_pSC.close();
		    		if(m_bStopApi)
		    			nErrCode = MAGICMRSPHONE_STOPAPI;
		    		m_nErrCode = nErrCode;
					return m_nErrCode;
		    	}
				m_pSC.setTimeout(5000);
				pPacket = null;
				boolean bFail = true;
			    // Same 12 × 5 s wait as in GetAuthCode; on success the socket is left open by this
			    // method.
			    for(int k=0; k<12; ++k)
			    {
			    	pPacket = m_pSC.receive();
			    	if(pPacket != null)
			    	{
			    		bFail = false;
			    		break;
			    	}
			    	if(m_pSC.getLastError() == MAGICMRS_NET_ERR_TIMEOUT)
			    	{
			    		byte[] pDummy = MagicMRSPhone_JDummyPacket(m_hHandle);
			    		m_pSC.send(pDummy);
			    		continue;
			    	}
			    	else
			    	{
			    		nErrCode = m_pSC.getLastError();
				    	m_pSC.close();
				    	if(m_bStopApi)
				    		nErrCode = MAGICMRSPHONE_STOPAPI;
				    	m_nErrCode = nErrCode;
						return m_nErrCode;
			    	}
			    }
			    if(bFail)
			    {
			    	m_pSC.close();
			    	nErrCode = MAGICMRSPHONE_TIMEOUT;
			    	if(m_bStopApi)
			    		nErrCode = MAGICMRSPHONE_STOPAPI;
			    	m_nErrCode = nErrCode;
					return m_nErrCode;
			    }
			    // The engine reads the server's answer, and its code becomes the method's result.
			    nErrCode = MagicMRSPhone_JExportResult(m_hHandle, pPacket, pPacket.length);
			}
			else
				nErrCode = MagicMRSPhone_JGetErrCode(m_hHandle);
			break;
		case 1:
			nErrCode = MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_PC_EXPORTCERT;
			break;
		default:
			nErrCode = MagicMRSPhone.MAGICMRSPHONE_INVALID_SVC_TYPE;
			break;
		}
		m_nErrCode = nErrCode;
		return m_nErrCode;
	}
}
