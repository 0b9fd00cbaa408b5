/*
 * Holds the fixed name, version, extra text and build number that the version string is assembled
 * from.
 */
package com.qualabex.proxy.xquery;

class BuildInfoConstants 
{
    private BuildInfoConstants()
    {
    }
    public static final String BUILD_INFO_NAME = "QualaBex XQuery Java Proxy Classes";
    public static final String BUILD_INFO_VERSION = "9.9";
    public static final String BUILD_INFO_EXTRA = null;
    public static final int BUILD_INFO_BUILD = 178;
}
