package com.qualabex.hadoop;

/**
 * This class can be thrown by the main connector class if any error processing
 * the HDFS occurs.
 */
public class DFHDFSException extends Exception {

	/**
	 * Creates an HDFS connector exception with a given message
	 * 
	 * @param message
	 */
	public DFHDFSException(String message) {
		// A message-only exception carries a null cause.
		this(message, null);
	}

	/**
	 * Creates an HDFS connector exception with the given message and a
	 * "cause"ing Throwable
	 * 
	 * @param message
	 * @param cause
	 */
	public DFHDFSException(String message, Throwable cause) {
		super(message, cause);
	}
}
