/*
 * Defines the string keys that callers pass as keyStr to the ETLMessages lookups, which resolve
 * them against the bundle named by BUNDLE_NAME by server locale, client default, explicit Locale
 * or a servlet request's locale. Each constant's value is spelled exactly like its field name, so
 * searching the bundle for the field name finds the matching entry. The fields hold no state and
 * need no call order; the class only gathers them under prefixes shared by each group of related
 * keys. The nls suppression keeps the literals from being flagged as text to externalize, since
 * they are keys rather than messages.
 */
package com.ibm.rational.datacollection.etl.nls;

/**
 * List of pre-defined keyword used for locale based message translation.
 * 
 */
@SuppressWarnings("nls")
public class ETLMsgKey {
	///////////////////////////////////////////////////////////////////////////////////////
	// informational messages
	///////////////////////////////////////////////////////////////////////////////////////
	public static final String AUTHENTICATION_INFO_REQUEST_ENTER = "AUTHENTICATION_INFO_REQUEST_ENTER";
	/**
	 * The lookup matches on the string value, not on the Java field, so renaming a field is
	 * harmless, while editing a value needs the same edit in every localized bundle file or the
	 * lookup will miss that entry.
	 */
	public static final String AUTHENTICATION_INFO_REQUEST_EXIT = "AUTHENTICATION_INFO_REQUEST_EXIT";

	/**
	 * The SCHEDULE_INFO_MAPGROUP keys share one prefix; END_SUCCESS and END_STATUS are distinct
	 * keys, and each needs its own entry in the bundle.
	 */
	public static final String SCHEDULE_INFO_MAPGROUP_BEGIN = "SCHEDULE_INFO_MAPGROUP_BEGIN";
	public static final String SCHEDULE_INFO_MAPGROUP_END_SUCCESS = "SCHEDULE_INFO_MAPGROUP_END_SUCCESS";
	public static final String SCHEDULE_INFO_MAPGROUP_END_STATUS = "SCHEDULE_INFO_MAPGROUP_END_STATUS";
	/**
	 * ETL_SUBMITTED and SQLETL_SUBMITTED differ only by the SQL part of the value, so a slip
	 * between them would resolve the other message rather than fail.
	 */
	public static final String SCHEDULE_INFO_MAPGROUP_ETL_SUBMITTED = "SCHEDULE_INFO_MAPGROUP_ETL_SUBMITTED";
	public static final String SCHEDULE_INFO_MAPGROUP_SQLETL_SUBMITTED = "SCHEDULE_INFO_MAPGROUP_SQLETL_SUBMITTED";

	/**
	 * The ETL_INFO keys share a prefix; TASK_BEGIN, TASK_END and TASK_STATUS are separate keys,
	 * each resolved on its own.
	 */
	public static final String ETL_INFO_TASK_BEGIN = "ETL_INFO_TASK_BEGIN";
	public static final String ETL_INFO_TASK_END = "ETL_INFO_TASK_END";
	public static final String ETL_INFO_UPDATE_MODIFIEDSINCE = "ETL_INFO_UPDATE_MODIFIEDSINCE";
	public static final String ETL_INFO_TASK_STATUS = "ETL_INFO_TASK_STATUS";
	public static final String ETL_INFO_SQLTASK_SET_PARAMETERS = "ETL_INFO_SQLTASK_SET_PARAMETERS";

	/**
	 * Keep the digits in these values as they stand; they are part of the key text and must match
	 * the bundle entry character for character.
	 */
	public static final String ETLEXECUTIONUTIL_INFO_INSERTED_1000 = "ETLEXECUTIONUTIL_INFO_INSERTED_1000";
	public static final String ETLEXECUTIONUTIL_INFO_UPDATED_1000 = "ETLEXECUTIONUTIL_INFO_UPDATED_1000";
	public static final String ETLEXECUTIONUTIL_INFO_INSERT_EXECUTEDBATCH = "ETLEXECUTIONUTIL_INFO_INSERT_EXECUTEDBATCH";
	public static final String ETLEXECUTIONUTIL_INFO_UPDATE_EXECUTEDBATCH = "ETLEXECUTIONUTIL_INFO_UPDATE_EXECUTEDBATCH";

	/**
	 * The ETL_DATA_TITLE prefix runs from here down through the cost-time and query-cache keys;
	 * new keys of the same kind kept under this prefix stay findable with the rest of the set.
	 */
	public static final String ETL_DATA_TITLE_RESOURCE = "ETL_DATA_TITLE_RESOURCE";
	public static final String ETL_DATA_TITLE_THREAD = "ETL_DATA_TITLE_THREAD";
	public static final String ETL_DATA_TITLE_TABLEMAPPING = "ETL_DATA_TITLE_TABLEMAPPING";
	public static final String ETL_DATA_TITLE_DBTABLE = "ETL_DATA_TITLE_DBTABLE";
	public static final String ETL_DATA_TITLE_INSERTROWS = "ETL_DATA_TITLE_INSERTROWS";
	public static final String ETL_DATA_TITLE_UPDATEROWS = "ETL_DATA_TITLE_UPDATEROWS";
	public static final String ETL_DATA_TITLE_TOTALEXECUTEDSQL = "ETL_DATA_TITLE_TOTALEXECUTEDSQL";
	public static final String ETL_DATA_TITLE_SQLCOSTTIME = "ETL_DATA_TITLE_SQLCOSTTIME";

	/**
	 * TRANSFORMFILTER, TRANSFORM, TRANSFORMLOCK and TRANSFORMCHECKDK each map to a separate bundle
	 * entry, all ending in COSTTIME.
	 */
	public static final String ETL_DATA_TITLE_TRANSFORMFILTER_COSTTIME = "ETL_DATA_TITLE_TRANSFORMFILTER_COSTTIME";
	public static final String ETL_DATA_TITLE_TRANSFORM_COSTTIME = "ETL_DATA_TITLE_TRANSFORM_COSTTIME";
	public static final String ETL_DATA_TITLE_TRANSFORMLOCK_COSTTIME = "ETL_DATA_TITLE_TRANSFORMLOCK_COSTTIME";
	public static final String ETL_DATA_TITLE_TRANSFORMCHECKDK_COSTTIME = "ETL_DATA_TITLE_TRANSFORMCHECKDK_COSTTIME";
	/**
	 * These three keys follow the same TRANSFORM...COSTTIME pattern as the four above, and the
	 * lookup still keys only on the literal value.
	 */
	public static String ETL_DATA_TITLE_TRANSFORMLOOKUPQUERY_COSTTIME = "ETL_DATA_TITLE_TRANSFORMLOOKUPQUERY_COSTTIME";
	public static String ETL_DATA_TITLE_TRANSFORMLOOKUPLOCK_COSTTIME = "ETL_DATA_TITLE_TRANSFORMLOOKUPLOCK_COSTTIME";
	public static String ETL_DATA_TITLE_TRANSFORMPLACEHOLDERINSERT_COSTTIME = "ETL_DATA_TITLE_TRANSFORMPLACEHOLDERINSERT_COSTTIME";

	// query cache hit/miss statistics
	public static String ETL_DATA_TITLE_QUERY_CACHE_HIT = "ETL_DATA_TITLE_QUERY_CACHE_HIT";
	/**
	 * HIT and MISS differ only in their last word, so each needs its own bundle entry under the
	 * shared ETL_DATA_TITLE_QUERY_CACHE stem.
	 */
	public static String ETL_DATA_TITLE_QUERY_CACHE_MISS = "ETL_DATA_TITLE_QUERY_CACHE_MISS";

	/**
	 * The FETCHER_INFO keys share a prefix with the FETCHER_ERROR key further down, but the INFO
	 * and ERROR parts keep them distinct.
	 */
	public static final String FETCHER_INFO_BEGIN = "FETCHER_INFO_BEGIN";
	public static final String FETCHER_INFO_END = "FETCHER_INFO_END";
	public static final String FETCHER_INFO_RETRIEVED_RESOURCES_NUMBER = "FETCHER_INFO_RETRIEVED_RESOURCES_NUMBER";

	public static final String CONNECTIONPOOL_INFO_JDBC_CONNECTION_CREATED = "CONNECTIONPOOL_INFO_JDBC_CONNECTION_CREATED";

	/**
	 * INITIALIZE_FINISH shares the CONSUMER_INFO prefix with the PROCESS_BEGIN and PROCESS_END
	 * pair but is looked up on its own.
	 */
	public static final String CONSUMER_INFO_PROCESS_BEGIN = "CONSUMER_INFO_PROCESS_BEGIN";
	public static final String CONSUMER_INFO_INITIALIZE_FINISH = "CONSUMER_INFO_INITIALIZE_FINISH";
	public static final String CONSUMER_INFO_PROCESS_END = "CONSUMER_INFO_PROCESS_END";

	/**
	 * The value keeps the mixed-case DCSThreadPoolExecutor prefix; resource bundle keys are
	 * case-sensitive, so the bundle entry must use this exact casing, unlike the all-capital keys
	 * around it.
	 */
	public static final String DCSThreadPoolExecutor_INFO_SHUTDOWN = "DCSThreadPoolExecutor_INFO_SHUTDOWN";

	///////////////////////////////////////////////////////////////////////////////////////
	// error messages
	///////////////////////////////////////////////////////////////////////////////////////
	public static final String METHODS_ILLEGAL_PARAMETERS = "METHODS_ILLEGAL_PARAMETERS";

	/**
	 * Shares the mixed-case prefix with the shutdown info key above, so the same exact-casing rule
	 * applies here.
	 */
	public static final String DCSThreadPoolExecutor_ERROR_CAN_NOT_SHUTDOWN = "DCSThreadPoolExecutor_ERROR_CAN_NOT_SHUTDOWN";

	/**
	 * Keep the value exactly as spelled, including GETCONETNT, since the bundle entry is found by
	 * this literal string.
	 */
	public static final String AUTHENTICATION_ERROR_CAN_NOT_GETCONETNT = "AUTHENTICATION_ERROR_CAN_NOT_GETCONETNT";
	public static final String AUTHENTICATION_ERROR_CONFIGURE_SSL = "AUTHENTICATION_ERROR_CONFIGURE_SSL";
	public static final String AUTHENTICATION_ERROR_CAN_NOT_REDIRECT = "AUTHENTICATION_ERROR_CAN_NOT_REDIRECT";
	public static final String AUTHENTICATION_ERROR_CLOSE_CONNECTION = "AUTHENTICATION_ERROR_CLOSE_CONNECTION";
	public static final String AUTHENTICATION_ERROR_RESPONSE_NOTNULL = "AUTHENTICATION_ERROR_RESPONSE_NOTNULL";
	public static final String AUTHENTICATION_ERROR_FORM_POST_AUTH = "AUTHENTICATION_ERROR_FORM_POST_AUTH";
	public static final String AUTHENTICATION_ERROR_FORM_AUTHMSG = "AUTHENTICATION_ERROR_FORM_AUTHMSG";
	public static final String AUTHENTICATION_ERROR_USER_PASS = "AUTHENTICATION_ERROR_USER_PASS";
	public static final String AUTHENTICATION_ERROR_CONSUMER_KEY_SECRET = "AUTHENTICATION_ERROR_CONSUMER_KEY_SECRET";
	public static final String AUTHENTICATION_ERROR_CAN_NOT_REACH_TARGET_SERVER = "AUTHENTICATION_ERROR_CAN_NOT_REACH_TARGET_SERVER";
	public static final String AUTHENTICATION_ERROR_OTHER_ISSUE = "AUTHENTICATION_ERROR_OTHER_ISSUE";
	/**
	 * The OAUTH_NOT_GET keys cover five separate URLs, OAUTH, IDENTITY, SECURITY, FINAL and
	 * ORIGINAL, each with its own key and bundle entry.
	 */
	public static final String AUTHENTICATION_ERROR_OAUTH_NOT_GET_OAUTH_URL = "AUTHENTICATION_ERROR_OAUTH_NOT_GET_OAUTH_URL";
	public static final String AUTHENTICATION_ERROR_OAUTH_NOT_GET_IDENTITY_URL = "AUTHENTICATION_ERROR_OAUTH_NOT_GET_IDENTITY_URL";
	public static final String AUTHENTICATION_ERROR_OAUTH_NOT_GET_SECURITY_URL = "AUTHENTICATION_ERROR_OAUTH_NOT_GET_SECURITY_URL";
	public static final String AUTHENTICATION_ERROR_OAUTH_NOT_GET_FINAL_URL = "AUTHENTICATION_ERROR_OAUTH_NOT_GET_FINAL_URL";
	public static final String AUTHENTICATION_ERROR_OAUTH_NOT_GET_ORIGINAL_URL = "AUTHENTICATION_ERROR_OAUTH_NOT_GET_ORIGINAL_URL";
	public static final String AUTHENTICATION_ERROR_JFS_ADD_AUTHHEADER = "AUTHENTICATION_ERROR_JFS_ADD_AUTHHEADER";
	public static final String AUTHENTICATION_ERROR_SSL_NOT_SUPPORT = "AUTHENTICATION_ERROR_SSL_NOT_SUPPORT";
	public static final String AUTHENTICATION_ERROR_RESPONSE_TOO_LARGE = "AUTHENTICATION_ERROR_RESPONSE_TOO_LARGE";
	public static final String AUTHENTICATION_ERROR_RESPONSE_STATUS = "AUTHENTICATION_ERROR_RESPONSE_STATUS";
	public static final String AUTHENTICATION_ERROR_GENERAL = "AUTHENTICATION_ERROR_GENERAL";

	public static final String SCHEDULE_ERROR_MAPGROUP_END_FAILED = "SCHEDULE_ERROR_MAPGROUP_END_FAILED";
	/**
	 * SCHEDULE_ERROR_EMPTY_MAPGROUP and JDBC_UTIL_ERROR_EMPTY_MAPGROUP below are different keys,
	 * so changing one bundle entry leaves the other as it was.
	 */
	public static final String SCHEDULE_ERROR_EMPTY_MAPGROUP = "SCHEDULE_ERROR_EMPTY_MAPGROUP";
	public static final String SCHEDULE_ERROR_CAN_NOT_FIND_MAPGROUP = "SCHEDULE_ERROR_CAN_NOT_FIND_MAPGROUP";
	public static final String SCHEDULE_ERROR_FAILED_WITH_EXCEPTION = "SCHEDULE_ERROR_FAILED_WITH_EXCEPTION";

	/**
	 * Distinct from METHODS_ILLEGAL_PARAMETERS above; the two share a suffix but resolve to
	 * separate bundle entries.
	 */
	public static final String ETL_ERROR_ILLEGAL_PARAMETERS = "ETL_ERROR_ILLEGAL_PARAMETERS";
	public static final String ETL_ERROR_FETCHER_FAILED = "ETL_ERROR_FETCHER_FAILED";
	public static final String ETL_ERROR_CONSUMER_FAILED = "ETL_ERROR_CONSUMER_FAILED";
	public static final String ETL_ERROR_FAILED_RESOURCES = "ETL_ERROR_FAILED_RESOURCES";
	public static final String ETL_ERROR_FAILED_UPDATE_MODIFIEDSINCE = "ETL_ERROR_FAILED_UPDATE_MODIFIEDSINCE";
	public static final String ETL_ERROR_TASK_STATUS = "ETL_ERROR_TASK_STATUS";
	public static final String ETL_ERROR_SQLTASK_FAILED = "ETL_ERROR_SQLTASK_FAILED";
	public static final String ETL_ERROR_SQLTASK_SQLEXECUTION_FAILED = "ETL_ERROR_SQLTASK_SQLEXECUTION_FAILED";

	/**
	 * The ETL_SUBTASK prefix is separate from ETL_ERROR, so a search for ETL_ERROR will not list
	 * these two keys.
	 */
	public static final String ETL_SUBTASK_ERROR_FAILED = "ETL_SUBTASK_ERROR_FAILED";
	public static final String ETL_SUBTASK_ERROR_FAILED_RESOURCE = "ETL_SUBTASK_ERROR_FAILED_RESOURCE";

	public static final String SAXHANDLER_ERROR_OFFER_TIMEOUT = "SAXHANDLER_ERROR_OFFER_TIMEOUT";

	public static final String XML_UTIL_ERROR_RELATED_JTS_NONEXISTANT = "XML_UTIL_ERROR_RELATED_JTS_NONEXISTANT";

	/**
	 * FETCHER_ERROR and DBFETCHER_ERROR are separate prefixes; a search for FETCHER_ERROR also
	 * matches the DBFETCHER keys, since that text is contained in them.
	 */
	public static final String FETCHER_ERROR_INPUTSTREAM_NOT_NULL = "FETCHER_ERROR_INPUTSTREAM_NOT_NULL";
	public static final String DBFETCHER_ERROR_ONLY_SUPPORT_DBRG = "DBFETCHER_ERROR_ONLY_SUPPORT_DBRG";
	public static final String DBFETCHER_ERROR_RESOURCE_STATEMENT_ISNULL = "DBFETCHER_ERROR_RESOURCE_STATEMENT_ISNULL";
	public static final String DBFETCHER_ERROR_RESOURCE_STATEMENT_NOCOLUMNS = "DBFETCHER_ERROR_RESOURCE_STATEMENT_NOCOLUMNS";
	public static final String DBFETCHER_ERROR_RESOURCE_EXECUTE_STATEMENT = "DBFETCHER_ERROR_RESOURCE_EXECUTE_STATEMENT";
	public static final String DBFETCHER_ERROR_RESOURCE_GETSTRING = "DBFETCHER_ERROR_RESOURCE_GETSTRING";

	/**
	 * Keep NONEXISTANT as spelled in these CONNECTIONPOOL values, since the bundle entries are
	 * matched on the literal text.
	 */
	public static final String CONNECTIONPOOL_ERROR_CAN_NOT_CREATE = "CONNECTIONPOOL_ERROR_CAN_NOT_CREATE";
	public static final String CONNECTIONPOOL_ERROR_CAN_NOT_SET_AUTOCOMMIT = "CONNECTIONPOOL_ERROR_CAN_NOT_SET_AUTOCOMMIT";
	public static final String CONNECTIONPOOL_ERROR_CAN_NOT_CLOSE = "CONNECTIONPOOL_ERROR_CAN_NOT_CLOSE";
	public static final String CONNECTIONPOOL_ERROR_POOL_IS_FULL = "CONNECTIONPOOL_ERROR_POOL_IS_FULL";
	public static final String CONNECTIONPOOL_ERROR_CONNECTION_NONEXISTANT = "CONNECTIONPOOL_ERROR_CONNECTION_NONEXISTANT";
	public static final String CONNECTIONPOOL_ERROR_CONNECTION_URL_EMPTY = "CONNECTIONPOOL_ERROR_CONNECTION_URL_EMPTY";

	/**
	 * The JDBC_UTIL_ERROR keys share one prefix; each name ends with the step it refers to, such
	 * as GET_METADATA or CLOSE_STATEMENT.
	 */
	public static final String JDBC_UTIL_ERROR_GET_METADATA = "JDBC_UTIL_ERROR_GET_METADATA";
	public static final String JDBC_UTIL_ERROR_COLUMN_NOT_EXIST = "JDBC_UTIL_ERROR_COLUMN_NOT_EXIST";
	public static final String JDBC_UTIL_ERROR_VALIDATE_METADATA = "JDBC_UTIL_ERROR_VALIDATE_METADATA";
	public static final String JDBC_UTIL_ERROR_EMPTY_MAPGROUP = "JDBC_UTIL_ERROR_EMPTY_MAPGROUP";
	public static final String JDBC_UTIL_ERROR_EXECUTE_STATEMENT = "JDBC_UTIL_ERROR_EXECUTE_STATEMENT";
	public static final String JDBC_UTIL_ERROR_CLOSE_STATEMENT = "JDBC_UTIL_ERROR_CLOSE_STATEMENT";
	public static final String JDBC_UTIL_ERROR_CLEAR_PARAMETERS = "JDBC_UTIL_ERROR_CLEAR_PARAMETERS";

	/**
	 * The CONSUMER_ERROR keys include the GENERATE_INSERTSTMT_EMPTY and GENERATE_UPDATESTMT_EMPTY
	 * pair, which differ only by INSERT and UPDATE.
	 */
	public static final String CONSUMER_ERROR_PROCESS_RESOURCE = "CONSUMER_ERROR_PROCESS_RESOURCE";
	public static final String CONSUMER_ERROR_NO_TABLES = "CONSUMER_ERROR_NO_TABLES";
	public static final String CONSUMER_ERROR_GET_REAL_VALUE = "CONSUMER_ERROR_GET_REAL_VALUE";
	public static final String CONSUMER_ERROR_INSERT_STATEMENT = "CONSUMER_ERROR_INSERT_STATEMENT";
	public static final String CONSUMER_ERROR_UPDATE_STATEMENT = "CONSUMER_ERROR_UPDATE_STATEMENT";
	public static final String CONSUMER_ERROR_SET_PARAMETER = "CONSUMER_ERROR_SET_PARAMETER";
	public static final String CONSUMER_ERROR_EXECUTE_STATEMENT = "CONSUMER_ERROR_EXECUTE_STATEMENT";
	public static final String CONSUMER_ERROR_INSERT_PLACEHOLDER_STATEMENT = "CONSUMER_ERROR_INSERT_PLACEHOLDER_STATEMENT";
	public static final String CONSUMER_ERROR_DELIVERYKEY_EXIST = "CONSUMER_ERROR_DELIVERYKEY_EXIST";
	public static final String CONSUMER_ERROR_SELECTEDCOLUMNS_EXIST = "CONSUMER_ERROR_SELECTEDCOLUMNS_EXIST";
	public static final String CONSUMER_ERROR_NULL_PREPAREDSTATEMENT = "CONSUMER_ERROR_NULL_PREPAREDSTATEMENT";
	public static final String CONSUMER_ERROR_EXECUTE_BATCH = "CONSUMER_ERROR_EXECUTE_BATCH";
	public static final String CONSUMER_ERROR_GENERATE_INSERTSTMT_EMPTY = "CONSUMER_ERROR_GENERATE_INSERTSTMT_EMPTY";
	public static final String CONSUMER_ERROR_GENERATE_UPDATESTMT_EMPTY = "CONSUMER_ERROR_GENERATE_UPDATESTMT_EMPTY";

	/**
	 * The RESOURCEGROUP_UTIL_ERROR keys separate base, added, updated and deleted groups, so
	 * BASERG_NULL and UPDATEDBASERG_NULL are distinct entries.
	 */
	public static final String RESOURCEGROUP_UTIL_ERROR_BASERG_NULL = "RESOURCEGROUP_UTIL_ERROR_BASERG_NULL";
	public static final String RESOURCEGROUP_UTIL_ERROR_UPDATEDBASERG_NULL = "RESOURCEGROUP_UTIL_ERROR_UPDATEDBASERG_NULL";
	public static final String RESOURCEGROUP_UTIL_ERROR_ADDEDRG_EXISTS = "RESOURCEGROUP_UTIL_ERROR_ADDEDRG_EXISTS";
	public static final String RESOURCEGROUP_UTIL_ERROR_UPDATEDRG_NOEXISTANT = "RESOURCEGROUP_UTIL_ERROR_UPDATEDRG_NOEXISTANT";
	/**
	 * This value and RESOURCEGROUP_UTIL_HTTP_CODE leave out the ERROR part that the neighbouring
	 * keys carry, so a search for RESOURCEGROUP_UTIL_ERROR will not find them.
	 */
	public static final String RESOURCEGROUP_UTIL_TEST_CONNECTION_FAILED = "RESOURCEGROUP_UTIL_TEST_CONNECTION_FAILED";
	public static final String RESOURCEGROUP_UTIL_ERROR_DELETEDRG_NOEXISTANT = "RESOURCEGROUP_UTIL_ERROR_DELETEDRG_NOEXISTANT";
	public static final String RESOURCEGROUP_UTIL_ERROR_WRONG_DB_TYPE = "RESOURCEGROUP_UTIL_ERROR_WRONG_DB_TYPE";
	public static final String RESOURCEGROUP_UTIL_HTTP_CODE = "RESOURCEGROUP_UTIL_HTTP_CODE";
}
