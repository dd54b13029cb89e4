// Stand-in for the host's API: parameters of JazzHttpClient. The stand-in client caches nothing;
// the caching flag is only recorded.
package com.ibm.team.jfs.app.http.client;

import org.apache.http.params.HttpParams;

/**
 * Parameters of {@link JazzHttpClient}.
 */
public class JazzHttpClientParams {

	/**
	 * Name of the caching flag.
	 */
	private static final String HTTP_CACHING_ENABLED = "http.caching.enabled"; //$NON-NLS-1$

	/**
	 * @param params client parameters
	 * @param enabled whether answers may be cached
	 */
	public static void setHttpCachingEnabled(HttpParams params, boolean enabled) {
		params.setBooleanParameter(HTTP_CACHING_ENABLED, enabled);
	}
}
