package com.qualabex.xquery3;

import javax.xml.xquery.XQException;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ.
 */
public interface XQStaticContext
{
    void setContextItemStaticType(XQItemType type) throws XQException;

    void setBindingMode(int mode) throws XQException;
}
