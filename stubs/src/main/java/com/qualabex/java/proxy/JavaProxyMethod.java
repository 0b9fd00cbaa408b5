package com.qualabex.java.proxy;

import com.qualabex.wlp.Request;

/**
 * Stand-in for the host server's API (see README): one method of a plug-in, with the parameter
 * types that the host checks each request against.
 */
public abstract class JavaProxyMethod
{
    protected Class<?>[] mSig;

    public abstract void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks);
}
