/*
 * Lists the database kinds used by ResourceGroup.getDBType and Transformation.getDBType.
 */
package com.ibm.rational.datacollection.model;

public enum DBType
{
    DB2, ORACLE, SQLSERVER, DB2I, DB2Z, DERBY, DERBYCLIENT
}
