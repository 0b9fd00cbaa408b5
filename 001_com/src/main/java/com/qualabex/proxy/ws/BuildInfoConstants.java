/*
 * Holds the constants that BuildInfo.getFullVersion joins into its version string; the private
 * constructor keeps the class from being instantiated.
 */
package com.qualabex.proxy.ws;

//---------------------------------------------------------------------------
// QualaBex Java Proxy library
//---------------------------------------------------------------------------
class BuildInfoConstants {
	// Private Constructor
	// -------------------
	//
	private BuildInfoConstants() {}
	
	// Primary version constants.
	// --------------------------
	public static final String BUILD_INFO_NAME = "QualaBex Java Proxy Web Service Client";
	public static final String BUILD_INFO_VERSION = "1.7";
	public static final int    BUILD_INFO_BUILD = 53;
	/**
	 * When null, no bracketed suffix is added to the version string.
	 */
	public static final String BUILD_INFO_EXTRA = null;
}
