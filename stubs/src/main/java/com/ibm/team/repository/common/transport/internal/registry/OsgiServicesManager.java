// Stand-in for the host's API: opens configuration updates of the services; they land in the
// host's ServerConfiguration.
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.service.internal.ServerConfiguration;

/**
 * Access to the configuration of the services.
 */
public class OsgiServicesManager {

	/**
	 * The manager.
	 */
	public static final OsgiServicesManager INSTANCE = new OsgiServicesManager();

	/**
	 * @param persistent whether the update is kept (always kept here)
	 * @return a new batch of updates
	 */
	public ServiceConfigurationUpdate createConfigurationUpdate(boolean persistent) {
		return new ServiceConfigurationUpdate();
	}

	/**
	 * @param implementationClassName the service implementation class
	 * @return the configuration of that service
	 */
	public ServiceConfiguration getServiceConfigurationForImplementation(String implementationClassName) {
		return new ServiceConfiguration(ServerConfiguration.getServiceId(implementationClassName));
	}
}
