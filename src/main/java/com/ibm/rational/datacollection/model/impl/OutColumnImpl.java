/*
 * Wraps one mutable value, which is null until set; toString uses String.valueOf, so a null value
 * prints as the text "null".
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.OutColumn;

/**
 * One output value of a column mapping.
 */
public class OutColumnImpl implements OutColumn {

	private Object value = null;

	public OutColumnImpl() {
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
