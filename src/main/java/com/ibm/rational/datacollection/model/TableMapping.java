/*
 * Describes one named target table: its schema, qualified name, map URI, surrogate key string,
 * DeliveryType, and flags for locking and soft-deleted rows. It lists its ColumnMapping entries
 * and keeps a trigger map from a string key to a list of ColumnMapping entries. Unlike the column
 * list, the trigger map can be replaced whole through setTriggerMap. DimensionTableMapping and
 * FactTableMapping extend this interface.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;
import java.util.Map;

public abstract interface TableMapping extends NamedElement
{

    public abstract boolean needLock();

    public abstract void setNeedLock(boolean needLock);

    public abstract boolean containSoftDeleted();

    public abstract void setContainSoftDeleted(boolean containSoftDeleted);

    public abstract DeliveryType getDeliveryType();

    public abstract void setDeliveryType(DeliveryType deliveryType);

    public abstract String getMapURI();

    public abstract void setMapURI(String mapURI);

    public abstract String getDBSchema();

    public abstract void setDBSchema(String dbSchema);

    public abstract void setQualifiedName(String qualifiedName);

    public abstract String getQualifiedName();

    public abstract String getSurrogateKey();

    public abstract void setSurrogateKey(String surrogateKey);

    public abstract List<ColumnMapping> getColumnMappings();

    public abstract Map<String, List<ColumnMapping>> getTriggerMap();

    public abstract void setTriggerMap(
            Map<String, List<ColumnMapping>> triggerMap);
}
