// Stand-in for the host's storage/query SDK API: only the members the service calls.
package com.ibm.team.jfs.sdk.storage;

import com.ibm.team.jfs.sdk.common.JfsException;

/**
 * Stores resources by storage area and name.
 */
public interface IStorageService {

	/**
	 * @return the stored resource
	 * @throws com.ibm.team.jfs.sdk.common.ResourceNotFoundException when it does not exist
	 */
	IResource fetch(String storageArea, String resourceName) throws JfsException;

	/**
	 * @return a new, not yet stored resource
	 */
	IResource newResource(String storageArea, String resourceName) throws JfsException;

	/**
	 * Creates the resource or replaces its stored content.
	 */
	void save(IResource resource) throws JfsException;

	/**
	 * Deletes the resource.
	 */
	void delete(IResource resource) throws JfsException;
}
