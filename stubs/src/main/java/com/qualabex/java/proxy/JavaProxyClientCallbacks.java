package com.qualabex.java.proxy;

import com.qualabex.wlp.Request;

import org.slf4j.Logger;

/**
 * Stand-in for the host server's API (see README): what a plug-in calls back on the host.
 */
public interface JavaProxyClientCallbacks
{
    /** Logs the failure and answers the request with error 104. */
    void sendException(Request request, Logger logger, String message, Throwable ex);
}
