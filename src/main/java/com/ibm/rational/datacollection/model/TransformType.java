/*
 * Lists the kinds a Transformation reports through getType and setType.
 */
package com.ibm.rational.datacollection.model;

public enum TransformType
{
    LOCAL, DB, COMPUTE;
}
