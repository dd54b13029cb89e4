// Stand-in for the host's API: the registry of services. The host program registers service
// instances; a lookup activates a service on first use.
package com.ibm.team.repository.common.transport.services;

import com.ibm.team.repository.service.AbstractService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of services, by interface or implementation class.
 */
public class TeamServiceRegistry {

	/**
	 * The registry.
	 */
	public static final TeamServiceRegistry INSTANCE = new TeamServiceRegistry();

	private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

	/**
	 * Register a service (host program).
	 * 
	 * @param key interface or class the service is looked up by
	 * @param service the service
	 */
	public void registerService(Class<?> key, Object service) {
		services.put(key, service);
	}

	/**
	 * Find a service: the one registered under this class, else one that is an instance of it;
	 * a service found is activated when it is not active yet.
	 * 
	 * @param type interface or implementation class
	 * @return the service, or null
	 */
	public Object getService(Class<?> type) {
		Object service = services.get(type);
		if (service == null) {
			for (Object candidate : services.values()) {
				if (type.isInstance(candidate)) {
					service = candidate;
					break;
				}
			}
		}
		if (service instanceof AbstractService) {
			((AbstractService) service).activateService();
		}
		return service;
	}
}
