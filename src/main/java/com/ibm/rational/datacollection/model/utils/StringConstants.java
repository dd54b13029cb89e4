/*
 * Holds string constants shared across the data-collection code: predefined variable and
 * extract-function names for transform expressions, the regular expressions that parse those
 * expressions and mask database passwords, delimiter tokens, JDBC URL prefixes, base resource
 * group names, thread and log names, and date and schema defaults. There are no methods. The
 * patterns use java.util.regex syntax, including possessive quantifiers. Each function name equals
 * the literal first group of its pattern; for example, CONCAT and CONCAT_PARTERN both use concat.
 */
package com.ibm.rational.datacollection.model.utils;

public class StringConstants {

	public final static String UTF8_ENCODE = "UTF-8";
	public final static String MD5 = "MD5";

	// Predefine variables
	public final static String CURRENTTIMESTAMP = "currentTimestamp";
	public final static String CURRENTRESOURCEGROUP_STARTTIME = "currentResourceGroupStartTime";

	// Extract functions
	public final static String GET_DCSLASTMODIFIEDSINCE = "getdcslastmodifiedtime";
	public final static String GET_SOURCEID = "getsourceid";
	public final static String GET_DBSCHEMAPREFIX = "getdbschemaprefix";
	public final static String GET_DATEID = "getdateid";
	public final static String GET_TRUNCATEDATE = "gettruncatedate";
	public final static String GET_ENDDATEID = "getenddateid";
	public final static String CONCAT = "concat";
	public final static String CASE = "case";
	public final static String GET_PARAMETER = "getparameter";
	public final static String TRUNCATE = "truncate";
	public final static String SUBFROMLASTCHAR = "subfromlastchar";
	public final static String SUBTOCHAR = "subtochar";
	public final static String EXTRACTFROMCQKEYS = "extractfromcqkeys";
	public final static String TIMESHEETSTARTDAY = "timesheetstartday";
	public final static String GETDATEFROMTIMESTAMP = "getdatefromtimestamp";
	public final static String GETDAYOFWEEK = "getdayofweek";
	public final static String COUNTSTR = "countstr";
	public final static String ARTIFACT_DELETED_IF_NULL = "artifactdeletedifnull";
	public final static String UNASSIGNED_IF_NULL = "unassignedifnull";
	public final static String PARSE_BOOLEAN = "parseboolean";
	public final static String STATE_GROUP_ID = "stategroupid";
	public final static String STATE_GROUP_NAME = "stategroupname";
	public final static String OSLC_TYPE_ID = "oslctypeid";
	public final static String ARTIFACT_DELETED_IF_PURGED = "artifactdeletedifpurged";
	public final static String ENUM_OR_VALUE = "enumorvalue";
	
	public final static String DEFAULT = "DEFAULT";
	public final static String REJECT = "REJECT";
	public final static String INSERT = "INSERT";
	public final static String COMMA = ",";
	public final static String SEMICOLON = ";";
	public final static String LEFT_BRACKET = "(";
	public final static String RIGHT_BRACKET = ")";
	public final static String EMPTY = "";
	public final static String SPACE = " ";
	public final static String ESCAPE = "\\";
	public final static String AT = "@";
	public final static String FILTER_OR = " or ";
	public final static String FILTER_NOTEQUAL = "!=";
	public final static String FILTER_AND = " and ";
	public final static String FILTER_QUOTA = "\"";
	public final static String QUESTIONMARK = "?";
	public final static String COLON = ":";
	public final static String POINT = ".";
	public final static String AND = "&";
	public final static String SLASH = "/";
	public final static String UNDERLINE = "_";
	public final static String EQUAL = "=";
	public final static String DOUBLE_QUOTES = "\"";
	public final static String FIELDS_PARAM = "fields";
	/**
	 * XML entity form of AND, for ampersands written into markup.
	 */
	public final static String ENCODE_AND = "&amp;";
	public final static String MODIFIEDSINCE = "modifiedsince";
	/**
	 * Defaults are kept as text even for numeric columns, so DEFAULTVALUE_INT is the string -1.
	 */
	public final static String DEFAULTVALUE_INT = "-1";
	public final static String DEFAULTVALUE_VARCHAR = "Information missed";
	
	public final static String JDBC_DB2_PREFIX = "jdbc:db2:";
	public final static String JDBC_ORACLE_PREFIX = "jdbc:oracle:";
	public final static String JDBC_SQLSERVER_PREFIX = "jdbc:sqlserver:";
	public final static String JDBC_DERBY_PREFIX = "jdbc:derby:";
	/**
	 * Same value as JDBC_DERBY_PREFIX, so a URL prefix alone cannot tell these two apart.
	 */
	public final static String JDBC_DERBYCLIENT_PREFIX = "jdbc:derby:";
	
	public final static String ISSOFTDELETEDCOLUMN = "ISSOFTDELETED";
	public final static String DELTA_LOAD = "D";
	public final static String FULL_LOAD = "F";

	// URL prefix app
	public final static String REPO_URL_DEFAULT_APP = "jts";
	/**
	 * Query path appended to a repository base URL; its fields parameter selects the item id of
	 * the repository root.
	 */
	public final static String REPO_URL_SUFFIX = "/rpt/repository/generic?fields=generic/com.ibm.team.repository.RepositoryRoot/itemId";

	// Parterns shared
	public final static String DB_VARCHAR_REG = "^'([^']++)'$";

	// Parterns for DB configuration information.
	public final static String DBPASSWORD_REPLACE = "password=******;";
	/**
	 * Matches password=value through the next semicolon or end of string, so replacing with
	 * DBPASSWORD_REPLACE turns user=a;password=x1;db=b into user=a;password=******;db=b.
	 */
	public final static String DB2PASSWORD_PARTERN = "password=[^\\s;]+(;|$)";
	public final static String ORACLEPASSWORD_PARTERN = "/[^\\s]+@";
	public final static String ORACLEPASS_REPLACE = "/******@";
	/**
	 * Captures a ?name placeholder, stopping at parentheses, comma, semicolon, whitespace, quote,
	 * =, / or ?; in id=?src, group 1 is src.
	 */
	public final static String DBTRANSFORM_PARTERN = "\\?([^()?,;\\s'=/\\\"]+)";
	
	// Parterns for Transform
	public final static String PARAMETER_PARTERN = "\\{\\$([^()${},;\\s'=/\\\"]+)\\}";
	public final static String GETPARAMETER_PARTERN = "(getparameter)\\(\\{\\$([^()${},;\\s'=/\\\"]+)\\}\\)";
	public final static String TRUNCATE_PARTERN = "(truncate)\\(([^()]++)\\)";
	/**
	 * Reads a leading signed integer without leading zeros, e.g. -12abc gives -12 and 007 gives
	 * only 0.
	 */
	public final static String TRUNCATE_VALUE_PARTERN = "^(-?(0|[1-9]\\d*+))";
	/**
	 * The lazy (.+?) ends the argument at the first closing parenthesis after the name.
	 */
	public final static String SUBFROMLASTCHAR_PARTERN = "(subfromlastchar)\\((.+?)\\)";
	public final static String SUBTOCHAR_PARTERN = "(subtochar)\\((.+?)\\)";
	public final static String EXTRACTFROMCQKEYS_PARTERN ="^(extractfromcqkeys)\\(\\?([^()?,;\\s'\"]+)\\)";
	public final static String GETSOURCEID_PARTERN ="^(getsourceid)\\(\\?([^()?,;\\s'\"]+)\\)";
	public final static String GETDCSLASTMODIFIEDSINCE_PARTERN = "^(getdcslastmodifiedtime)\\((.+?)\\)";
	/**
	 * Matches one quoted argument plus its trailing comma or end, for repeated use over the
	 * arguments captured by GETDCSLASTMODIFIEDSINCE_PARTERN; the quoted text is group 1.
	 */
	public final static String GETDCSLASTMODIFIEDSINCE_PARA_PARTERN = "\\s*['|\"]([^'\"]*+)['|\"]\\s*(,|$)";
	public final static String CONCAT_PARTERN = "^(concat)\\((.+)\\)";
	/**
	 * Matches one concat argument at a time, a ?name, a quoted literal or a subtochar call, each
	 * followed by comma or end, so ?a, 'x' yields ?a and then 'x'.
	 */
	public final static String CONCAT_VALUE_PARTERN = "\\s*(\\?([^()?,;\\s'=/\\\"]+)|['|\"]([^'\"]*+)['|\"]|(subtochar)\\((.+?)\\))\\s*(,|$)";
	public final static String COUNTSTR_PARTERN = "(countstr)\\((.+?)\\)";
	/**
	 * For case (?state) begin 'a': 'Open'; default: ?state; end, group 2 is the key and group 3
	 * the body. CASE_KEY_PARTERN reads the key, and CASE_VALUE_PARTERN reads each
	 * semicolon-terminated label: value entry, where the label is a quoted string or default.
	 */
	public final static String CASE_PARTERN = "^(case)\\s*\\((.+)\\)\\s*begin(.+?)end\\s*$";
	public final static String CASE_KEY_PARTERN = "\\s*(\\?([^()?,;\\s'=/\\\"]+)|(subfromlastchar)\\((.+?)\\))\\s*";
	public final static String CASE_VALUE_PARTERN = "\\s*(['|\"]([^'\"]++)['|\"]|default)\\s*:\\s*(\\?[^()?,;\\s'=/\\\"]++|['|\"]([^'\"]*+)['|\"]|(concat|subfromlastchar)\\(([^()]++)\\))\\s*;";
	/**
	 * Unwraps a double-parenthesised default, e.g. ((5)) gives 5; DEFAULT_VARCHAR_PATTERN strips
	 * one pair, so (abc) gives abc, and ((5)) checked against it gives (5).
	 */
	public final static String DEFAULT_NUMERIC_PATTERN = "^\\(\\((.+)\\)\\)$";
	public final static String DEFAULT_VARCHAR_PATTERN = "^\\((.+)\\)$";
	public final static String ARTIFACT_DELETED_IF_NULL_PATTERN = "^(artifactdeletedifnull)\\(\\?([^()?,;\\s'\"]+)\\)";
	public final static String UNASSIGNED_IF_NULL_PATTERN = "^(unassignedifnull)\\(\\?([^()?,;\\s'\"]+)\\)";
	public final static String PARSE_BOOLEAN_PATTERN = "^(parseboolean)\\(\\?([^()?,;\\s'\"]+)\\)";
	public final static String STATE_GROUP_ID_PATTERN = "^(stategroupid)\\(\\?([^()?,;\\s'\"]+)\\)";
	public final static String STATE_GROUP_NAME_PATTERN = "^(stategroupname)\\(\\?([^()?,;\\s'\"]+)\\)";
	public final static String OSLC_TYPE_ID_PATTERN = "^(oslctypeid)\\(\\?([^()?,;\\s'\"]+)\\)";
	/**
	 * Takes two ?name arguments separated by a comma with no space, e.g.
	 * artifactdeletedifpurged(?a,?b); ENUM_OR_VALUE_PATTERN takes three in the same form.
	 */
	public final static String ARTIFACT_DELETED_IF_PURGED_PATTERN = "^(artifactdeletedifpurged)\\(\\?([^()?,;\\s'\"]+),\\?([^()?,;\\s'\"]+)\\)";
	public final static String ENUM_OR_VALUE_PATTERN = "^(enumorvalue)\\(\\?([^()?,;\\s'\"]+),\\?([^()?,;\\s'\"]+),\\?([^()?,;\\s'\"]+)\\)";

	public final static String TRUE = "TRUE";
	public final static String OR_WORD = "OR";
	
	// Base resource group names
	public final static String BASE_RESOURCEGROUP_JFS = "JFSBaseResourceGroup";
	public final static String BASE_RESOURCEGROUP_RRC = "RRCBaseResourceGroup";
	public final static String BASE_RESOURCEGROUP_RTC = "RTCBaseResourceGroup";
	public final static String BASE_RESOURCEGROUP_QM = "RQMBaseResourceGroup";	
	public final static String BASE_RESOURCEGROUP_CUSTOM = "CustomBaseResourceGroup";
	public final static String BASE_RESOURCEGROUP_RDB = "RDBBaseResourceGroup";
	
	// Add these string for test conection
	public final static String TEST_URL_JFS_RTC = "/rpt/repository";
	public final static String TEST_URL_RRC= "/publish";
	public final static String TEST_URL_QM= "/categoryType";
	public final static String HTTP_SEPARATOR = "://";
	
	// Thread Pool
	public final static String THREAD_DCS = "dcc"; 
	public final static String THREAD_ETL = "etl"; 
	public final static String LOG_FOLDER_DEFAULT = "logs";
	public final static String THREAD_ETL_PREFIX = "dcc_etl";
	public final static String LOG_APPENDER_ETL = "dccetl";
	public final static String LOG_APPENDER_ETL_DATA = "dccetldata";

	/**
	 * Read from the system property once, when the class is initialised.
	 */
	public final static String LINE_SEPARATOR = System.getProperty("line.separator");
	
	// Miscellaneous
	public final static String DEFAULT_MODIFIEDSINCE = "1899-12-31";
	public final static String DATE_CURRENT_PATTERN = "yyyy-MM-dd";
	public final static String TIMESTAMP_CURRENT_SHORT_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public final static String TIMESTAMP_CURRENT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * Uses SQL format tokens (HH24, mi, ff) rather than Java date-format letters, so it belongs in
	 * SQL text, not in a Java formatter.
	 */
	public final static String TIMESTAMP_CURRENT_PATTERN_ORACLE = "yyyy-MM-dd HH24:mi:ss.ff";
	public final static String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * The quoted T is a literal, and Z prints a numeric zone offset such as +0800.
	 */
	public final static String TIMESTAMP_T_ZONE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public final static String SCHEMA_CONF_DEFAULT = "CONFIG";
	public final static String SCHEMA_DW_DEFAULT = "DW";
	public final static String SCHEMA_CONF = "CFG";
	public final static String SCHEMA_PREFIX = "RI";
	public final static String STAR_SOURCE_ID = "_0000000000000000000000";
	
}
