/*
 * One cell value of an input row, with a flag that records whether this instance was produced by
 * clone. equals ignores the flag, so a clone compares equal to its source.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.InColumn;

public class InColumnImpl implements InColumn
{
	private boolean cloned = false;
	private String value = null;
	
	public boolean isCloned(){
		return cloned;
	}
	
	public void setCloned(boolean cloned){
		this.cloned = cloned;
	}
	
	public String getValue(){
		return value;
	}
	
	public void setValue(String value){
		this.value = value;
	}
	
	/**
	 * Object.clone makes a field-by-field copy, so the value is already shared. setValue
	 * re-assigns the same reference, and only the copy is marked cloned; the original keeps its
	 * flag.
	 */
	public InColumn clone() throws CloneNotSupportedException
	{
		InColumn dataColumn = (InColumn)super.clone();
		if(dataColumn != null)
			dataColumn.setValue(value);
		dataColumn.setCloned(true);
		return dataColumn;
	}
	
	/**
	 * Only the value is compared, null-safely, so cloned and original columns with the same value
	 * are equal.
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;
		if(obj != null && obj instanceof InColumn)
		{
			InColumn otherColumn = (InColumn)obj;
			if( ( (otherColumn.getValue() == null && value == null) || (value != null && value.equals(otherColumn.getValue()))))
                result = true;
		}
		return result;
	}
	
	public String toString(){
		StringBuilder sb  = new StringBuilder();
		sb.append(value).append(" : ").append(cloned);
		return sb.toString();
	}
}
