/*
 * Describes one named resource. It holds a base XPath, a relative URL, a statement string, the
 * TableMapping entries it lists, an int execution order and a full-load flag. BaseResourceGroup
 * and MapGroup both keep lists of these resources.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public abstract interface DCSResource extends NamedElement
{

    public abstract String getBaseXPath();

    public abstract void setBaseXPath(String baseXPath);

    public abstract String getRelativeURL();

    public abstract void setRelativeURL(String relativeURL);

    public abstract String getStatement();

    public abstract void setStatement(String statement);

    public abstract List<TableMapping> getTableMappings();

    public abstract int getExecutionOrder();

    public abstract void setExecutionOrder(int executionOrder);

    public abstract boolean isFullLoad();

    public abstract void setFullLoad(boolean fullLoad);
}
