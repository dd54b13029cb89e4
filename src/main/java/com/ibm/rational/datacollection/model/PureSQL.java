/*
 * Pairs a name with one statement string, and SQLMapGroup keeps a list of these.
 */
package com.ibm.rational.datacollection.model;

public abstract interface PureSQL extends NamedElement
{

    public abstract String getStatement();

    public abstract void setStatement(String statement);
}
