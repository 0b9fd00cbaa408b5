package com.qualabex.xquery3;

import java.io.Reader;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.xquery.XQException;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ.
 */
public interface XQExpression
{
    void bindDocument(QName name, Source source) throws XQException;

    XQResultSequence executeQuery(Reader query) throws XQException;

    XQResultSequence executeQuery(String query) throws XQException;
}
