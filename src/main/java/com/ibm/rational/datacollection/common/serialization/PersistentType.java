package com.ibm.rational.datacollection.common.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The type IRI a persistent class is stored under: its rdf:type, and its "type" in JSON.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PersistentType {

	/** @return the type IRI */
	String value();
}
