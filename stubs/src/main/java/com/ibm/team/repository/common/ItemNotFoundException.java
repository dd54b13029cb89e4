// Stand-in for the host's API: thrown for an item that does not exist.
package com.ibm.team.repository.common;

/**
 * Thrown for an item that does not exist.
 */
public class ItemNotFoundException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public ItemNotFoundException(String message) {
		super(message);
	}
}
