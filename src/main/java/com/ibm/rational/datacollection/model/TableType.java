/*
 * Lists three table kinds: ODS, DIMENSION and FACT.
 */
package com.ibm.rational.datacollection.model;

public enum TableType
{
    ODS, DIMENSION, FACT
}
