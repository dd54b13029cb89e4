/*
 * Lists the filter kinds a DataFilter reports through getType and setType.
 */
package com.ibm.rational.datacollection.model;

public enum FilterType
{
    LOCAL, DATASERVICE, RDF
}
