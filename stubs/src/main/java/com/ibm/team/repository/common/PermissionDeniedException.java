// Stand-in for the host's API: thrown for an operation the user may not perform.
package com.ibm.team.repository.common;

/**
 * Thrown for an operation the user may not perform.
 */
public class PermissionDeniedException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public PermissionDeniedException(String message) {
		super(message);
	}
}
