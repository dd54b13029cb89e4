package com.ibm.rational.datacollection.common.model;

import java.util.List;

/**
 * The answer of a SPARQL SELECT query: a feed of result rows, each holding its bound variables.
 */
public interface IQueryResult {

	/**
	 * @return the result rows, or null when no answer has been read
	 */
	IFeed getFeed();

	/**
	 * The rows of a query answer.
	 */
	interface IFeed {

		/**
		 * @return the rows in answer order, never null
		 */
		List<IResultEntry> getEntries();
	}

	/**
	 * One row of a query answer.
	 */
	interface IResultEntry {

		/**
		 * @return the variables bound in this row, never null; unbound variables are absent
		 */
		List<IBinding> getBindings();
	}

	/**
	 * One variable bound to a value.
	 */
	interface IBinding {

		/**
		 * @return the variable name
		 */
		String getName();

		/**
		 * @return the IRI the variable is bound to, or null if it is not bound to an IRI
		 */
		String getUri();

		/**
		 * @return the lexical form of the literal (or the IRI or blank node label) the variable is
		 *         bound to
		 */
		String getLexicalValue();
	}
}
