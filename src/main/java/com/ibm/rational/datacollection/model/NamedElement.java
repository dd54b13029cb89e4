/*
 * Root interface that gives many model types a get and set pair for a string name.
 */
package com.ibm.rational.datacollection.model;

public abstract interface NamedElement
{

    public abstract String getName();

    public abstract void setName(String name);
}
