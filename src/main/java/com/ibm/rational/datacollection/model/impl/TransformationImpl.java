/*
 * Holds a transformation's type, database type, statement and referred objects, all of them
 * mutable. The referred list lasts as long as the object, and callers fill it through
 * getReferObjs. Equality compares all four fields, but the hash leaves out the list, so
 * transformations that differ only in their references share a hash.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Transformation of a value: its type, the statement and the objects the statement refers to
 * (predicates, or a parameter name). Equal when all four match.
 */
public class TransformationImpl implements Transformation {

	private TransformType type = null;
	/**
	 * Null until setDBType is called, because the constructor does not set it.
	 */
	private DBType dbType = null;
	private String statement = null;
	private final List<Object> referObjs = new ArrayList<Object>();

	public TransformationImpl(TransformType type, String statement) {
		this.type = type;
		this.statement = statement;
	}

	@Override
	public TransformType getType() {
		return type;
	}

	@Override
	public void setType(TransformType type) {
		this.type = type;
	}

	@Override
	public DBType getDBType() {
		return dbType;
	}

	@Override
	public void setDBType(DBType dbType) {
		this.dbType = dbType;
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
	public List<Object> getReferObjs() {
		return referObjs;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Transformation))
			return false;
		Transformation other = (Transformation) obj;
		// The types are compared by reference, which suits enum constants; List.equals needs the
		// same referred objects in the same order.
		return type == other.getType() && dbType == other.getDBType()
				&& Objects.equals(statement, other.getStatement()) && referObjs.equals(other.getReferObjs());
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, dbType, statement);
	}

	@Override
	public String toString() {
		// Leaves out the database type and the referred objects, so two unequal transformations
		// can print alike.
		return type + ": " + statement; //$NON-NLS-1$
	}
}
