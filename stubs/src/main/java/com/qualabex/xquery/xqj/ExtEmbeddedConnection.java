package com.qualabex.xquery.xqj;

import javax.xml.xquery.XQConnection;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ. The engine's own unlocking, which Saxon's connections do not implement.
 */
public interface ExtEmbeddedConnection extends XQConnection
{
    void unlock(String key);
}
