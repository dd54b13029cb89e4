// Stand-in for the host's API: the provider (vendor) of the host's repository database.
package com.ibm.team.repository.service.db.provider;

/**
 * Database provider.
 */
public interface IDbProvider {

	/**
	 * @return the vendor name
	 */
	String getName();
}
