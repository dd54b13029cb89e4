// Stand-in for the host's API: the description of the server (its public root and its team server).
package com.ibm.team.repository.service;

/**
 * Description of the server.
 */
public interface IServerDescriptionService {

	/**
	 * @return the public URI root, without trailing slash, or null
	 */
	String getPublicUriRoot();

	/**
	 * @return the URI of the team server
	 */
	String getJazzTeamServerURI();

	/**
	 * @return the URL of the team server's discovery service
	 */
	String getJazzTeamServerDiscoveryService();
}
