/*
 * Pairs the inherited name with a SQL statement text that is set after construction; equality and
 * hash both use these two fields instead of identity.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.PureSQL;

import java.util.Objects;

/**
 * Named SQL statement of a SQL map group; equal when name and statement match.
 */
public class PureSQLImpl extends NamedElementImpl implements PureSQL {

	private String statement = null;

	public PureSQLImpl(String name) {
		super(name);
	}

	@Override
	public String getStatement() {
		return statement;
	}

	@Override
	public void setStatement(String statement) {
		this.statement = statement;
	}

	@Override
	public boolean equals(Object obj) {
		// Matches any PureSQL through its getters, not only this class; the same name with two
		// null statements counts as equal.
		return obj instanceof PureSQL && Objects.equals(name, ((PureSQL) obj).getName())
				&& Objects.equals(statement, ((PureSQL) obj).getStatement());
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, statement);
	}

	@Override
	public String toString() {
		return "Name: " + name + " | Statement: " + statement; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
