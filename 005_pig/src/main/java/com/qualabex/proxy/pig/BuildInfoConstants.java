package com.qualabex.proxy.pig;

/**
 * Class private to the Build Info class which provides details on the build
 * for the dfPig iface jar.
 */
class BuildInfoConstants {
        /**
         * Constructor which inhibits the creation of an object of this type.
         */
    private BuildInfoConstants()
    {
    }

/** The build name. */
    public static final String  BUILD_INFO_NAME = "QualaBex Java Proxy Pig Client";
/** The build version. */
    public static final String  BUILD_INFO_VERSION = "1.6";
/** Extra information to display for this build. */
    public static final String  BUILD_INFO_EXTRA = null;
/** The build number. */
    public static final int     BUILD_INFO_BUILD = 33;
}
