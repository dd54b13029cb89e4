/*
 * Holds one XPath query string with an only-filter flag and a list of data filter strings.
 * Equality compares the XPath text alone, so the flag and the filters play no part in it.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.QueryXPath;

import java.util.ArrayList;
import java.util.List;

public class QueryXPathImpl implements QueryXPath {

	private boolean isOnlyFilter = false;
	private String xPath = null;
	/**
	 * Stays null until getDataFilter is called, which creates it empty and returns the live list
	 * for callers to add to.
	 */
	private List<String> dataFilters = null;
	
	
	
	public QueryXPathImpl(String xPath) {
		this.xPath = xPath;
	}
	
	@Override
	public boolean isOnlyFilter() {
		return isOnlyFilter;
	}

	@Override
	public void setOnlyFilter(boolean isOnlyFilter) {
		this.isOnlyFilter = isOnlyFilter;
	}

	@Override
	public String getXPath() {
		return xPath;
	}

	@Override
	public void setXPath(String xPath) {
		this.xPath = xPath;
	}

	@Override
	public List<String> getDataFilter() {
		if (dataFilters == null)
			dataFilters = new ArrayList<String>();

		return dataFilters;
	}

	@Override
	public boolean equals(Object otherXPath) {
		boolean result = false;
		if (otherXPath == null) {
			return result;
		}
		if (otherXPath instanceof QueryXPath) {
			QueryXPath qXPath = (QueryXPath) otherXPath;
			// Both XPaths null counts as equal; a null on one side only does not.
			if ((qXPath.getXPath() == null && this.xPath == null)
					|| (xPath != null && xPath.equals(qXPath.getXPath()))) {
				result = true;
			}
		}
		
		if (result) {
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("XPath: ").append(xPath == null ? "" : xPath).append(" | Only Filter: ").append(isOnlyFilter);
		
		if (dataFilters != null && dataFilters.size() > 0) {
			sb.append(" | Data Filters: ");
			for(String dataFilter : dataFilters) {
				sb.append(dataFilter).append(";");
			}
			// Drops the ";" after the last filter, so filters a and b print as "a;b"; the size
			// check above keeps this from running when there are no filters.
			sb.deleteCharAt(sb.length() - 1);
		}
		
		return sb.toString();
	}
}
