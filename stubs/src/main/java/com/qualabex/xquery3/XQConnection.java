package com.qualabex.xquery3;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ.
 */
public interface XQConnection
{
    XQStaticContext getStaticContext() throws XQException;

    XQItemType createElementType(QName nodeName, int baseType) throws XQException;

    XQItemType createDocumentElementType(XQItemType elementType) throws XQException;

    XQExpression createExpression(XQStaticContext context) throws XQException;
}
