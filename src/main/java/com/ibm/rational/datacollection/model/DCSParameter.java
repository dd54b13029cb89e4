/*
 * Holds a named value of any object type and an optional Transformation. ResourceGroup and
 * SQLMapGroup keep lists of these parameters.
 */
package com.ibm.rational.datacollection.model;

public abstract interface DCSParameter extends NamedElement
{

    public abstract Object getValue();

    public abstract void setValue(Object value);

    public abstract Transformation getTransformation();

    public abstract void setTransformation(Transformation transformation);
}
