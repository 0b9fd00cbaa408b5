package com.qualabex.hadoop;

/**
 * Holds only static build constants; the private constructor blocks instances.
 */
class BuildInfoConstants {
	/**
	 * Build Information
	 */
	public static final String BUILD_INFO_NAME = "SAS Java Hadoop Core Wrapper"; //$NON-NLS-1$
	public static final String BUILD_INFO_VERSION = "1.7"; //$NON-NLS-1$
	public static final int BUILD_INFO_BUILD = 44;
	public static final String BUILD_INFO_EXTRA = null;

	private BuildInfoConstants() {
		// Should never be constructed
	}
}
