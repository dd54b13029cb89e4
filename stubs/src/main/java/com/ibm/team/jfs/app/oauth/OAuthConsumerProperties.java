// Stand-in for the host's API: an OAuth consumer's key and secret.
package com.ibm.team.jfs.app.oauth;

/**
 * An OAuth consumer: its key and secret.
 */
public class OAuthConsumerProperties {

	/** The consumer key. */
	public String consumerKey;

	/** The consumer secret. */
	public String consumerSecret;

	/**
	 * @param consumerKey the consumer key
	 * @param consumerSecret the consumer secret
	 */
	public OAuthConsumerProperties(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}
}
