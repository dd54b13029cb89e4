// Stand-in for the host's API: reads the services a discovery document lists.
package com.ibm.team.jfs.app.discovery;

/**
 * The services a discovery document lists.
 */
public interface IDiscoveryHelper {

	/**
	 * @param rdfTypeUri the services' rdf:type
	 * @param locale locale (unused), may be null
	 * @return the services of that type
	 */
	IServiceResource[] getServices(String rdfTypeUri, String locale);
}
