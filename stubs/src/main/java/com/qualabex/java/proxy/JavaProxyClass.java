package com.qualabex.java.proxy;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server's API (see README): the base of a plug-in. The host makes it with
 * its JavaProxyVM, registers it under mClassName and dispatches to the methods it inserts.
 */
public abstract class JavaProxyClass
{
    protected String mClassName;
    protected JavaProxyVM mJavaProxyVM;
    protected Logger mLogger;
    protected String mEol = System.getProperty("line.separator");

    /** The dispatch table, by method name. */
    final Map<String, JavaProxyMethod> mMethods = new HashMap<String, JavaProxyMethod>();

    protected JavaProxyClass(JavaProxyVM javaProxyVM)
    {
        mJavaProxyVM = javaProxyVM;
        mLogger = LoggerFactory.getLogger(getClass());
    }

    protected void insert(String methodName, JavaProxyMethod method)
    {
        mMethods.put(methodName, method);
    }

    public Logger getLogger()
    {
        return mLogger;
    }
}
