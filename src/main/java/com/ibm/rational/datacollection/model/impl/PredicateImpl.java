/*
 * Holds a named predicate made of an XPath, a predicate expression and a column name, with a
 * getter and setter for each. Two predicates are equal only when all four values match, and
 * toString prints just the values that are set.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.Predicate;

public class PredicateImpl extends NamedElementImpl implements Predicate {
	
	private String xPath;
	private String predicate;
	private String column;

	@Override
	public String getXPath() {
		return xPath;
	}

	@Override
	public void setXPath(String xPath) {
		this.xPath = xPath;
	}

	@Override
	public String getPredicate() {
		return predicate;
	}

	@Override
	public void setPredicate(String predicate) {
		this.predicate = predicate;		
	}

	@Override
	public String getColumn() {
		return column;
	}

	@Override
	public void setColumn(String column) {
		this.column = column;		
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof Predicate) {
			Predicate objPre = (Predicate) obj;
			// Each of the four nested checks treats two nulls as a match and a null on one side
			// only as a mismatch; the first field that differs ends the test with false.
			if ((objPre.getXPath() == null && xPath == null)
					|| (xPath != null && xPath.equals(objPre.getXPath()))) {
				if ((objPre.getPredicate() == null && predicate == null)
						|| (predicate != null && predicate.equals(objPre
								.getPredicate()))) {
					if ((objPre.getName() == null && name == null)
							|| (name != null && name.equals(objPre.getName()))) {
						if ((objPre.getColumn() == null && column == null)
								|| (column != null && column.equals(objPre.getColumn()))) {
							result = true;
						}
					}
				}
			}
		}
		return result;		
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			sb.append("Name: ").append(name).append(" | ");
		}

		if (xPath != null) {
			sb.append("XPath: ").append(xPath).append(" | ");
		}

		if (predicate != null) {
			sb.append("Predicate: ").append(predicate).append(" | ");
		}

		// Column is the last part, so it has no trailing separator; when column is null the output
		// ends with " | " from the previous part.
		if (column != null) {
			sb.append("Column: ").append(column);
		}
		
		return sb.toString();
	}
}
