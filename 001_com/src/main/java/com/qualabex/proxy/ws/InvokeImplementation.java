/*
 * Contract for code that validates or executes a request against a proxy class using client
 * callbacks, with each reporting a boolean result.
 */
package com.qualabex.proxy.ws;

import com.qualabex.java.proxy.JavaProxyClass;
import com.qualabex.java.proxy.JavaProxyClientCallbacks;
import com.qualabex.wlp.Request;

public interface InvokeImplementation {
	public boolean validate(JavaProxyClass proxyClass, Request request, JavaProxyClientCallbacks callbacks);
	public boolean execute(JavaProxyClass proxyClass, Request request, JavaProxyClientCallbacks callbacks);
	public void stop(JavaProxyClass proxyClass);
}
