/*
 * Ties an ActionType and a FilterType to a Predicate and a list of string values. ColumnMapping
 * and LookupKey each hold a list of these filters.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public abstract interface DataFilter
{

    public abstract ActionType getActionType();

    public abstract void setActionType(ActionType actionType);

    public abstract FilterType getType();

    public abstract void setType(FilterType type);

    public abstract Predicate getPredicate();

    public abstract void setPredicate(Predicate predicate);

    public abstract List<String> getValues();
}
