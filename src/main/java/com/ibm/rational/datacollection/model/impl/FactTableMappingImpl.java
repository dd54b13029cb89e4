/*
 * Table mapping for a fact table that can reference a partition fact mapping; toString adds that
 * mapping's qualified name after the inherited summary.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.FactTableMapping;

public class FactTableMappingImpl extends TableMappingImpl implements FactTableMapping
{		
   /**
    * Held as a plain reference; nothing here checks that it differs from this mapping.
    */
   private FactTableMapping partitionTableMapping = null;
   	
   /**
    * Constructor
    */
   public FactTableMappingImpl(String name){
       super(name);
   }
   
   public FactTableMapping getPartitionTableMapping(){
      return partitionTableMapping;
   }
   
   public void setPartitionTableMapping(FactTableMapping partitionTableMapping){
      this.partitionTableMapping = partitionTableMapping;
   }
   
   public String toString(){
      StringBuilder sb = new StringBuilder();
      sb.append(super.toString());
      if(partitionTableMapping != null){
         sb.append(" | Partition Fact Table Name: ").append(partitionTableMapping.getQualifiedName());
      }
      return sb.toString();
   }
}
