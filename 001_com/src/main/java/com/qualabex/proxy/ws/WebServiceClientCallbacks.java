/*
 * Lets a client resolve namespace prefixes and report whether it has stopped.
 */
package com.qualabex.proxy.ws;

public interface WebServiceClientCallbacks {
	public String getNamespace(String prefix);
	public boolean isStopped();
}
