package com.qualabex.xquery3;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ. The engine's own unlocking, which the Saxon-backed connection does not implement.
 */
public interface ExtEmbeddedConnection extends XQConnection
{
    void unlock(String key);
}
