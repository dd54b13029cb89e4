/*
 * Holds three strings besides its name: an XPath, a predicate text and a column name. DataFilter,
 * LookupKey and ColumnMapping refer to it.
 */
package com.ibm.rational.datacollection.model;

public abstract interface Predicate extends NamedElement
{

    public abstract String getXPath();

    public abstract void setXPath(String xPath);

    public abstract String getPredicate();

    public abstract void setPredicate(String predicate);

    public abstract String getColumn();

    public abstract void setColumn(String column);
}
