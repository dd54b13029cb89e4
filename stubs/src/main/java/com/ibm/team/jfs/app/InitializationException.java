// Stand-in for the host's API: failure of an application's initialization.
package com.ibm.team.jfs.app;

/**
 * Failure of an application's initialization.
 */
public class InitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public InitializationException(String message) {
		super(message);
	}
}
