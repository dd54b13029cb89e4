/*
 * Describes how one named table is mapped: its schema, qualified name, map URI, surrogate key,
 * delivery type, lock and soft-delete flags, its column mappings, and a map from trigger key to
 * trigger columns. Column mappings come from a list created empty on first request, while the
 * trigger map is only what setTriggerMap stored and may be null. toString builds a multi-line
 * summary of all of these.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DeliveryType;
import com.ibm.rational.datacollection.model.TableMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableMappingImpl extends NamedElementImpl implements TableMapping {
	
	protected boolean needLock = false;
	/**
	 * Soft-deleted rows are included and locking is off until the setters change them.
	 */
	protected boolean containSoftDeleted = true;
	
	protected DeliveryType deliveryType = null;
	
	protected String mapURI = null;
	protected String dbSchema = null;
	protected String surrogateKey = null;
	protected String qualifiedName = null;
	
	protected List<ColumnMapping> columnMappings = null;
	/**
	 * No getter creates this map: getTriggerMap returns null until a map is set, and the stored
	 * map is the caller's own object, so later changes to it show here.
	 */
	protected Map<String, List<ColumnMapping>> triggerMap = null;
	
	public TableMappingImpl(String name) {
		super(name);
	}

	@Override
	public boolean needLock() {
		return this.needLock;
	}

	@Override
	public void setNeedLock(boolean needLockWhenLoad) {		
		this.needLock = needLockWhenLoad;
	}

	@Override
	public boolean containSoftDeleted() {
		return this.containSoftDeleted;
	}

	@Override
	public void setContainSoftDeleted(boolean containSoftDeleted) {
		this.containSoftDeleted = containSoftDeleted;
	}

	@Override
	public DeliveryType getDeliveryType() {
		return this.deliveryType;
	}

	@Override
	public void setDeliveryType(DeliveryType deliveryType) {
		this.deliveryType = deliveryType;
	}

	@Override
	public String getMapURI() {
		return this.mapURI;
	}

	@Override
	public void setMapURI(String mapURI) {
		this.mapURI = mapURI;
	}

	@Override
	public String getDBSchema() {
		return this.dbSchema;
	}

	@Override
	public void setDBSchema(String dbSchema) {
		this.dbSchema = dbSchema;
	}
	
	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public void setQualifiedName(String fullName) {
		this.qualifiedName = fullName;
	}
	
	@Override
	public String getSurrogateKey() {
		return this.surrogateKey;
	}

	@Override
	public void setSurrogateKey(String keyName) {
		this.surrogateKey = keyName;
	}

	@Override
	public List<ColumnMapping> getColumnMappings() {
		// Lazily created; callers add mappings to the returned live list.
		if(columnMappings == null)
			columnMappings = new ArrayList<ColumnMapping>();
		return columnMappings;
	}

	@Override
	public Map<String, List<ColumnMapping>> getTriggerMap() {
		return triggerMap;
	}
	
	@Override
	public void setTriggerMap(Map<String, List<ColumnMapping>> triggerMap) {
		this.triggerMap = triggerMap;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Null text fields print as empty strings, while the delivery type and both flags are
		// appended as values, so an unset delivery type shows as "null".
		sb.append("Full Name: ").append(qualifiedName == null ? "" : qualifiedName)
				.append(" | DB Schema: ").append(dbSchema == null ? "" : dbSchema)
				.append(" | Name: ").append(name == null ? "" : name)
				.append(" | Map Name: ").append(mapURI == null ? "" : mapURI)
				.append(" | Delivery Type: ").append(deliveryType)
				.append(" | Contain ISSOFTDELETED: ").append(containSoftDeleted)
				.append(" | Need Lock: ").append(needLock)
				.append(" | Surrogate Key: ").append(surrogateKey == null ? "" : surrogateKey)
				.append("\n");

		if (columnMappings != null  && columnMappings.size() > 0) { 
			sb.append("Column Mappings: ");
			for (ColumnMapping columnMapping : columnMappings) {
				// Each mapping is followed by a newline and a tab, putting the next one on an
				// indented line.
				sb.append(columnMapping).append("\n\t");
			}
		}

		if(triggerMap != null && triggerMap.size() > 0) {
			Set<String> keys = triggerMap.keySet();
			// The heading is written whenever the map has keys, but a key whose column list is
			// null or empty gets no bracket.
			if (keys.size() > 0) {
				sb.append("Trigger Column Mappings: ");
				for(String key : keys) {
					List<ColumnMapping> triggerColumns = triggerMap.get(key);
					if (triggerColumns != null && triggerColumns.size() > 0) {
						sb.append("[").append(key).append(": ");
						for (ColumnMapping triggerColumn : triggerColumns) {
							// Each trigger column name is followed by a space, so columns A and B
							// print as "A B ".
							sb.append(triggerColumn.getName()).append(" "); //$NON-NLS-1$
						}
					// Each key closes with "] ", so key K with columns A and B prints "[K: A B ]
					// ".
					sb.append("] ");
					}
				}
			}
		}
		
		return sb.toString();
	}
}
