/*
 * Maps each ColumnMapping to a list of OutColumn values, so one mapped column can carry several
 * output values.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;
import java.util.Map;

public abstract interface OutRow
{

    public abstract Map<ColumnMapping, List<OutColumn>> getOutColumns();
}
