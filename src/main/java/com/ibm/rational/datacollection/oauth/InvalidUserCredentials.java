package com.ibm.rational.datacollection.oauth;

/**
 * The server refused the user name and password of a form login.
 */
public class InvalidUserCredentials extends ConnectionException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public InvalidUserCredentials(String message) {
		// As a ConnectionException, a refused login is also caught by handlers of that type.
		super(message);
	}
}
