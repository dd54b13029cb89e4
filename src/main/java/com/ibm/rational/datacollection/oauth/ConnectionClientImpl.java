package com.ibm.rational.datacollection.oauth;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * HTTP client of the data services. It runs its listeners around every request it sends, answers
 * a Basic challenge with the user's credentials, and logs in through the server's form login when
 * a response asks for it. The cookies of the login session are kept for the client's life.
 */
public class ConnectionClientImpl {

	/**
	 * Called before and after every request the client sends.
	 */
	public interface ConnectionClientListener {

		/**
		 * @param request the request about to be sent
		 */
		void preExecute(HttpUriRequest request) throws ConnectionException;

		/**
		 * @param request the request just sent
		 */
		void postExecute(HttpUriRequest request) throws ConnectionException;
	}

	/**
	 * The header value is compared exactly, including case.
	 */
	private static final String AUTH_MSG_HEADER = "X-com-ibm-team-repository-web-auth-msg"; //$NON-NLS-1$
	private static final String AUTH_REQUIRED = "authrequired"; //$NON-NLS-1$
	private static final String AUTH_FAILED = "authfailed"; //$NON-NLS-1$
	/** The path of the form login below its URI. */
	protected static final String SECURITY_CHECK = "/j_security_check"; //$NON-NLS-1$

	protected final Logger logger;
	private final CloseableHttpClient httpClient;
	/**
	 * Every context shares this store, so the session cookie from the form login goes with the
	 * retried request and every later one.
	 */
	private final CookieStore cookies = new BasicCookieStore();
	private final List<ConnectionClientListener> listeners = new ArrayList<ConnectionClientListener>();

	/**
	 * @param socketTimeout the socket timeout in ms, -1 for the default
	 * @param connectionTimeout the connection timeout in ms, -1 for the default
	 * @param logger the logger
	 */
	public ConnectionClientImpl(int socketTimeout, int connectionTimeout, Logger logger) {
		this.logger = logger;
		// -1 leaves HttpClient's system default, and 0 means no timeout.
		RequestConfig config = RequestConfig.custom().setSocketTimeout(socketTimeout)
				.setConnectTimeout(connectionTimeout).build();
		httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
	}

	/**
	 * A client with the default timeouts.
	 * 
	 * @param logger the logger
	 */
	public ConnectionClientImpl(Logger logger) {
		this(-1, -1, logger);
	}

	/**
	 * @param listener called around every request from now on
	 */
	public void addListener(ConnectionClientListener listener) {
		listeners.add(listener);
	}

	/**
	 * Sends the request. When the response asks for a form login and there is a user, the client
	 * logs in and sends the request again.
	 * 
	 * @param request the request
	 * @param authInfo the credentials, or null
	 * @return the response; the caller consumes its entity
	 * @throws InvalidUserCredentials when the server refuses the credentials of the form login
	 */
	public HttpResponse execute(HttpUriRequest request, IAuthInfo authInfo)
			throws IOException, ConnectionException {
		HttpClientContext context = newContext(authInfo);
		HttpResponse response = send(request, context);
		// The client retries only once. The entity is consumed first so the connection is released
		// before the login uses another.
		if (authInfo != null && authInfo.getUserId() != null && hasAuthMessage(response, AUTH_REQUIRED)) {
			EntityUtils.consume(response.getEntity());
			formLogin(getFormLoginURI(request, context, authInfo), authInfo);
			response = send(request, newContext(authInfo));
			// A second login request after logging in means the server took the login but still
			// refuses this user.
			if (hasAuthMessage(response, AUTH_REQUIRED)) {
				EntityUtils.consume(response.getEntity());
				throw new InvalidUserCredentials(request.getURI().toString());
			}
		}
		return response;
	}

	/**
	 * @return the connection manager, whose shutdown ends the requests in progress
	 */
	@SuppressWarnings("deprecation")
	public ClientConnectionManager getConnectionManager() {
		return httpClient.getConnectionManager();
	}

	/**
	 * @param request the request that was asked for a login
	 * @param context the context the request was sent with
	 * @param authInfo the credentials
	 * @return where to post the form login: below the authentication URI, else below the context
	 *         root of the request
	 */
	protected URI getFormLoginURI(HttpUriRequest request, HttpClientContext context, IAuthInfo authInfo) {
		String base = authInfo.getAuthenticationUri();
		return URI.create((base != null ? base : getContextRoot(request.getURI())) + SECURITY_CHECK);
	}

	/**
	 * @param uri an absolute URI
	 * @return its scheme, authority and first path segment, e.g. http://host:9443/app
	 */
	protected static String getContextRoot(URI uri) {
		String path = uri.getRawPath() == null ? "" : uri.getRawPath(); //$NON-NLS-1$
		// Searching from index 1 skips the leading slash. "/app/a/b" gives "/app", "/app" is kept
		// whole, an empty path gives "", and query and fragment are dropped.
		int end = path.indexOf('/', 1);
		return uri.getScheme() + "://" + uri.getRawAuthority() + (end < 0 ? path : path.substring(0, end)); //$NON-NLS-1$
	}

	private HttpResponse send(HttpUriRequest request, HttpClientContext context)
			throws IOException, ConnectionException {
		// Listeners run in the order they were added. An exception from preExecute stops the send,
		// and postExecute is skipped when execute throws.
		for (ConnectionClientListener listener : listeners) {
			listener.preExecute(request);
		}
		HttpResponse response = httpClient.execute(request, context);
		for (ConnectionClientListener listener : listeners) {
			listener.postExecute(request);
		}
		return response;
	}

	private void formLogin(URI loginUri, IAuthInfo authInfo) throws IOException, ConnectionException {
		logger.debug("Form login at " + loginUri); //$NON-NLS-1$
		HttpPost post = new HttpPost(loginUri);
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
				new BasicNameValuePair("j_username", authInfo.getUserId()), //$NON-NLS-1$
				new BasicNameValuePair("j_password", authInfo.getPassword())), StandardCharsets.UTF_8)); //$NON-NLS-1$
		// The login post goes straight to httpClient, so the listeners do not see it.
		HttpResponse response = httpClient.execute(post, newContext(authInfo));
		// The entity is consumed before the check, so the connection is freed even when the login
		// is refused.
		EntityUtils.consume(response.getEntity());
		if (hasAuthMessage(response, AUTH_FAILED) || hasAuthMessage(response, AUTH_REQUIRED)) {
			throw new InvalidUserCredentials(loginUri.toString());
		}
	}

	private HttpClientContext newContext(IAuthInfo authInfo) {
		HttpClientContext context = HttpClientContext.create();
		context.setCookieStore(cookies);
		// Without a user there is no credentials provider, so a Basic challenge goes unanswered
		// and its response is returned as is.
		if (authInfo != null && authInfo.getUserId() != null) {
			BasicCredentialsProvider credentials = new BasicCredentialsProvider();
			credentials.setCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials(authInfo.getUserId(), authInfo.getPassword()));
			context.setCredentialsProvider(credentials);
		}
		return context;
	}

	private static boolean hasAuthMessage(HttpResponse response, String message) {
		Header header = response.getFirstHeader(AUTH_MSG_HEADER);
		return header != null && message.equals(header.getValue());
	}
}
