/*
 * Read-only accessors, each returning one version or date string.
 */
package com.solrelia.smartmedic;

public interface SmartMedicUpdater {
	String getVersion();

	String getLibVersion();

	String getPatternVersion();

	String getEngineVersion();

	String getEngineDate();
}
