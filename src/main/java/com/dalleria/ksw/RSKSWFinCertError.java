/*
 * An error type carrying a trace id, message, reason, numeric code and extra info, built either
 * from separate values or from a JSON error text and turned back into JSON by error2json. The keys
 * it reads and writes come from KSBigInt and KSPkcs5 decodeString calls.
 */
package com.dalleria.ksw;

import com.dalleria.crypto.KSBigInt;
import com.dalleria.crypto.KSPkcs5;

import org.json.JSONException;
import org.json.JSONObject;

public final class RSKSWFinCertError extends RSKSWException {
	static final int ERROR_UNKNOWN 			= -1000;
	static final int ERROR_UNKNOWN_DETAIL 	= -1001;
	static final int ERROR_FILE_IO 			= -1100;
	static final int ERROR_JSON_PARSE 		= -2100;
	static final int ERROR_JSON_FIELD 		= -2101;
	
	/**
	 * These are set only by the field constructors; the JSON constructor fills only message, code
	 * and reason.
	 */
	String traceId = null;
	String reason = null;
	String extraInfo = null;
	
	public RSKSWFinCertError(String traceId, String message, String reason, int errorCode, String extra) {
		this.traceId = traceId;
		this.message = message;
		this.reason = reason;
		this.errorCode = errorCode;
		this.extraInfo = extra;
	}
	
	/**
	 * Reads the error fields from a JSON string.
	 * @param errorMessage JSON text
	 */
	public RSKSWFinCertError(String errorMessage) {
		// The message and code keys are required: if either is missing, JSONException is caught
		// and logged, and any field not yet set is left unchanged.
		try {
			JSONObject jError = new JSONObject(errorMessage);
			this.message = jError.getString(KSBigInt.decodeString(""));
			this.errorCode = jError.getInt(KSPkcs5.decodeString(""));
			if(jError.has(KSBigInt.decodeString("")) && !jError.isNull(KSPkcs5.decodeString(""))) {
				this.reason = jError.getString(KSBigInt.decodeString(""));
			}
			// When both optional reason keys hold values, this second one wins because it
			// overwrites reason.
			if(jError.has(KSPkcs5.decodeString("")) && !jError.isNull(KSBigInt.decodeString(""))) {
				this.reason = jError.getString(KSPkcs5.decodeString(""));
			}
		} catch (JSONException e) {
			RSKSWLog.printStackTrace(e);
		}
	}

	/**
	 * Same as the full constructor without a trace id.
	 */
	public RSKSWFinCertError(String message, String reason, int errorCode, String extra) {
		this(null, message, reason, errorCode, extra);
	}

	public RSKSWFinCertError(int errorCode, String message) {
		this(KSBigInt.decodeString(""), message, null, errorCode, null);
	}

	/**
	 * Serializes the error code and message to a JSON string.
	 */
	@Override
	public String error2json() {
		JSONObject json = new JSONObject();
		try 
		{
			RSKSWLog.d(KSBigInt.decodeString(""), KSPkcs5.decodeString("") + this.errorCode);
			RSKSWLog.d(KSBigInt.decodeString(""), KSPkcs5.decodeString("") + this.message);
			// A zero code and a null message are left out of the JSON.
			if (this.errorCode != 0) {
				json.put(KSBigInt.decodeString(""), this.errorCode);
			}
			if (this.message != null) {
				json.put(KSPkcs5.decodeString(""), this.message);
			}
		} 
		catch (JSONException e) 
		{
			RSKSWLog.printStackTrace(e);
		}
		RSKSWLog.d(KSBigInt.decodeString(""), KSPkcs5.decodeString("") + json.toString());
		return json.toString();
	}
}
