// Stand-in for the host's API: a service resource of a discovery document.
package com.ibm.team.jfs.app.discovery;

/**
 * A service resource.
 */
public interface IServiceResource {

	/**
	 * @param propertyUri the property
	 * @return its (first) value, or null
	 */
	IServiceResourceProperty getProperty(String propertyUri);
}
