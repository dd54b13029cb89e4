/*
 * Runs DCCHttpClient against an in-process HttpServer, started on a free loopback port before each
 * test and stopped after it. Each test registers contexts that act as a data service under basic,
 * form, JFS signed and OAuth redirect sign-in, or answer with error statuses. Most tests fetch
 * first with good credentials and expect the feed body, then with bad ones and expect a
 * GeneralException whose message contains the localized text of the expected key. The reply,
 * redirect and hasCookie helpers script the server side; a session exists only as a cookie set on
 * a 302 redirect and found by substring.
 */
package com.ibm.rational.datacollection.etl.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.model.AuthType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.signature.OAuthSignatureMethod;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * DCCHttpClient against a local data service under each auth type that signs in.
 */
public class DCCHttpClientTest {

	private static final String FEED = "<feed/>"; //$NON-NLS-1$
	/**
	 * A response header that, set to authrequired, marks a 200 page as a login form instead of
	 * content, so the status alone would look like success.
	 */
	private static final String AUTH_MSG = "X-com-ibm-team-repository-web-auth-msg"; //$NON-NLS-1$

	private HttpServer server;
	private String base;

	@BeforeEach
	void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
		// The port is known only after binding to port 0; base adds the /app prefix under which
		// the data contexts are registered.
		base = "http://localhost:" + server.getAddress().getPort() + "/app"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void basicFetchAndWrongPassword() throws Exception {
		// getBytes uses the platform charset; for these ASCII credentials the bytes equal UTF-8.
		String expected = "Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
		server.createContext("/app/feed", ex -> { //$NON-NLS-1$
			if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) { //$NON-NLS-1$
				reply(ex, 200, FEED);
			} else {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"data\""); //$NON-NLS-1$ //$NON-NLS-2$
				reply(ex, 401, ""); //$NON-NLS-1$
			}
		});
		assertEquals(FEED, fetch("bob", "pw", null, AuthType.BASIC, base + "/feed")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertCredentialError("bob", "bad", null, AuthType.BASIC, base + "/feed", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"AUTHENTICATION_ERROR_USER_PASS"); //$NON-NLS-1$
	}

	@Test
	void formLoginThenFeedAndWrongPassword() throws Exception {
		AtomicInteger logins = new AtomicInteger();
		// Without the session cookie the feed answers 200 with the auth header and an HTML page,
		// which the client has to treat as a login request.
		server.createContext("/app/rpt/repository/feed", ex -> { //$NON-NLS-1$
			if (hasCookie(ex, "JSESSIONID=s1")) { //$NON-NLS-1$
				reply(ex, 200, FEED);
			} else {
				ex.getResponseHeaders().add(AUTH_MSG, "authrequired"); //$NON-NLS-1$
				reply(ex, 200, "<html>login</html>"); //$NON-NLS-1$
			}
		});
		server.createContext("/app/rpt/repository/j_security_check", ex -> { //$NON-NLS-1$
			logins.incrementAndGet();
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A login counts as good only for a POST whose body is exactly these two fields in
			// this order.
			boolean good = "POST".equals(ex.getRequestMethod()) && form.equals("j_username=bob&j_password=pw"); //$NON-NLS-1$ //$NON-NLS-2$
			// Either way the login redirects back to the feed, but only a good login sets the
			// session cookie, so after a bad one the feed still asks for a login.
			redirect(ex, base + "/rpt/repository/feed", good ? "JSESSIONID=s1" : null); //$NON-NLS-1$ //$NON-NLS-2$
		});
		String authUri = base + "/rpt/repository"; //$NON-NLS-1$
		// j_security_check is posted below this auth URI.
		DCCHttpClient client = new DCCHttpClient("bob", "pw", authUri, AuthType.FORM, 5000, //$NON-NLS-1$ //$NON-NLS-2$
				Logger.getLogger(getClass()));
		// Two requests on one client stand for two pages; the login count checked below shows the
		// session cookie from the first login is reused.
		for (int page = 0; page < 2; page++) {
			HttpResponse response = client.execute(new HttpGet(authUri + "/feed")); //$NON-NLS-1$
			assertEquals(FEED, EntityUtils.toString(response.getEntity()));
		}
		assertEquals(1, logins.get(), "the session is kept between pages"); //$NON-NLS-1$
		assertCredentialError("bob", "bad", authUri, AuthType.FORM, authUri + "/feed", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"AUTHENTICATION_ERROR_USER_PASS"); //$NON-NLS-1$
	}

	@Test
	void jfsRequestIsSignedWithKeyAndSecret() throws Exception {
		server.createContext("/app/feed", ex -> { //$NON-NLS-1$
			try {
				// The server rebuilds the signed URL from its own port and the raw request URI, so
				// the percent-encoded query must be signed exactly as it is sent.
				OAuthMessage message = new OAuthMessage(ex.getRequestMethod(), "http://localhost:" //$NON-NLS-1$
						+ server.getAddress().getPort() + ex.getRequestURI(),
						OAuthMessage.decodeAuthorization(ex.getRequestHeaders().getFirst("Authorization"))); //$NON-NLS-1$
				// Validation needs both the consumer secret and the token secret; with a wrong
				// consumer secret it throws and the handler answers 401.
				OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, "key", "secret", null)); //$NON-NLS-1$ //$NON-NLS-2$
				accessor.tokenSecret = "tokenSecret"; //$NON-NLS-1$
				assertEquals("key", message.getConsumerKey()); //$NON-NLS-1$
				assertEquals("token", message.getToken()); //$NON-NLS-1$
				OAuthSignatureMethod.newSigner(message, accessor).validate(message);
				reply(ex, 200, FEED);
			} catch (Exception | AssertionError e) {
				reply(ex, 401, ""); //$NON-NLS-1$
			}
		});
		// The escaped slash and parentheses in the query make any change of encoding between
		// signing and sending break the signature.
		String url = base + "/feed?fields=a%2F%28b%29&modifiedsince=1899"; //$NON-NLS-1$
		// For JFS the user and the password each carry two values split by a newline: consumer key
		// then token, and consumer secret then token secret.
		assertEquals(FEED, fetch("key\ntoken", "secret\ntokenSecret", null, AuthType.JFS, url)); //$NON-NLS-1$ //$NON-NLS-2$
		assertCredentialError("key\ntoken", "wrong\ntokenSecret", null, AuthType.JFS, url, //$NON-NLS-1$ //$NON-NLS-2$
				"AUTHENTICATION_ERROR_CONSUMER_KEY_SECRET"); //$NON-NLS-1$
	}

	@Test
	void oauthLoginAtTheAuthorizingServer() throws Exception {
		// The authUri passed below is base, which has no j_security_check context, so a passing
		// test shows the login form is posted under /auth, the context root of the last redirect.
		String auth = "http://localhost:" + server.getAddress().getPort() + "/auth"; //$NON-NLS-1$ //$NON-NLS-2$
		server.createContext("/app/feed", ex -> { //$NON-NLS-1$
			if (hasCookie(ex, "APP=1")) { //$NON-NLS-1$
				reply(ex, 200, FEED);
			} else {
				// Without the app cookie the feed sends the client to the authorizing server.
				redirect(ex, auth + "/authorize", null); //$NON-NLS-1$
			}
		});
		// The callback ends the dance: it sets the app cookie and sends the client back to the
		// feed.
		server.createContext("/app/callback", ex -> redirect(ex, base + "/feed", "APP=1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		server.createContext("/auth/authorize", ex -> { //$NON-NLS-1$
			if (hasCookie(ex, "AUTH=1")) { //$NON-NLS-1$
				redirect(ex, base + "/callback", null); //$NON-NLS-1$
			} else {
				ex.getResponseHeaders().add(AUTH_MSG, "authrequired"); //$NON-NLS-1$
				reply(ex, 200, ""); //$NON-NLS-1$
			}
		});
		// The login redirects back to /authorize and sets the auth cookie only for good
		// credentials; with it, /authorize forwards to the callback.
		server.createContext("/auth/j_security_check", ex -> redirect(ex, auth + "/authorize", //$NON-NLS-1$ //$NON-NLS-2$
				new String(ex.getRequestBody().readAllBytes()).equals("j_username=bob&j_password=pw") ? "AUTH=1" : null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(FEED, fetch("bob", "pw", base, AuthType.OAUTH, base + "/feed")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertCredentialError("bob", "bad", base, AuthType.OAUTH, base + "/feed", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"AUTHENTICATION_ERROR_USER_PASS"); //$NON-NLS-1$
	}

	@Test
	void errorStatusKeepsItsMessage() throws Exception {
		server.createContext("/app/missing", ex -> reply(ex, 404, "")); //$NON-NLS-1$ //$NON-NLS-2$
		server.createContext("/app/down", ex -> reply(ex, 503, "Down for maintenance")); //$NON-NLS-1$ //$NON-NLS-2$
		// A 404 with no body maps to the cannot-reach-target-server key.
		GeneralException e = assertThrows(GeneralException.class, () -> fetch(null, null, null, AuthType.NONE, base + "/missing")); //$NON-NLS-1$
		assertEquals("AUTHENTICATION_ERROR_CAN_NOT_REACH_TARGET_SERVER", e.getMessageKey()); //$NON-NLS-1$
		e = assertThrows(GeneralException.class, () -> fetch(null, null, null, AuthType.NONE, base + "/down")); //$NON-NLS-1$
		// A 503 with a body keeps that body as the exception message.
		assertEquals("Down for maintenance", e.getMessage()); //$NON-NLS-1$
	}

	private static String fetch(String user, String password, String authUri, AuthType type, String url)
			throws Exception {
		// A new client for each fetch, so no cookie or session carries over from the good
		// credentials call to the bad one.
		DCCHttpClient client = new DCCHttpClient(user, password, authUri, type, 5000, Logger.getLogger(DCCHttpClientTest.class));
		HttpResponse response = client.execute(new HttpGet(url));
		return EntityUtils.toString(response.getEntity());
	}

	private static void assertCredentialError(String user, String password, String authUri, AuthType type,
			String url, String key) {
		GeneralException e = assertThrows(GeneralException.class, () -> fetch(user, password, authUri, type, url));
		// Only containment is checked, as the message may hold more than the localized text; the
		// full message is the failure text of the assertion.
		assertTrue(e.getMessage().contains(ETLMessages.getServerString(key)), e.getMessage());
	}

	private static boolean hasCookie(HttpExchange ex, String cookie) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie"); //$NON-NLS-1$
		// The cookie is matched as a substring of the whole header, not by name and value.
		return cookies != null && cookies.contains(cookie);
	}

	private static void redirect(HttpExchange ex, String location, String cookie) throws IOException {
		if (cookie != null) {
			// Path=/ sends the cookie to every context on this server, so the one set by
			// /auth/j_security_check reaches /auth/authorize and the one set by /app/callback
			// reaches /app/feed.
			ex.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ex.getResponseHeaders().add("Location", location); //$NON-NLS-1$
		reply(ex, 302, ""); //$NON-NLS-1$
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
		// length.
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		// Closing the exchange finishes the response and ends the handler's use of it.
		ex.close();
	}
}
