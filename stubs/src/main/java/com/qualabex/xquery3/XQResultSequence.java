package com.qualabex.xquery3;

import java.io.OutputStream;
import java.util.Properties;

import javax.xml.xquery.XQException;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ. The result of a query.
 */
public interface XQResultSequence extends XQSequence
{
    /** Serializes the result; null properties take the defaults. */
    void writeSequence(OutputStream stream, Properties properties) throws XQException;
}
