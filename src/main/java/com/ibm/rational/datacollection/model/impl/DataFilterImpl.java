/*
 * Holds a row filter's settings in mutable fields. Callers fill the values list through getValues,
 * while the type, predicate and action can be replaced by setters. No equals is defined, so two
 * filters with the same settings stay distinct objects.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.ActionType;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.FilterType;
import com.ibm.rational.datacollection.model.Predicate;

import java.util.ArrayList;
import java.util.List;

/**
 * Row filter: a test of one predicate's value against a list of values, with the action to take.
 */
public class DataFilterImpl implements DataFilter {

	private ActionType actionType = null;
	private FilterType type = null;
	private Predicate predicate = null;
	/**
	 * Final and returned as it is by getValues, so callers add filter values straight into this
	 * list; it is never replaced.
	 */
	private final List<String> values = new ArrayList<String>();

	/**
	 * The action type is not taken here and stays null until setActionType is called.
	 */
	public DataFilterImpl(FilterType type, Predicate predicate) {
		this.type = type;
		this.predicate = predicate;
	}

	@Override
	public ActionType getActionType() {
		return actionType;
	}

	@Override
	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}

	@Override
	public FilterType getType() {
		return type;
	}

	@Override
	public void setType(FilterType type) {
		this.type = type;
	}

	@Override
	public Predicate getPredicate() {
		return predicate;
	}

	@Override
	public void setPredicate(Predicate predicate) {
		this.predicate = predicate;
	}

	@Override
	public List<String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		// Unset fields print as null, e.g. a fresh filter built with null arguments prints
		// "Filter: null [] -> null on null".
		return "Filter: " + type + " " + values + " -> " + actionType + " on " + predicate; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
