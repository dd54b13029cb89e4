/*
 * Holds a resource row's input rows in a list created empty on first request and returned live for
 * callers to fill.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.InRow;
import com.ibm.rational.datacollection.model.ResourceRow;

import java.util.ArrayList;
import java.util.List;

public class ResourceRowImpl implements ResourceRow {
	
	private List<InRow> inRows = null;

	@Override
	public List<InRow> getInRows() {
		if (inRows == null)
			inRows = new ArrayList<InRow>();
		
		return inRows;
	}
	
}
