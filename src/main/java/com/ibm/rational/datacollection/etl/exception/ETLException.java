/*
 * Base exception for the ETL code that carries a message key plus substitutions. It resolves them
 * to localized text through ETLMessages, either for the server side or for a specific client
 * request. Constructors forward to CommonException. Both overrides choose the text the same way: a
 * null key falls back to the cause's message, the generic catch-exception key defers to the
 * parent's formatting, and any other key is looked up with or without substitutions.
 */
package com.ibm.rational.datacollection.etl.exception;

import com.ibm.rational.datacollection.common.error.IError;
import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;

import javax.servlet.http.HttpServletRequest;

public class ETLException extends CommonException {

	private static final long serialVersionUID = 1L;

	public ETLException(String messageKey, IError externalError,
			Object... substitutions) {
		super(messageKey, externalError, substitutions);
	}

	public ETLException(String messageKey, IError externalError) {
		super(messageKey, externalError);
	}

	public ETLException(String messageKey, Object... substitutions) {
		super(messageKey, substitutions);
	}

	public ETLException(String messageKey, Throwable cause,
			Object... substitutions) {
		super(messageKey, cause, substitutions);
	}

	public ETLException(String messageKey, Throwable cause) {
		super(messageKey, cause);

	}

	public ETLException(String messageKey) {
		super(messageKey);
	}

	public ETLException(Throwable cause) throws GeneralException {
		super(cause);
	}

	@Override
	public String getMyMessage() {
		// A null key happens when the exception was built from a cause alone, so the cause's text
		// is the only message available.
		if (messageKey == null) {
			return getCauseMessage();
		}
		// This key's text is produced by the parent's formatting instead of the ETL message
		// bundle.
		if ("GENERAL_ERROR_CATHCH_EXCEPTION".equals(messageKey)) {
			return super.getMyMessage();
		}
		if (substitutions != null) {
			return ETLMessages.getServerString(messageKey, substitutions);
		}
		return ETLMessages.getServerString(messageKey);
	}

	@Override
	public String getMyClientMessage(HttpServletRequest request) {
		if (messageKey == null) {
			return getCauseMessage();
		}
		if ("GENERAL_ERROR_CATHCH_EXCEPTION".equals(messageKey)) {
			return super.getMyClientMessage(request);
		}
		if (substitutions != null) {
			return ETLMessages.getClientString(messageKey, request,
					substitutions);
		}
		return ETLMessages.getClientString(messageKey, request);
	}

}
