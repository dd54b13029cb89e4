package com.ibm.rational.datacollection.common.constants;

/**
 * Predicate IRIs used as keys of RDF/JSON objects.
 */
public final class XmlConstants {

	/** The dcs:modifiedSince predicate of a resource group. */
	public static final String DCS_MODIFIEDSINCE = "http://jazz.net/ns/dcs#modifiedSince"; //$NON-NLS-1$

	/**
	 * No instances. ResourceGroupBuilder writes this predicate under the prefixed key
	 * dcs:modifiedSince.
	 */
	private XmlConstants() {
		// constants only
	}
}
