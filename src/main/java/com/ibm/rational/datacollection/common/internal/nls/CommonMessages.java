/*
 * Forwards each lookup to the shared Messages helpers, fixing the common bundle name and passing a
 * private singleton whose class loader finds the bundle.
 */
package com.ibm.rational.datacollection.common.internal.nls;

import javax.servlet.http.HttpServletRequest;

/**
 * Binds the shared Messages lookups to the common bundle, which CommonException uses.
 */
public class CommonMessages extends Messages {

	public static final String BUNDLE_NAME = "com.ibm.rational.datacollection.common.internal.nls.messages"; //$NON-NLS-1$

	/**
	 * Exists only to supply its class loader to Messages; it is never handed to callers.
	 */
	private static final CommonMessages SELF = new CommonMessages();

	private CommonMessages() {
		// hidden
	}

	public static String getServerString(String messageKey) {
		return getServerString(SELF, BUNDLE_NAME, messageKey);
	}

	public static String getServerString(String messageKey, Object... formatArgs) {
		return getServerString(SELF, BUNDLE_NAME, messageKey, formatArgs);
	}

	public static String getClientString(String messageKey, HttpServletRequest request) {
		return getClientString(SELF, BUNDLE_NAME, messageKey, request);
	}

	/**
	 * The text uses the request's locale, or the server default when the request or its locale is
	 * null.
	 */
	public static String getClientString(String messageKey, HttpServletRequest request, Object... formatArgs) {
		return getClientString(SELF, BUNDLE_NAME, messageKey, request, formatArgs);
	}
}
