package com.ibm.rational.datacollection.service.internal.nls;

import com.ibm.rational.datacollection.common.internal.nls.Messages;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The messages of the data collection service.
 */
public class ServiceMessages extends Messages {
	// the bundle name
	public static final String BUNDLE_NAME = "com.ibm.rational.datacollection.service.internal.nls.messages";
	//a instance of the definition class
	private static final ServiceMessages SELF = new ServiceMessages();
	
	/**
	 * Instantiates a new messages.
	 */
	private ServiceMessages(){}
	
	
	/**
	 * get server string.
	 * 
	 * @param key the key
	 * 
	 * @return the server string
	 */
	public static String getServerString(String key) {
		// Every lookup passes the single SELF instance and BUNDLE_NAME, so all service messages
		// resolve against this one bundle; a key missing from it is handled by the inherited
		// Messages code.
		return getServerString(SELF, BUNDLE_NAME, key);
	}

	/**
	 * Gets the server string.
	 * 
	 * @param key the key
	 * @param substitutions the substitutions
	 * 
	 * @return the server string
	 */
	public static String getServerString(String key, Object... substitutions) {
		// The substitutions are filled into the text found for key, so their order must match the
		// placeholders in the bundle entry.
		return getServerString(SELF, BUNDLE_NAME, key, substitutions);
	}
	
	
	/**
	 * get client String using default Locale .
	 * 
	 * @param key the key
	 * 
	 * @return the client string by default
	 */
	public static String getClientStringByDefault(String key) {
		// Uses the default locale rather than one taken from a request, for text built where no
		// client request is at hand.
		return getClientStringByDefault(SELF, BUNDLE_NAME, key);
	}
	

	/**
	 * Gets the client string by default.
	 * 
	 * @param key the key
	 * @param substitutions the substitutions
	 * 
	 * @return the client string by default
	 */
	public static String getClientStringByDefault(String key,
			Object... substitutions) {
		return getClientStringByDefault(SELF, BUNDLE_NAME, key, substitutions);
	}

	/**
	 * get String By Locale.
	 * 
	 * @param key the key
	 * @param locale the locale
	 * 
	 * @return the string by locale
	 */
	public static String getStringByLocale(String key, Locale locale) {
		// The caller picks the locale explicitly, which suits work that runs apart from any
		// request.
		return getStringByLocale(SELF, BUNDLE_NAME, key, locale);
	}

	/**
	 * Gets the string by locale.
	 * 
	 * @param key the key
	 * @param locale the locale
	 * @param substitutions the substitutions
	 * 
	 * @return the string by locale
	 */
	public static String getStringByLocale(String key, Locale locale,
			Object... substitutions) {
		return getStringByLocale(SELF, BUNDLE_NAME, key, locale, substitutions);
	}

	/**
	 * get client String.
	 * 
	 * @param key the key
	 * @param request the request
	 * 
	 * @return the client string
	 */
	public static String getClientString(String key, HttpServletRequest request) {
		// The locale is taken from the request, so the reply text follows what the calling client
		// asked for.
		return getClientString(SELF, BUNDLE_NAME, key, request);
	}

	/**
	 * Gets the client string.
	 * 
	 * @param key the key
	 * @param request the request
	 * @param substitutions the substitutions
	 * 
	 * @return the client string
	 */
	public static String getClientString(String key,
			HttpServletRequest request, Object... substitutions) {
		return getClientString(SELF, BUNDLE_NAME, key, request, substitutions);
	}
}
