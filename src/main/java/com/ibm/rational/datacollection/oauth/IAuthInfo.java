package com.ibm.rational.datacollection.oauth;

/**
 * The credentials a connection client authenticates with.
 */
public interface IAuthInfo {

	/**
	 * @return the user id, or null for none
	 */
	String getUserId();

	/**
	 * @return the password
	 */
	String getPassword();

	/**
	 * @return the URI below which the server takes its form login, or null to use the context root
	 *         of the request
	 */
	String getAuthenticationUri();
}
