// Stand-in for the host's storage/query SDK API: only the members the service calls.
package com.ibm.team.jfs.sdk.common;

/**
 * Failure of a storage or query service call.
 */
public class JfsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception without a message.
	 */
	public JfsException() {
	}

	/**
	 * Creates the exception with a message and its cause.
	 */
	public JfsException(String message, Throwable cause) {
		super(message, cause);
	}
}
