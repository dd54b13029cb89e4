/*
 * Extends TableMapping with a link to another DimensionTableMapping, read and set through
 * getDependedTableMapping.
 */
package com.ibm.rational.datacollection.model;

public abstract interface DimensionTableMapping extends TableMapping
{

    public abstract DimensionTableMapping getDependedTableMapping();

    public abstract void setDependedTableMapping(DimensionTableMapping dependedTableMapping);
}
