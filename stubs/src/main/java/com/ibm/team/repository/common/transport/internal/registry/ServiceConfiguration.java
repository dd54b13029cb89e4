// Stand-in for the host's API: the configuration of one service, to which updates are added.
package com.ibm.team.repository.common.transport.internal.registry;

/**
 * The configuration of one service.
 */
public class ServiceConfiguration {

	private final String serviceId;

	/**
	 * @param serviceId the service id
	 */
	public ServiceConfiguration(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * Add a property change to an update.
	 * 
	 * @param update the update
	 * @param name property name
	 * @param value new value
	 */
	public void addUpdate(ServiceConfigurationUpdate update, String name, String value) {
		update.add(serviceId, name, value);
	}
}
