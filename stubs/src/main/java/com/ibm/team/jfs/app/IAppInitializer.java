// Stand-in for the host's API: an application's initializer, called once when it starts.
package com.ibm.team.jfs.app;

import java.io.IOException;

import org.apache.http.params.HttpParams;

/**
 * Initializer of an application.
 */
public interface IAppInitializer {

	/**
	 * @param initParams initialization parameters
	 * @param staticContext the application's folders
	 * @throws InitializationException on failure
	 * @throws IOException on read failure
	 */
	void init(HttpParams initParams, IAppStaticContext staticContext) throws InitializationException, IOException;
}
