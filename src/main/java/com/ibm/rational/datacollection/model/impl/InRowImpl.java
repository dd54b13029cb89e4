/*
 * Input row held as a map from column key to InColumn. The map is created on first access. clone
 * builds a separate map of cloned columns, equals compares the maps key by key, and toString lists
 * the key/value pairs.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.InRow;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InRowImpl implements InRow
{
	
	private Map<String, InColumn> inColumns = null;
	
	public Map<String, InColumn> getInColumns(){
		if(inColumns == null)
			inColumns = new HashMap<String, InColumn>();
		return inColumns;
	}
	
	public void setInColumns(Map<String, InColumn> inColumns){
		this.inColumns = inColumns;
	}
	
	/**
	 * super.clone copies the map reference, so the copy's map is cleared first. Otherwise its
	 * getInColumns would return this row's map, and the cloned columns would be written back into
	 * the original. Each column is then cloned into the copy's fresh map under the same key.
	 */
	public InRow clone() throws CloneNotSupportedException
	{
		InRow inRow = (InRow)super.clone();
		if(inRow != null)
		{
			inRow.setInColumns(null);
			Set<String> keys = getInColumns().keySet();
			for(String key : keys)
			{
				InColumn inColumn = inColumns.get(key);
				InColumn clonedColumn = inColumn.clone();
				if(clonedColumn != null)
					inRow.getInColumns().put(key, clonedColumn);
			}
			return inRow;
		}
		else
			return inRow;
	}
	
	/**
	 * Null and empty maps count as equal to each other; calling getInColumns on the other row
	 * creates its map if absent. Otherwise the sizes must match and every key of this row must map
	 * to an equal column in the other row, where two null entries also match.
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;
		if(obj != null && obj instanceof InRow)
		{
			InRow otherRow = (InRow)obj;
			Map<String, InColumn> otherInColumns = otherRow.getInColumns();
			if((otherInColumns == null || otherInColumns.size() == 0) && (inColumns == null || inColumns.size() == 0))
				result = true;
			else if(otherInColumns != null && inColumns != null && otherInColumns.size() == inColumns.size())
			{
				Set<String> keys = inColumns.keySet();
				result = true;
				for(String key : keys)
				{
					InColumn otherInColumn = otherInColumns.get(key);
					InColumn inColumn = inColumns.get(key);
					if((otherInColumn == null && inColumn != null) || (otherInColumn != null && !otherInColumn.equals(inColumn)))
					{
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * A key whose column has a null value prints as "a : NULL | ". A null column prints as "null |
	 * " without its key. An empty or absent map falls back to Object's default text.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		if(inColumns != null && inColumns.size() > 0)
		{			
			Set<String> keys = inColumns.keySet();
			for(String key : keys)
			{
				InColumn inColumn = inColumns.get(key);
				if(inColumn != null)
				{
					sb.append(key);
			        sb.append(" : ");
					String value = inColumn.getValue();
			        sb.append(value == null ? "NULL" : value);
				    sb.append(" | ");
				}
				else
				{
					sb.append(inColumn);
					sb.append(" | ");
				}
			}
		}
		else
			sb.append(super.toString());
		return sb.toString();
	}
}
