/*
 * Supplies the registry bootstrap properties for this application: a name and description looked
 * up by locale in ServiceMessages, a fixed identifier URI, and an icon URL built on the frontside
 * URL.
 */
package com.ibm.rational.datacollection.service.internal;

import com.ibm.rational.datacollection.service.internal.nls.ServiceMessages;
import com.ibm.team.repository.service.discovery.AbstractJafBootstrapProperties;

import java.util.Locale;

/**
 * <li> DCC Jazz registry bootstrap properties.
 * 
 */
public class DCSWebUIBootstrapProperties extends AbstractJafBootstrapProperties {

	public String getApplicationName(Locale locale) {
		return ServiceMessages.getStringByLocale("DCSWebUIBootstrapProperties.applicationName", locale); //$NON-NLS-1$
	}

	public String getApplicationDescription(Locale locale) {
		return ServiceMessages.getStringByLocale("DCSWebUIBootstrapProperties.applicationDescription", locale); //$NON-NLS-1$
	}

	public String getApplicationIdentifier() {
		return "http://jazz.net/application/dcc"; //$NON-NLS-1$
	}

	public String getApplicationIconUrl() {
		String result;
		
		String publicURL = getFrontsideUrl();
		// With no frontside URL no icon URL can be formed, so null is returned. Otherwise the icon
		// path, which starts with a slash, is appended directly, so a frontside URL ending in a
		// slash would give a double slash.
		if (publicURL == null) {
			result = null;
		} else {
			result = new StringBuilder(publicURL)
					.append("/web/com.ibm.rational.datacollection.web/graphics/DCC_16.png").toString(); //$NON-NLS-1$
		}
		
		return result;
	}
}
