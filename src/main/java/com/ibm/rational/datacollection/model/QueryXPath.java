/*
 * Holds an XPath string, an only-filter flag and a list of data filters. Unlike DataFilter
 * objects, these data filters are plain strings.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public abstract interface QueryXPath
{

    public abstract boolean isOnlyFilter();

    public abstract void setOnlyFilter(boolean onlyFilter);

    public abstract String getXPath();

    public abstract void setXPath(String xPath);

    public abstract List<String> getDataFilter();
}
