/*
 * Table mapping for a dimension table that can reference another dimension mapping it depends on;
 * toString appends that mapping's qualified name after the inherited text.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.DimensionTableMapping;

public class DimensionTableMappingImpl extends TableMappingImpl implements DimensionTableMapping
{		
	/**
	 * Stored as a reference only; toString reads just its qualified name.
	 */
	private DimensionTableMapping dependedTableMapping = null;
	
	public DimensionTableMappingImpl(String name){
    	super(name);
    }
		
	public DimensionTableMapping getDependedTableMapping(){
		return dependedTableMapping;
	}
	
	public void setDependedTableMapping(DimensionTableMapping dependedTableMapping){
		this.dependedTableMapping = dependedTableMapping;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		if(dependedTableMapping != null){
			sb.append(" | Depended Dimension Table Name: ").append(dependedTableMapping.getQualifiedName());
		}
		return sb.toString();
	}
}
