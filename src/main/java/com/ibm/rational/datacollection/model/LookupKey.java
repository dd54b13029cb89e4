/*
 * Describes one named lookup key with a lock flag, a Predicate, a NotMatchType, a Transformation
 * and a list of DataFilter entries. LookupColumnMapping holds a list of these keys.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public abstract interface LookupKey extends NamedElement
{

    public abstract boolean needLock();

    public abstract void setNeedLock(boolean needLock);

    public abstract Predicate getPredicate();

    public abstract void setPredicate(Predicate predicate);

    public abstract NotMatchType getNotMatchType();

    public abstract void setNotMatchType(NotMatchType notMatchType);

    public abstract Transformation getTransformation();

    public abstract void setTransformation(Transformation transformation);

    public abstract List<DataFilter> getDataFilters();
}
