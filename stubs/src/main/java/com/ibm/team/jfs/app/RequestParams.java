// Stand-in for the host's API: reads the application's context from request parameters.
package com.ibm.team.jfs.app;

import org.apache.http.params.HttpParams;

/**
 * Request parameters of an application.
 */
public class RequestParams {

	/**
	 * Name of the parameter holding the {@link IAppStaticContext}.
	 */
	private static final String APP_STATIC_CONTEXT = "app.static.context"; //$NON-NLS-1$

	/**
	 * @param params request parameters
	 * @return the application's context, or null
	 */
	public static IAppStaticContext getAppStaticContext(HttpParams params) {
		return (IAppStaticContext) params.getParameter(APP_STATIC_CONTEXT);
	}
}
