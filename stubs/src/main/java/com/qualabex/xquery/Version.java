package com.qualabex.xquery;

import com.qualabex.xquery.util.XQueryException;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ.
 */
public class Version
{
    /** @return the engine's name and version */
    public static String getFullProductName() throws XQueryException
    {
        return "XQuery engine stand-in on Saxon-HE " + net.sf.saxon.Version.getProductVersion();
    }
}
