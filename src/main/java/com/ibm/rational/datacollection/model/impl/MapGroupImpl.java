/*
 * Holds a map group's version and title plus four lists: base resource groups, contained
 * resources, depended map groups and table mappings. Each list is created as an empty ArrayList on
 * its getter's first call, and callers fill the group by adding to the returned live list, since
 * there are no list setters. Equality looks only at name and title, so groups with different
 * contents compare equal when those two match.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.TableMapping;

import java.util.ArrayList;
import java.util.List;

public class MapGroupImpl extends NamedElementImpl implements MapGroup {
	
	protected String version = null;
	protected String title = null;
	
	/**
	 * The four lists below stay null until their getter runs, so code in this class or a subclass
	 * that reads a field directly must allow for null.
	 */
	protected List<BaseResourceGroup> baseResourceGroups = null;
	protected List<DCSResource> containedResources = null;
	protected List<MapGroup> dependedMGs = null;
	protected List<TableMapping> containedTableMappings = null;
	
	public MapGroupImpl(String name) {
		super(name);
	}
	
	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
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
	public List<BaseResourceGroup> getBaseResourceGroups() {
		// The same list instance is returned on every later call, so additions made by one caller
		// are seen by all.
		if( baseResourceGroups == null )
			baseResourceGroups = new ArrayList<BaseResourceGroup>();
		return baseResourceGroups;
	}

	@Override
	public List<DCSResource> getContainedResources() {
		if( containedResources == null )
			containedResources = new ArrayList<DCSResource>();
		return containedResources;
	}

	@Override
	public List<MapGroup> getDependedMapGroups() {
		if( dependedMGs == null )
			dependedMGs = new ArrayList<MapGroup>();
		return dependedMGs;
	}

	@Override
	public List<TableMapping> getContainedTableMappings() {
		if( containedTableMappings == null )
			containedTableMappings = new ArrayList<TableMapping>();
		return containedTableMappings;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof MapGroup) {
			MapGroup objMg = (MapGroup) obj;
			// A null name matches only a null name; the same rule applies to the title below.
			if ((objMg.getName() == null && this.name == null)
					|| (this.name != null && name.equals(objMg.getName()))) {
				if ((objMg.getTitle() == null && this.title == null)
						|| (this.title != null && title
								.equals(objMg.getTitle()))) {
					result = true;
				}
			}
		}

		return result;
	}
}
