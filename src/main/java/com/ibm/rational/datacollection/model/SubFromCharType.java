/*
 * Declares four int constants as an interface rather than an enum: NORMAL is 0, INITCAP is 1,
 * UPPER is 2 and LOWER is 3.
 */
package com.ibm.rational.datacollection.model;

public abstract interface SubFromCharType
{
    public static final int NORMAL = 0;

    public static final int INITCAP = 1;

    public static final int UPPER = 2;

    public static final int LOWER = 3;
}
