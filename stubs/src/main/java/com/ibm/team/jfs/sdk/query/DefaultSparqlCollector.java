// Stand-in for the host's storage/query SDK API: only the members the service calls.
package com.ibm.team.jfs.sdk.query;

/**
 * Receives the solutions of a query; subclasses override {@link #acceptResult}.
 */
public class DefaultSparqlCollector {

	/**
	 * @return true to receive the next solution, false to stop
	 */
	public boolean acceptResult(ISparqlSelectResult result) {
		return true;
	}
}
