/*
 * Carries a message key, optional substitution values and an optional Throwable or IError cause,
 * handing all of them to CommonException, and turns the key into text through ServiceMessages.
 * getMyMessage builds the server-side text and getMyClientMessage the text for a given HTTP
 * request. Both make the same three-way choice: with no key they use the cause's message, the key
 * GENERAL_ERROR_CATHCH_EXCEPTION defers to the parent class's formatting, and any other key is
 * looked up with or without its substitutions.
 */
package com.ibm.rational.datacollection.service.exception;

import com.ibm.rational.datacollection.common.error.IError;
import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.service.internal.nls.ServiceMessages;

import javax.servlet.http.HttpServletRequest;

/**
 * <li> Data Collection Service exception.
 * 
 */
public class ServiceException extends CommonException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param messageKey
	 * @param externalCause
	 * @param substitutions
	 */
	public ServiceException(String messageKey, IError externalCause, Object... substitutions) {
		super(messageKey, externalCause, substitutions);
	}

	/**
	 * @param messageKey
	 * @param externalCause
	 */
	public ServiceException(String messageKey, IError externalCause) {
		super(messageKey, externalCause);
	}

	/**
	 * @param messageKey
	 * @param substitutions
	 */
	public ServiceException(String messageKey, Object... substitutions) {
		super(messageKey, substitutions);
	}

	/**
	 * @param messageKey
	 * @param cause
	 * @param substitutions
	 */
	public ServiceException(String messageKey, Throwable cause,
							Object... substitutions) {
		super(messageKey, cause, substitutions);
	}

	/**
	 * @param messageKey
	 * @param cause
	 */
	public ServiceException(String messageKey, Throwable cause) {
		super(messageKey, cause);
	}

	/**
	 * @param messageKey
	 */
	public ServiceException(String messageKey) {
		super(messageKey);
	}

	/**
	 * @param cause
	 * @throws GeneralException 
	 */
	public ServiceException(Throwable cause) throws GeneralException {
		super(cause);
	}

	public String getMyMessage() {

		String msg;

		// With no message key there is nothing to look up in ServiceMessages, so the text comes
		// from getCauseMessage instead.
		if (messageKey == null) {
			msg = getCauseMessage();
		} else {
			// This one key is formatted by CommonException itself rather than looked up in
			// ServiceMessages.
			if ("GENERAL_ERROR_CATHCH_EXCEPTION".equals(messageKey)) { //$NON-NLS-1$
				msg = super.getMyMessage();
			} else if (substitutions != null) {
				// A non-null substitutions array is passed along so its values can be filled into
				// the looked-up text; null uses the plain lookup.
				msg = ServiceMessages.getServerString(messageKey, substitutions);
			} else {
				msg = ServiceMessages.getServerString(messageKey);
			}
		}

		return msg;
	}

	/**
	 * Makes the same choice as getMyMessage, but each lookup also receives the request, so the
	 * client variant of the text is chosen for that request.
	 */
	public String getMyClientMessage(HttpServletRequest request) {

		String msg;

		if (messageKey == null) {
			msg = getCauseMessage();
		} else {
			if ("GENERAL_ERROR_CATHCH_EXCEPTION".equals(messageKey)) { //$NON-NLS-1$
				msg = super.getMyClientMessage(request);
			} else if (substitutions != null) {
				msg = ServiceMessages.getClientString(messageKey, request, substitutions);
			} else {
				msg = ServiceMessages.getClientString(messageKey, request);
			}
		}

		return msg;
	}
}
