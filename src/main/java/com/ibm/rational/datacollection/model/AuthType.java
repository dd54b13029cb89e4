/*
 * Lists the authentication kinds a ResourceGroup reports through getAuthType and setAuthType.
 */
package com.ibm.rational.datacollection.model;

public enum AuthType
{
    NONE, BASIC, FORM, OAUTH, JFS, JDBC
}
