package com.ibm.rational.datacollection.common.serialization.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public getter whose returned list is written to JSON under the given key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsonSerializePropertyMethod {

	/** @return the JSON key */
	String property();

	/** @return the class of the list elements */
	Class<?> contentType();
}
