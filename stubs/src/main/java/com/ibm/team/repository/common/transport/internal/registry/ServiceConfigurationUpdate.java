// Stand-in for the host's API: a batch of configuration property changes, applied to the host's
// ServerConfiguration at once.
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.ServerConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A batch of configuration property changes.
 */
public class ServiceConfigurationUpdate {

	private final Map<String, Map<String, String>> changes = new LinkedHashMap<String, Map<String, String>>();

	void add(String serviceId, String name, String value) {
		changes.computeIfAbsent(serviceId, k -> new LinkedHashMap<String, String>()).put(name, value);
	}

	/**
	 * Apply and keep the changes.
	 * 
	 * @throws TeamRepositoryException when they cannot be kept
	 */
	public void apply() throws TeamRepositoryException {
		for (Map.Entry<String, Map<String, String>> e : changes.entrySet()) {
			ServerConfiguration.INSTANCE.update(e.getKey(), e.getValue());
		}
		changes.clear();
	}
}
