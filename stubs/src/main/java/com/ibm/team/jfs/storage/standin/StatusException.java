// Stand-in for the host's storage and query services: a failed store call with its HTTP status.
package com.ibm.team.jfs.storage.standin;

import com.ibm.team.jfs.sdk.common.JfsException;

/**
 * A refused or failed store call, with the HTTP status that answers it.
 */
public class StatusException extends JfsException {

	private static final long serialVersionUID = 1L;

	/**
	 * The HTTP status for the failure.
	 */
	public final int status;

	/**
	 * Creates the exception with the status, a message and an optional cause.
	 */
	public StatusException(int status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}
}
