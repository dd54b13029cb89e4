/*
 * Mutable description of one mapped column: nullability, delivery-key flag, SQL type, length,
 * scale, default value, owning table mapping, an optional transformation, and lazily created
 * predicate and filter lists. equals compares only part of this state; toString renders a one-line
 * summary for logs.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.Transformation;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class ColumnMappingImpl extends NamedElementImpl implements ColumnMapping
{     
   protected boolean nullable = false;
   protected boolean isDeliveryKey = false;
   /**
    * A column that never has its type set is treated as VARCHAR, and equals compares this value.
    */
   protected int sqlType = Types.VARCHAR;
   /**
    * -1 is the value when length or scale was never set; toString prints it and equals compares it
    * as is.
    */
   protected int length = -1;
   protected int scale = -1; 
   protected String defaultValue = null;
   protected TableMapping tableMapping = null;
   protected Transformation transform = null;
   /**
    * Both lists stay null until their getter is first called; toString reads the fields directly,
    * so an untouched list prints nothing.
    */
   protected List<Predicate> predicates = null;
   protected List<DataFilter> filters = null;
	
	
	 public ColumnMappingImpl(){}
	 
	 public ColumnMappingImpl(String name){
	   super(name);
	}
	
	public boolean isNullable(){
		return nullable;
	}
	
	public void setNullable(boolean nullable){
		this.nullable = nullable;
	}
	
         /**
	 *<p> Is DeliveryKey column? </p>
	 *
	 */   
	public boolean isDeliveryKey(){
		return isDeliveryKey;
	}
	
	/**
	 * <p> Set Column Delivery Key. </p>
	 *
	 * @param isDeliveryKey type: boolean
	 */   
	public void setDeliveryKey(boolean isDeliveryKey){
	    this.isDeliveryKey = isDeliveryKey;	
	}
	
	public int getSQLType(){
		return sqlType;
	}
	
	public void    setSQLType(int sqlType){
		this.sqlType = sqlType;
	}
	
	public int getLength(){
		return length;
	}
	
	public void setLength(int length){
		this.length = length;
	}
	
	public int getScale(){
		return scale;
	}
	
	public void setScale(int scale){
		this.scale = scale;
	}
	
	public String getDefaultValue(){
		return defaultValue;
	}
	
	public void setDefaultValue(String defaultValue){
		this.defaultValue = defaultValue;
	}
	
	public TableMapping getTableMapping(){
		return tableMapping;
	}
	
	public void setTableMapping(TableMapping tableMapping){
		this.tableMapping = tableMapping;
	}
	
	public Transformation getTransformation(){
		return transform;
	}
	
	public void setTransformation(Transformation transform) {
		this.transform = transform;
	}
	
	/**
	 * Returns the live list, creating it on first call; callers add predicates to it directly,
	 * with no setter.
	 */
	public List<Predicate> getPredicates(){
		if(this.predicates == null){
			this.predicates = new ArrayList<Predicate>();
		}
		return this.predicates;
	}
			
	public List<DataFilter> getDataFilters(){
		if(this.filters == null){
			this.filters = new ArrayList<DataFilter>();
		}
		return this.filters;
	}
	
	/**
	 * Predicates are each written as " p ;", then the last ';' is removed, so two predicates a and
	 * b give " | Predicates: [ a ; b ]". Filters are appended with no separator between them.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		if(name != null){
		     sb.append("Name: ").append(name == null ? "" : name);
		}
		if(predicates != null && predicates.size() > 0){
			sb.append(" | Predicates: [");
			for(Predicate predicate : predicates){
				sb.append(" ").append(predicate).append(" ;");
			}
			sb.deleteCharAt(sb.length()-1);
			sb.append("]");
		}
		sb.append(" | SQL Type: ").append(sqlType).append(" | Length: ").append(length).append(" | Scale: ").append(scale);
		if(transform != null){
              sb.append(" | Transformation: [").append(transform).append("]");
		}
		if(filters != null && filters.size() > 0){
		     sb.append(" | Filters: [");
		     for(DataFilter filter : filters){
			    sb.append(filter);
		     }
		     sb.append("]");
	     }
	     return sb.toString();
	}
	
	/**
	 * <p>comparison metadata </p>
	 *
	 * @return boolean types, if ColumnMappingImpl have equal metadata, return true, or false
	 */
	public boolean equals(Object otherColumn){
	     boolean result = false;
		if(otherColumn != null && otherColumn instanceof ColumnMapping){
			ColumnMapping column = (ColumnMapping)otherColumn;
			if(column.isNullable() == nullable                                                           &&
               column.getLength() == length                                                              &&
               column.getScale() == scale                                                                &&
               column.getSQLType() == sqlType                                                            && 
               ( (column.getName() == null && name == null) || (name != null && name.equals(column.getName()))) &&
               ( (column.getDefaultValue() == null && defaultValue == null) || (defaultValue != null && defaultValue.equals(column.getDefaultValue()))))
                    result = true;
		}
		return result;
	}
}
