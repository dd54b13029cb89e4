/*
 * Sends HTTP requests through an OAuth-capable connection client using stored credentials, and
 * turns failed responses into AuthenticationExceptions. The constructor builds the client and
 * registers a listener. For JFS authentication, that listener signs each outgoing request with an
 * OAuth authorization header built from those credentials. execute adds an Accept-Language header,
 * runs the request and maps bad statuses or an auth-required marker to exceptions. Callers release
 * a successful response with cleanupConnections, and shutdown stops the client's connection
 * manager.
 */
package com.ibm.rational.datacollection.etl.authentication;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.utils.AuthenticationUtil;
import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.oauth.ConnectionClientImpl;
import com.ibm.rational.datacollection.oauth.ConnectionException;
import com.ibm.rational.datacollection.oauth.IAuthInfo;
import com.ibm.rational.datacollection.oauth.InvalidUserCredentials;
import com.ibm.rational.datacollection.oauth.OAuthClientImpl;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class DCCHttpClient {

    private static final String ACCEPT_LANGUAGE = "Accept-Language"; //$NON-NLS-1$
    private final ConnectionClientImpl client;
    private final IAuthInfo authInfo;
    private final AuthType authType;
    private static final Logger defaultLogger = Logger
            .getLogger(DCCHttpClient.class);

    public DCCHttpClient(String username, String password, AuthType type)
            throws GeneralException {
        this(username, password, null, type, ETLConstants.DEFAULT_CONNECTION_TIMEOUT,
                defaultLogger);
    }

    public DCCHttpClient(final String username, final String password,
            final String authenticationUri, AuthType type, int timeout, Logger logger)
            throws GeneralException {
        // Zero or more selects explicit timeouts, and the first argument is five times the given
        // value: the default 3600000 passes 18000000. A negative timeout leaves the client on its
        // own defaults.
        if (timeout > -1) {
            client = new OAuthClientImpl(5 * timeout, timeout, logger);
        } else {
            client = new OAuthClientImpl(logger);
        }
        // The listener is registered before authInfo and authType are assigned, but it reads them
        // only when a request executes, which happens after construction has finished.
        client.addListener(new ConnectionClientImpl.ConnectionClientListener() {
            public void preExecute(HttpUriRequest request) throws ConnectionException {
                if (AuthType.JFS.equals(authType) && authInfo != null) {
                    // For JFS the user id holds the consumer key and access token separated by a
                    // newline. "key\ntoken" gives key "key" and token "token", while "key" alone
                    // gives an empty token. The password splits the same way into consumer secret
                    // and token secret.
                    String[] usernameTokens = authInfo.getUserId().split(
                            "\n"); //$NON-NLS-1$
                    String consumerKey = usernameTokens[0];
                    String accessToken = ""; //$NON-NLS-1$
                    if (usernameTokens.length > 1) {
                        accessToken = usernameTokens[1];
                    }
                    String[] passwordTokens = authInfo.getPassword().split(
                            "\n"); //$NON-NLS-1$
                    String consumerSecret = passwordTokens[0];
                    String tokenSecret = ""; //$NON-NLS-1$
                    if (passwordTokens.length > 1) {
                        tokenSecret = passwordTokens[1];
                    }
                    OAuthAccessToken token = new OAuthAccessToken(accessToken,
                            tokenSecret);
                    HttpHost host = null;
                    URI uri = request.getURI();
                    // A host is built only for absolute URIs; for a relative URI the signing
                    // helper receives a null host.
                    if (uri.isAbsolute()) {
                        host = new HttpHost(uri.getHost(), uri.getPort(),
                                uri.getScheme());
                    }
                    OAuthConsumerProperties consumerProps = new OAuthConsumerProperties(
                            consumerKey, consumerSecret);
                    try {
                        OAuthHelper.addAuthorizationHeader(request, host,
                                consumerProps, token, true);
                    } catch (Exception e) {
                        // Any signing failure is wrapped as a ConnectionException, the type the
                        // listener contract allows to be thrown.
                        throw new ConnectionException(e);
                    }
                }
            }

            public void postExecute(HttpUriRequest request)
                    throws ConnectionException {
            }
        });

        // The credentials are exposed exactly as passed in; with the three-argument constructor
        // the authentication URI is null.
        authInfo = new IAuthInfo() {

            @Override
            public String getUserId() {
                return username;
            }

            @Override
            public String getPassword() {
                return password;
            }

            public String getAuthenticationUri() {
                return authenticationUri;
            }
        };

        authType = type;
    }

    public HttpResponse execute(HttpUriRequest request)
            throws GeneralException {
        /* add "Accept-Language header to the connection */
        if (request.getFirstHeader(ACCEPT_LANGUAGE) == null) {
            String locale = AuthenticationUtil.getLanguage();
            if (locale != null) {
                request.addHeader(ACCEPT_LANGUAGE, locale);
            }
        }
        HttpResponse response = null;
        try {
            response = client.execute(request, authInfo);
            // Status mapping: 401 gives a credentials error chosen by auth type. 404 gives an
            // unreachable-server error. Any other non-200 status uses the response body as the
            // message. A 200 that carries the auth-required header also gives a credentials error.
            if (HttpStatus.SC_UNAUTHORIZED == response.getStatusLine().getStatusCode()) {
                handleUserNameAndPasswordError();
            } else if (HttpStatus.SC_NOT_FOUND == response.getStatusLine().getStatusCode()) {
                throw new AuthenticationException(
                        "AUTHENTICATION_ERROR_CAN_NOT_REACH_TARGET_SERVER"); //$NON-NLS-1$
            } else if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                // Reading the body consumes the entity. The anonymous subclass returns the raw
                // body text as both server and client message, because that text is not a key that
                // message lookup could resolve.
                final String errorMessage = EntityUtils.toString(response
                        .getEntity());
                if (errorMessage != null && !"".equals(errorMessage)) { //$NON-NLS-1$
                    throw new AuthenticationException(errorMessage) {
                        private static final long serialVersionUID = 2220707434462929764L;

                        @Override
                        public String getMyMessage() {
                            return messageKey;
                        }

                        @Override
                        public String getMyClientMessage(
                                HttpServletRequest request) {
                            return messageKey;
                        }
                    };
                } else {
                    throw new AuthenticationException(
                            "AUTHENTICATION_ERROR_GENERAL"); //$NON-NLS-1$
                }
            } else {
                // The check needs the exact header value "authrequired"; a missing header or any
                // other value counts as authenticated.
                final Header needAuth = response.getFirstHeader("X-com-ibm-team-repository-web-auth-msg"); //$NON-NLS-1$
                boolean needsAuth = needAuth != null ? "authrequired"
                        .equals(needAuth.getValue()) : false;
                if (needsAuth) {
                    handleUserNameAndPasswordError();
                }
           }
        } catch (InvalidUserCredentials e) {
            handleUserNameAndPasswordError();
        } catch (AuthenticationException e) {
            // The error statuses above keep their own message; the response is released first.
            cleanupConnections(response, true);
            throw e;
        } catch (Exception e) {
            throw new AuthenticationException(e);
        }
        // Only a 200 response without the auth-required marker is returned; pass it to
        // cleanupConnections when done so its entity is consumed.
        return response;
    }

    /**
     * Always throws. JFS gets the consumer key/secret message key, and every other auth type gets
     * the user/password key.
     */
    protected void handleUserNameAndPasswordError()
            throws AuthenticationException {
        if (AuthType.JFS.equals(authType)) {
            throw new AuthenticationException(
                    "AUTHENTICATION_ERROR_CONSUMER_KEY_SECRET"); //$NON-NLS-1$
        } else {
            throw new AuthenticationException("AUTHENTICATION_ERROR_USER_PASS"); //$NON-NLS-1$
        }
    }

    /**
     * A null response is ignored. With silent true an IOException from consuming the entity is
     * swallowed; with silent false it is rethrown unchecked.
     */
    public void cleanupConnections(HttpResponse response, boolean silent) {
        if (response != null) {
            try {
                EntityUtils.consume(response.getEntity());
            } catch (IOException e) {
                if (!silent) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Any failure while shutting the manager down is ignored, so it does not propagate to the
     * caller.
     */
    public final void shutdown() {
        if (client != null) {
            try {
                ClientConnectionManager manager = client
                        .getConnectionManager();
                if (manager != null) {
                    manager.shutdown();
                }
            } catch (Exception e) {
                ;// silently
            }

        }
    }

}
