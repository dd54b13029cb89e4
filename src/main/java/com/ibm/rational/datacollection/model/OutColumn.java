/*
 * Holds one output value of any object type, read and replaced through getValue and setValue.
 */
package com.ibm.rational.datacollection.model;

public abstract interface OutColumn
{

    public abstract Object getValue();

    public abstract void setValue(Object value);
}
