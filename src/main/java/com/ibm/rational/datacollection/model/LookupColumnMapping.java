/*
 * Extends ColumnMapping with lookup settings: a parent TableMapping, a parent column name, a list
 * of LookupKey entries, a NotMatchType, and lookup-and and contained-trigger flags. LookupKey
 * carries its own NotMatchType too, so both levels can hold one.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public abstract interface LookupColumnMapping extends ColumnMapping
{

    public abstract boolean isLookupAndCondition();

    /**
     * This setter pairs with isLookupAndCondition, even though the two names differ.
     */
    public abstract void setLookupAnd(boolean lookupAnd);

    public abstract boolean containedTrigger();

    public abstract void setContainedTrigger(boolean containedTrigger);

    public abstract NotMatchType getNotMatchType();

    public abstract void setNotMatchType(NotMatchType notMatchType);

    public abstract TableMapping getParentTableMapping();

    public abstract void setParentTableMapping(TableMapping parentTableMapping);

    public abstract String getParentColumn();

    public abstract void setParentColumn(String parentColumn);

    public abstract List<LookupKey> getLookupKeys();
}
