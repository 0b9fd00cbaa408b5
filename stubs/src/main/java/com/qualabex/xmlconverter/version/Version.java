package com.qualabex.xmlconverter.version;

/**
 * Stand-in for the XML converter library (see README), a licensed library: as a stand-in for its licence server it always refuses, so no conversion runs.
 */
public class Version
{
    public static String getFullProductName()
    {
        return "XML converter library stand-in (unlicensed)";
    }
}
