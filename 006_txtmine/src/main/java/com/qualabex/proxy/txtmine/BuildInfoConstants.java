package com.qualabex.proxy.txtmine;

/**
 * Text-Mine build information constants.
 */
class BuildInfoConstants
{
    /**
     * Build name
     */
    public static final String BUILD_INFO_NAME = "QualaBex Java Proxy Text Mining";
    
    /**
     * Build version
     */
    public static final String BUILD_INFO_VERSION = "1.8";
    
    /**
     * Build number
     */
    public static final int BUILD_INFO_BUILD = 46;
    
    
    /**
     * Extra information
     */
    public static final String BUILD_INFO_EXTRA = null;    
    
    /**
     * Prevent instantiation of information class
     */
    private BuildInfoConstants()
    {
        // The private constructor keeps this holder of constants from being instantiated; the
        // values are read only as static fields.
        super();
    }
}
