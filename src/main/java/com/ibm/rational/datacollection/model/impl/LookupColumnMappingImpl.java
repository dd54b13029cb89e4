/*
 * Column mapping whose value is resolved by looking up a parent table. It adds a parent table and
 * parent column, an AND/OR flag for combining lookup keys, a trigger flag, a not-match action, and
 * a lazily created list of lookup keys. equals extends the inherited column comparison with these
 * settings, except the lookup keys; toString appends them to the inherited summary.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.TableMapping;

import java.util.ArrayList;
import java.util.List;

public class LookupColumnMappingImpl extends ColumnMappingImpl implements LookupColumnMapping
{	 	
    /**
     * Defaults to true and is set through setLookupAnd, whose name differs from the field.
     */
    private boolean lookupAndCondition = true;
    private boolean containedTrigger = false;
    /**
     * Unless changed, a failed lookup uses the INSERT action.
     */
    private NotMatchType notMatchType =  NotMatchType.INSERT;    
   private String parentColumn = null;
   private TableMapping parentTable = null;
   private List<LookupKey> lookupKeys = null;


	  public LookupColumnMappingImpl(){}
	 
	  public LookupColumnMappingImpl(String name){
	       super(name);
	  }


	public boolean isLookupAndCondition(){
		return lookupAndCondition;
	}

	public void setLookupAnd(boolean lookupAndCondition){
		this.lookupAndCondition = lookupAndCondition;
	}

	public boolean containedTrigger(){
		return containedTrigger;
	}

	public void setContainedTrigger(boolean containedTrigger){
		this.containedTrigger = containedTrigger;
	}

	public NotMatchType getNotMatchType(){
		return notMatchType;
	}

	public void setNotMatchType(NotMatchType notMatchType){
		this.notMatchType = notMatchType;
	}

	
	public String getParentColumn(){
		return parentColumn;
	}

	public void setParentColumn(String parentColumn){
		this.parentColumn = parentColumn;
	}

	public TableMapping getParentTableMapping(){
		return parentTable;
	}

	public void setParentTableMapping(TableMapping parentTableMapping){
		this.parentTable = parentTableMapping;
	}	
	
	 /**
	  * Creates the list on first access; callers add keys to the returned list.
	  */
	 public List<LookupKey> getLookupKeys(){   
         if(lookupKeys == null){
     	     lookupKeys = new ArrayList<LookupKey>();
  	   }
         return lookupKeys;
   }   
	 
	 /**
	  * Each lookup key is written as "name : predicate," and the trailing comma is then removed,
	  * so keys k1/p1 and k2/p2 give " | Lookup Keys: [k1 : p1,k2 : p2]".
	  */
	 public String toString(){
        StringBuilder sb = new StringBuilder();
			
   		sb.append(super.toString());
    	if(parentTable != null)
             sb.append(" | Parent Table Name: ").append(parentTable.getQualifiedName());
    	if(parentColumn != null)
             sb.append(" | Parent Column Name: ").append(parentColumn);
         sb.append(" | Lookup Add: ").append(lookupAndCondition)
        .append(" | Not Match Type: ").append(notMatchType)
        .append(" | Contained Trigger: ").append(containedTrigger);
         if(lookupKeys != null){
    	   sb.append(" | Lookup Keys: [");
    	   for(LookupKey key : lookupKeys){
                    sb.append(key.getName()).append(" : ").append(key.getPredicate()).append(",");
    	   }
    	   sb.deleteCharAt(sb.length()-1);
    	   sb.append("]");
    	}
     
   	return sb.toString();  
   }       
	 
   /**
    * Requires the inherited ColumnMappingImpl match plus equal parent table, parent column,
    * not-match type, AND flag and trigger flag. The lookup-key list is not compared. Only
    * LookupColumnMapping instances can match.
    */
   public boolean equals(Object otherColumn){
  	   boolean result = false;
  	   if(otherColumn != null && otherColumn instanceof LookupColumnMapping){
  		   LookupColumnMapping column = (LookupColumnMapping)otherColumn;
  		   if(super.equals(otherColumn)                                                                               && 
  			   ( (column.getParentTableMapping() == null && parentTable == null) || (parentTable != null && parentTable.equals(column.getParentTableMapping()))) &&
  			   ( (column.getParentColumn() == null && parentColumn == null) || (parentColumn != null && parentColumn.equals(column.getParentColumn())))           &&
  			   (column.isLookupAndCondition() == lookupAndCondition)                                            &&
  			    (column.containedTrigger() == containedTrigger)                                                     &&
   			    ( (column.getNotMatchType() == null && notMatchType == null) || (notMatchType != null && notMatchType.equals(column.getNotMatchType()))))
  			   result = true;
  	   
  	   }
  	   if(result && super.equals(otherColumn))
  	        return true;
  	   return false;
  }
}
