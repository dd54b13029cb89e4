/*
 * Holds a row's columns as a map from string key to InColumn, with a clone that returns InRow.
 * ResourceRow lists these rows.
 */
package com.ibm.rational.datacollection.model;

import java.util.Map;

public abstract interface InRow extends Cloneable
{

    public abstract Map<String, InColumn> getInColumns();

    public abstract void setInColumns(Map<String, InColumn> inColumns);

    public abstract InRow clone()  throws CloneNotSupportedException;
}
