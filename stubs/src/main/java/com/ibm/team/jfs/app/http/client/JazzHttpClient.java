// Stand-in for the host's API: the shared HTTP client, an HttpClient 4 client with pooled,
// thread-safe connections that keeps no cookies.
package com.ibm.team.jfs.app.http.client;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Thread-safe HTTP client with pooled connections.
 */
@SuppressWarnings("deprecation")
public class JazzHttpClient extends DefaultHttpClient {

	/**
	 * A client with up to 100 connections per host.
	 */
	public JazzHttpClient() {
		super(createConnectionManager());
		getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
	}

	private static PoolingClientConnectionManager createConnectionManager() {
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
		manager.setMaxTotal(200);
		manager.setDefaultMaxPerRoute(100);
		return manager;
	}
}
