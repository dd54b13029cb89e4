// Stand-in for the host's API: the connection pool of the host's repository database.
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.service.db.provider.IDbProvider;

/**
 * Connection pool of the repository database.
 */
public interface IConnectionPoolService {

	/**
	 * @return the database provider, or null
	 */
	IDbProvider getProvider();

	/**
	 * @return the database location, fit for a log
	 */
	String getLoggableDatabaseLocation();
}
