/*
 * Exposes the message lookups of the inherited Messages base as static methods bound to one bundle
 * name. Each method forwards its key, plus an optional locale, HTTP request or format arguments,
 * to the matching base-class method together with a single shared instance and that bundle name.
 * The private constructor keeps that shared instance the only one.
 */
package com.ibm.rational.datacollection.model.nls;

import com.ibm.rational.datacollection.common.internal.nls.Messages;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class ModelMessages extends Messages {

	public static final String BUNDLE_NAME = "com.ibm.rational.datacollection.model.nls.messages";
	
	/**
	 * Created once when the class loads; every static method passes it as the first argument to
	 * the inherited lookup.
	 */
	private static final ModelMessages SELF = new ModelMessages();

	private ModelMessages() {
		// hidden
	}

	public static String getServerString(String messageKey) {
		return getServerString(SELF, BUNDLE_NAME, messageKey);
	}

	public static String getServerString(String messageKey, Object... formatArgs) {
		return getServerString(SELF, BUNDLE_NAME, messageKey, formatArgs);
	}

	public static String getClientStringByDefault(String messageKey) {
		return getClientStringByDefault(SELF, BUNDLE_NAME, messageKey);
	}
	
	public static String getClientStringByDefault(String messageKey, Object... formatArgs) {
		return getClientStringByDefault(SELF, BUNDLE_NAME, messageKey, formatArgs);
	}
	
	public static String getStringByLocale(String messageKey, Locale locale) {
		return getStringByLocale(SELF, BUNDLE_NAME, messageKey, locale);
	}
	
	public static String getStringByLocale(String messageKey, Locale locale, Object... formatArgs) {
		return getStringByLocale(SELF, BUNDLE_NAME, messageKey, locale, formatArgs);
	}
	
	public static String getClientString(String messageKey, HttpServletRequest request) {
		return getClientString(SELF, BUNDLE_NAME, messageKey, request);
	}
	
	/**
	 * A call with no format arguments resolves to the overload without varargs, so both forms stay
	 * reachable.
	 */
	public static String getClientString(String messageKey, HttpServletRequest request, Object... formatArgs) {
		return getClientString(SELF, BUNDLE_NAME, messageKey, request, formatArgs);
	}

}
