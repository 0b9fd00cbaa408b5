/*
 * Fixed name, version, build number and optional extra tag that BuildInfo joins into its version
 * text.
 */
package com.qualabex.proxy.hadoop;

class BuildInfoConstants {

    public static final String BUILD_INFO_NAME = "QualaBex Java Proxy Hadoop Client";
    public static final String BUILD_INFO_VERSION = "1.6";
    public static final String BUILD_INFO_EXTRA = null;
    public static final int BUILD_INFO_BUILD = 33;

    private BuildInfoConstants() {
    }
}
