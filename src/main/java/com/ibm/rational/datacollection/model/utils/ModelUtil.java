package com.ibm.rational.datacollection.model.utils;

import com.ibm.rational.datacollection.model.ActionType;
import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.DeliveryType;
import com.ibm.rational.datacollection.model.DimensionTableMapping;
import com.ibm.rational.datacollection.model.FilterType;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.InRow;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.OutColumn;
import com.ibm.rational.datacollection.model.OutRow;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.PureSQL;
import com.ibm.rational.datacollection.model.QueryXPath;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.Transformation;
import com.ibm.rational.datacollection.model.impl.BaseResourceGroupImpl;
import com.ibm.rational.datacollection.model.impl.ColumnMappingImpl;
import com.ibm.rational.datacollection.model.impl.DCSParameterImpl;
import com.ibm.rational.datacollection.model.impl.DCSResourceImpl;
import com.ibm.rational.datacollection.model.impl.DataFilterImpl;
import com.ibm.rational.datacollection.model.impl.DimensionTableMappingImpl;
import com.ibm.rational.datacollection.model.impl.FactTableMappingImpl;
import com.ibm.rational.datacollection.model.impl.InColumnImpl;
import com.ibm.rational.datacollection.model.impl.InRowImpl;
import com.ibm.rational.datacollection.model.impl.LookupColumnMappingImpl;
import com.ibm.rational.datacollection.model.impl.LookupKeyImpl;
import com.ibm.rational.datacollection.model.impl.MapGroupImpl;
import com.ibm.rational.datacollection.model.impl.OutColumnImpl;
import com.ibm.rational.datacollection.model.impl.OutRowImpl;
import com.ibm.rational.datacollection.model.impl.PredicateImpl;
import com.ibm.rational.datacollection.model.impl.PureSQLImpl;
import com.ibm.rational.datacollection.model.impl.QueryXPathImpl;
import com.ibm.rational.datacollection.model.impl.ResourceGroupImpl;
import com.ibm.rational.datacollection.model.impl.ResourceRowImpl;
import com.ibm.rational.datacollection.model.impl.SQLMapGroupImpl;
import com.ibm.rational.datacollection.model.impl.TableMappingImpl;
import com.ibm.rational.datacollection.model.impl.TaskStatusImpl;
import com.ibm.rational.datacollection.model.impl.TransformationImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Utility class to simplify model operations
 *
 */
public class ModelUtil
{
	/**
	 * Protected so that the static helpers are not instantiated directly but can still be
	 * subclassed.
	 */
	protected ModelUtil(){
	}

	/**
	 * Create mapGroup instance with specified name
	 *
	 * @param name
	 * @return the mapGroup instance
	 */
	public static MapGroup createMapGroup(String name)
	{
		return new MapGroupImpl(name);
	}

	/**
	 * Create SQLMapGroup instance with specified name
	 *
	 * @param name
	 * @return the SQLMapGroup instance
	 */
	public static MapGroup createSQLMapGroup(String name)
	{
		return new SQLMapGroupImpl(name);
	}

	/**
	 * Create BaseResourceGroup instance with specified name
	 *
	 * @param name
	 * @param title the title of BaseResourceGroup
	 * @return the BaseResourceGroup instance
	 */
	public static BaseResourceGroup createBaseResourceGroup(String name, String title)
	{
		BaseResourceGroup baseResourceGroup = new BaseResourceGroupImpl(name);
		baseResourceGroup.setTitle(title);
		return baseResourceGroup;
	}

	/**
	 * Create ResourceGroup instance with specified name
	 *
	 * @param name
	 * @return the ResourceGroup instance
	 */
	public static ResourceGroup createResourceGroup(String name) {
		return new ResourceGroupImpl(name);
	}

	/**
	 * Create ResourceGroup instance with specified name
	 *
	 * @param name resource name
	 * @param enable if resource is enabled
	 * @param supportQuery the flag to indicate if support query of resource
	 * @param authType the authentication type
	 * @param type the type of resource
	 * @param dbType the SQL DB type of resource
	 * @param title the title of resource
	 * @param url the URL of resource
	 * @param repoID the repository item id of resource
	 * @param user the user name of resource if exists
	 * @param password the password of resource if exists
	 * @param loadType the load type of resource
	 * @param modifiedSince the modified since value of resource
	 * @param version the version of resource
	 * @return the ResourceGroup instance
	 */
	public static ResourceGroup createResourceGroup(String name, boolean enable,
			boolean supportQuery, AuthType authType, RGType type, DBType dbType,
			String title, String url, String repoID, String user, String password,
			String loadType, String modifiedSince, String version) {
		ResourceGroup resourceGroup = new ResourceGroupImpl(name);
		resourceGroup.setEnable(enable);
		resourceGroup.setSupportQuery(supportQuery);
		resourceGroup.setAuthType(authType);
		resourceGroup.setType(type);
		resourceGroup.setDBType(dbType);
		resourceGroup.setTitle(title);
		resourceGroup.setURL(url);
		resourceGroup.setRepoItemID(repoID);
		resourceGroup.setUser(user);
		resourceGroup.setPassword(password);
		resourceGroup.setVersion(version);
		resourceGroup.setLoadType(loadType);
		resourceGroup.setModifiedSince(modifiedSince);
		return resourceGroup;
	}

	/**
	 * Create ResourceGroup instance with specified name
	 *
	 * @param name resource name
	 * @param enable if resource is enabled
	 * @param supportQuery the flag to indicate if support query of resource
	 * @param authType the authentication type
	 * @param type the type of resource
	 * @param dbType the SQL DB type of resource
	 * @param title the title of resource
	 * @param url the URL of resource
	 * @param user the user name of resource if exists
	 * @param password the password of resource if exists
	 * @param version the version of resource
	 * @param loadType the load type of resource
	 * @param modifiedSince the modified since value of resource
	 * @return the ResourceGroup instance
	 */
	public static ResourceGroup createResourceGroup(String name, boolean enable,
			boolean supportQuery, AuthType authType, RGType type, DBType dbType,
			String title, String url, String user, String password, String version,
			String loadType, String modifiedSince) {
		// Same as the other overload but with no repository item ID; note that the order of
		// version, loadType and modifiedSince differs between the two signatures.
		ResourceGroup resourceGroup = new ResourceGroupImpl(name);
		resourceGroup.setEnable(enable);
		resourceGroup.setLoadType(loadType);
		resourceGroup.setModifiedSince(modifiedSince);
		resourceGroup.setSupportQuery(supportQuery);
		resourceGroup.setAuthType(authType);
		resourceGroup.setType(type);
		resourceGroup.setDBType(dbType);
		resourceGroup.setTitle(title);
		resourceGroup.setURL(url);
		resourceGroup.setUser(user);
		resourceGroup.setPassword(password);
		resourceGroup.setVersion(version);
		return resourceGroup;
	}

	/**
	 * Create resource instance with specified name
	 *
	 * @param name resource name
	 * @param relativeURL the relative WebService URL of resource
	 * @param baseXPath the base XPath of resource
	 * @param statement the SQL statement of resource
	 * @param strExecutionOrder the execution order of resource
	 * @param strFullLoad the full load flag of resource
	 * @return the DCSResourceImpl instance
	 */
	public static DCSResource createResource(String name, String relativeURL,
			String baseXPath, String statement, String strExecutionOrder,
			String strFullLoad)
	{
		DCSResource dcsResource = new DCSResourceImpl();
		dcsResource.setName(name);
		dcsResource.setBaseXPath(baseXPath);
		dcsResource.setRelativeURL(relativeURL);
		dcsResource.setStatement(statement);

		// handle execution order and full load information in resource.
		if (strExecutionOrder != null) {
			// A non-numeric execution order throws NumberFormatException, and no resource is
			// returned.
			int executionOrder = Integer.parseInt(strExecutionOrder);
			dcsResource.setExecutionOrder(executionOrder);
		}

		// Full load is set only for "true" in any case; any other value leaves the resource's
		// default.
		if (strFullLoad != null && "TRUE".equalsIgnoreCase(strFullLoad))
			dcsResource.setFullLoad(true);

		return dcsResource;
	}

	/**
	 * Create tableMapping instance with specified name
	 *
	 * @param name of tableMapping
	 * @return the tableMapping instance
	 */
	public static TableMapping createTableMapping(String name)
	{
		return new TableMappingImpl(name);
	}

	/**
	 * Create TableMapping instance with specified information.
	 * @param name name of table mapping.
	 * @param dbSchema DB schema name of table mapping.
	 * @param type type of table mapping.
	 * @param surrogateKey surrogate key name of table mapping.
	 * @param mapURI map URI of table mapping.
	 * @return the TableMappingImpl instance.
	 */
	public static TableMapping createTableMapping(String name, String dbSchema,
			String type, String surrogateKey, String mapURI) {

		TableMapping tableMapping = null;
		// Any other type, including null, falls back to a plain TableMappingImpl.
		if (type != null && "http://jazz.net/ns/dcs#DimensionTableMap".equals(type)) {
			tableMapping = new DimensionTableMappingImpl(name);
		} else if (type != null && "http://jazz.net/ns/dcs#FactTableMap".equals(type)) {
			tableMapping = new FactTableMappingImpl(name);
		} else {
			tableMapping = new TableMappingImpl(name);
		}

		tableMapping.setSurrogateKey(surrogateKey);
		tableMapping.setMapURI(mapURI);

		tableMapping.setDBSchema(dbSchema);
		StringBuilder nameBuilder = new StringBuilder();
		// The qualified name quotes only the table name. For example, schema "S" and name "t" give
		// S."t"; a null schema becomes the text "null".
		nameBuilder.append(dbSchema).append(".").append("\"").append(name).append("\"");
		tableMapping.setQualifiedName(nameBuilder.toString());

		return tableMapping;
	}

	/**
	 * Create pureSQL instance with specified name and statement
	 *
	 * @param name of pureSQL
	 * @param statement of transformation
	 * @return the pureSQL instance
	 */
	public static PureSQL createPureSQL(String name, String statement)
	{
		PureSQL pureSQL = new PureSQLImpl(name);
		pureSQL.setStatement(statement);
		return pureSQL;
	}

	/**
	 * Create a tableColumn instance
	 *
	 * @return the tableColumn instance
	 */
	public static ColumnMapping createTableColumn()
	{
		return new ColumnMappingImpl();
	}

	/**
	 * Create a predicate instance
	 *
	 * @param xPath x path of predicate.
	 * @param predicate value of predicate.
	 * @param name name of predicate.
	 * @param column database column name.
	 * @return the predicate instance
	 */
	public static Predicate createPredicate(String xPath, String predicate,
			String name, String column)
	{
		Predicate preObj = new PredicateImpl();
		preObj.setXPath(XMLUtil.stripNS(xPath));
		preObj.setPredicate(predicate);
		preObj.setName(name);
		preObj.setColumn(column);
		return preObj;
	}

	/**
	 * Create a column instance
	 *
	 * @param name column mapping name.
	 * @return the columnMapping instance
	 */
	public static ColumnMapping createColumnMapping(String name)
	{
		return new ColumnMappingImpl(name);
	}

	/**
	 * Create a column instance
	 *
	 * @param name column mapping name.
	 * @param isDeliveryKey true if column is delivery key.
	 * @param tableMapping TableMapping instance.
	 * @return the columnMapping instance
	 */
	public static ColumnMapping createColumnMapping(String name, boolean isDeliveryKey, TableMapping tableMapping)
	{
		ColumnMapping column = new ColumnMappingImpl(name);
		column.setDeliveryKey(isDeliveryKey);
		column.setTableMapping(tableMapping);
		return column;
	}

	/**
	 * Create a lookup column instance
	 *
	 * @param name column mapping name.
	 * @param isDeliveryKey true if column is delivery key.
	 * @param tableMapping TableMapping instance.
	 * @return the columnMapping instance
	 */
	public static ColumnMapping createLookupColumnMapping(String name, boolean isDeliveryKey, TableMapping tableMapping)
	{
		ColumnMapping column = new LookupColumnMappingImpl(name);
		column.setDeliveryKey(isDeliveryKey);
		column.setTableMapping(tableMapping);
		return column;
	}

	/**
	 * Create a lookup column instance
	 *
	 * @param name column mapping name.
	 * @param isDeliveryKey true if column is delivery key.
	 * @param tableMapping TableMapping instance.
	 * @param parentTableMapping parent TableMapping instance.
	 * @param parentColumnName the parent column name
	 * @param notMatchType the NotMatchType instance
	 * @param lookupAndCondition lookup and condition
	 * @param containedTrigger if the lookup column is in trigger list
	 * @return the LookupColumnMapping instance
	 */
	public static LookupColumnMapping createLookupColumnMapping(String name, boolean isDeliveryKey,
			TableMapping tableMapping, TableMapping parentTableMapping, String parentColumnName,
			NotMatchType notMatchType, boolean lookupAndCondition, boolean containedTrigger)
	{
		LookupColumnMapping column = new LookupColumnMappingImpl(name);
		column.setDeliveryKey(isDeliveryKey);
		column.setTableMapping(tableMapping);
		column.setParentTableMapping(parentTableMapping);
		column.setParentColumn(parentColumnName);
		column.setLookupAnd(lookupAndCondition);
		column.setNotMatchType(notMatchType);
		column.setContainedTrigger(containedTrigger);
		return column;
	}

	/**
	 * Create a lookup key instance, having specified name and predicate
	 *
	 * @param name name of lookup key
	 * @param predicate predicate of lookup key
	 * @return the lookupKey instance
	 */
	public static LookupKey createLookupKey(String name, Predicate predicate)
	{
		LookupKey lookupKey = new LookupKeyImpl(name);
		lookupKey.setPredicate(predicate);
		return lookupKey;
	}


	/**
	 * create a ResourceRow instance, initialize with a given list of inRows
	 *
	 * @param inRows a list of inRow instances
	 * @return the resourceRow instance
	 */
	public static ResourceRow createResourceRow(List<InRow> inRows)
	{
		// An empty or null list gives null instead of an empty row.
		if (inRows == null || inRows.size() == 0)
			return null;

		ResourceRow resourceRow = new ResourceRowImpl();
		for (InRow inRow : inRows)
		{
			resourceRow.getInRows().add(inRow);
		}
		return resourceRow;
	}

	/**
	 * Create an inRow instance with no content
	 *
	 * @return the inRow instance
	 */
	public static InRow createInRow()
	{
		return new InRowImpl();
	}

	/**
	 * Store a value into an outRow for the given column
	 *
	 * @param outRow outRow instance
	 * @param columnMapping ColumnMapping instance
	 * @param value value to store
	 */
	public static void putOutColumn(OutRow outRow, ColumnMapping columnMapping, Object value)
	{
		if (outRow == null || columnMapping == null)
			return;

		Map<ColumnMapping, List<OutColumn>> outColumnsMap = outRow.getOutColumns();
		List<OutColumn> outColumns = outColumnsMap.get(columnMapping);
		if (outColumns == null)
		{
			outColumns = new ArrayList<OutColumn>();
			// Each call appends one more value, so repeated calls for the same column build up a
			// list rather than overwriting.
			outColumnsMap.put(columnMapping, outColumns);
		}
		OutColumn outColumn = new OutColumnImpl();
		outColumn.setValue(value);
		outColumns.add(outColumn);
	}

	/**
	 * Get column value from outRow based on ColumnMapping instance.
	 * @param outRow OutRow instance.
	 * @param columnMapping ColumnMapping instance.
	 * @return the value of ColumnMapping.
	 */
	public static Object getColumnValueFromOutRow(OutRow outRow, ColumnMapping columnMapping) {
		Object result = null;

		if (outRow == null || columnMapping == null)
			return result;

		Map<ColumnMapping, List<OutColumn>> outColumnsMap = outRow.getOutColumns();
		List<OutColumn> outColumns = outColumnsMap.get(columnMapping);
		if (outColumns != null && outColumns.size() > 0) {
			// Only the first stored value is returned, even when a column holds several.
			OutColumn outColumn = outColumns.get(0);
			if (outColumn != null)
				result = outColumn.getValue();
		}
		return result;
	}

	/**
	 * Store the values of the given predicates into an outRow for the given column
	 *
	 * @param outRow outRow instance
	 * @param predicates The List of predicate
	 * @param inColumnMap The mapping of predicate and inColumn
	 * @param columnMapping ColumnMapping instance
	 * @param type The RGType
	 */
	public static void putDBTransformOutColumn(OutRow outRow, List<Object> predicates,
			Map<String, InColumn> inColumnMap, ColumnMapping columnMapping, RGType type) {
		if (outRow == null || columnMapping == null || predicates == null || inColumnMap == null)
			return;

		Map<ColumnMapping, List<OutColumn>> outColumnsMap = outRow.getOutColumns();
		List<OutColumn> outColumns = outColumnsMap.get(columnMapping);
		if (outColumns == null) {
			outColumns = new ArrayList<OutColumn>();
			outColumnsMap.put(columnMapping, outColumns);
		}

		// Entries that are not Predicate objects are skipped, and a predicate with no matching
		// input stores a null value.
		for (Object predicate : predicates) {
			if (predicate instanceof Predicate) {
				String value = getValueFromInColumnMap((Predicate) predicate, inColumnMap, type);
				OutColumn outColumn = new OutColumnImpl();
				outColumn.setValue(value);
				outColumns.add(outColumn);
			}
		}
	}

	/**
	 * create an outRow instance
	 *
	 * @return the outRow instance
	 */
	public static OutRow createOutRow()
	{
		return new OutRowImpl();
	}

	/**
	 * create an inColumn instance
	 *
	 * @return the inColumn instance
	 */
	public static InColumn createInColumn()
	{
		return new InColumnImpl();
	}

	/**
	 * Create a transformation instance with specified type and statement
	 *
	 * @param type of the transformation
	 * @param statement value of the transformation statement
	 * @return the transformation instance
	 */
	public static Transformation createTransformation(TransformType type,
			String statement)
	{
		return new TransformationImpl(type, statement);
	}

	/**
	 * Create a parameter instance with specified name
	 *
	 * @param name name of the parameter
	 * @param value value of the parameter
	 * @param transform parameter transformation
	 * @return the parameter instance
	 */
	public static DCSParameter createDCSParameter(String name, Object value,
			Transformation transform)
	{
		DCSParameter rgParameter = new DCSParameterImpl(name);
		rgParameter.setValue(value);
		rgParameter.setTransformation(transform);
		return rgParameter;
	}

	/**
	 * Create a dataFilter instance
	 *
	 * @param type the filter type
	 * @param actionType the action type of data filter. Supported types include EXCLUDE, INCLUDE, etc.
	 * @param predicate the predicate object
	 * @return the dataFilter instance
	 */
	public static DataFilter createDataFilter(FilterType type,
			ActionType actionType, Predicate predicate) {

		DataFilter dataFilter = new DataFilterImpl(type, predicate);
		dataFilter.setActionType(actionType);
		return dataFilter;
	}

	/**
	 * Create a task status object
	 *
	 * @param name name of task status object
	 * @param isMapGroup true if the task status refer to a Map Group
	 * @return the task status object
	 */
	public static TaskStatus createTaskStatus(String name, boolean isMapGroup)
	{
		return new TaskStatusImpl(name, isMapGroup);
	}

	/**
	 * Create a queryXPath object initialized with an XPath
	 *
	 * @param xPath the XPath of delivery input element
	 * @return a QueryXPath object
	 */
	public static QueryXPath createQueryXPath(String xPath)
	{
		return new QueryXPathImpl(xPath);
	}

	/**
	 * Get a BaseResourceGroup instance from list of BaseResourceGroup objects by its name.
	 * The returned object is ONLY the first matched one
	 *
	 * @param baseResourceGroups list of BaseResourceGroup objects
	 * @param name name of BaseResourceGroup to find
	 * @return the found BaseResourceGroup instance.
	 */
	public static BaseResourceGroup getBaseResourceGroupByName(List<BaseResourceGroup> baseResourceGroups, String name)
	{
		BaseResourceGroup result = null;
		if (name == null || baseResourceGroups == null || baseResourceGroups.size() <= 0)
			return result;

		for (BaseResourceGroup brg : baseResourceGroups)
		{
			if (name.equals(brg.getName()))
			{
				result = brg;
				break;
			}
		}

		return result;
	}

	/**
	 * Get a ResourceGroup instance from list of resource group objects by its name.
	 * The returned object is ONLY the first matched one
	 *
	 * @param resourceGroups list of resource group objects
	 * @param name name of resource group to find
	 * @return the found resource group instance.
	 */
	public static ResourceGroup getResourceGroupByName(List<ResourceGroup> resourceGroups, String name)
	{
		ResourceGroup result = null;
		if (name == null || resourceGroups == null || resourceGroups.size() <= 0)
			return result;

		for (ResourceGroup rg : resourceGroups)
		{
			if (name.equals(rg.getName()))
			{
				result = rg;
				break;
			}
		}

		return result;
	}

	/**
	 * Get a ResourceGroup instance from list of resource group objects by its URL.
	 * The returned object is ONLY the first matched one
	 *
	 * @param resourceGroups list of resource group objects
	 * @param URL URL of resource group to find
	 * @return the found resource group instance.
	 */
	public static ResourceGroup getResourceGroupByURL(List<ResourceGroup> resourceGroups, String URL)
	{
		ResourceGroup result = null;
		if (URL == null || resourceGroups == null || resourceGroups.size() <= 0)
			return result;

		for (ResourceGroup rg : resourceGroups)
		{
			if (URL.equals(rg.getURL())) {
				result = rg;
				break;
			}
		}

		return result;
	}

	/**
	 * Get result of need Resource Group to set repository item ID. The original one
	 * should be enable and doesn't have repository item ID or its authentication type,
	 * password, url or user have been updated.
	 *
	 * @param oriOne original resource group instance.
	 * @param newOne new resource group instance.
	 * @return true if need to set repository item ID, false if not.
	 */
	public static boolean needResourceGroupSetRepoID(
			ResourceGroup oriOne, ResourceGroup newOne) {
		boolean result = false;
		if (oriOne == null || newOne == null)
			return result;

		// Needs a new repository item ID when the original is enabled and has none, or when any
		// connection setting differs. getAuthType and getURL on the original must not be null
		// once the ID check is passed; user and password may be (no authentication).
		if (oriOne.isEnable() && (oriOne.getRepoItemID() == null
						|| oriOne.getRepoItemID().length() == 0
						|| !oriOne.getAuthType().equals(newOne.getAuthType())
						|| !oriOne.getURL().equals(newOne.getURL())
						|| !Objects.equals(oriOne.getUser(), newOne.getUser())
						|| !Objects.equals(oriOne.getPassword(), newOne.getPassword()))) {
			result = true;
		}

		return result;
	}

	/**
	 * Get DCSResource instance from list of DCSResource objects by its local name.
	 * The returned object is ONLY the first matched one.
	 * @param resources list of DCSResource objects.
	 * @param localName the name of resource.
	 * @return the matched DCSResource instance.
	 */
	public static DCSResource getResourceByLocalName(List<DCSResource> resources,
			String localName) {
		DCSResource result = null;
		if (resources == null || resources.size() <= 0)
			return result;

		for (DCSResource resource : resources) {
			// Null-safe equality: a null localName matches only a resource whose name is null.
			if ((resource.getName() == null && localName == null)
					|| (localName != null && localName.equals(resource.getName())) )
			{
				result = resource;
				break;
			}
		}
		return result;
	}

	/**
	 * Get predicate instance from list of predicate objects by its XPath, predicate and column.
	 * The returned object is only the first matched one.
	 * @param predicates list of predicate objects.
	 * @param xPath the XPath of predicate.
	 * @param predicate the predicate string.
	 * @param column the column name of predicate.
	 * @return the matched predicate instance.
	 */
	public static Predicate getPredicateByXPathAndPredicateAndColumn(
			List<Predicate> predicates, String xPath, String predicate,
			String column) {
		Predicate result = null;
		if (predicates == null || predicates.size() <= 0)
			return result;

		for (Predicate preObj : predicates)
		{
			// Each of the three fields must match with null-safe equality, where null matches only
			// null.
			if (((preObj.getXPath() == null && xPath == null)
					|| (xPath != null && xPath.equals(preObj.getXPath())))
				&& ((preObj.getPredicate() == null && predicate == null)
						|| (predicate != null && predicate.equals(preObj.getPredicate())))
				&& ((preObj.getColumn() == null && column == null)
						|| (column != null && column.equals(preObj.getColumn())))) {
				result = preObj;
				break;
			}
		}

		return result;
	}

	/**
	 * Get Predicate instance from list of ColumnMapping objects by its the DCS name.
	 * Within a column mapping the first match is taken; if several column mappings
	 * match, the match of the last one is returned.
	 *
	 * @param columnMappings list of ColumnMapping objects
	 * @param name DCS name of Predicate to find
	 * @return the found predicate instance.
	 */
	public static Predicate getPredicateByDCSName(List<ColumnMapping> columnMappings, String name)
	{
		Predicate result = null;
		if (columnMappings == null || columnMappings.size() <= 0)
			return result;

		// There is no break out of the outer loop, so a later column mapping's match replaces an
		// earlier one.
		for (ColumnMapping columnMapping : columnMappings)
		{
			List<Predicate> predicates = columnMapping.getPredicates();
			for (Predicate predicate:predicates) {
				if ((predicate.getName() == null && name == null)
						|| (name != null && name.equals(predicate.getName())) )
				{
					result = predicate;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Get Predicate instance from a ColumnMapping object by its the DCS name.
	 * The returned object is ONLY the first matched one
	 *
	 * @param columnMapping the ColumnMapping object
	 * @param name DCS name of Predicate to find
	 * @return the found predicate instance.
	 */
	public static Predicate getPredicateByDCSName(ColumnMapping columnMapping, String name)
	{
		Predicate result = null;
		if (columnMapping == null)
			return result;

		List<Predicate> predicates = columnMapping.getPredicates();
		for (Predicate predicate:predicates) {
			if ((predicate.getName() == null && name == null)
					|| (name != null && name.equals(predicate.getName())) )
			{
				result = predicate;
				break;
			}
		}

		return result;
	}

	/**
	 * Check if InColumn object with specified XPath is in InRow list, and not cloned
	 *
	 * @param inRows list of InRow objects
	 * @param xPath XPath to find
	 * @return the flag to denote if InColumn is in InRow list and not cloned
	 */
	public static boolean containInColumnByXPath(List<InRow> inRows, String xPath)
	{
		// Starts out true, so an empty inRows list gives true; a null list throws a
		// NullPointerException.
		boolean result = true;
		for (InRow inRow : inRows)
		{
			InColumn inColumn = inRow.getInColumns().get(xPath);
			// The column must be present and not cloned in every row; one missing or cloned column
			// makes the result false.
			if (inColumn == null || inColumn.isCloned()) {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Get list of table names which are marked as REPLACE merge from all resources contained by Map Groups.
	 *
	 * @param mg Map Groups object
	 * @return the list of STRING table names
	 */
	public static List<String> getTableNamesFromMapGroup(MapGroup mg)
	{
		List<String> result = null;
		if (mg == null)
			return result;

		List<DCSResource> resources = mg.getContainedResources();
		// An empty map group yields an empty list, and a null one yields null.
		result = new ArrayList<String>();
		for (DCSResource resource : resources) {
			List<TableMapping> tables = resource.getTableMappings();
			for (TableMapping table : tables) {
				String tableName = table.getQualifiedName();
				// Names are de-duplicated, keeping the order in which they are first seen.
				if (DeliveryType.REPLACE == table.getDeliveryType()
						&& !result.contains(tableName)) {
					result.add(tableName);
				}
			}
		}

		return result;
	}

	/**
	 * Get list of table names which are marked as REPLACE merge from a list of table mappings.
	 *
	 * @param tables list of TableMapping object
	 * @return the list of STRING table names
	 */
	public static List<String> getReplaceTablesFromList(List<TableMapping> tables)
	{
		List<String> result = null;
		// An empty or null table list gives null rather than an empty list.
		if (tables == null || tables.size() == 0)
			return result;

		result = new ArrayList<String>();
		for (TableMapping table : tables) {
			String tableName = table.getQualifiedName();
			if (DeliveryType.REPLACE == table.getDeliveryType()
					&& !result.contains(tableName)) {
				result.add(tableName);
			}
		}

		return result;
	}

	/**
	 * Get ColumnMapping instance from list of columns by its name.
	 *
	 * @param columnMappings list of ColumnMapping objects
	 * @param name name of column to find
	 * @return the found ColumnMapping instance.
	 */
	public static ColumnMapping getColumnMappingByName(List<ColumnMapping> columnMappings, String name)
	{
		ColumnMapping result = null;
		if (name == null || columnMappings == null || columnMappings.size() <= 0)
			return result;

		for (ColumnMapping columnMapping : columnMappings)
		{
			if (name.equals(columnMapping.getName()))
			{
				result = columnMapping;
				break;
			}
		}

		return result;
	}

	/**
	 * Get QueryXPath instance from list of QueryXPath objects by its XPath.
	 *
	 * @param queryXPaths list of QueryXPath objects
	 * @param xPath the XPath to find
	 * @return the found queryXPath object
	 */
	public static QueryXPath getQueryXPathByXPath(List<QueryXPath> queryXPaths, String xPath)
	{
		QueryXPath result = null;
		if (xPath == null || queryXPaths == null || queryXPaths.size() <= 0)
			return result;

		for (QueryXPath queryXPath : queryXPaths)
		{
			if (xPath.equals(queryXPath.getXPath()))
			{
				result = queryXPath;
				break;
			}
		}

		return result;
	}

	/** Get QueryXPath list from resource and table mapping list.
	 *
	 * @param resource the DCSResource instance used to get engine query and filter XPath.
	 * @param containedTMs the list of table mappings.
	 * @return a list of engine QueryXPath objects.
	 */
	public static List<QueryXPath> getQueryXPathsByResource(DCSResource resource,
			List<TableMapping> containedTMs) {
		List<QueryXPath> result = null;
		if (resource == null || containedTMs == null)
			return result;

		result = new ArrayList<QueryXPath>();
		List<TableMapping> tmList = resource.getTableMappings();
		List<String> onlyQueryList = new ArrayList<String>();
		List<DataFilter> addedDataFilters = new ArrayList<DataFilter>();
		for (TableMapping tm : tmList)
		{
			// Check the table mapping should be queried based on the list of table mappings.
			if (tm != null && !containedTMs.contains(tm)) {
				continue;
			}

			// Get query XPaths from the predicates of each column mapping.
			List<ColumnMapping> cmList = tm.getColumnMappings();
			for (ColumnMapping cm : cmList)
			{
				// Handle the predicates
				List<Predicate> pList = cm.getPredicates();
				for (Predicate p : pList) {
					String xpath = p.getXPath();
					QueryXPath queryXPath = null;
					if (xpath != null)
					{
						queryXPath = getQueryXPathByXPath(result, xpath);
						if (queryXPath == null)
						{
							queryXPath = createQueryXPath(xpath);
							result.add(queryXPath);
						}
						// onlyQueryList records XPaths that are needed as real query output; any
						// XPath left out of it is marked filter-only at the end.
						if (!onlyQueryList.contains(xpath)) {
							onlyQueryList.add(xpath);
						}
					}
				}

				// Handle the data filters
				List<DataFilter> dfList = cm.getDataFilters();
				for (DataFilter df : dfList)
				{
					// The same filter object can be shared by several column mappings; it is
					// processed once so its filter string is not added twice.
					if (addedDataFilters.contains(df))
						continue;

					addedDataFilters.add(df);
					Predicate p = df.getPredicate();
					if (p != null) {
						String xpath = p.getXPath();
						// A null xpath gets past this point, creating a QueryXPath with a null
						// XPath, unlike the predicate branch above, which skips null XPaths.
						QueryXPath queryXPath = getQueryXPathByXPath(result, xpath);
						List<String> filterStrings = null;
						if (queryXPath == null) {
							queryXPath = createQueryXPath(xpath);
							result.add(queryXPath);
						}

						// A data-service filter does not count as a query use of its XPath, so an
						// XPath used only by such filters stays filter-only.
						if (xpath != null && FilterType.DATASERVICE != df.getType()
								&& !onlyQueryList.contains(xpath)) {
							onlyQueryList.add(xpath);
						}

						filterStrings = queryXPath.getDataFilter();
						String filterValue = getQueryFilterString(df);
						// If the QueryXPath has no filter list, the filter string is dropped
						// rather than a new list being created.
						if (filterStrings != null && filterValue != null && !filterStrings.contains(filterValue)) {
							filterStrings.add(filterValue);
						}
					}
				}

				// Handle the transformation referencing objects
				Transformation tf = cm.getTransformation();
				if (tf != null) {
					List<Object> tfpList = tf.getReferObjs();
					for (Object tfp : tfpList) {
						// XPaths referenced only by a transformation are queried but do not enter
						// onlyQueryList, so they end up filter-only unless something else adds
						// them.
						if (tfp instanceof Predicate) {
							String xpath = ((Predicate) tfp).getXPath();
							if (xpath != null) {
								QueryXPath queryXPath = getQueryXPathByXPath(result, xpath);
								if (queryXPath == null)
								{
									queryXPath = createQueryXPath(xpath);
									result.add(queryXPath);
								}
							}
						}
					}
				}
			}
		}

		// Set query XPaths that only be used as filters.
		for (QueryXPath queryXPath : result) {
			String xPath = queryXPath.getXPath();
			if (!onlyQueryList.contains(xPath))
				queryXPath.setOnlyFilter(true);
		}

		return result;
	}

	/**
	 * Get engine query filter from data filter object.
	 *
	 * @param df The data filter object.
	 * @return the filter string.
	 */
	private static String getQueryFilterString(DataFilter df) {
		String result = null;
		// Local filters are applied in memory by isInRowFilted, so they never produce a query
		// filter string.
		if (df == null || FilterType.LOCAL == df.getType())
			return result;

		String xpath = null;
		Predicate predicate = df.getPredicate();
		if (predicate != null) {
			xpath = predicate.getXPath();
		}

		if (xpath == null || xpath.length() == 0) {
			return result;
		}

		List<String> values = df.getValues();
		StringBuilder resultBuilder = new StringBuilder();
		boolean isAnd = true;
		ActionType actionType = df.getActionType();
		if (ActionType.EXCLUDE == actionType) {
			isAnd = true;
		} else if (ActionType.INCLUDE == actionType) {
			isAnd = false;
		}

		// Builds one XPath test per value, joined by "and" for EXCLUDE and "or" for INCLUDE. For
		// example, xpath "/state" with values [a, b] and EXCLUDE gives: state!="a" and state!="b".
		// Any other action type falls back to the EXCLUDE form.
		for (int i = 0; i < values.size(); i++) {
			String value = values.get(i);
			// Only the first pass actually strips the leading slash, since xpath is reassigned;
			// later passes see it already removed.
			if (xpath.startsWith("/"))
				xpath = xpath.substring(1);
			resultBuilder.append(xpath);
			if (isAnd)
				resultBuilder.append("!=");
			else
				resultBuilder.append("=");
			// Values are placed in double quotes as they stand, with no escaping of quotes they
			// may contain.
			resultBuilder.append("\"").append(value).append("\"");

			if (i < values.size() - 1)
			{
				if (isAnd)
					resultBuilder.append(" and ");
				else
					resultBuilder.append(" or ");
			}
		}

		// An empty value list yields an empty string, not null, and the caller adds that empty
		// string as a filter.
		result = resultBuilder.toString();

		return result;
	}

	/**
	 * Get the lists of string for ResourceGroups IDs contained in whole ResourceGroup list..
	 *
	 * @param mgURI the URI of map group which the ResourceGroup list belong to.
	 * @param rgList the ResourceGroup list.
	 * @return the list of STRING for resource group IDs.
	 */
	public static List<String> getRGNamesInRGList(String mgURI, List<ResourceGroup> rgList) {
		List<String> result = null;
		if (rgList == null || rgList.size() <= 0)
			return result;

		result = new ArrayList<String>();
		StringBuilder rgBuilder = new StringBuilder();
		for (ResourceGroup rg : rgList) {
			// The builder is reused, so it is cleared before each name is built.
			rgBuilder.delete(0, rgBuilder.length());
			// Each ID has the form "<mgURI>_<rgName>", with an empty prefix when mgURI is null.
			// For example, "mg1" with "rg2" gives "mg1_rg2".
			rgBuilder.append((mgURI == null) ? "" : mgURI).append("_").append(rg.getName());
			result.add(rgBuilder.toString());
		}

		return result;
	}

	/**
	 * Get list of delivery key columns from table mapping.
	 *
	 * @param tm the table mapping.
	 * @return the list of delivery key column mappings.
	 */
	public static List<ColumnMapping> getDeliveryKeysFromTableMapping(TableMapping tm) {
		List<ColumnMapping> result = null;
		if (tm == null)
			return result;

		List<ColumnMapping> columns = tm.getColumnMappings();
		// Returns null rather than an empty list when the table has no columns, but an empty list
		// when it has columns and none is a delivery key.
		if (columns.size() > 0) {
			result = new ArrayList<ColumnMapping>();
			for (ColumnMapping column : columns) {
				if (column.isDeliveryKey()) {
					result.add(column);
				}
			}
		}

		return result;
	}

	/**
	 * Get list of delivery key column names from table mapping.
	 *
	 * @param tm the table mapping.
	 * @param isPartition if this table is a partition table
	 * @return the list of delivery key column names.
	 */
	public static List<String> getDeliveryKeyNamesFromTableMapping(TableMapping tm, boolean isPartition) {
		List<String> result = null;
		if (tm == null)
			return result;

		List<ColumnMapping> columns = tm.getColumnMappings();
		if (columns.size() > 0) {
			result = new ArrayList<String>();
			for (ColumnMapping column : columns) {
				if (column.isDeliveryKey()) {
					result.add(column.getName());
				}
			}
		}

		// A partition table without column mappings still gets its surrogate key.
		if (isPartition) {
			if (result == null)
				result = new ArrayList<String>();
			result.add(tm.getSurrogateKey());
		}

		return result;
	}

	/**
	 * Check table mapping contained normal column mapping.
	 *
	 * @param tm the table mapping.
	 * @return if column mappings contained normal column mapping.
	 */
	public static boolean containedNormalColumnMapping(TableMapping tm) {
		boolean result = false;
		if (tm == null)
			return result;

		List<ColumnMapping> columns = tm.getColumnMappings();
		if (columns.size() > 0) {
			for (ColumnMapping column : columns) {
				if (!column.isDeliveryKey()) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/** Get list of local filter from table mapping.
	 *
	 * @param tm the table mapping.
	 * @return the list of local data filter.
	 */
	public static List<DataFilter> getFiltersFromTableMappings(TableMapping tm) {
		List<DataFilter> result = null;
		if (tm == null)
			return result;

		List<ColumnMapping> columns = tm.getColumnMappings();
		if (columns.size() > 0) {
			for (ColumnMapping column : columns) {
				List<DataFilter> filters = column.getDataFilters();
				for (DataFilter filter : filters) {
					if (FilterType.LOCAL == filter.getType()) {
						// The list is created lazily, so a table without local filters returns
						// null, never an empty list.
						if (result == null) {
							result = new ArrayList<DataFilter>();
						}
						result.add(filter);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Get mapped value from predicate.
	 *
	 * @param rg the ResourceGroup object.
	 * @param pred the predicate object.
	 * @return the mapped value.
	 */
	public static String getValueFromPredicate(ResourceGroup rg, Predicate pred) {
		String result = null;
		if (pred == null)
			return result;

		// Any type other than DATASERVICE uses the predicate string; rg must not be null.
		if (RGType.DATASERVICE == rg.getType())
			result = pred.getXPath();
		else
			result = pred.getPredicate();

		return result;
	}

	/**
	 * Get parameter value by name.
	 *
	 * @param params the list of parameters
	 * @param name the parameter name to find
	 * @return the value of parameter
	 */
	public static Object getParamValueByName(List<DCSParameter> params, String name)
	{
		Object result = null;
		if (name == null || params == null)
			return result;

		String paramName;
		for (DCSParameter param : params)
		{
			paramName = param.getName();
			// Returns the first parameter with this name, and a null value is returned as is,
			// which callers cannot tell apart from "not found".
			if (paramName != null && paramName.equals(name))
				return param.getValue();
		}
		return result;
	}

	/**
	 * Get the flag to describe if the InRow is filtered out by data filters.
	 *
	 * @param rg the ResourceGroup object.
	 * @param filters the list of data filter objects.
	 * @param inColumnMap the map of predicate and InColumn
	 * @return filtered out flag
	 */
	public static boolean isInRowFilted(ResourceGroup rg, List<DataFilter> filters,
			Map<String, InColumn> inColumnMap) {
		boolean result = false;
		if (filters == null || filters.size() == 0 || inColumnMap == null)
			return result;

		for (DataFilter filter : filters) {
			String predicate = getValueFromPredicate(rg, filter.getPredicate());
			InColumn filterColumn = null;
			boolean notfilter = false;

			// Filters whose predicate yields no key for this resource group type are skipped
			// rather than treated as a rejection.
			if (predicate == null)
				continue;

			filterColumn = inColumnMap.get(predicate);

			ActionType type = filter.getActionType();
			String columnValue = null;
			if (filterColumn != null)
				columnValue = filterColumn.getValue();

			List<String> values = filter.getValues();

			// A filter with no values only acts when its action is NOTNULL; any other action with
			// an empty or null value list is ignored and never filters the row.
			if (values != null && values.size() > 0 && ActionType.NOTNULL != type) {
				// INCLUDE keeps the row only on an exact match, so a missing column (null value)
				// is always filtered out.
				if (ActionType.INCLUDE == type) {
					for (String value : values) {
						if (value.equals(columnValue)) {
							notfilter = true;
							break;
						}
					}
				} else if (ActionType.EXCLUDE == type) {
					// EXCLUDE, NOTSTART and NOTCONTAIN start from "keep" and reject on the first
					// match; a null column value never matches here, so those rows are kept.
					notfilter = true;
					for (String value : values) {
						if (value.equals(columnValue)) {
							notfilter = false;
							break;
						}
					}
				} else if (ActionType.NOTSTART == type) {
					notfilter = true;
					for (String value : values) {
						if (columnValue != null && columnValue.startsWith(value)) {
							notfilter = false;
							break;
						}
					}
				} else if (ActionType.NOTTIMEBEFORE == type) {
					notfilter = true;
					for (String value : values) {
						if (columnValue != null) {
							Timestamp ts = null;
							Timestamp valueTS = null;
							try {
								ts = Timestamp.valueOf(columnValue);
								valueTS = Timestamp.valueOf(value);
							} catch (Exception e) {
								notfilter = false;
								break;
							}
							if (ts != null && valueTS != null) {
								// Rejects the row when the filter value is strictly later than the
								// column value, so a value equal to the bound is kept. For
								// example, a bound of 2000-01-02 00:00:00 with a column of
								// 2000-01-01 00:00:00 filters the row out.
								if (valueTS.after(ts)) {
									notfilter = false;
									break;
								}
							}
						}
					}
				} else if (ActionType.NOTCONTAIN == type) {
					notfilter = true;
					for (String value : values) {
						if (columnValue != null && columnValue.contains(value)) {
							notfilter = false;
							break;
						}
					}
				} else if (ActionType.CONTAIN == type) {
					// CONTAIN starts from "filtered" and keeps the row only if some value is a
					// substring; a null column value is therefore always filtered out.
					for (String value : values) {
						if (columnValue != null && columnValue.contains(value)) {
							notfilter = true;
							break;
						}
					}
				}
				// A row is filtered out as soon as any one filter rejects it; results are ORed and
				// the loop stops at the first rejection, so filter order only affects how much
				// work is done.
				result = result | (!notfilter);
			} else if (ActionType.NOTNULL == type) {
				if (columnValue == null)
					notfilter = false;
				else
					notfilter = true;

				result = result | (!notfilter);
			}

			if (result)
				break;
		}
		return result;
	}

	/**
	 * Set a combined in row result, based on all columns which have input values.
	 * All mapped objects should be set to inRow.
	 * The returned InRow is null if any of the column doesn't have input value.
	 *
	 * @param columns a list of columns
	 * @param inRow a fact record InRow
	 * @param rg the ResourceGroup object.
	 * @return the populated InRow
	 */
	public static InRow getInColumnsFromTableMappings(List<ColumnMapping> columns,
			InRow inRow, ResourceGroup rg)
	{
		InRow result = null;
		if (columns == null || columns.size() == 0 || inRow == null || rg == null) {
			return result;
		}

		RGType rgType = rg.getType();
		result = createInRow();
		Map<String, InColumn> resultMap = result.getInColumns();
		Map<String, InColumn> inColumnMap = inRow.getInColumns();
		for (ColumnMapping column : columns) {
			boolean success = setInColumn(column.getPredicates(), inColumnMap, resultMap, rgType,
					column.isDeliveryKey(), column);
			// A delivery key column without a usable value drops the whole row; columns already
			// copied into the result are thrown away with it.
			if (!success) {
				result = null;
				break;
			}

			Transformation transform = column.getTransformation();
			if (transform != null) {
				List<Predicate> tPredicates = new ArrayList<Predicate>();
				List<Object> tObjects = transform.getReferObjs();
				for (Object tObject : tObjects) {
					if (tObject instanceof Predicate) {
						tPredicates.add((Predicate) tObject);
					}
				}
				// The result is ignored because transformation inputs are passed as non-key, so
				// they can never fail the row.
				setInColumn(tPredicates, inColumnMap, resultMap, rgType, false, null);
			}
		}

		return result;
	}

	/**
	 * Set InColumn map base on resourceGroupType and predicates.
	 *
	 * @param predicates the predicates to look up
	 * @param inColumnMap the source map of InColumns
	 * @param resultMap the map the found InColumns are put into
	 * @param rgType the type of the resource group
	 * @param isDeliveryKey true if the predicates belong to a delivery key column
	 * @param cm the column mapping the predicates belong to, may be null
	 * @return false if a delivery key column has no usable value, true otherwise
	 */
	private static boolean setInColumn(List<Predicate> predicates,
			Map<String, InColumn> inColumnMap, Map<String, InColumn> resultMap,
			RGType rgType, boolean isDeliveryKey, ColumnMapping cm) {
		boolean result = true;
		boolean isSuccess = false;

		// An empty predicate list counts as success, so a delivery key column with no predicates
		// never makes the row fail.
		if (predicates.size() != 0) {
			for(Predicate predicate : predicates) {
				String key = null;
				// Only DATASERVICE and DB types give a key; for any other type every predicate
				// takes the default-value branch below.
				if (RGType.DATASERVICE == rgType) {
					key = predicate.getXPath();
				} else if (RGType.DB == rgType) {
					key = predicate.getColumn();
				}

				if (key != null) {
					// The first InColumn found for a key wins; a null from the source map is
					// stored too, so later lookups of the same key keep the null.
					InColumn inColumn = resultMap.get(key);
					if (inColumn == null) {
						inColumn = inColumnMap.get(key);
						resultMap.put(key, inColumn);
					}

					// A delivery key succeeds if any one of its predicates has a non-empty value,
					// or if the column is nullable.
					if (isDeliveryKey) {
						// cm is only null for transformation predicates, which are passed with
						// isDeliveryKey false, so this dereference is not reached with null.
						if (cm.isNullable() || (inColumn != null && inColumn.getValue() != null && inColumn.getValue().length() > 0)) {
							isSuccess = true;
						}
					}
				} else if (cm != null && cm.getDefaultValue() != null){
					isSuccess = true;
				}
			}
		} else {
			isSuccess = true;
		}

		if (isDeliveryKey && !isSuccess) {
			result = false;
		}

		return result;
	}

	/**
	 * Get list of lookup columns from TableMapping.
	 *
	 * @param tm the table mapping
	 * @return the list of lookup column mappings
	 */
	public static List<LookupColumnMapping> getLookupColumnsFromTableMapping(TableMapping tm) {
		List<LookupColumnMapping> result = null;
		if (tm == null)
			return result;

		List<ColumnMapping> columns = tm.getColumnMappings();
		if (columns.size() > 0) {
			result = new ArrayList<LookupColumnMapping>();
			for (ColumnMapping column : columns) {
				if (column instanceof LookupColumnMapping) {
					result.add((LookupColumnMapping) column);
				}
			}
		}

		return result;
	}

	/**
	 * Get predicate value by RGType.
	 *
	 * @param predicate the predicate object
	 * @param type the type of the resource group
	 * @return the XPath, predicate or column of the predicate depending on the type
	 */
	public static String getPredicate(Predicate predicate, RGType type) {
		String result = null;
		if (predicate == null || type == null)
			return result;

		// Unlike getValueFromPredicate, DB maps to the column name here, and any other type gives
		// null.
		if (RGType.DATASERVICE == type) {
			result = predicate.getXPath();
		} else if (RGType.RDF == type) {
			result = predicate.getPredicate();
		} else if (RGType.DB == type) {
			result = predicate.getColumn();
		}

		return result;
	}

	/**
	 * Get value of In column by predicate.
	 *
	 * @param predicate the predicate object
	 * @param inColumnMap the map of predicate and InColumn
	 * @param type the type of the resource group
	 * @return the value of the matched InColumn
	 */
	public static String getValueFromInColumnMap(Predicate predicate,
			Map<String, InColumn> inColumnMap, RGType type) {
		String result = null;
		if (predicate == null || inColumnMap == null) {
			return result;
		}

		String preKey = getPredicate(predicate, type);
		// A null key from an unmatched type is still looked up; this works only if the map accepts
		// null keys.
		InColumn inColumn = inColumnMap.get(preKey);
		if (inColumn != null) {
			result = inColumn.getValue();
		}

		return result;
	}

	/**
	 * Get the resource group based on the JFS base resource group whose application URL matches the host application.
	 *
	 * @param rgs resource group list.
	 * @param hostApp the host application URL.
	 * @return the matched resource group.
	 */
	public static ResourceGroup getJTSResourceGroupByHost(
			List<ResourceGroup> rgs, String hostApp) {
		ResourceGroup result = null;
		if (rgs == null || hostApp == null) {
			return result;
		}

		for (ResourceGroup rg : rgs) {
			BaseResourceGroup brg = rg.getBaseResourceGroup();
			if (brg != null && "JFSBaseResourceGroup".equals(brg
					.getName())) {
				String jtsHostApp = StringUtil
						.getAppWholeURL(rg.getURL());
				// Host URLs are compared without regard to case.
				if (jtsHostApp != null && jtsHostApp.equalsIgnoreCase(hostApp))
				{
					result = rg;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Set the default values of columns using a local "getparameter" transformation
	 * from the thread local parameters of the resource group.
	 *
	 * @param table the table mapping.
	 * @param rg the resource group holding the parameters.
	 */
	public static void setParameterValues(TableMapping table, ResourceGroup rg) {
		if (table == null || rg == null || rg.getDCSThreadLocalParameters().size() == 0) {
			return;
		}

		List<ColumnMapping> columns = table.getColumnMappings();
		for (ColumnMapping column : columns) {
			Transformation transform = column.getTransformation();
			if (transform != null && TransformType.LOCAL == transform.getType()) {
				String statement = transform.getStatement();
				if ("getparameter".equalsIgnoreCase(statement)) {
					List<Object> referObjs = transform.getReferObjs();
					String paraName = null;
					String defaultValue = null;
					// The transformation must refer to exactly one object, which is cast to String
					// as the parameter name; any other object type throws ClassCastException.
					if (referObjs != null && referObjs.size() == 1) {
						paraName = (String) referObjs.get(0);
						Object value = getParamValueByName(rg.getDCSThreadLocalParameters(), paraName);
						// A missing or null parameter leaves the existing default value untouched.
						if (value != null) {
							defaultValue = value.toString();
							column.setDefaultValue(defaultValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Get the list of resources which depend on a table of another resource
	 * that is in the list or is running.
	 * @param resources the resource list.
	 * @param wholeResources whole resource list to find dependent tables.
	 * @param runningResources are running resources.
	 * @return the dependent resource list.
	 */
	public static List<DCSResource> getDependedResourcesList(
			List<DCSResource> resources, List<DCSResource> wholeResources, Set<String> runningResources) {
		List<DCSResource> result = null;

		if (resources == null || resources.size() == 0) {
			return result;
		}

		result = new ArrayList<DCSResource>();
		for (DCSResource resource : resources) {
			List<TableMapping> tables = resource.getTableMappings();
			if (tables != null) {
				for (TableMapping table : tables) {
					if (table instanceof DimensionTableMapping) {
						TableMapping dimenTable = ((DimensionTableMapping) table)
								.getDependedTableMapping();
						DCSResource containedResource = getContainedResource(
								wholeResources, dimenTable);
						// A resource is kept back when one of its dimension tables depends on a
						// table owned by another resource that is still queued in the same list or
						// is currently running; self-dependency is ignored.
						if (containedResource != null && containedResource != resource &&
								(resources.contains(containedResource) || (runningResources != null && runningResources.contains(containedResource.getName()))
								)) {
							if (!result.contains(resource)) {
								result.add(resource);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Get resource which contain table mapping in resource list.
	 * If several resources contain it, the last one is returned.
	 * @param resources the resource list.
	 * @param table the table mapping to find.
	 * @return the resource containing table mapping.
	 */
	private static DCSResource getContainedResource(List<DCSResource> resources,
			TableMapping table) {
		DCSResource result = null;
		if (resources == null || resources.size() == 0 || table == null) {
			return result;
		}

		// The break only leaves the inner loop, so the last resource holding the table wins.
		for (DCSResource resource : resources) {
			List<TableMapping> tables = resource.getTableMappings();
			if (tables != null) {
				for (TableMapping resourceTable : tables) {
					// Matched by identity, not equals, so only the same TableMapping instance
					// counts.
					if (resourceTable == table) {
						result = resource;
						break;
					}
				}
			}
		}

		return result;
	}
}
