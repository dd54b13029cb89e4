// Stand-in for the host's storage/query SDK API: only the members the service calls.
package com.ibm.team.jfs.sdk.query;

import com.ibm.team.jfs.sdk.common.JfsException;

/**
 * Runs SPARQL SELECT queries over the index of the stored resources.
 */
public interface ISparqlQueryService {

	/**
	 * @return a query for the given SPARQL text
	 */
	ISparqlQuery newQuery(String sparql) throws JfsException;

	/**
	 * Runs the query and hands each solution to the collector until it returns false.
	 */
	void execute(ISparqlQuery query, DefaultSparqlCollector collector) throws JfsException;
}
