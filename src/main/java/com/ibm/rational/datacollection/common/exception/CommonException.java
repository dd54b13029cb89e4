/*
 * Builds an exception whose text comes from the common bundle by message key and substitutions,
 * with an optional Throwable cause or external IError and a list of error sources appended to the
 * text. getMessage and getMyMessage use the server's default locale, while getMyClientMessage uses
 * the request's locale. When there is no key, the cause's text stands in for the message.
 */
package com.ibm.rational.datacollection.common.exception;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.ibm.rational.datacollection.common.error.IError;
import com.ibm.rational.datacollection.common.internal.nls.CommonMessages;

/**
 * Exception whose text is looked up by key in the common bundle. A wrapped exception is given the
 * key GENERAL_ERROR_CATHCH_EXCEPTION with the cause's text as its substitution.
 */
public class CommonException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public static final String GENERAL_ERROR_CATHCH_EXCEPTION = "GENERAL_ERROR_CATHCH_EXCEPTION"; //$NON-NLS-1$

	/**
	 * Transient, so Java serialization drops it and a deserialized instance falls back to a null
	 * cause message when it has no Throwable cause.
	 */
	private transient IError externalCause;

	/**
	 * Sources are kept in the order added, duplicates included, and the getter hands out this same
	 * list, so adding to it changes the message.
	 */
	private final List<String> errorSources = new ArrayList<String>();

	public CommonException(String messageKey, IError externalCause, Object... substitutions) {
		super(messageKey, null, substitutions);
		this.externalCause = externalCause;
	}

	public CommonException(String messageKey, IError externalCause) {
		super(messageKey, null, null);
		this.externalCause = externalCause;
	}

	public CommonException(String messageKey, Object... substitutions) {
		super(messageKey, null, substitutions);
	}

	public CommonException(String messageKey, Throwable cause, Object... substitutions) {
		super(messageKey, cause, substitutions);
	}

	public CommonException(String messageKey, Throwable cause) {
		super(messageKey, cause, null);
	}

	public CommonException(String messageKey) {
		super(messageKey, null, null);
	}

	/**
	 * The cause must not be null, because describe dereferences it.
	 */
	public CommonException(Throwable cause) throws GeneralException {
		super(GENERAL_ERROR_CATHCH_EXCEPTION, cause, null);
		// The cause's text becomes the single substitution: an IOException with message "disk
		// full" gives {"disk full"}, and one with no message gives its toString().
		substitutions = new Object[] { describe(cause) };
	}

	/**
	 * Adds the name of what the error concerns; it is shown with the message.
	 */
	public void addErrorSource(String source) {
		errorSources.add(source);
	}

	public List<String> getErrorSources() {
		return errorSources;
	}

	/**
	 * @return the text of the cause, or of the external error, or null
	 */
	public String getCauseMessage() {
		// A Throwable cause takes precedence over the external error.
		if (getCause() != null)
			return describe(getCause());
		return externalCause != null ? externalCause.getMessage() : null;
	}

	public String getMyMessage() {
		if (messageKey == null)
			return getCauseMessage();
		// A null substitutions array selects the plain lookup; either way a key missing from the
		// bundle comes back as the key itself.
		return substitutions != null ? CommonMessages.getServerString(messageKey, substitutions)
				: CommonMessages.getServerString(messageKey);
	}

	public String getMyClientMessage(HttpServletRequest request) {
		if (messageKey == null)
			return getCauseMessage();
		return substitutions != null ? CommonMessages.getClientString(messageKey, request, substitutions)
				: CommonMessages.getClientString(messageKey, request);
	}

	@Override
	public String getMessage() {
		String message = getMyMessage();
		// For example, message "Not found" with sources a and b gives "Not found [a, b]".
		return errorSources.isEmpty() ? message : message + " " + errorSources; //$NON-NLS-1$
	}

	private static String describe(Throwable cause) {
		// A GeneralException is described by its own getMessage, which may itself be null; any
		// other cause uses its message, or its toString() when the message is null.
		if (cause instanceof GeneralException || cause.getMessage() == null)
			return cause instanceof GeneralException ? cause.getMessage() : cause.toString();
		return cause.getMessage();
	}
}
