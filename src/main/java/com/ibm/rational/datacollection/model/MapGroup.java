/*
 * Groups a version and title with lists of BaseResourceGroup entries, contained DCSResource
 * entries, contained TableMapping entries, and the MapGroup entries returned by
 * getDependedMapGroups.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public abstract interface MapGroup extends NamedElement
{

    public abstract String getVersion();

    public abstract void setVersion(String version);

    public abstract String getTitle();

    public abstract void setTitle(String title);

    public abstract List<BaseResourceGroup> getBaseResourceGroups();

    public abstract List<DCSResource> getContainedResources();

    public abstract List<MapGroup> getDependedMapGroups();

    public abstract List<TableMapping> getContainedTableMappings();
}
