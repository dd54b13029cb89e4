package com.ibm.rational.datacollection.oauth;

/**
 * A request of a connection client could not be prepared, sent or authenticated.
 */
public class ConnectionException extends Exception {

	/**
	 * Exceptions are serializable, so the class declares its own stream version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public ConnectionException(String message) {
		super(message);
	}

	/**
	 * @param cause the cause
	 */
	public ConnectionException(Throwable cause) {
		super(cause);
	}
}
