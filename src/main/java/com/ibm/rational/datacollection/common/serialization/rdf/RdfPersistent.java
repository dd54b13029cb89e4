package com.ibm.rational.datacollection.common.serialization.rdf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field stored in RDF under the given predicate; a list gives one statement per
 * element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RdfPersistent {

	/** @return the predicate IRI */
	String value();
}
