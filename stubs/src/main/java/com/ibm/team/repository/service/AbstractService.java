// Stand-in for the host's API: the base of a host service, with its lifecycle, the lookup of
// other services in TeamServiceRegistry and the repository URL from ServerConfiguration.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.internal.ServerConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of a service.
 */
public class AbstractService {

	private boolean active;

	/**
	 * Called when the service starts.
	 */
	protected void activate() {
		// nothing to do
	}

	/**
	 * Called when the service stops.
	 */
	protected void deactivate() {
		// nothing to do
	}

	/**
	 * Activate the service unless it is active (host program, registry).
	 */
	public synchronized void activateService() {
		if (!active) {
			active = true;
			activate();
		}
	}

	/**
	 * @param serviceInterface the interface of the service
	 * @return the service, or null
	 */
	public Object getService(Class<?> serviceInterface) {
		return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
	}

	/**
	 * @return the public repository URL, with a trailing slash
	 */
	public String getPublicRepositoryURL() {
		return ServerConfiguration.INSTANCE.getPublicRepositoryURL();
	}

	/**
	 * @return the log of this service
	 */
	public Log getLog() {
		return LogFactory.getLog(getClass());
	}
}
