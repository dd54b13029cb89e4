/*
 * Extends TableMapping with a link to another FactTableMapping through getPartitionTableMapping.
 */
package com.ibm.rational.datacollection.model;

public abstract interface FactTableMapping extends TableMapping
{

    public abstract FactTableMapping getPartitionTableMapping();

    public abstract void setPartitionTableMapping(FactTableMapping partitionTableMapping);
}
