package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.ResourceGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Base resource group: the kind of data source, holding the resources it can fetch and the
 * resource groups of that kind. One shared instance per name; equality is identity.
 */
public class BaseResourceGroupImpl extends NamedElementImpl implements BaseResourceGroup {

	protected String title = null;
	/**
	 * Both lists stay null until their getter first runs. The getter returns the live list, so
	 * callers add to it directly.
	 */
	protected List<ResourceGroup> resourceGroups = null;
	protected List<DCSResource> resources = null;

	/**
	 * There is no equals override, so two groups with the same name stay unequal; the parser
	 * builds one per id and shares it.
	 */
	public BaseResourceGroupImpl(String name) {
		super(name);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public List<ResourceGroup> getResourceGroups() {
		if (resourceGroups == null)
			resourceGroups = new ArrayList<ResourceGroup>();
		return resourceGroups;
	}

	@Override
	public List<DCSResource> getResources() {
		if (resources == null)
			resources = new ArrayList<DCSResource>();
		return resources;
	}

	/**
	 * Prints name and title only: resource groups print their base resource group.
	 */
	@Override
	public String toString() {
		return "Name: " + name + " | Title: " + title; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
