package com.ibm.rational.datacollection.common.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * Base of every checked exception of the data collection service: a message key with its
 * substitutions, and the HTTP status a REST error response uses.
 */
public abstract class GeneralException extends Exception {

	private static final long serialVersionUID = 1L;

	protected String messageKey;

	protected Object[] substitutions;

	/**
	 * Stays 500 until setHttpStatus changes it. HttpServletErrHandler answers with this status.
	 */
	private int httpStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

	protected GeneralException(String messageKey, Throwable cause, Object[] substitutions) {
		// The key is the Throwable message. Subclasses that do not override getMessage report the
		// raw key.
		super(messageKey, cause);
		this.messageKey = messageKey;
		this.substitutions = substitutions;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}
}
