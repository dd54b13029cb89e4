package com.ibm.rational.datacollection.common.internal.nls;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Shared lookups of the message bundles. Each subclass passes its singleton, whose class loader
 * finds the bundle, and its bundle name. A key missing from the bundle is answered with the key
 * itself; format arguments fill the {0}, {1} placeholders of the text.
 */
public abstract class Messages {

	/** Locale of the texts for clients when no request is at hand. */
	private static final Locale CLIENT_DEFAULT_LOCALE = Locale.ENGLISH;

	protected Messages() {
		// subclasses are singletons
	}

	protected static String getServerString(Messages self, String bundleName, String key) {
		// Server texts use the JVM default locale, not the client's.
		return getStringByLocale(self, bundleName, key, Locale.getDefault());
	}

	protected static String getServerString(Messages self, String bundleName, String key, Object... args) {
		return getStringByLocale(self, bundleName, key, Locale.getDefault(), args);
	}

	protected static String getClientStringByDefault(Messages self, String bundleName, String key) {
		return getStringByLocale(self, bundleName, key, CLIENT_DEFAULT_LOCALE);
	}

	protected static String getClientStringByDefault(Messages self, String bundleName, String key, Object... args) {
		return getStringByLocale(self, bundleName, key, CLIENT_DEFAULT_LOCALE, args);
	}

	protected static String getClientString(Messages self, String bundleName, String key, HttpServletRequest request) {
		return getStringByLocale(self, bundleName, key, getLocale(request));
	}

	protected static String getClientString(Messages self, String bundleName, String key, HttpServletRequest request,
			Object... args) {
		return getStringByLocale(self, bundleName, key, getLocale(request), args);
	}

	protected static String getStringByLocale(Messages self, String bundleName, String key, Locale locale) {
		// A null key gives null without a bundle lookup.
		if (key == null)
			return null;
		try {
			// getBundle falls back along the locale chain to the base bundle, e.g. de_CH, then de,
			// then the base.
			return ResourceBundle.getBundle(bundleName, locale, self.getClass().getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			// Both a missing bundle and a missing key end here. The key is shown in place of a
			// text rather than failing.
			return key;
		}
	}

	protected static String getStringByLocale(Messages self, String bundleName, String key, Locale locale,
			Object... args) {
		String text = getStringByLocale(self, bundleName, key, locale);
		// Without arguments the text is not run through MessageFormat. "It''s" then stays doubled,
		// while with arguments it becomes "It's".
		if (text == null || args == null || args.length == 0)
			return text;
		try {
			// A malformed pattern falls back to the unformatted text.
			return new MessageFormat(text, locale).format(args);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	private static Locale getLocale(HttpServletRequest request) {
		// A null request or a null request locale falls back to the JVM default locale.
		return request != null && request.getLocale() != null ? request.getLocale() : Locale.getDefault();
	}
}
