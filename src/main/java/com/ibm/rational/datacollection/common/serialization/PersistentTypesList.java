package com.ibm.rational.datacollection.common.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The concrete classes a value of the annotated type may be loaded as; the one whose
 * {@link PersistentType} matches the stored type is chosen.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PersistentTypesList {

	/** @return the candidate classes, each annotated with {@link PersistentType} */
	Class<?>[] types();
}
