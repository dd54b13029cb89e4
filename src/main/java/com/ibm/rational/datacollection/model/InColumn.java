/*
 * Wraps one string value with a cloned flag. Its clone returns InColumn, made public here, and
 * still declares CloneNotSupportedException.
 */
package com.ibm.rational.datacollection.model;

public abstract interface InColumn extends Cloneable
{
    public abstract boolean isCloned();

    public abstract void setCloned(boolean cloned);

    public abstract String getValue();

    public abstract void setValue(String value);

    public abstract InColumn clone() throws CloneNotSupportedException;
}
