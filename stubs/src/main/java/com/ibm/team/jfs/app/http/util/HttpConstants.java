// Stand-in for the host's API: HTTP constants.
package com.ibm.team.jfs.app.http.util;

/**
 * HTTP constants.
 */
public class HttpConstants {

	/**
	 * HTTP methods.
	 */
	public enum HttpMethod {
		/** GET */
		GET,
		/** HEAD */
		HEAD,
		/** POST */
		POST,
		/** PUT */
		PUT,
		/** DELETE */
		DELETE
	}
}
