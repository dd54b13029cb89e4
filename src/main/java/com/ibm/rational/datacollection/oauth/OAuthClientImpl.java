package com.ibm.rational.datacollection.oauth;

import java.net.URI;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.log4j.Logger;

/**
 * Connection client that also takes part in the OAuth dance of a data service: when the service
 * redirects the request to the server that authorizes it and that server asks for a form login,
 * the client logs in there, so that sending the request again is authorized.
 */
public class OAuthClientImpl extends ConnectionClientImpl {

	/**
	 * @param socketTimeout the socket timeout in ms, -1 for the default
	 * @param connectionTimeout the connection timeout in ms, -1 for the default
	 * @param logger the logger
	 */
	public OAuthClientImpl(int socketTimeout, int connectionTimeout, Logger logger) {
		super(socketTimeout, connectionTimeout, logger);
	}

	/**
	 * A client with the default timeouts.
	 * 
	 * @param logger the logger
	 */
	public OAuthClientImpl(Logger logger) {
		super(logger);
	}

	/**
	 * Logs in at the context root the request was last redirected to, when that is another
	 * application than the request's.
	 */
	@Override
	protected URI getFormLoginURI(HttpUriRequest request, HttpClientContext context, IAuthInfo authInfo) {
		// These are the locations the request was redirected to while it was sent. The list is
		// null or empty when there was no redirect.
		List<URI> redirects = context.getRedirectLocations();
		if (redirects != null && !redirects.isEmpty()) {
			// The last redirect is the page that asked for the login, on the server the service
			// sent the request to.
			String authorizer = getContextRoot(redirects.get(redirects.size() - 1));
			// An equal context root means the request's own application asks for the login, which
			// the default covers.
			if (!authorizer.equals(getContextRoot(request.getURI()))) {
				return URI.create(authorizer + SECURITY_CHECK);
			}
		}
		// Either there was no redirect, or it stayed within the request's application.
		return super.getFormLoginURI(request, context, authInfo);
	}
}
