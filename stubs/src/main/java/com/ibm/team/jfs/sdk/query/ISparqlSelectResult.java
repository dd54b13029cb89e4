// Stand-in for the host's storage/query SDK API: only the members the service calls.
package com.ibm.team.jfs.sdk.query;

/**
 * One solution of a SELECT query.
 */
public interface ISparqlSelectResult {

	/**
	 * @return the value of the variable, or null when it is unbound
	 */
	ISparqlBinding getBinding(String variable);
}
