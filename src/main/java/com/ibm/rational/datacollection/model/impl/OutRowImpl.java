/*
 * Collects one output row as a map from each column mapping to the values produced for it. A
 * LinkedHashMap keeps insertion order, so toString lists columns in the order they were added.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.OutColumn;
import com.ibm.rational.datacollection.model.OutRow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OutRowImpl implements OutRow {
	
	private Map<ColumnMapping, List<OutColumn>> outColumns = null;
	
	@Override
	public Map<ColumnMapping, List<OutColumn>> getOutColumns() {
		if (outColumns == null)
			outColumns = new LinkedHashMap<ColumnMapping, List<OutColumn>>();

		return outColumns;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A row whose map was never requested prints as an empty string instead of creating the
		// map.
		if (outColumns != null) {
			// for each column
			Set<ColumnMapping> keys = outColumns.keySet();
			for (ColumnMapping key : keys) {
				sb.append("Columns: ").append(key.getName()).append(" || ");
				List<OutColumn> columns = outColumns.get(key);
				sb.append("Values: ");
				for (OutColumn column : columns) {
					// Each value is followed by " | ", so values x and y print as "x | y | ".
					sb.append(column).append(" | ");
				}
				sb.append("\n\t");
			}
		}
		return sb.toString();
	}
}
