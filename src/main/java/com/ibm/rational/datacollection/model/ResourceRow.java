/*
 * Holds a list of InRow entries and offers no setter to replace it.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public abstract interface ResourceRow
{

    public abstract List<InRow> getInRows();
}
