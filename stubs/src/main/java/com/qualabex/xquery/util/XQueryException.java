package com.qualabex.xquery.util;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ.
 */
public class XQueryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public XQueryException(String message)
    {
        super(message);
    }
}
