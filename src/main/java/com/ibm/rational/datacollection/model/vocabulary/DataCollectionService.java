/*
 * Defines the dcs vocabulary as static constants. Class and value URIs are plain strings, while
 * predicates are Jena Property objects built once when the class loads. The strings fit URI
 * comparison or resource creation, and the Property fields can go straight into Jena model calls.
 * The class holds no instance state, and every member is static.
 */
package com.ibm.rational.datacollection.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public class DataCollectionService {

    /**
     * Short prefix that pairs with DCS_NS. Under a prefix mapping of the two, dcs:version stands
     * for DCS_NS + "version".
     */
    public static final String DCS_PREFIX = "dcs";
    public static final String DCS_NS = "http://jazz.net/ns/dcs#";

    /**
     * Type URIs are kept as Strings, not Resources, so checking a resource's type means comparing
     * these strings with its URI.
     */
    public static final String DCS_MAPGROUP_TYPE = DCS_NS + "MapGroup";
    public static final String DCS_BASERESOURCEGROUP_TYPE = DCS_NS + "BaseResourceGroup";
    public static final String DCS_RESOURCEGROUP_TYPE = DCS_NS + "ResourceGroup";

    /**
     * Table map kinds. Only DCS_ODSTABLEMAP has the same URI as a property below
     * (DCS_ODSTABLEMAP_PROP), since the dimension and fact table map properties start with a
     * lowercase letter.
     */
    public static final String DCS_ODSTABLEMAP = DCS_NS + "ODSTableMap";
    public static final String DCS_DIMENSIONTABLEMAP = DCS_NS + "DimensionTableMap";
    public static final String DCS_FACTTABLEMAP = DCS_NS + "FactTableMap";

    /**
     * Resource group type values, meant as objects of DCS_RESOURCEGROUPTYPE_PROP. The RDB value's
     * local name is "RDB" even though the constant is named DB.
     */
    public static final String DCS_RGTYPE_DATASERVICE = DCS_NS + "DataService";
    public static final String DCS_RGTYPE_RDF = DCS_NS + "RDF";
    public static final String DCS_RGTYPE_DB = DCS_NS + "RDB";

    /**
     * Database type values. URIs are case-sensitive, so DB2I and DB2Z here are different URIs from
     * the DB2i and DB2z transform properties further down.
     */
    public static final String DCS_DBTYPE_DB2 = DCS_NS + "DB2";
    public static final String DCS_DBTYPE_DB2Z = DCS_NS + "DB2Z";
    public static final String DCS_DBTYPE_DB2I = DCS_NS + "DB2I";
    public static final String DCS_DBTYPE_ORACLE = DCS_NS + "Oracle";
    public static final String DCS_DBTYPE_SQLSERVER = DCS_NS + "SQLServer";
    public static final String DCS_DBTYPE_DERBY = DCS_NS + "Derby";
    public static final String DCS_DBTYPE_DERBYCLIENT = DCS_NS + "DerbyClient";

    /**
     * Authentication type values, each a full URI in DCS_NS.
     */
    public static final String DCS_AUTHTYPE_NONE = DCS_NS + "NoneAuthentication";
    public static final String DCS_AUTHTYPE_BASIC = DCS_NS + "BasicAuthentication";
    public static final String DCS_AUTHTYPE_FORM = DCS_NS + "FormAuthentication";
    public static final String DCS_AUTHTYPE_OAUTH = DCS_NS + "OAuthAuthentication";
    public static final String DCS_AUTHTYPE_JFS = DCS_NS + "JFSAuthentication";
    public static final String DCS_AUTHTYPE_JDBC = DCS_NS + "JDBCAuthentication";
    
    /**
     * The class URI ends in "TableInfo", while DCS_TABLEINFO_PROP ends in "tableInfo"; because of
     * the case they are two distinct URIs.
     */
    public static final String DCS_TABLEINFO = DCS_NS + "TableInfo";

    /**
     * Delivery type values.
     */
    public static final String DCS_DELIVERY_TYPE_UPDATE = DCS_NS + "UPDATE";
    public static final String DCS_DELIVERY_TYPE_UPDATE_INSERT = DCS_NS + "UPDATE_INSERT";
    public static final String DCS_DELIVERY_TYPE_APPEND = DCS_NS + "APPEND";
    public static final String DCS_DELIVERY_TYPE_INSERT = DCS_NS + "INSERT";
    public static final String DCS_DELIVERY_TYPE_REPLACE = DCS_NS + "REPLACE";
    
    /**
     * DCS properties
     */

    public static final Property DCS_VERSION_PROP = ResourceFactory.createProperty(DCS_NS + "version");
    /**
     * ResourceFactory builds each Property without any Model, so one instance can be used in
     * statements and lookups on any model.
     */
    public static final Property DCS_BASERESOURCEGROUP_PROP = ResourceFactory.createProperty(DCS_NS + "baseResourceGroup");
    public static final Property DCS_BASEURL_PROP = ResourceFactory.createProperty(DCS_NS + "baseURL");
    public static final Property DCS_RESOURCEGROUPTYPE_PROP = ResourceFactory.createProperty(DCS_NS + "resourceGroupType");
    public static final Property DCS_DATABASETYPE_PROP = ResourceFactory.createProperty(DCS_NS + "dbType");

    /**
     * This two-argument form joins namespace and local name, so it yields the same URI as DCS_NS +
     * "repoID" would.
     */
    public static final Property DCS_REPO_ID = ResourceFactory.createProperty(DCS_NS, "repoID");
    public static final Property DCS_AUTHCONF_PROP = ResourceFactory.createProperty(DCS_NS + "authenticationConfiguration");
    public static final Property DCS_AUTHTYPE_PROP = ResourceFactory.createProperty(DCS_NS + "authenticationType");
    public static final Property DCS_USER_PROP = ResourceFactory.createProperty(DCS_NS + "username");
    public static final Property DCS_PASSWORD_PROP = ResourceFactory.createProperty(DCS_NS + "password");
    public static final Property DCS_PARAMETER_PROP = ResourceFactory.createProperty(DCS_NS + "parameter");
    public static final Property DCS_VALUE_PROP = ResourceFactory.createProperty(DCS_NS + "value");

    public static final Property DCS_RESOURCEINFO_PROP = ResourceFactory.createProperty(DCS_NS + "resourceInfo");
    public static final Property DCS_BASEXPATH_PROP = ResourceFactory.createProperty(DCS_NS + "baseXPath");
    public static final Property DCS_RELATIVEURL_PROP = ResourceFactory.createProperty(DCS_NS + "relativeURL");
    public static final Property DCS_XPATH_PROP = ResourceFactory.createProperty(DCS_NS + "XPath");
    
    public static final Property DCS_DBKEYCOLUMN_PROP = ResourceFactory.createProperty(DCS_NS + "dbKeyColumn");
    public static final Property DCS_NULLABLE_PROP = ResourceFactory.createProperty(DCS_NS + "nullable");
    public static final Property DCS_NEEDLOCK_PROP = ResourceFactory.createProperty(DCS_NS + "needLock");
    public static final Property DCS_DEFAULTVALUE_PROP = ResourceFactory.createProperty(DCS_NS + "defaultvalue");
    public static final Property DCS_TRENDINTERVAL_PROP = ResourceFactory.createProperty(DCS_NS + "trendInterval");

    public static final Property DCS_BASETABLE_PROP = ResourceFactory.createProperty(DCS_NS + "baseTable");
    public static final Property DCS_COMPUTEOBJECTMAP_PROP = ResourceFactory.createProperty(DCS_NS + "computeObjectMap");
    /**
     * DBCompute and DBTransform have uppercase local names, unlike most properties here, and must
     * be matched with that exact case.
     */
    public static final Property DCS_DBCOMPUTE_PROP = ResourceFactory.createProperty(DCS_NS + "DBCompute");
    public static final Property DCS_DBTRANSFORM_PROP = ResourceFactory.createProperty(DCS_NS + "DBTransform");
    /**
     * Several local names here repeat the database type values. "Oracle", "SQLServer" and "Derby"
     * give the same URIs as DCS_DBTYPE_ORACLE, DCS_DBTYPE_SQLSERVER and DCS_DBTYPE_DERBY. "DB2i"
     * and "DB2z" differ in case from "DB2I" and "DB2Z", so those pairs do not match.
     */
    public static final Property DCS_DBTRANSFORM_DEFAULT_PROP = ResourceFactory.createProperty(DCS_NS + "default");
    public static final Property DCS_DBTRANSFORM_ORACLE_PROP = ResourceFactory.createProperty(DCS_NS + "Oracle");
    public static final Property DCS_DBTRANSFORM_SQLSERVER_PROP = ResourceFactory.createProperty(DCS_NS + "SQLServer");
    public static final Property DCS_DBTRANSFORM_DB2I_PROP = ResourceFactory.createProperty(DCS_NS + "DB2i");
    public static final Property DCS_DBTRANSFORM_DB2Z_PROP = ResourceFactory.createProperty(DCS_NS + "DB2z");
    public static final Property DCS_DBTRANSFORM_DERBY_PROP = ResourceFactory.createProperty(DCS_NS + "Derby");
    
    /**
     * Its URI is the same string as DCS_ODSTABLEMAP. The dimension and fact table map properties
     * below are lowercase, so they differ from the matching type URIs.
     */
    public static final Property DCS_ODSTABLEMAP_PROP = ResourceFactory.createProperty(DCS_NS + "ODSTableMap");
	public static final Property DCS_DEPENDENCY_PROP = ResourceFactory.createProperty(DCS_NS + "dependency");
	public static final Property DCS_PARTITIONTABLE_PROP = ResourceFactory.createProperty(DCS_NS + "partitionTable");
	public static final Property DCS_DIMENSIONTABLEMAP_PROP = ResourceFactory.createProperty(DCS_NS + "dimensionTableMap");
	public static final Property DCS_FACTTABLEMAP_PROP = ResourceFactory.createProperty(DCS_NS + "factTableMap");
    public static final Property DCS_HISTORYTABLEMAP_PROP = ResourceFactory.createProperty(DCS_NS + "historyTableMap");
	
    
    
    public static final Property DCS_PURESQL_PROP = ResourceFactory.createProperty(DCS_NS + "pureSQL");
    public static final Property DCS_BASECOLUMN_PROP = ResourceFactory.createProperty(DCS_NS + "baseColumn");
   
    public static final Property DCS_SPARQLTRANSFORM_PROP = ResourceFactory.createProperty(DCS_NS + "sparqlTransform"); 
    public static final Property DCS_LOCALTRANSFORM_PROP = ResourceFactory.createProperty(DCS_NS + "localTransform");
    public static final Property DCS_FILTER_PROP = ResourceFactory.createProperty(DCS_NS + "filter");
    public static final Property DCS_FILTERVALUE_PROP = ResourceFactory.createProperty(DCS_NS + "filterValue");
    public static final Property DCS_EXECUTIONORDER_PROP = ResourceFactory.createProperty(DCS_NS + "executionOrder");
    public static final Property DCS_FULLLOAD_PROP = ResourceFactory.createProperty(DCS_NS + "fullLoad");
    
    public static final String DCS_FILTERACTION          = DCS_NS + "filterAction";
    public static final String DCS_FILTERACTION_PREFIX   = "http://jazz.net/ns/dcs/filterAction#";
    public static final String DCS_FILTERACTION_INCLUDE  = DCS_FILTERACTION_PREFIX + "Include";
    public static final String DCS_FILTERACTION_NOTSTART = DCS_FILTERACTION_PREFIX + "NotStart";
    public static final String DCS_FILTERACTION_NOTTIMEBEFORE = DCS_FILTERACTION_PREFIX + "NotTimeBefore";
    public static final String DCS_FILTERACTION_NOTCONTAIN = DCS_FILTERACTION_PREFIX + "NotContain";
    public static final String DCS_FILTERACTION_CONTAIN = DCS_FILTERACTION_PREFIX + "Contain";
    public static final String DCS_FILTERACTION_EXCLUDE  = DCS_FILTERACTION_PREFIX + "Exclude";
    public static final String DCS_FILTERACTION_NOTNULL = DCS_FILTERACTION_PREFIX + "NotNull";
    
    /**
     * Filter types work the same way: the filterType predicate is in DCS_NS, while the values use
     * their own "filterType#" namespace.
     */
    public static final String DCS_FILTERTYPE_PREFIX      = "http://jazz.net/ns/dcs/filterType#";
    public static final String DCS_FILTERTYPE             = DCS_NS + "filterType";
    public static final String DCS_FILTERTYPE_DATASERVICE = DCS_FILTERTYPE_PREFIX + "V1DatasourceFilter";
    public static final String DCS_FILTERTYPE_RDF         = DCS_FILTERTYPE_PREFIX + "SparqlEndpointFilter";
    
    /**
     * These carry the same URIs as the DCS_FILTERACTION and DCS_FILTERTYPE strings. Use the string
     * form where a URI string is needed and these where Jena needs a Property.
     */
    public static final Property DCS_FILTERACTION_PROP = ResourceFactory.createProperty(DCS_FILTERACTION);
    public static final Property DCS_FILTERTYPE_PROP = ResourceFactory.createProperty(DCS_FILTERTYPE);

    public static final Property DCS_LOOKUPKEY_PROP = ResourceFactory.createProperty(DCS_NS + "lookupKey");
    public static final Property DCS_PARENTTABLE_PROP = ResourceFactory.createProperty(DCS_NS + "parentTable");
	public static final Property DCS_SUPPORTQUERY_PROP = ResourceFactory.createProperty(DCS_NS + "supportQuery");
	/**
	 * DCS_ENABLE_PROP and DCS_ENABLED_PROP both name DCS_NS + "enabled". Jena compares resources
	 * by URI, so either one matches the same statements.
	 */
	public static final Property DCS_ENABLE_PROP = ResourceFactory.createProperty(DCS_NS + "enabled");
	public static final Property DCS_LOADTYPE_PROP = ResourceFactory.createProperty(DCS_NS + "loadType");
	public static Property DCS_MODIFIED_SINCE = ResourceFactory.createProperty(DCS_NS + "modifiedSince");
	
	public static final Property DCS_TABLEINFO_PROP = ResourceFactory.createProperty(DCS_NS + "tableInfo");
	public static final Property DCS_SCHEMANAME_PROP = ResourceFactory.createProperty(DCS_NS + "schemaName");
	public static final Property DCS_TABLENAME_PROP = ResourceFactory.createProperty(DCS_NS + "tableName");
	public static final Property DCS_SURROGATEKEY_PROP = ResourceFactory.createProperty(DCS_NS + "surrogateKey");
	public static final Property DCS_DELIVERYKEY_PROP = ResourceFactory.createProperty(DCS_NS + "deliveryKey");
	public static final Property DCS_NAME_PROP = ResourceFactory.createProperty(DCS_NS + "name");
	public static final Property DCS_COLUMN_PROP = ResourceFactory.createProperty(DCS_NS + "column");
	public static final Property DCS_ENABLED_PROP = ResourceFactory.createProperty(DCS_NS + "enabled");
	public static final Property DCS_LOOKUPCONDITION_PROP = ResourceFactory.createProperty(DCS_NS + "lookupCondition");
	public static final Property DCS_LOOKUPNOTMATCH_PROP = ResourceFactory.createProperty(DCS_NS + "lookupNotMatch");
	public static final Property DCS_PREDICATECOLUMNLOOKUP_PROP = ResourceFactory.createProperty(DCS_NS + "predicateColumnLookup");
	public static final Property DCS_PREDICATENAME_PROP = ResourceFactory.createProperty(DCS_NS + "predicateName");
    public static final Property DCS_LINK_DELETION_PROP = ResourceFactory.createProperty(DCS_NS + "linkDeletion");
	/**
	 * Predicate for the delivery mode, whose values are the DCS_DELIVERY_TYPE_* URIs declared
	 * above.
	 */
	public static final Property DCS_DELIVERY_TYPE_PROP = ResourceFactory.createProperty(DCS_NS + "deliveryType");
	
}
