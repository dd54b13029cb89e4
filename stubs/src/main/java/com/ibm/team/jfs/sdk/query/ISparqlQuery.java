// Stand-in for the host's storage/query SDK API: only the members the service calls.
package com.ibm.team.jfs.sdk.query;

import java.util.Date;

/**
 * A SPARQL query with the index freshness it needs.
 */
public interface ISparqlQuery {

	/**
	 * The query must see every write made up to this time.
	 */
	void setIndexTime(Date indexTime);

	/**
	 * How often (ms) and how long at most (ms) to wait for the index to reach the index time.
	 */
	void setRetryFrequency(int interval, int timeout);
}
