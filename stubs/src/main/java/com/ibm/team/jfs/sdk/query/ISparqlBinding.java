// Stand-in for the host's storage/query SDK API: only the members the service calls.
package com.ibm.team.jfs.sdk.query;

/**
 * The value of one variable in a solution.
 */
public interface ISparqlBinding {

	/**
	 * @return the URI, or null when the value is not a URI
	 */
	String getURI();

	/**
	 * @return the lexical form, or null when the value is not a literal
	 */
	String getLiteralLexicalForm();
}
