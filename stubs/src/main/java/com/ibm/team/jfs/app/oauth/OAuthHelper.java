// Stand-in for the host's API: OAuth 1.0a request signing, handed on to net.oauth.
package com.ibm.team.jfs.app.oauth;

import java.io.IOException;
import java.net.URISyntaxException;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Signs requests with an OAuth 1.0a (HMAC-SHA1) Authorization header.
 */
public class OAuthHelper {

	private static final String AUTHORIZATION = "Authorization"; //$NON-NLS-1$

	private OAuthHelper() {
	}

	/**
	 * Sets the request's Authorization header to an OAuth header signed with the consumer's and the
	 * token's secrets. An empty token signs as the consumer alone.
	 * 
	 * @param request the request to sign
	 * @param target the host of a request with a relative URI, else null
	 * @param consumer the consumer
	 * @param token the access token
	 * @param addSecretAsParam kept for the host's signature; this stand-in always signs with HMAC-SHA1
	 */
	public static void addAuthorizationHeader(HttpRequest request, HttpHost target,
			OAuthConsumerProperties consumer, OAuthAccessToken token, boolean addSecretAsParam)
			throws IOException, URISyntaxException {
		String url = request.getRequestLine().getUri();
		if (request instanceof HttpUriRequest && ((HttpUriRequest) request).getURI().isAbsolute()) {
			url = ((HttpUriRequest) request).getURI().toString();
		} else if (target != null) {
			url = target.toURI() + url;
		}
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, consumer.consumerKey,
				consumer.consumerSecret, null));
		if (token != null && token.token != null && token.token.length() > 0) {
			accessor.accessToken = token.token;
			accessor.tokenSecret = token.tokenSecret;
		}
		try {
			OAuthMessage message = accessor.newRequestMessage(request.getRequestLine().getMethod(),
					url, null);
			request.setHeader(AUTHORIZATION, message.getAuthorizationHeader(null));
		} catch (OAuthException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Throws when the server rejected the request's OAuth header (a 401 with an OAuth challenge);
	 * leaves the entity unread.
	 * 
	 * @param response the response
	 */
	public static void checkResponseForOAuthErrors(HttpResponse response) throws HttpException {
		Header challenge = response.getFirstHeader("WWW-Authenticate"); //$NON-NLS-1$
		if (response.getStatusLine().getStatusCode() == 401 && challenge != null
				&& challenge.getValue().startsWith("OAuth")) { //$NON-NLS-1$
			throw new HttpException(challenge.getValue());
		}
	}
}
