/*
 * Lists the action kinds a DataFilter reports through getActionType and setActionType.
 */
package com.ibm.rational.datacollection.model;

public enum ActionType
{
    INCLUDE, EXCLUDE, NOTNULL, NOTSTART, NOTTIMEBEFORE, NOTCONTAIN, CONTAIN
}
