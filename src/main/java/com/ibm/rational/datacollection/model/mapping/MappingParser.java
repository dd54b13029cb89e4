package com.ibm.rational.datacollection.model.mapping;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.DimensionTableMapping;
import com.ibm.rational.datacollection.model.FactTableMapping;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.Transformation;
import com.ibm.rational.datacollection.model.exception.ModelException;
import com.ibm.rational.datacollection.model.nls.ModelMessages;
import com.ibm.rational.datacollection.model.nls.ModelMsgKey;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.CrytographerUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.RDFUtil;
import com.ibm.rational.datacollection.model.utils.StringConstants;
import com.ibm.rational.datacollection.model.utils.StringUtil;
import com.ibm.rational.datacollection.model.vocabulary.Common;
import com.ibm.rational.datacollection.model.vocabulary.DataCollectionService;
import com.ibm.rational.datacollection.model.vocabulary.R2RML;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the mapping RDF into the model and stores it in {@link MapGroupStorage}. Names are the
 * last URI segments. Base resource groups, resource groups, resources and table mappings are built
 * once each and shared by every parent that refers to them.
 * <p>
 * Mapping form (dcs: and rr: vocabulary):
 * <ul>
 * <li>map group (<code>a dcs:MapGroup</code>): <code>dc:title</code>, <code>dcs:version</code>,
 * <code>dcs:baseResourceGroup</code>, <code>dcs:ODSTableMap</code> / <code>dimensionTableMap</code>
 * / <code>factTableMap</code> / <code>historyTableMap</code>, <code>dcs:dependency</code> (other map
 * groups); with <code>dcs:pureSQL</code> (each <code>rr:sqlQuery</code>, run in name order) and
 * <code>dcs:parameter</code> it is a SQL map group. Its resources and base resource groups are
 * also those of its table mappings.</li>
 * <li>base resource group (<code>a dcs:BaseResourceGroup</code>): <code>dc:title</code>.</li>
 * <li>resource group (any subject with <code>dcs:baseURL</code>): as stored by the service, the
 * password encrypted.</li>
 * <li>resource: <code>dcs:baseResourceGroup</code>, <code>dcs:relativeURL</code>,
 * <code>dcs:baseXPath</code>, <code>rr:sqlQuery</code>, <code>dcs:executionOrder</code>,
 * <code>dcs:fullLoad</code>.</li>
 * <li>table mapping (rdf:type <code>dcs:DimensionTableMap</code>, <code>dcs:FactTableMap</code> or
 * other): <code>dcs:resourceInfo</code> (the resources that load it), <code>dcs:tableInfo</code>
 * (<code>dcs:schemaName</code>, <code>dcs:tableName</code>, <code>dcs:surrogateKey</code>; or
 * these on the table mapping itself), <code>dcs:deliveryType</code>, <code>dcs:needLock</code>,
 * <code>dcs:linkDeletion</code> (whether the table has ISSOFTDELETED), <code>dcs:partitionTable</code>
 * (fact), <code>dcs:dependency</code> (dimension) and one <code>rr:predicateObjectMap</code> node
 * per column.</li>
 * <li>column node: <code>rr:column</code> (the warehouse column), <code>dcs:deliveryKey</code>,
 * <code>dcs:nullable</code>, <code>dcs:defaultvalue</code>; predicates as
 * <code>rr:predicateMap</code> nodes or on the node itself (<code>dcs:XPath</code>,
 * <code>rr:predicate</code>, <code>dcs:column</code>, <code>dcs:predicateName</code>);
 * <code>dcs:localTransform</code>, <code>dcs:DBTransform</code> or <code>dcs:DBCompute</code> (a
 * statement, or a node with <code>dcs:default</code> and per-database statements); <code>dcs:filter</code>
 * nodes (<code>dcs:filterType</code>, <code>dcs:filterAction</code>, <code>dcs:filterValue</code>,
 * and a predicate, else the column's first). A lookup column has <code>dcs:parentTable</code>,
 * <code>rr:parent</code> (the parent column, default its surrogate key), <code>dcs:lookupCondition</code>
 * ("OR" or AND), <code>dcs:lookupNotMatch</code> (DEFAULT, REJECT or INSERT) and
 * <code>dcs:lookupKey</code> nodes (<code>rr:column</code> of the parent, a predicate, and
 * optionally <code>dcs:lookupNotMatch</code>, <code>dcs:needLock</code>, <code>dcs:localTransform</code>,
 * <code>dcs:filter</code>).</li>
 * </ul>
 * <code>?name</code> tokens of a transformation refer to the predicates of that name in the column,
 * else in its table; <code>getparameter({$p})</code> becomes the statement "getparameter" referring
 * to the parameter name.
 */
public class MappingParser {

	/**
	 * Contained table mappings are added in this order: ODS, then dimension, fact and history.
	 */
	private static final Property[] TABLE_MAP_PROPS = { DataCollectionService.DCS_ODSTABLEMAP_PROP,
			DataCollectionService.DCS_DIMENSIONTABLEMAP_PROP, DataCollectionService.DCS_FACTTABLEMAP_PROP,
			DataCollectionService.DCS_HISTORYTABLEMAP_PROP };
	/**
	 * In a match, group 1 becomes the statement and group 2 the parameter name.
	 */
	private static final Pattern GETPARAMETER = Pattern.compile(StringConstants.GETPARAMETER_PARTERN);
	/**
	 * Group 1 of each match is the predicate name looked up.
	 */
	private static final Pattern REFERENCE = Pattern.compile(StringConstants.DBTRANSFORM_PARTERN);

	private final Model model;
	private final DBType dbType;
	/**
	 * Linked maps keep insertion order, which follows the URI sort, so the returned map iterates
	 * the same way on every parse.
	 */
	private final Map<String, MapGroup> mapGroups = new LinkedHashMap<String, MapGroup>();
	private final Map<String, BaseResourceGroup> baseResourceGroups = new LinkedHashMap<String, BaseResourceGroup>();
	/**
	 * Keyed by full URI rather than id, so a resource is built once however many tables list it.
	 */
	private final Map<String, DCSResource> resources = new HashMap<String, DCSResource>();
	/**
	 * Resource URI to its base resource group; map groups read it to pick up the base groups of
	 * their resources.
	 */
	private final Map<String, BaseResourceGroup> resourceBRGs = new HashMap<String, BaseResourceGroup>();
	/**
	 * Keyed by URI. Every reference to a table gets the same object, including cyclic ones.
	 */
	private final Map<String, TableMapping> tables = new HashMap<String, TableMapping>();

	private MappingParser(Model model, DBType dbType) {
		this.model = model;
		this.dbType = dbType;
	}

	/**
	 * Parses the whole mapping and replaces the content of {@link MapGroupStorage} with it.
	 *
	 * @param model the mapping
	 * @param dbType the warehouse type, which picks the per-database DB transforms
	 * @return the map groups by id
	 */
	public static Map<String, MapGroup> parseRDFToMapGroupMap(Model model, DBType dbType) throws ModelException {
		MappingParser parser = new MappingParser(model, dbType);
		parser.parse();
		// Storage is replaced only after the whole parse succeeds; a ModelException leaves it as
		// it was.
		MapGroupStorage.setMapGroups(parser.mapGroups, parser.baseResourceGroups);
		return parser.mapGroups;
	}

	/**
	 * Appends a parameter, with a LOCAL transformation when one is given.
	 */
	public static void parseParameters(List<DCSParameter> parameters, String name, String value, String localTransform)
			throws ModelException {
		// A null localTransform gives a parameter with a null transformation.
		parameters.add(ModelUtil.createDCSParameter(name, value, localTransform == null ? null
				: ModelUtil.createTransformation(TransformType.LOCAL, localTransform)));
	}

	private void parse() throws ModelException {
		// Base resource groups come first, because resource groups, resources and map groups fail
		// when theirs is missing.
		for (Resource r : subjectsOfType(DataCollectionService.DCS_BASERESOURCEGROUP_TYPE)) {
			String id = getId(r);
			baseResourceGroups.put(id, ModelUtil.createBaseResourceGroup(id, value(r, Common.DCTERMS_TITLE_PROP)));
		}
		// Any subject with dcs:baseURL is taken as a resource group, whatever its rdf:type.
		for (Resource r : sort(model.listSubjectsWithProperty(DataCollectionService.DCS_BASEURL_PROP).toList(), null)) {
			parseResourceGroup(r);
		}
		List<Resource> mgResources = subjectsOfType(DataCollectionService.DCS_MAPGROUP_TYPE);
		for (Resource r : mgResources) {
			parseMapGroup(r);
		}
		// Dependencies are linked in a second pass, so a map group may depend on one that sorts
		// after it. Ids that match no map group are skipped.
		for (Resource r : mgResources) {
			MapGroup mg = mapGroups.get(getId(r));
			for (Resource dependency : children(r, DataCollectionService.DCS_DEPENDENCY_PROP, null)) {
				MapGroup depended = mapGroups.get(getId(dependency));
				if (depended != null)
					mg.getDependedMapGroups().add(depended);
			}
		}
	}

	private void parseResourceGroup(Resource r) throws ModelException {
		String name = getId(r);
		BaseResourceGroup brg = getBaseResourceGroup(name, value(r, DataCollectionService.DCS_BASERESOURCEGROUP_PROP));
		// With no auth node this is null, so the user and password values come out null too.
		Resource auth = resource(r, DataCollectionService.DCS_AUTHCONF_PROP);
		ResourceGroup rg = ModelUtil.createResourceGroup(name, flag(r, DataCollectionService.DCS_ENABLE_PROP),
				flag(r, DataCollectionService.DCS_SUPPORTQUERY_PROP),
				RDFUtil.getAuthTypeFromString(value(auth, DataCollectionService.DCS_AUTHTYPE_PROP)),
				RDFUtil.getRGTypeFromString(value(r, DataCollectionService.DCS_RESOURCEGROUPTYPE_PROP)),
				RDFUtil.getDBTypeFromString(value(r, DataCollectionService.DCS_DATABASETYPE_PROP)),
				value(r, Common.DCTERMS_TITLE_PROP), value(r, DataCollectionService.DCS_BASEURL_PROP),
				value(r, DataCollectionService.DCS_REPO_ID), value(auth, DataCollectionService.DCS_USER_PROP),
				decodePassword(name, value(auth, DataCollectionService.DCS_PASSWORD_PROP)),
				value(r, DataCollectionService.DCS_LOADTYPE_PROP), value(r, DataCollectionService.DCS_MODIFIED_SINCE),
				value(r, DataCollectionService.DCS_VERSION_PROP));
		addParameters(r, rg.getDCSParameters());
		rg.setBaseResourceGroup(brg);
		// The link goes both ways: the group points to its base group, and the base group lists
		// the group.
		brg.getResourceGroups().add(rg);
	}

	/**
	 * Passwords are stored encrypted; one that does not decrypt (written in plain text into an
	 * imported file) is used as it is, as the service does when it reads a resource group.
	 */
	private static String decodePassword(String rgName, String password) {
		try {
			return CrytographerUtil.decodeAES(password);
		} catch (Exception e) {
			Logger.getLogger(MappingParser.class).warn(
					ModelMessages.getServerString(ModelMsgKey.MAPPINGPARSER_ERROR_DECODE_PASSWORD, rgName));
			return password;
		}
	}

	/**
	 * Builds one map group, registering every table mapping and resource it reaches. It throws
	 * when a table has no resources, or when a non-SQL group ends with no base resource group.
	 */
	private void parseMapGroup(Resource r) throws ModelException {
		String id = getId(r);
		List<Resource> pureSQLs = children(r, DataCollectionService.DCS_PURESQL_PROP, null);
		// At least one dcs:pureSQL makes this a SQL map group.
		MapGroup mg = pureSQLs.isEmpty() ? ModelUtil.createMapGroup(id) : ModelUtil.createSQLMapGroup(id);
		mg.setTitle(value(r, Common.DCTERMS_TITLE_PROP));
		mg.setVersion(value(r, DataCollectionService.DCS_VERSION_PROP));
		if (mg instanceof SQLMapGroup) {
			// The statements come in URI order, as sorted by children.
			for (Resource sql : pureSQLs) {
				((SQLMapGroup) mg).getPureSQLs().add(ModelUtil.createPureSQL(getId(sql), value(sql, R2RML.RR_SQLQUERY_PROP)));
			}
			addParameters(r, ((SQLMapGroup) mg).getDCSParameters());
		}
		for (Resource brgRes : children(r, DataCollectionService.DCS_BASERESOURCEGROUP_PROP, null)) {
			// The map group id is passed only to name the owner in the error message.
			addIfAbsent(mg.getBaseResourceGroups(), getBaseResourceGroup(id, brgRes.toString()));
		}
		for (Property tableProp : TABLE_MAP_PROPS) {
			for (Resource tableRes : children(r, tableProp, null)) {
				addIfAbsent(mg.getContainedTableMappings(), getTableMapping(tableRes));
				List<Resource> tableResources = children(tableRes, DataCollectionService.DCS_RESOURCEINFO_PROP, null);
				// A table mapping with no dcs:resourceInfo fails the whole parse.
				if (tableResources.isEmpty())
					throw new ModelException(ModelMsgKey.MAPPINGPARSER_ERROR_RESOURCE_EMPTY, tableRes.toString());
				for (Resource res : tableResources) {
					addIfAbsent(mg.getContainedResources(), getResource(res));
					// getResource has just registered this URI, and addIfAbsent skips null anyway.
					addIfAbsent(mg.getBaseResourceGroups(), resourceBRGs.get(res.toString()));
				}
			}
		}
		// Only SQL map groups may end up with no base resource group.
		if (!(mg instanceof SQLMapGroup) && mg.getBaseResourceGroups().isEmpty())
			throw new ModelException(ModelMsgKey.MAPPINGPARSER_ERROR_BASERG_EMPTY, id);
		mapGroups.put(id, mg);
	}

	private BaseResourceGroup getBaseResourceGroup(String owner, String brgURI) throws ModelException {
		// Looked up by the last URI segment, so any namespace with the same id matches.
		BaseResourceGroup brg = brgURI == null ? null : baseResourceGroups.get(getId(brgURI));
		if (brg == null)
			throw new ModelException(ModelMsgKey.MAPPINGPARSER_ERROR_RESOURCE_BASERG_NOTFOUND, owner, brgURI);
		return brg;
	}

	/**
	 * Builds a resource once per URI. The resource is added to its base group's resources only on
	 * that first build.
	 */
	private DCSResource getResource(Resource r) throws ModelException {
		String uri = r.toString();
		DCSResource resource = resources.get(uri);
		if (resource == null) {
			String brgURI = value(r, DataCollectionService.DCS_BASERESOURCEGROUP_PROP);
			if (brgURI == null)
				throw new ModelException(ModelMsgKey.MAPPINGPARSER_ERROR_RESOURCE_BASERG_EMPTY, uri);
			BaseResourceGroup brg = getBaseResourceGroup(uri, brgURI);
			resource = ModelUtil.createResource(getId(r), value(r, DataCollectionService.DCS_RELATIVEURL_PROP),
					value(r, DataCollectionService.DCS_BASEXPATH_PROP), value(r, R2RML.RR_SQLQUERY_PROP),
					value(r, DataCollectionService.DCS_EXECUTIONORDER_PROP),
					value(r, DataCollectionService.DCS_FULLLOAD_PROP));
			brg.getResources().add(resource);
			resources.put(uri, resource);
			resourceBRGs.put(uri, brg);
		}
		return resource;
	}

	/**
	 * Builds a table mapping once per URI, with its columns and their references. References to
	 * partition, dependency or parent tables recurse here.
	 */
	private TableMapping getTableMapping(Resource r) throws ModelException {
		String uri = r.toString();
		TableMapping tm = tables.get(uri);
		if (tm != null)
			return tm;
		Resource info = resource(r, DataCollectionService.DCS_TABLEINFO_PROP);
		if (info == null)
			info = r;
		String schema = value(info, DataCollectionService.DCS_SCHEMANAME_PROP);
		String name = value(info, DataCollectionService.DCS_TABLENAME_PROP);
		// A missing or empty schema or table name fails the parse.
		if (schema == null || schema.length() == 0)
			throw new ModelException(ModelMsgKey.MAPPINGPARSER_ERROR_TABLE_SCHEMA_EMPTY, uri);
		if (name == null || name.length() == 0)
			throw new ModelException(ModelMsgKey.MAPPINGPARSER_ERROR_TABLE_NAME_EMPTY, uri);
		tm = ModelUtil.createTableMapping(name, StringUtil.getDBSchema(schema), RDFUtil.getRdfType(r),
				value(info, DataCollectionService.DCS_SURROGATEKEY_PROP), uri);
		// Stored before its columns are read, so lookups back to this table find the same object.
		tables.put(uri, tm);
		tm.setDeliveryType(RDFUtil.getTableDeliveryTypeFromString(value(r, DataCollectionService.DCS_DELIVERY_TYPE_PROP)));
		tm.setNeedLock(flag(r, DataCollectionService.DCS_NEEDLOCK_PROP));
		String linkDeletion = value(r, DataCollectionService.DCS_LINK_DELETION_PROP);
		// When dcs:linkDeletion is absent, the table mapping's own default is kept.
		if (linkDeletion != null)
			tm.setContainSoftDeleted(Boolean.parseBoolean(linkDeletion));
		for (Resource res : children(r, DataCollectionService.DCS_RESOURCEINFO_PROP, null)) {
			// Runs once per table, because the table is built only once, so the same table is
			// never added to a resource twice.
			getResource(res).getTableMappings().add(tm);
		}
		Resource partition = resource(r, DataCollectionService.DCS_PARTITIONTABLE_PROP);
		// The partition target must itself be a fact table mapping, or the cast throws
		// ClassCastException.
		if (tm instanceof FactTableMapping && partition != null)
			((FactTableMapping) tm).setPartitionTableMapping((FactTableMapping) getTableMapping(partition));
		Resource depended = resource(r, DataCollectionService.DCS_DEPENDENCY_PROP);
		if (tm instanceof DimensionTableMapping && depended != null)
			((DimensionTableMapping) tm).setDependedTableMapping((DimensionTableMapping) getTableMapping(depended));

		// Columns are read in order of their rr:column value.
		for (Resource column : children(r, R2RML.RR_PREDICATEOBJECTMAP_PROP, R2RML.RR_COLUMN_PROP)) {
			tm.getColumnMappings().add(parseColumn(column, tm));
		}
		// This runs only after all columns are read, since a ?name may refer to a predicate of a
		// later column.
		for (ColumnMapping cm : tm.getColumnMappings()) {
			setReferences(cm, tm);
		}
		return tm;
	}

	/**
	 * Builds a plain or lookup column, with its predicates, transformation and filters.
	 */
	private ColumnMapping parseColumn(Resource r, TableMapping tm) throws ModelException {
		String name = value(r, R2RML.RR_COLUMN_PROP);
		boolean deliveryKey = flag(r, DataCollectionService.DCS_DELIVERYKEY_PROP);
		Resource parent = resource(r, DataCollectionService.DCS_PARENTTABLE_PROP);
		ColumnMapping cm;
		if (parent == null) {
			cm = ModelUtil.createColumnMapping(name, deliveryKey, tm);
		} else {
			// The parent may be this table itself or one still in progress, in which case its
			// columns may not be read yet.
			TableMapping parentTM = getTableMapping(parent);
			String parentColumn = value(r, R2RML.RR_PARENT_PROP);
			// An absent value means INSERT. A value that is no NotMatchType name throws
			// IllegalArgumentException; " reject " is accepted as REJECT.
			NotMatchType notMatch = getNotMatchType(value(r, DataCollectionService.DCS_LOOKUPNOTMATCH_PROP), NotMatchType.INSERT);
			// With no rr:parent, the parent's surrogate key is used. The condition is AND unless
			// it reads "OR" in any case, so an absent condition means AND.
			LookupColumnMapping lookup = ModelUtil.createLookupColumnMapping(name, deliveryKey, tm, parentTM,
					parentColumn == null ? parentTM.getSurrogateKey() : parentColumn, notMatch,
					!StringConstants.OR_WORD.equalsIgnoreCase(value(r, DataCollectionService.DCS_LOOKUPCONDITION_PROP)), false);
			for (Resource keyRes : children(r, DataCollectionService.DCS_LOOKUPKEY_PROP, R2RML.RR_COLUMN_PROP)) {
				Predicate predicate = createPredicate(keyRes);
				LookupKey key = ModelUtil.createLookupKey(value(keyRes, R2RML.RR_COLUMN_PROP), predicate);
				// A key without its own value inherits the column's not-match type.
				key.setNotMatchType(getNotMatchType(value(keyRes, DataCollectionService.DCS_LOOKUPNOTMATCH_PROP), notMatch));
				key.setNeedLock(flag(keyRes, DataCollectionService.DCS_NEEDLOCK_PROP));
				key.setTransformation(createTransformation(keyRes));
				addFilters(keyRes, predicate, key.getDataFilters());
				lookup.getLookupKeys().add(key);
				// The key values are read from the input row like any predicate of the column.
				lookup.getPredicates().add(predicate);
			}
			cm = lookup;
		}
		cm.setNullable(flag(r, DataCollectionService.DCS_NULLABLE_PROP));
		cm.setDefaultValue(value(r, DataCollectionService.DCS_DEFAULTVALUE_PROP));
		List<Resource> predicateMaps = children(r, R2RML.RR_PREDICATEMAP_PROP, DataCollectionService.DCS_PREDICATENAME_PROP);
		for (Resource predicateMap : predicateMaps) {
			cm.getPredicates().add(createPredicate(predicateMap));
		}
		// Inline predicates are read only when the column has no rr:predicateMap nodes.
		if (predicateMaps.isEmpty() && hasPredicate(r))
			cm.getPredicates().add(createPredicate(r));
		cm.setTransformation(createTransformation(r));
		// For a lookup column, the first predicate is that of its first lookup key, since the keys
		// are added before any predicate maps.
		addFilters(r, cm.getPredicates().isEmpty() ? null : cm.getPredicates().get(0), cm.getDataFilters());
		return cm;
	}

	private static NotMatchType getNotMatchType(String value, NotMatchType defaultType) {
		return value == null ? defaultType : NotMatchType.valueOf(value.trim().toUpperCase());
	}

	private static boolean hasPredicate(Resource r) {
		return r.hasProperty(DataCollectionService.DCS_XPATH_PROP) || r.hasProperty(R2RML.RR_PREDICATE_PROP)
				|| r.hasProperty(DataCollectionService.DCS_COLUMN_PROP);
	}

	private static Predicate createPredicate(Resource r) {
		return ModelUtil.createPredicate(value(r, DataCollectionService.DCS_XPATH_PROP),
				value(r, R2RML.RR_PREDICATE_PROP), value(r, DataCollectionService.DCS_PREDICATENAME_PROP),
				value(r, DataCollectionService.DCS_COLUMN_PROP));
	}

	private void addFilters(Resource r, Predicate defaultPredicate, List<DataFilter> filters) {
		for (Resource filterRes : children(r, DataCollectionService.DCS_FILTER_PROP, DataCollectionService.DCS_FILTERACTION_PROP)) {
			DataFilter filter = ModelUtil.createDataFilter(
					RDFUtil.getFilterTypeFromString(value(filterRes, DataCollectionService.DCS_FILTERTYPE_PROP)),
					RDFUtil.getFilterActionFromString(value(filterRes, DataCollectionService.DCS_FILTERACTION_PROP)),
					hasPredicate(filterRes) ? createPredicate(filterRes) : defaultPredicate);
			StmtIterator it = filterRes.listProperties(DataCollectionService.DCS_FILTERVALUE_PROP);
			// Every value is kept, in the order the model lists them, unsorted.
			while (it.hasNext()) {
				filter.getValues().add(lexical(it.next().getObject()));
			}
			filters.add(filter);
		}
	}

	/**
	 * A local transform, else a DB transform, else a DB compute of the node, or null. A DB
	 * statement given per database is the one for the warehouse type, else the default one.
	 */
	private Transformation createTransformation(Resource r) {
		String local = value(r, DataCollectionService.DCS_LOCALTRANSFORM_PROP);
		if (local != null) {
			// The trim applies only to the match; a statement that does not match is kept
			// untrimmed.
			Matcher matcher = GETPARAMETER.matcher(local.trim());
			if (!matcher.matches())
				return ModelUtil.createTransformation(TransformType.LOCAL, local);
			Transformation transform = ModelUtil.createTransformation(TransformType.LOCAL, matcher.group(1));
			// Filling referObjs here makes setReferences skip this transformation.
			transform.getReferObjs().add(matcher.group(2));
			return transform;
		}
		// When a node has both, dcs:DBTransform wins over dcs:DBCompute.
		TransformType type = TransformType.DB;
		Statement stmt = r.getProperty(DataCollectionService.DCS_DBTRANSFORM_PROP);
		if (stmt == null) {
			type = TransformType.COMPUTE;
			stmt = r.getProperty(DataCollectionService.DCS_DBCOMPUTE_PROP);
		}
		if (stmt == null)
			return null;
		String statement;
		if (stmt.getObject().isLiteral()) {
			statement = lexical(stmt.getObject());
		} else {
			statement = value(stmt.getResource(), getDBTransformProperty());
			// If neither property is present, the statement stays null and setReferences then
			// skips it.
			if (statement == null)
				statement = value(stmt.getResource(), DataCollectionService.DCS_DBTRANSFORM_DEFAULT_PROP);
		}
		Transformation transform = ModelUtil.createTransformation(type, statement);
		// Set for both DB and COMPUTE, and null when no warehouse type was given.
		transform.setDBType(dbType);
		return transform;
	}

	private Property getDBTransformProperty() {
		// Here the fallback in createTransformation reads the same default property again.
		if (dbType == null)
			return DataCollectionService.DCS_DBTRANSFORM_DEFAULT_PROP;
		switch (dbType) {
		case ORACLE:
			return DataCollectionService.DCS_DBTRANSFORM_ORACLE_PROP;
		case SQLSERVER:
			return DataCollectionService.DCS_DBTRANSFORM_SQLSERVER_PROP;
		case DB2I:
			return DataCollectionService.DCS_DBTRANSFORM_DB2I_PROP;
		case DB2Z:
			return DataCollectionService.DCS_DBTRANSFORM_DB2Z_PROP;
		case DERBY:
		// Both Derby types share one statement.
		case DERBYCLIENT:
			return DataCollectionService.DCS_DBTRANSFORM_DERBY_PROP;
		default:
			return DataCollectionService.DCS_DBTRANSFORM_DEFAULT_PROP;
		}
	}

	/**
	 * Fills the predicates a transformation statement names with ?name: those of the column,
	 * else those of the table. Names of no predicate are left to the ETL (predefined variables).
	 */
	private static void setReferences(ColumnMapping cm, TableMapping tm) {
		Transformation transform = cm.getTransformation();
		// The getparameter form has already filled referObjs, so it is left alone.
		if (transform == null || transform.getStatement() == null || !transform.getReferObjs().isEmpty())
			return;
		Matcher matcher = REFERENCE.matcher(transform.getStatement());
		while (matcher.find()) {
			Predicate predicate = ModelUtil.getPredicateByDCSName(cm, matcher.group(1));
			if (predicate == null)
				predicate = ModelUtil.getPredicateByDCSName(tm.getColumnMappings(), matcher.group(1));
			// Each predicate is kept once, in order of its first mention, even when the statement
			// names it repeatedly.
			if (predicate != null && !transform.getReferObjs().contains(predicate))
				transform.getReferObjs().add(predicate);
		}
	}

	private void addParameters(Resource r, List<DCSParameter> parameters) throws ModelException {
		for (Resource p : children(r, DataCollectionService.DCS_PARAMETER_PROP, DataCollectionService.DCS_NAME_PROP)) {
			parseParameters(parameters, value(p, DataCollectionService.DCS_NAME_PROP),
					value(p, DataCollectionService.DCS_VALUE_PROP), value(p, DataCollectionService.DCS_LOCALTRANSFORM_PROP));
		}
	}

	private static <T> void addIfAbsent(List<T> list, T item) {
		// Null items are dropped. contains uses equals, which for the shared base groups and
		// tables is identity.
		if (item != null && !list.contains(item))
			list.add(item);
	}

	private List<Resource> subjectsOfType(String type) {
		// Subjects come in URI order, so ids and maps are filled the same way on every parse.
		return sort(model.listSubjectsWithProperty(Common.RDF_TYPE_PROP, model.createResource(type)).toList(), null);
	}

	/**
	 * The resource objects of the property, ordered by URI, or by the value of sortKey (for
	 * blank nodes), so that every parse gives the same order.
	 */
	private static List<Resource> children(Resource r, Property p, Property sortKey) {
		List<Resource> result = new ArrayList<Resource>();
		StmtIterator it = r.listProperties(p);
		while (it.hasNext()) {
			RDFNode node = it.next().getObject();
			if (node.isResource())
				result.add(node.asResource());
		}
		return sort(result, sortKey);
	}

	private static List<Resource> sort(List<Resource> list, final Property sortKey) {
		list.sort(Comparator.comparing(
				(Resource res) -> String.valueOf(sortKey == null ? res.toString() : value(res, sortKey))));
		return list;
	}

	private static Resource resource(Resource r, Property p) {
		Statement stmt = r == null ? null : r.getProperty(p);
		// A literal value, like an absent one, gives null.
		return stmt == null || !stmt.getObject().isResource() ? null : stmt.getResource();
	}

	/**
	 * @return the lexical form of a literal value, the URI of a resource value, or null
	 */
	private static String value(Resource r, Property p) {
		Statement stmt = r == null ? null : r.getProperty(p);
		// Where the property has several values, only one of them is read.
		return stmt == null ? null : lexical(stmt.getObject());
	}

	private static String lexical(RDFNode node) {
		return node.isLiteral() ? node.asLiteral().getLexicalForm() : node.toString();
	}

	private static boolean flag(Resource r, Property p) {
		// False when absent, or for any value other than "true" in any case.
		return Boolean.parseBoolean(value(r, p));
	}

	private static String getId(Resource r) {
		return getId(r.toString());
	}

	private static String getId(String uri) {
		// Keeps the text after the last slash; for example "a/b/Res1" gives "Res1". With no slash
		// this is the whole string, and with a trailing slash an empty id. Ids from different
		// namespaces can collide, and the later one then overwrites the earlier in the maps.
		return uri.substring(uri.lastIndexOf('/') + 1);
	}
}
