// Stand-in for the host's API: an OAuth access token and its secret.
package com.ibm.team.jfs.app.oauth;

/**
 * An OAuth access token and its secret.
 */
public class OAuthAccessToken {

	/** The token. */
	public String token;

	/** The token secret. */
	public String tokenSecret;

	/**
	 * @param token the token
	 * @param tokenSecret the token secret
	 */
	public OAuthAccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}
}
