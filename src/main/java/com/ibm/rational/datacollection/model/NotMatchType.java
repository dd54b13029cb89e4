/*
 * Lists the kinds set on LookupColumnMapping and LookupKey through setNotMatchType.
 */
package com.ibm.rational.datacollection.model;

public enum NotMatchType
{
    REJECT, DEFAULT, INSERT
}
