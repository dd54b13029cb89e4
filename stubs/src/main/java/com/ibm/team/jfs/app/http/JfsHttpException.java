// Stand-in for the host's API: an HTTP answer with an error status (status and body in
// the message).
package com.ibm.team.jfs.app.http;

import java.io.IOException;

/**
 * An HTTP answer with an error status.
 */
public class JfsHttpException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public JfsHttpException(String message) {
		super(message);
	}
}
