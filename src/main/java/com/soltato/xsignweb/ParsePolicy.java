package com.soltato.xsignweb;

/**
 * Certificate text helpers of the bridge.
 */
public class ParsePolicy {
	/** @return the policy OID as given, trimmed */
	public static String ParseOID(String oid) {
		return oid == null ? null : oid.trim();
	}

	/** @return the value of the RDN named by prefix ("cn=", "o=") in a DN string, or "" */
	public static String GetDataFormString(String prefix, String dn) {
		if (dn == null) {
			return "";
		}
		for (String rdn : dn.split("[,/]")) {
			String part = rdn.trim();
			if (part.regionMatches(true, 0, prefix, 0, prefix.length())) {
				return part.substring(prefix.length()).trim();
			}
		}
		return "";
	}
}
