// Stand-in for the host's API: the description of a web UI application the host registers.
package com.ibm.team.repository.service.discovery;

import com.ibm.team.repository.service.internal.ServerConfiguration;

import java.util.Locale;

/**
 * Description of a web UI application.
 */
public abstract class AbstractJafBootstrapProperties {

	/**
	 * @param locale the locale
	 * @return the application name
	 */
	public abstract String getApplicationName(Locale locale);

	/**
	 * @param locale the locale
	 * @return the application description
	 */
	public abstract String getApplicationDescription(Locale locale);

	/**
	 * @return the application identifier
	 */
	public abstract String getApplicationIdentifier();

	/**
	 * @return the application icon URL
	 */
	public abstract String getApplicationIconUrl();

	/**
	 * @return the application's public URL without trailing slash, or null
	 */
	protected String getFrontsideUrl() {
		String url = ServerConfiguration.INSTANCE.getPublicRepositoryURL();
		return url == null ? null : url.substring(0, url.length() - 1);
	}
}
