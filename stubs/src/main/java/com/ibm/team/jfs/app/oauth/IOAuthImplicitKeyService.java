// Stand-in for the host's API: the OAuth consumer the host trusts implicitly for an application,
// and access tokens acting as a user.
package com.ibm.team.jfs.app.oauth;

import net.oauth.OAuthException;

/**
 * Implicitly trusted OAuth consumers and their access tokens.
 */
public interface IOAuthImplicitKeyService {

	/**
	 * A consumer key and its secret.
	 */
	public static class KeyAndSecret {

		/** The consumer key. */
		public String key;

		/** The consumer secret. */
		public String secret;

		/**
		 * @param key consumer key
		 * @param secret consumer secret
		 */
		public KeyAndSecret(String key, String secret) {
			this.key = key;
			this.secret = secret;
		}
	}

	/**
	 * @param consumerName application name
	 * @param userId the user
	 * @return the consumer key and secret
	 * @throws OAuthException on failure
	 */
	KeyAndSecret getKeyAndSecret(String consumerName, String userId) throws OAuthException;

	/**
	 * @param consumerKey consumer key
	 * @param userId the user
	 * @return an access token acting as the user
	 * @throws OAuthException on failure
	 */
	String getAccessToken(String consumerKey, String userId) throws OAuthException;
}
