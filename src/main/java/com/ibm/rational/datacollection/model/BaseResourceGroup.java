/*
 * Names a titled group that holds nested ResourceGroup entries and DCSResource entries. MapGroup
 * keeps a list of these groups, and each ResourceGroup can point back to one.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public abstract interface BaseResourceGroup extends NamedElement
{

    public abstract String getTitle();

    public abstract void setTitle(String title);

    public abstract List<ResourceGroup> getResourceGroups();

    public abstract List<DCSResource> getResources();
}
