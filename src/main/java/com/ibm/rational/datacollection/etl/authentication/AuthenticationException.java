/*
 * Signals authentication and HTTP-status failures, and adds no behaviour of its own. Each
 * constructor passes its arguments unchanged to the matching ETLException constructor, so
 * message-key lookup and substitution come from that parent.
 */
package com.ibm.rational.datacollection.etl.authentication;

import com.ibm.rational.datacollection.common.error.IError;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.etl.exception.ETLException;

public class AuthenticationException extends ETLException {

	private static final long serialVersionUID = 322427073741320824L;

	public AuthenticationException(String messageKey, IError externalCause,
			Object... substitutions) {
		super(messageKey, externalCause, substitutions);
	}

	public AuthenticationException(String messageKey, IError externalCause) {
		super(messageKey, externalCause);
	}

	public AuthenticationException(String messageKey, Object... substitutions) {
		super(messageKey, substitutions);
	}

	public AuthenticationException(String messageKey, Throwable cause,
			Object... substitutions) {
		super(messageKey, cause, substitutions);
	}

	public AuthenticationException(String messageKey, Throwable cause) {
		super(messageKey, cause);
	}

	public AuthenticationException(String messageKey) {
		super(messageKey);
	}

	/**
	 * The throws clause mirrors the GeneralException declared on the parent's cause-only
	 * constructor.
	 */
	public AuthenticationException(Throwable cause) throws GeneralException {
		super(cause);
	}

}
