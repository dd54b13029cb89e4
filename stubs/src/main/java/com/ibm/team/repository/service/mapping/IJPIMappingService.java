// Stand-in for the host's API: maps public URLs to their location-independent form and back.
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Maps URLs to their location-independent form and back.
 */
public interface IJPIMappingService {

	/**
	 * @param url public URL
	 * @return location-independent form
	 * @throws TeamRepositoryException on failure
	 */
	String urlToJpi(String url) throws TeamRepositoryException;

	/**
	 * @param jpi location-independent form
	 * @return public URL
	 * @throws TeamRepositoryException on failure
	 */
	String jpiToUrl(String jpi) throws TeamRepositoryException;
}
