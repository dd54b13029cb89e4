/*
 * String keys for messages of the data collection service, grouped by the area that raises them.
 * Each constant's value is the same text as its own name, and a lookup matches the value exactly,
 * case and spelling included, so changing a value breaks the link to its message text while
 * renaming only the Java identifier does not. The class holds only static constants and is never
 * instantiated. Some code passes the same text as a literal instead of the constant;
 * AbstractResource.getRequestData does this for the buffer-size key, so such literals must change
 * together with the value here.
 */
package com.ibm.rational.datacollection.service.internal.nls;

/**
 * Holds only static final String fields and no methods, so callers read the fields directly.
 */
public class ServiceMsgKey {
	/**
	 * Key whose text mixes a class-name prefix with an upper-case suffix; it must be kept
	 * character for character.
	 */
	public static final String ImporterResource_INFO_UPLOAD_DONE            = "ImporterResource_INFO_UPLOAD_DONE";

    // RIDataWarehouseService
	
    public static final String RIDW_RESOURCE_SKIP                   = "RIDW_RESOURCE_SKIP"; 
    /**
     * Import key; the _WARN variant below is a separate key with its own text.
     */
    public static final String RIDW_RESOURCE_IMPORT                 = "RIDW_RESOURCE_IMPORT";
    public static final String RIDW_RESOURCE_IMPORT_WARN            = "RIDW_RESOURCE_IMPORT_WARN";

    //JfsClient
    
    public static final String JFSCLIENT_ERROR_CANT_LOCATE_STORAGE  = "JFSCLIENT_ERROR_CANT_LOCATE_STORAGE";
    /**
     * Upper-case JFSCLIENT_ keys form one group; the mixed-case JfsClient_ keys further down are
     * separate keys.
     */
    public static final String JFSCLIENT_ERROR_NOT_IN_ADMIN_GRP     = "JFSCLIENT_ERROR_NOT_IN_ADMIN_GRP";
    public static final String JFSCLIENT_ERROR_STILL_INIT            = "JFSCLIENT_ERROR_STILL_INIT";
    public static final String JFSCLIENT_ERROR_UNDEFINED_ROOT_URI   = "JFSCLIENT_ERROR_UNDEFINED_ROOT_URI";
    public static final String JFSCLIENT_ERROR_NO_ROOT_SERVICES     = "JFSCLIENT_ERROR_NO_ROOT_SERVICES";
    public static final String JFSCLIENT_ERROR_NO_JTS_URI           = "JFSCLIENT_ERROR_NO_JTS_URI";

    /**
     * These two keys keep the mixed-case spelling in their values, so a lookup must use exactly
     * this case.
     */
    public static final String JfsClient_ERROR_NoDiscoveryService  = "JfsClient_ERROR_NoDiscoveryService";
    public static final String JfsClient_ERROR_NoLocationUri       = "JfsClient_ERROR_NoLocationUri";
    public static final String JFSCLIENT_ERROR_JOB_ALREADY_RUNNING  = "JFSCLIENT_ERROR_JOB_ALREADY_RUNNING";
    
    
    //URIConverter
    
    public static final String URIConverter_ERROR_URI_TO_JPI   =  "URIConverter_ERROR_URI_TO_JPI";
    /**
     * The two URIConverter keys differ only in their suffix.
     */
    public static final String URIConverter_ERROR_URI_TO_PUBLIC_URL  = "URIConverter_ERROR_URI_TO_PUBLIC_URL";


    //JFS _ Resources
    
    public static final String AbstractStorageResource_ERROR_JOB_RUNNING   =    "AbstractStorageResource_ERROR_JOB_RUNNING";
    
    //AppGroupDescriptionResource
    
    public static final String AppGroupDescriptionResource_ERROR_PARAMATERS_INCOMPLETE     =   "AppGroupDescriptionResource_ERROR_PARAMATERS_INCOMPLETE";
 

    

    //ResourceGroupResource
    
    public static final String ResourceGroupResource_ERROR_CREATING_CONFLICT  = "ResourceGroupResource_ERROR_CREATING_CONFLICT";
    /**
     * Separate key from the creating-conflict key above, so each can carry its own text.
     */
    public static final String ResourceGroupResource_ERROR_UPDATING_CONFLICT  = "ResourceGroupResource_ERROR_UPDATING_CONFLICT";

    //TaskResource
    
    public static final String TaskResource_Error_ResourceNotFound   =    "TaskResource_Error_ResourceNotFound";

    //ScheduledTask
    public static final String ScheduledTask_ERROR_NotUniqueName =  "ScheduledTask_ERROR_NotUniqueName";
    /**
     * The ScheduledTask keys share one prefix, and each value is its own key.
     */
    public static final String ScheduledTask_ERROR_TaskForNameNotFound    = "ScheduledTask_ERROR_TaskForNameNotFound";
    public static final String ScheduledTask_ERROR_TaskSearchFailed    = "ScheduledTask_ERROR_TaskSearchFailed";
    public static final String ScheduledTask_ERROR_EmptyName       = "ScheduledTask_ERROR_EmptyName";
    public static final String ScheduledTask_ERROR_FailedToCheckNameUniqueness      = "ScheduledTask_ERROR_FailedToCheckNameUniqueness";
    /**
     * The value is written with no space after '=' but is still identical to the constant's name.
     */
    public static final String ScheduledTask_ERROR_TaskWithSameNameExists       ="ScheduledTask_ERROR_TaskWithSameNameExists";
    
    /**
     * Key kept apart from the name-related ScheduledTask keys above.
     */
    public static final String ScheduledTask_ERROR_CannotDeleteInternalResource = "ScheduledTask_ERROR_CannotDeleteInternalResource";

    //AbstractResRest
    
    public static final String AbstractResurce_ERROR_TO_LARGE_TO_Buffer =    "AbstractResurce_ERROR_TO_LARGE_TO_Buffer";
    
    //QueryHelper
    public static final String QueryHelper_ERROR_SPARQL_RESPONSE_NOT_OK = "QueryHelper_ERROR_SPARQL_RESPONSE_NOT_OK";

   
    
    
    /**
     * Key with no group heading; its prefix alone ties it to its area.
     */
    public static final String TaskScheduler_ERROR_TASK_FAILED =    "TaskScheduler_ERROR_TASK_FAILED";
    

    /**
     * The three PropertiesResource keys share one prefix, and each value is distinct.
     */
    public static final String PropertiesResource_ERROR_DISABLE_ETLS_SERVER_ERROR = "PropertiesResource_ERROR_DISABLE_ETLS_SERVER_ERROR";
    public static final String PropertiesResource_ERROR_DISABLE_ETLS = "PropertiesResource_ERROR_DISABLE_ETLS";
    public static final String PropertiesResource_INFO_ETL_DISABLED = "PropertiesResource_INFO_ETL_DISABLED";
     
}
