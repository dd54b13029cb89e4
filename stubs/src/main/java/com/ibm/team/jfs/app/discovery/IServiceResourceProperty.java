// Stand-in for the host's API: a property value of a service resource of a discovery document.
package com.ibm.team.jfs.app.discovery;

/**
 * A property value of a service resource.
 */
public interface IServiceResourceProperty {

	/**
	 * @return the literal's text, or null when the value is a resource
	 */
	String getLiteral();

	/**
	 * @return the resource's URI, or null when the value is a literal
	 */
	String getResourceURI();
}
