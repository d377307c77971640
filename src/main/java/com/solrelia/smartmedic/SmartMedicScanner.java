package com.solrelia.smartmedic;

public interface SmartMedicScanner {
	/** @return the virus name, or null / "" when the package is clean */
	String scan(String packageName);

	/** @return the rooting verdict code */
	String scan(boolean deepScan);

	/** @return the rooting verdict code; extraData[0] gets the rooting app's package */
	String scan(boolean deepScan, String[] extraData);

	void setFallbackMode(boolean fallback);
}
