package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.NamedElement;

/**
 * Base of the named model elements. Equality stays identity unless a subclass says otherwise.
 */
public abstract class NamedElementImpl implements NamedElement {

	/**
	 * Subclasses read this field directly in toString, equals and hashCode.
	 */
	protected String name = null;

	public NamedElementImpl() {
	}

	public NamedElementImpl(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
}
