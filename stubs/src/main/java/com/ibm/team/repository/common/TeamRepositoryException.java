// Stand-in for the host's API: the checked exception of the host's repository services.
package com.ibm.team.repository.common;

/**
 * Checked exception thrown by the host's repository services.
 */
public class TeamRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public TeamRepositoryException(String message) {
		super(message);
	}

	/**
	 * @param cause the cause
	 */
	public TeamRepositoryException(Throwable cause) {
		super(cause);
	}
}
