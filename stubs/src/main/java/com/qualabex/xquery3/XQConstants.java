package com.qualabex.xquery3;

import javax.xml.namespace.QName;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ.
 */
public final class XQConstants
{
    /** The name that binds the context item. */
    public static final QName CONTEXT_ITEM = javax.xml.xquery.XQConstants.CONTEXT_ITEM;

    private XQConstants()
    {
    }
}
