package com.ibm.rational.datacollection.common.error.internal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.exception.GeneralException;

/**
 * Writes the whole response of a failed REST request: the status, and the error text in the
 * client's locale as the plain text body.
 */
public final class HttpServletErrHandler {

	private HttpServletErrHandler() {
		// static only
	}

	/**
	 * Answers with the status the exception carries (a GeneralException's HTTP status, otherwise
	 * 500).
	 * 
	 * @param log whether to log the error
	 */
	public static void handleException(HttpServletRequest request, HttpServletResponse response, Exception e,
			Logger logger, boolean log) {
		// Only a GeneralException carries its own status, 500 unless setHttpStatus changed it. Any
		// other exception, checked or not, answers 500.
		int status = e instanceof GeneralException ? ((GeneralException) e).getHttpStatus()
				: HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		handleException(request, response, e, status, logger, log);
	}

	/**
	 * Answers with the given status and the exception's text.
	 * 
	 * @param log whether to log the error
	 */
	public static void handleException(HttpServletRequest request, HttpServletResponse response, Exception e,
			int status, Logger logger, boolean log) {
		// The logged text falls back to toString() when the message is null. The client text is
		// built separately and may differ, being localized and carrying error sources.
		if (log)
			log(logger, status, e.getMessage() != null ? e.getMessage() : e.toString(), e);
		write(response, status, getClientMessage(request, e));
	}

	/**
	 * Answers with the given status and message.
	 * 
	 * @param log whether to log the error
	 */
	public static void handleGeneralError(HttpServletRequest request, HttpServletResponse response, int status,
			String message, Logger logger, boolean log) {
		// The log line starts with the status and request URI, e.g. "404 /dcs/groups/x not found",
		// so warnings can be traced to a request.
		if (log)
			log(logger, status, status + " " + request.getRequestURI() + " " + message, null); //$NON-NLS-1$ //$NON-NLS-2$
		write(response, status, message);
	}

	private static String getClientMessage(HttpServletRequest request, Exception e) {
		if (e instanceof CommonException) {
			CommonException ce = (CommonException) e;
			String message = ce.getMyClientMessage(request);
			// Error sources are appended in List.toString() form, e.g. "Group not found [rg1,
			// rg2]".
			return ce.getErrorSources().isEmpty() ? message : message + " " + ce.getErrorSources(); //$NON-NLS-1$
		}
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	/** Server errors are logged with their stack trace, client errors as a warning. */
	private static void log(Logger logger, int status, String message, Throwable e) {
		if (logger == null)
			return;
		// Statuses of 500 and above are logged with the stack trace; e is null when called from
		// handleGeneralError. Lower statuses are logged without it.
		if (status >= HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
			logger.error(message, e);
		else
			logger.warn(message);
	}

	private static void write(HttpServletResponse response, int status, String message) {
		// The status is set first, so it is kept even when no body follows.
		response.setStatus(status);
		// A null or empty message gives a status-only response with no content type.
		if (message == null || message.isEmpty())
			return;
		// The declared charset must match the UTF-8 bytes written below.
		response.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
		// A stream that cannot be obtained (for example after getWriter() was used) or written
		// only causes a warning. The error handler itself never throws.
		try {
			response.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
		} catch (IOException | IllegalStateException e) {
			Logger.getLogger(HttpServletErrHandler.class).warn("The error response could not be written", e); //$NON-NLS-1$
		}
	}
}
