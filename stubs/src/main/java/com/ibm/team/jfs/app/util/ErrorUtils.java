// Stand-in for the host's API: turns an HTTP error answer into an exception.
package com.ibm.team.jfs.app.util;

import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

/**
 * Error helpers.
 */
public class ErrorUtils {

	/**
	 * Throw the error of an answer: its status and body.
	 * 
	 * @param response the answer
	 * @param locale locale of the message (unused)
	 * @throws JfsHttpException always
	 */
	public static void handleErrorResponse(HttpResponse response, Locale locale) throws JfsHttpException {
		StatusLine status = response.getStatusLine();
		String body = null;
		try {
			if (response.getEntity() != null) {
				body = EntityUtils.toString(response.getEntity(), "UTF-8"); //$NON-NLS-1$
			}
		} catch (IOException e) {
			// the status alone is the message
		}
		StringBuilder message = new StringBuilder().append(status.getStatusCode()).append(' ')
				.append(status.getReasonPhrase());
		if (body != null && !body.isEmpty()) {
			message.append(": ").append(body); //$NON-NLS-1$
		}
		throw new JfsHttpException(message.toString());
	}
}
