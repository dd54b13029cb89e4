package com.ibm.rational.datacollection.etl.nls;

import com.ibm.rational.datacollection.common.internal.nls.Messages;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * A Message utility class to locate locale based message given a pre-defined
 * key.
 * 
 * 
 */
public class ETLMessages extends Messages {
	/**
	 * Every lookup in this class reads this bundle, so each key in ETLMsgKey needs an entry in it.
	 */
	public static final String BUNDLE_NAME = "com.ibm.rational.datacollection.etl.nls.messages"; //$NON-NLS-1$
	/**
	 * This single instance is handed to every lookup in the base class, together with this
	 * module's bundle name.
	 */
	private static final ETLMessages SELF = new ETLMessages();

	private ETLMessages() {
	}

	// ----------------------------------------------------------------
	// Find message by server locale with optional parameters
	// ----------------------------------------------------------------
	public static String getServerString(String keyStr) {
		// This uses the server locale without substitutes. The overload below fills the message's
		// placeholders, in order, from the substitutes.
		return getServerString(SELF, BUNDLE_NAME, keyStr);
	}

	public static String getServerString(String keyStr, Object... substitutes) {
		return getServerString(SELF, BUNDLE_NAME, keyStr, substitutes);
	}

	// ----------------------------------------------------------------
	// Find message by client default locale with optional parameters
	// ----------------------------------------------------------------
	public static String getClientStringByDefault(String keyStr) {
		// This uses the client default locale rather than the server locale.
		return getClientStringByDefault(SELF, BUNDLE_NAME, keyStr);
	}

	public static String getClientStringByDefault(String keyStr,
			Object... substitutes) {
		return getClientStringByDefault(SELF, BUNDLE_NAME, keyStr, substitutes);
	}

	// ----------------------------------------------------------------
	// Find message by specified locale
	// ----------------------------------------------------------------
	public static String getStringByLocale(String keyStr, Locale locale) {
		// This uses the locale the caller gives, which is independent of both the server and the
		// request.
		return getStringByLocale(SELF, BUNDLE_NAME, keyStr, locale);
	}

	public static String getStringByLocale(String keyStr, Locale locale,
			Object... substitutes) {
		return getStringByLocale(SELF, BUNDLE_NAME, keyStr, locale, substitutes);
	}

	// ----------------------------------------------------------------
	// Find message by Http Servlet client locale with optional parameters
	// ----------------------------------------------------------------
	public static String getClientString(String keyStr,
			HttpServletRequest request) {
		// The locale comes from the given HTTP request.
		return getClientString(SELF, BUNDLE_NAME, keyStr, request);
	}

	public static String getClientString(String keyStr,
			HttpServletRequest request, Object... substitutes) {
		return getClientString(SELF, BUNDLE_NAME, keyStr, request, substitutes);
	}
}
