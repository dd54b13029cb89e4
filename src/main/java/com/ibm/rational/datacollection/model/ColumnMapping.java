/*
 * Describes one mapped column: its SQL type, length, scale, nullability, default value and whether
 * it is a delivery key, plus an optional Transformation and lists of Predicate and DataFilter
 * entries. It refers to a TableMapping through getTableMapping, while TableMapping lists its
 * columns through getColumnMappings. These interfaces set each of the two links on its own.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public abstract interface ColumnMapping extends NamedElement
{

    public abstract boolean isNullable();

    public abstract void setNullable(boolean nullable);

    public abstract boolean isDeliveryKey();

    public abstract void setDeliveryKey(boolean deliveryKey);

    public abstract int getSQLType();

    public abstract void setSQLType(int sqlType);

    public abstract int getLength();

    public abstract void setLength(int length);

    public abstract int getScale();

    public abstract void setScale(int scale);

    public abstract String getDefaultValue();

    public abstract void setDefaultValue(String defaultValue);

    public abstract TableMapping getTableMapping();

    public abstract void setTableMapping(TableMapping tableMapping);

    public abstract Transformation getTransformation();

    public abstract void setTransformation(Transformation transformation);

    /**
     * Predicates and data filters have no setter, so the returned lists are the only way to reach
     * them.
     */
    public abstract List<Predicate> getPredicates();

    public abstract List<DataFilter> getDataFilters();
}
