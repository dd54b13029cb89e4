/*
 * Describes a transformation by its TransformType, DBType and statement string, with a list of
 * referenced objects. ColumnMapping, DCSParameter and LookupKey can each hold one.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public abstract interface Transformation
{
    public abstract TransformType getType();

    public abstract void setType(TransformType type);

    public abstract DBType getDBType();

    public abstract void setDBType(DBType dbType);

    public abstract String getStatement();

    public abstract void setStatement(String statement);

    public abstract List<Object> getReferObjs();
}
