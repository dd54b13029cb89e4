package com.ibm.rational.datacollection.service.internal.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rational.datacollection.common.constants.XmlConstants;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.internal.AppFrontFact;
import com.ibm.rational.datacollection.common.model.JobStatus;
import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.storage.ETLStatusStorage;
import com.ibm.rational.datacollection.etl.tasks.ScheduleTask;
import com.ibm.rational.datacollection.etl.utils.DCSThreadUtil;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.etl.utils.ResourceGroupUtil;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.ITaskStatusListener;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.mapping.MappingParser;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.RDFUtil;
import com.ibm.rational.datacollection.model.vocabulary.Common;
import com.ibm.rational.datacollection.model.vocabulary.DataCollectionService;
import com.ibm.rational.datacollection.service.IHttpClient;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.app.util.ErrorUtils;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Utility to help create http connections and handle their responses
 */
public class JfsClient {

private static final Log logger = LogFactory.getLog(JfsClient.class);
private static final int SCHEDDULE_INIT_PAUSE_TIME = 5000; // 5 seconds

protected IHttpClient httpClient;
protected RootServicesUtil rootServicesUtil;
private HttpServletRequest request;
private HttpServletResponse response;
private URIConverter uriConverter;
private AbstractDataCollectionService serviceContext;

/**
 * Return the HTTP servlet request
 * @return
 */
public HttpServletRequest getRequest() {
    return request;
}

/**
 * Return the HTTP servlet response
 * @return
 */
public HttpServletResponse getResponse() {
    return response;
}

/**
 * Return the URIConverter
 * @return
 */
public URIConverter getURIConverter() {
    return uriConverter;
}

/*
 * flag for whether DCS has initialized (default = false, set to true at end of initialize method)
 */
private static AtomicBoolean initialized = new AtomicBoolean(false);
private static AtomicBoolean initializing = new AtomicBoolean(false);
private static final Object initialize_lock = new Object();


/*
 * variables for determining if database type or connection string is changed
 */
private static DBType lastDwDbType = null;
private static String lastDwJdbcStr = null;
private static String lastDccDbType = null;
private static String lastDccJdbcStr = null;

private static final Set<String> exludedHeaders = new HashSet<String>(Arrays.asList(
	    "age", 
	    "connection", 
	    "keep-alive", 
	    "proxy-authenticate", 
	    "proxy-authorization", 
	    "te", 
	    "trailer", 
	    "transfer-encoding", 
	    "upgrade"));

public JfsClient(HttpServletRequest request, HttpServletResponse response, AbstractDataCollectionService context) throws GeneralException {
	uriConverter = URIConverter.getInstance(request, context);
	serviceContext =context;
	
    this.request = request;
    this.response = response;
    
    //encapsulate an user authorization
    if (!request.isUserInRole("JazzAdmins")) {
		throw new ServiceException("JFSCLIENT_ERROR_NOT_IN_ADMIN_GRP");
	}
    String userId = request.getUserPrincipal().getName();
    if (userId != null) {
    	 httpClient = new OAuthEnabledHttpClient(userId, context);
    	  rootServicesUtil = getLocalRootServicesUtil(context, getLocale());
        
    }
   
    initAppFrontFactForBackend(context, getLocale());
 
    initialize(false);    
}

public JfsClient(AbstractDataCollectionService context, boolean fromSetup) throws GeneralException {
	httpClient =new OAuthEnabledHttpClient("ADMIN", context);
	rootServicesUtil = getLocalRootServicesUtil(context, getLocale());
	serviceContext =context;
	uriConverter = URIConverter.getInstance(context, true,getLocale());
	
	initAppFrontFactForBackend(context, getLocale());
	
    initialize(fromSetup);
}

public HttpResponse send(HttpUriRequest request) throws HttpException, IOException{
	return httpClient.send(request);
}

public static RootServicesUtil getLocalRootServicesUtil(AbstractService context, Locale locale) throws GeneralException {
    IServerDescriptionService descriptionService = (IServerDescriptionService) context.getService(IServerDescriptionService.class);
    String publicUriRoot = descriptionService.getPublicUriRoot();
    if (publicUriRoot == null) {
    	publicUriRoot = getTeamRepositoryURL(context);
    }
    if (publicUriRoot == null) {
        throw  new ServiceException("JFSCLIENT_ERROR_UNDEFINED_ROOT_URI");
    }
    URL url;
    try {
        url = new URL(publicUriRoot);
        
        int logicalPort = url.getPort();
        if (logicalPort == -1) {
            logicalPort = (url.getProtocol().equalsIgnoreCase("http")) ? 80 : 443;
        }
        return getLocalRootServicesUtil(url.getProtocol(), url.getHost(), logicalPort, new HttpHost(url.getHost(), logicalPort, url.getProtocol()), url.getPath(), locale);
    } catch (MalformedURLException e) {
		throw new ServiceException(e);
    }
}

public static String getTeamRepositoryURL(AbstractService context) {
    String repositoryURL = context.getPublicRepositoryURL();
    repositoryURL = repositoryURL.replace("/jazz/secure", "/jazz");
    repositoryURL = repositoryURL.replace("/jazz/team", "/jazz");
    if (repositoryURL.endsWith("/")) {
        repositoryURL = repositoryURL.substring(0, repositoryURL.length() - 1);
    }
    return repositoryURL;
}

public String getTeamRepositoryURL() {
	return getTeamRepositoryURL(serviceContext);
}
/**
 * Return a RootServicesUtil for the local Team Server
 * @param scheme The local URI protocol scheme: "http" or "https"
 * @param localServer The local server name or IP address
 * @param localPort The local host port
 * @param contextPath The context path
 * @return
 */
public static RootServicesUtil getLocalRootServicesUtil(String scheme, String localServer, int localPort, HttpHost logicalHost, String contextPath, Locale locale) throws ServiceException{
	String localRootServices = getUrlRoot(scheme, localServer, localPort);
	localRootServices += contextPath;
	localRootServices += "/rootservices";
	
    RootServicesUtil rsu = RootServicesUtil.instance(localRootServices, logicalHost);
    if (rsu.getStorageService() == null) {
        throw  new ServiceException("JFSCLIENT_ERROR_NO_ROOT_SERVICES");
    }
    return rsu;
}

public RootServicesUtil getRootServicesUtil() {
	return rootServicesUtil;
}


/**
 * Returns the URI root, e.g. "https://example.com:9443"
 * @param scheme The URL protocol scheme: "http" or "https"
 * @param host The host name or IP address
 * @param port The host port number or -1 if no port number is specified
 * @return
 */
public static String getUrlRoot(String scheme, String host, int port){
    StringBuilder sb = new StringBuilder(scheme).append("://").append(host);
    if (port != -1) {
        sb.append(":").append(port);
    }
    return sb.toString();
}

/**
 * Return a RootServicesUtil for either the local server or the Jazz Team Server
 * @param context
 * @param useLocal
 * @return
 * @throws GeneralException
 */
public static RootServicesUtil getRootServicesUtil(AbstractService context, boolean useLocal, Locale locale) throws GeneralException {
    return (useLocal) ? getLocalRootServicesUtil(context, locale) : getJtsRootServicesUtil(context, locale);
}

private static RootServicesUtil getJtsRootServicesUtil(AbstractService context,Locale locale) throws ServiceException {
	IServerDescriptionService descriptionService = (IServerDescriptionService) context.getService(IServerDescriptionService.class);
    String jazzTeamServerURI = descriptionService.getJazzTeamServerURI();
    if (jazzTeamServerURI == null) {
        throw  new ServiceException("JFSCLIENT_ERROR_NO_JTS_URI");
    }
    if (jazzTeamServerURI.endsWith("/")) {
        jazzTeamServerURI = jazzTeamServerURI.substring(0, jazzTeamServerURI.length() - 1);
    }
    String rootServicesUrl = jazzTeamServerURI + "/rootservices";
    RootServicesUtil rsu = RootServicesUtil.instance(rootServicesUrl);
    if (rsu.getStorageService() == null) {
        throw  new ServiceException("JFSCLIENT_ERROR_CANT_LOCATE_STORAGE", rootServicesUrl);
    }
    return rsu;
}

/**
 * Returns true once the JFS Client initialization has completed successfully,
 * false while it is still running or if it has not finished
 * @return Whether the JFS Client is initialized
 */
public static boolean isInitialized(){
	return initialized.get();
}

private void initDiscoveryServiceUri() {
	IServerDescriptionService descriptionService = (IServerDescriptionService)serviceContext.getService(IServerDescriptionService.class);
	String jazzTeamServerDiscoveryServiceURI = descriptionService.getJazzTeamServerDiscoveryService();
	Discovery.setDiscoveryServiceUriForAppGroup(jazzTeamServerDiscoveryServiceURI);
}
 
private void initAppFrontFactForBackend(AbstractDataCollectionService context, Locale locale) throws ServiceException {
    IServerDescriptionService descriptionService = (IServerDescriptionService) context.getService(IServerDescriptionService.class);
    String publicUriRoot = descriptionService.getPublicUriRoot();
    if (publicUriRoot == null) {
    	publicUriRoot = getTeamRepositoryURL(context);
    }
    if (publicUriRoot == null) {
        throw  new ServiceException("JFSCLIENT_ERROR_UNDEFINED_ROOT_URI");
    }
  
    AppFrontFact.init(publicUriRoot);
}

/**
 * initialize storage (create storage areas & create / update predefined mapping resources 
 * and pause for SCHEDDULE_INIT_PAUSE_TIME after storage initialization
 *    - this is because the schedule storage area needs time to initialize before schedule 
 *      can be added to it
 * @param fromSetup - boolean for whether this is called from setup
 * @throws GeneralException
 */
private void initialize(boolean fromSetup) throws GeneralException {
	// The check runs before the lock, so a second caller fails fast with a still-initializing
	// error instead of blocking until the first initialization ends.
	if(initializing.get()) {
		throw new ServiceException("JFSCLIENT_ERROR_STILL_INIT");
	}
	
	// Everything below runs under one class-wide lock, so the static "last" database values and
	// the initialized flag are read and written by one thread at a time.
	synchronized (initialize_lock)
	{
		//get all required configuration info
		boolean initializedProp = serviceContext.fetchInitialziedConfigurationPropertyValue();
		
		// Fetching again here means the data warehouse type and connection string compared below
		// come from the file as it is now, not from an earlier read.
		Config.fetchConfiguration(); // need to fetch all configuration properties from the actual configuration file
		DBType dwDbType = Config.getDbType();
		String dwJdbcStr = Config.getConnectionString();
		String dccDbType = serviceContext.getDbVendor();
	    String dccJdbcStr = serviceContext.getConnectionString();
	    boolean dccDbTypeChanged = false;
        boolean dccDbChanged = false;
        boolean dwDbTypeChanged = false;
        boolean dwDbChanged = false;
		
		// Only a setup call compares the DCC database values with the last ones seen. The first
		// setup call always counts them as changed, because the last values start as null and
		// equals(null) is false.
		if(fromSetup)
		{
			//determine if database type or connection string is changed
			//then update lastTypes and lastJdbcStr to determine
			//if DCS storage and MapGroupStorage need to be reinitialized
			if(!dccDbType.equals(lastDccDbType))
			{
				dccDbTypeChanged = true;
				lastDccDbType = dccDbType;
				logger.info("DCC database type is changed");
			}
			if(!dccJdbcStr.equals(lastDccJdbcStr))
			{
				dccDbChanged = true;
				lastDccJdbcStr = dccJdbcStr;
				logger.info("DCC database url is changed");
			}
			if(!dwDbType.equals(lastDwDbType))
			{
				dwDbTypeChanged = true;
				lastDwDbType = dwDbType;
				logger.info("DCC data warehouse type is changed");
			}
			if(!dwJdbcStr.equals(lastDwJdbcStr))
			{
				dwDbChanged = true;
				lastDwJdbcStr = dwJdbcStr;
				logger.info("DCC data warehouse url is changed");
			}
		}
		else //not called from setup:
		{
		    // Outside setup the DCC values are recorded but never flagged as changed, so a later
		    // setup call compares against them.
		    lastDccDbType = dccDbType;
		    lastDccJdbcStr = dccJdbcStr;

			//not called from setup, so set default values
			if(lastDwDbType!=null)
			{
				if(!dwDbType.equals(lastDwDbType))
				{
					dwDbTypeChanged = true;
					lastDwDbType = dwDbType;
					logger.info("DCC data warehouse type is changed");
				}
			}
			else
				lastDwDbType = dwDbType;
			
			if(lastDwJdbcStr!=null)
			{
				if(!dwJdbcStr.equals(lastDwJdbcStr))
				{
					dwDbChanged = true;
					lastDwJdbcStr = dwJdbcStr;
					logger.info("DCC data warehouse url is changed");
				}
			}
			else
				lastDwJdbcStr = dwJdbcStr;
		}

		// Any of these conditions forces a full initialization again, even if an earlier call
		// already set initialized to true.
		if (!initializedProp || dccDbTypeChanged  || dccDbChanged || dwDbTypeChanged || dwDbChanged || !MapGroupStorage.isInitialized()) {
			//if initialize prop is false, one of numbers has changed, or storage is not initialized
			//then update initialized to false
			initialized.set(false);
		}
		
		// initialize if needed
        if(!initialized.get()) 
        {
        	// While this flag is set, new JfsClient instances and updateETLMappings throw
        	// JFSCLIENT_ERROR_STILL_INIT.
        	initializing.set(true);
  	        try {
		    	//init discovery service URI
		        initDiscoveryServiceUri();
		        
		        String lastModified = null;
				
				StorageInitializer storageInitializer = new StorageInitializer(this);
				// The storage areas are rebuilt only when the DCC database or the initialized
				// property calls for it, or when storage is missing. A warehouse-only change skips
				// this block and only reloads the mappings below.
				if(!initializedProp || dccDbTypeChanged || dccDbChanged ||
						!storageInitializer.areStorageAreasCreated() || 
						!storageInitializer.arePredefinedDataCollectionsInitialized())
				{
					//if initialize prop is false or any of number changed,
					//or storages are not created or not initialized
					//then reinitialize storageInitializer
					logger.info("Initializing storage.");
					lastModified = storageInitializer.initialize();
					
					//to avoid issues in creating a schedule:
					//pause before adding pre-defined DCs to storage
					try {
						// The thread sleeps 5000 ms between creating the storage areas and adding
						// the predefined data collections, so the schedule area has time to
						// initialize. If the sleep is interrupted, the error is logged and the
						// steps continue.
						Thread.sleep(SCHEDDULE_INIT_PAUSE_TIME);
					} catch (InterruptedException e1) {
						logger.error(e1.getMessage(), e1);
					}
					storageInitializer.createPredefinedDataCollections();
				}
				
				// The property is written on a separate thread, so this method does not wait for
				// it, and a failure to write it is only logged.
				if (!initializedProp) {
					//only update the configuration properties if initialized prop is false
					//that is, the first time DCS initializes
						Runnable updateProperties = new Runnable() {
							public void run() {
								try {
									logger.info("Updating configuration properties.");
									updateInitializedConfigurationProperty();
								} catch (TeamRepositoryException e) {
									logger.error(e.getMessage(), e);
								}
							}
						};
						// Saving configuration properties may trigger OSGI bundle resolution,
						// which is not allowed while DCS is starting,
						// therefore this operation runs in another thread
				   new Thread(updateProperties).start();
				}
				
		        logger.info("Initializing ETL mappings.");
		        initMappingParser(lastModified);
				
				logger.info("JFS Client initialization is done.");
				// This is only reached if every step succeeds. A NumberFormatException,
				// JfsException or IOException is logged and leaves initialized false, so the next
				// construction tries again. Any other GeneralException propagates, and finally
				// still clears initializing.
				initialized.set(true);
				
				
			} catch (NumberFormatException e) {
				logger.error(e);
			} catch (JfsException e) {
				logger.error(e);
			} catch (IOException e) {
				logger.error(e);
			}finally{
				initializing.set(false);
			}
        }//initializing
	}//sync
}

/*
 * This method is called during initialization - in JFSClient constructor
 */
private void initMappingParser(String lastModified) throws GeneralException{
	logger.info("Initializing mapping parser.");
	// lastModified is null unless storage was just initialized above.
	List<String> resources = QueryHelper.queryAllMappingResourceCollection(this, lastModified);
    Exporter exporter = new Exporter(this, resources);
	try {
	  MappingUtil mappings = exporter.updateMappings();
	  Config config = Config.getInstance();
	  config.addMapping(mappings);
	  // update mapGroups and mapping model at start up
	  initETLMappings(true, true);
	} catch (Exception e) {
	  throw new ServiceException(e);
	}
}

/**
 * Update mapGroups, baseResourceGroups, resourceGroups, and predefined columns
 * from mapping resource collection in storage
 * @param updateMapGroup
 * @param updateETLModel
 * @throws TeamRepositoryException
 * @throws GeneralException
 */
public static void updateETLMappings(Boolean updateMapGroup, Boolean updateETLModel) throws TeamRepositoryException, GeneralException
{
	//if initialization is running, do not allow a mapping update to be started
	if(initializing.get()) {
		throw new ServiceException("JFSCLIENT_ERROR_STILL_INIT");
	}
	
        initETLMappings(updateMapGroup, updateETLModel);
}


/*
 * This method is called from updateETLMappings and initMappingParser
 */
private static void initETLMappings(Boolean updateMapGroup, Boolean updateETLModel) throws TeamRepositoryException, GeneralException
{
    try {
	Config.fetchConfiguration();
	Config config = Config.getInstance();
        String mappingContent = config.getMapping().getAllMappingResources();
        Model model = RDFUtil.getModel(new StringReader(mappingContent));

        if (updateMapGroup){
           List<Model> models = RDFUtil.getMapGroupsFromModel(model);
           for (Model m : models) {
                ResIterator resIt = m.listResourcesWithProperty(Common.DCTERMS_TITLE_PROP);
                // This assumes every map group model holds at least one resource with a title. If
                // one does not, next() throws, and the exception is rethrown as a
                // TeamRepositoryException.
                Resource resource = resIt.next();
                String title = ""; 
          
                String enabled = "false";
                Statement stmt = resource.getProperty(Common.DCTERMS_TITLE_PROP);
                if(stmt != null)
                        title  =stmt.getObject().toString();
                stmt = resource.getProperty(DataCollectionService.DCS_ENABLED_PROP);
                if(stmt != null)
                        enabled = stmt.getObject().toString();
                String mapGroupId = resource.toString();
                // The id is the part of the resource URI after the last slash. For example,
                // ".../mapGroup/abc" gives "abc".
                mapGroupId = mapGroupId.substring(mapGroupId.lastIndexOf("/") + 1);
                Config.MapGroup preStatus = config.getJobStatus().get(mapGroupId);
                // In case map groups in configuration file have been changed and map group names in map group storage 
                // (from mapping store) are still not changed at all, just update the title of the corresponding mapping group
                if(preStatus != null){
                        preStatus.setTitle(title);
                        // Boolean.parseBoolean gives false for anything other than "true" in any
                        // case, including when the property is missing.
                        preStatus.setEnabled(Boolean.parseBoolean(enabled));
                }
                else
                {
                        Config.MapGroup status = new Config.MapGroup(title, JobStatus.idle, Boolean.parseBoolean(enabled));
                        config.getJobStatus().put(mapGroupId, status);
                }
            }
        }
        if(updateETLModel){
        	MappingParser.parseRDFToMapGroupMap(model, Config.getDbType());
        	JDBCUtil.setColumnMappings(Config.getDbType(), Config.getConnectionString());
		    ResourceGroupUtil.setRepoItemIDs();
        }
    } catch (Exception e) {
		// A GeneralException passes through unchanged. Any other exception is wrapped in a
		// TeamRepositoryException.
		if (e instanceof GeneralException) {
	        throw (GeneralException) e;
		} else {
			throw new TeamRepositoryException(e);
		}
    }
}

/**
 * Each resource group is handled once, even if it belongs to several of the given map groups. A
 * delta group with no modifiedSince is synced from the database. A full group, or one that has a
 * modifiedSince, is written to the database, reset to delta in memory, and then has its storage
 * resource rewritten with loadType "D" and no modifiedSince.
 */
private void updateLoadTypeStatus(List<String> mapGroups) throws GeneralException {
	Set<ResourceGroup> resourceGroups = new HashSet<ResourceGroup>();
	for(String mapgroupId : mapGroups){
	    MapGroup group = MapGroupStorage.getMapGroup(mapgroupId);
	    for (BaseResourceGroup brg : group.getBaseResourceGroups()) {
	    	resourceGroups.addAll(brg.getResourceGroups());
	    }
	}
	for(ResourceGroup rg : resourceGroups){
		String loadType = rg.getLoadType();
		String modifiedSince = rg.getModifiedSince();
		if("D".equals(loadType) && modifiedSince == null){
			JDBCUtil.syncResourceGroupModifiedSince(Config.getDbType(), Config.getConnectionString(), mapGroups, rg);
		}else if (modifiedSince != null || "F".equals(loadType)) {
			try {
				JDBCUtil.updateResourceGroupModifiedSince(Config.getDbType(), Config.getConnectionString(), rg.getName(), modifiedSince, loadType);
				rg.setModifiedSince(null);
				rg.setLoadType("D");
				JfsClient jfsClient = null;
                HttpResponse response = null;
                String rdfStr = null;
				String resourceUrl = getStorageResourceUrl("com.ibm.rational.datacollection.resourceGroup/" + rg.getName());
	            jfsClient = new JfsClient(serviceContext, false);
	            try {
	                HttpGet get = new HttpGet(resourceUrl);
	                get.setHeader("Accept", "*/*");
					response = jfsClient.send(get);
					rdfStr = EntityUtils.toString(response.getEntity(), "UTF-8");
	            
	            } finally {
					jfsClient.finalizeResponse(response);
	            }
	            JSONObject json = MappingUtil.convertRDFReader2JSONObject(new StringReader(rdfStr));
		        JSONObject mainObj = MappingUtil.getResourceMainJSONObject(json);
	            JSONArray loadTypeArray = (JSONArray) mainObj.get("http://jazz.net/ns/dcs#loadType");
	            // If the resource has no loadType yet, an empty literal slot is added so the next
	            // two lines can fill it in.
	            if(loadTypeArray == null){
	            	loadTypeArray = new JSONArray();
	            	loadTypeArray.add(new JSONObject());
	            	mainObj.put("http://jazz.net/ns/dcs#loadType", loadTypeArray);
	            }
	            loadTypeArray.get(0).put("type", "literal");
	            loadTypeArray.get(0).put("value", "D");
	            JSONArray modifiedSinceArray = (JSONArray) mainObj.get(XmlConstants.DCS_MODIFIEDSINCE);
	            if(modifiedSinceArray != null){
		        	mainObj.remove(XmlConstants.DCS_MODIFIEDSINCE);
	            }
	    		RDFEntity resourceEntity = MappingUtil.convertJSONObject2RDFEntity(json);
	    		rdfStr = EntityUtils.toString(resourceEntity, "UTF-8");
	            try {
					// A null eTag sends If-Match "*", so the update goes ahead whatever the
					// current version of the resource is.
					response = jfsClient.updateResource(resourceUrl, "application/x-turtle", null, resourceEntity, null, null);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						ErrorUtils.handleErrorResponse(response, null);
					}
	            } finally {
					jfsClient.finalizeResponse(response);
	            }
	        } catch (Exception e) {
	        	throw new ETLException(e);
	        }
		}
	}
}

private static final Object executeETLLock = new Object();

/**
 * Marks the requested idle map groups as running and starts one schedule task for them in the
 * background. It returns the ids it started, which may be empty. When checkRunning is true and any
 * map group is not idle, nothing starts and an error is thrown.
 */
public Collection<String> executeETLTask(List<String> mapGroups, boolean checkRunning, boolean
        availableMGOnly)
                throws GeneralException, InterruptedException {
	Config.fetchConfiguration();
	Config config = Config.getInstance();
	Map<String, Config.MapGroup> jobStatus = config.getJobStatus(); 
    final AbstractDataCollectionService context = serviceContext;
    List<String> idleMapGroups = new ArrayList<String>();
    List<String> availableMGs = MapGroupStorage.getAvailableMGs();
	// Checking status and setting it to running happen under one lock, so two concurrent calls can
	// never start the same map group twice.
	synchronized (executeETLLock) {
		if(checkRunning){
		    for(String mapgroupId : jobStatus.keySet()) {
	    	    final Config.MapGroup mapgroup = jobStatus.get(mapgroupId);
		        if(mapgroup.getStatus() != JobStatus.idle) {
		        	throw new ServiceException("JFSCLIENT_ERROR_JOB_ALREADY_RUNNING");
		        }
	        }
		}
        for(String mapgroupId : jobStatus.keySet()){
    	    final Config.MapGroup mapgroup = jobStatus.get(mapgroupId);
    	    // If some of map groups were removed from the map group list in UI but were not removed from the back end
    	    if (mapGroups.contains(mapgroupId) && ((availableMGOnly && ((availableMGs != null && availableMGs.contains(mapgroupId)) && mapgroup.enabled)) || !availableMGOnly)) {
                // Just update the status of map groups   
	    	    if(mapgroup.getStatus() == JobStatus.idle){
	    		    idleMapGroups.add(mapgroupId);
	    		        mapgroup.setStatus(JobStatus.running);  
	    		        // Any earlier status and listener for this map group are removed before
	    		        // the new listener is added, so each run reports its completion once.
	    		        ETLStatusStorage.removeStatusAndListener(mapgroupId, true);
	    		        ETLStatusStorage.addListener(mapgroupId, new ITaskStatusListener() {
	    				    
	    				    @Override
	                        public void taskStart() {
	    				    }    
	    				    
	    				    @Override
	                        public void taskFinish(TaskStatus taskStatus) {
	    				    	JfsClient jfsClient = null;
								try {
									jfsClient = new JfsClient(context, false);
								} catch (GeneralException e) {
									logger.error(e.getMessage(), e);
								}
	    					    // The status is set back to idle before the history post. This way
	    					    // a failure to record the history cannot leave the map group stuck
	    					    // as running.
	    					    mapgroup.setStatus(JobStatus.idle);
	    					    ETLStatusStorage.removeStatusAndListener(taskStatus.getName(), false);
	    					    // Without a client, whose error is logged above, no history is posted.
	    					    if (jfsClient == null) {
	    					    	return;
	    					    }
	    				        JSONObject jsonTaskStatus = getTaskStatusJSON(taskStatus);	
	    				        String storageServiceUrl = jfsClient.getRootServicesUtil().getStorageService();
	    					    String storageAreaUrl = storageServiceUrl + "/" + "com.ibm.rational.datacollection.task";
	    					    HttpPost post = new HttpPost(storageAreaUrl);                                                
	    						String resourceId = EcoreUtil.generateUUID();
	    						post.addHeader("Name", resourceId);
	    						HttpResponse response = null;
	    						try {
	    						    StringEntity resourceEntity = new StringEntity(jsonTaskStatus.toString(true), "application/json", "UTF-8");
	    		    			    post.setEntity(resourceEntity);
	    		    			    response = jfsClient.send(post);
	    		                    int status = response.getStatusLine().getStatusCode();
	    		                    // Storage answers 201 when it creates the record. Any other
	    		                    // code is only logged, and the run is not failed.
	    		                    if (status != HttpStatus.SC_CREATED) {
	    		                    	String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
	    					            logger.error("create job history failed. Code: " + status + ";" + responseStr);
	    		                    }
	    							
	    						} catch (Exception e) {
	    							 GeneralException ge = null;
									try {
										ge = new ServiceException(e);
										if (ge != null)
										logger.error(ge.getMessage(), e);
									} catch (GeneralException e1) {
										logger.error(e1,e);
									}	
	    						}
	    						finally {
	    							jfsClient.finalizeResponse(response);
	    				            }
	    					    }	
	    				    }
	    		        );
	    	    }
            }
        }
	}// Exclusive execution when starting ETL
	if(!idleMapGroups.isEmpty()) {
		//update the loadType property value to "D", and modifiedSince property value to null
		try {
			updateLoadTypeStatus(idleMapGroups);
		} catch (Exception e) {
			// No task or monitor starts, so the map groups marked running above go back to idle.
			for (String mapgroupId : idleMapGroups) {
				jobStatus.get(mapgroupId).setStatus(JobStatus.idle);
			}
			throw e;
		}
		long start = System.nanoTime();
		// Most map groups are handled in single task executor
		ScheduleTask task = new ScheduleTask(idleMapGroups, Config.getDbType(), Config.getConnectionString(), false);
		ThreadPoolExecutor scheduleExcutor = DCSThreadUtil.createThreadPoolExecutor("Schedule", ETLConstants.DEFAULT_ETL_THREADS_SIZE, null);
	    Future<Void> scheduleFuture = scheduleExcutor.submit(task);
	    JobMonitor jobMonitor = new JobMonitor(scheduleFuture, jobStatus, idleMapGroups, scheduleExcutor, start);
	    Thread thread = new Thread(jobMonitor);
	    thread.start();
	}
	// The call returns right after the monitor thread starts. It does not wait for the ETL run to
	// finish.
	return idleMapGroups;
}

/**
 * Polls the schedule future every 500 ms until it is done. Any failure from checkAlive or the
 * sleep cancels the task. When the task ends, every monitored map group is set back to idle, the
 * executor is shut down, and the elapsed time is logged in nanoseconds.
 */
public static class JobMonitor implements Runnable{
	Future<Void> scheduleFuture;
    List<String> mapGroups;
	Map<String, Config.MapGroup> jobStatus;
	ThreadPoolExecutor scheduleExcutor;
	long start = 0;
	public JobMonitor(Future<Void> scheduleFuture, Map<String, Config.MapGroup> jobStatus, List<String> mapGroups, ThreadPoolExecutor scheduleExcutor, long start) {
		this.scheduleFuture = scheduleFuture;
		this.mapGroups = mapGroups;
		this.jobStatus = jobStatus;
		this.scheduleExcutor = scheduleExcutor;
		this.start = start;
	}
	@Override
	public void run() {
		while(!scheduleFuture.isDone()) {
			try {
				DCSThreadUtil.checkAlive(scheduleFuture);
			    Thread.sleep(500L);
			} catch (Exception e) {
	            scheduleFuture.cancel(true);
			}		
	    }
		// Update all the status to idle, as the subsequent create operation in JfsClient could be failed.
		for(String mapgroupId : jobStatus.keySet()) {
		    final Config.MapGroup mapgroup = jobStatus.get(mapgroupId);
		    if(mapGroups.contains(mapgroupId)) {
			    mapgroup.setStatus(JobStatus.idle);
		    }
	    }
        try {
			DCSThreadUtil.shutdownExecutor(scheduleExcutor, ETLConstants.AWAIT_TERMINATION_TIMEOUT, ETLConstants.TOTAL_TERMINATATION_WAIT, "Schedule");
		} catch (InterruptedException e) {
		}
        long  end = System.nanoTime();
    	long cost = end - start;
        logger.info("Total ETL time:" + cost);
	}
}

public static JSONObject getTaskStatusJSON(TaskStatus taskStatus) {
	JSONObject mapGroup = new JSONObject();
	mapGroup.put("name", taskStatus.getName());	
	mapGroup.put("status", taskStatus.getStatusType().toString());
	mapGroup.put("startTime", taskStatus.getStartTime());
	mapGroup.put("endTime", taskStatus.getEndTime());
	mapGroup.put("runningTime",taskStatus.getDurationTime());
	JSONArray resourceGroups = new JSONArray();
    mapGroup.put("resourceGroups", resourceGroups);
    for(TaskStatus resourceStatus : taskStatus.getChildrenStatus()){
        JSONObject resourceGroup = new JSONObject();
    	resourceGroup.put("name", resourceStatus.getName());	
    	resourceGroup.put("status", resourceStatus.getStatusType().toString());
    	resourceGroup.put("startTime", resourceStatus.getStartTime());
    	resourceGroup.put("endTime", resourceStatus.getEndTime());
    	resourceGroup.put("runningTime",resourceStatus.getDurationTime());
    	resourceGroup.put("processedResources", resourceStatus.getProcessedResources());
    	// deliveredRows is the number of updated rows plus the number of inserted rows.
    	resourceGroup.put("deliveredRows", resourceStatus.getUpdatedRows().get()+ resourceStatus.getInsertedRows().get());
    	resourceGroup.put("failedResources", resourceStatus.getFailedResources());
        resourceGroups.add(resourceGroup);
    }
    return mapGroup;
}

public static JSONObject getUnexecutedTaskStatusJSON(Config.MapGroup mp) {
	JSONObject mapGroup = new JSONObject();
	mapGroup.put("name", mp.getTitle());	
	// A map group that has not executed yet is still reported with the Running status type.
	mapGroup.put("status", TaskStatusType.Running.toString());
    return mapGroup;
}

/**
 * Replace the map group and resource group names in the task status with their titles
 * and add their ids.
 * @param statusJSON
 * @return the updated task status
 */
public JSONObject updateTaskStatusNameWithTitle(JSONObject statusJSON) {
    
	String title = (String) statusJSON.get("name");
	if(title != null) {
		MapGroup mg = MapGroupStorage.getMapGroup(title);
	    if(mg != null) {
	    	title = mg.getTitle();
	    	statusJSON.put("name", title);
	    	statusJSON.put("id", mg.getName());
	    } 
    } 
	JSONArray array = (JSONArray)statusJSON.get("resourceGroups");
	if(array !=null){
		Iterator<JSONObject> iterator = array.iterator();
		while(iterator.hasNext()) {
		    JSONObject rgTaskStatus = iterator.next();
		    String name = (String) rgTaskStatus.get("name");
			if(name != null) {
		        ResourceGroup rg = MapGroupStorage.getResourceGroupFromStorage(name);
		        if(rg != null) {
		    	    name = rg.getTitle();
		    	    rgTaskStatus.put("name", name);
		    	    rgTaskStatus.put("id", rg.getName());
		        } else {
                    // A resource group with no match in storage keeps its name, and that name is
                    // also used as its id.
                    rgTaskStatus.put("id", name);
                }
		    }
		}
	    return statusJSON;
	} else
	    return statusJSON;	
}

/**
 * Get the discovery service url
 * @return
 * @throws ServiceException
 */
public String getDiscoveryServiceURL() throws ServiceException{
    String ret = rootServicesUtil.getService("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "discovery");
	if(ret == null)
		throw new ServiceException("JfsClient_ERROR_NoDiscoveryService");
	else
		return ret;
}

/**
 * Builds a storage resource URL from the specified resource name.
 * @param resourceName A partial name identifying the resource in storage — an unqualified resource ID.
 * @return The storage URL for the specified resource.
 */
public  String getStorageResourceUrl(String resourceName) {
	String storageUri = rootServicesUtil.getStorageService();
	return storageUri + "/" + resourceName;
}

public static void updateServletResponse(HttpResponse httpResponse, HttpServletResponse httpServletResponse) throws IOException, HttpException {
	httpServletResponse.setStatus(httpResponse.getStatusLine().getStatusCode());
    Header[] headers = httpResponse.getAllHeaders();
    final int size = estimateHashedCollectionSize(headers.length);
    Set<String> headerNameSet = new HashSet<String>(size);
    for(Header header : headers) {
    	String name = header.getName();
       	// Headers are compared by lower-case name in English locale. Hop-by-hop headers are
       	// dropped because they apply only to the backend connection.
       	if(!exludedHeaders.contains(name.toLowerCase(Locale.ENGLISH))) {
    	    String value = header.getValue();
    	    // Carriage returns and line feeds are removed, so a header value cannot split into
    	    // extra response headers.
    	    value = value.replaceAll("[\n\r]", "");
    	    // Headers might get overwritten by later headers with the same name, prevent that from happening
    	    if (headerNameSet.contains(name) || name.toLowerCase(Locale.ENGLISH).equals("set-cookie")) {
        		httpServletResponse.addHeader(name, value);
    		} else {
    			headerNameSet.add(name);
                httpServletResponse.setHeader(name, value);
    		}
    	}
    }
    HttpEntity entity = httpResponse.getEntity();
    if(entity != null) {
    	OutputStream responseStream = httpServletResponse.getOutputStream();
        entity.writeTo(responseStream);
    }
    // The response is flushed even when there is no entity, so the status and headers are always
    // committed.
    httpServletResponse.flushBuffer();
}

/**
 * 
 * @param capacity
 * @return the initial size for a hashed collection holding capacity entries (capacity*4/3 + 1), or 0
 */
public static int estimateHashedCollectionSize(final int capacity) {
	// A capacity of zero or less gives 0. For example, 3 headers give 3*4/3+1 = 5.
	if (capacity <= 0) {
	    return 0;
	}
    // allows the collection to hold capacity entries at the default load factor of 0.75 without growing
	return capacity * 4 / 3 + 1;
}


/**
 * Clean up any resources associated with the response
 * @param response The response to clean up
 */
public void finalizeResponse(HttpResponse response){
	HttpResponseUtil.finalize(response);
}

/**
 * Update the resource at the given URI with the given content and
 * properties.
 * 
 * @param locationUri the URI of the resource. If
 *            null, an exception will be thrown. 
 * @param contentType the content type of the entity
 * @param securityContext the owning context, added as X-Jazz-Owning-Context header if not empty
 * @param entity request body
 * @param extraHeaders Optionally add additional headers. 
 * @param eTag If the resource already exists, and the passed in etag does not
 *            equal the current etag, then this update fails.
 *            If null, '*' is used.
 * @return The HttpResponse. The caller is responsible for properly releasing it.
 * @throws HttpException
 * @throws IOException
 * @throws JfsHttpException
 * @throws ServiceException
 */
public HttpResponse updateResource(String locationUri, String contentType,
                                         String securityContext, HttpEntity entity,
                                         List< ? extends Header> extraHeaders, 
                                         String eTag) throws HttpException, IOException, JfsHttpException, ServiceException {

    if (locationUri == null) {
        throw new ServiceException("JfsClient_ERROR_NoLocationUri");
    }

    HttpPut request = new HttpPut(prepareURI(locationUri));
    if (eTag == null) {
        eTag = "*";
    }
    // If-Match makes the PUT conditional. "*" only requires that the resource already exists.
    request.addHeader("If-Match", eTag);
    return createOrUpdateResource(request, contentType, securityContext, entity, extraHeaders);
}

private HttpResponse createOrUpdateResource(HttpEntityEnclosingRequestBase request,
                                                  String contentType,
                                                  String securityContext, HttpEntity entity,
                                                  List< ? extends Header> extraHeaders) throws HttpException,
                                   IOException, JfsHttpException {
	if(contentType == null)
		throw new IllegalArgumentException("Argument contentType must not be null");
	if(entity == null)
		throw new IllegalArgumentException("Argument entity must not be null");
    request.addHeader("Content-Type", contentType);
    if (securityContext != null && securityContext.length() > 0) {
        request.addHeader("X-Jazz-Owning-Context", securityContext);
    }
    if (extraHeaders != null) {
    	for(Header header : extraHeaders)
    		request.addHeader(header);
    }
    request.setEntity(entity);
    return httpClient.send(request);
}


public HttpResponse getOrHeadResource(String locationUri, String accept,
        List<? extends Header> headers, HttpConstants.HttpMethod method) throws URISyntaxException, HttpException, IOException, JfsHttpException {
    if (locationUri == null){
    	throw new IllegalArgumentException("Argument location must not be null");
    }
    URI uri = new URI(prepareURI(locationUri));
    HttpUriRequest request = null;
    if (method == HttpConstants.HttpMethod.GET) {
    	request = new HttpGet(uri);
    } else if (method == HttpConstants.HttpMethod.HEAD) {
    	request = new HttpHead(uri);
    } else {
    	throw new IllegalArgumentException("Argument method must be either GET or HEAD");
    }
    if (accept != null) {
        request.addHeader("Accept", accept);
    }
    if (headers != null) {
    	for (Header header :headers) { 
            request.addHeader(header);
         }
    }
    return httpClient.send(request);
}

public HttpResponse deleteResource(String url) throws HttpException, IOException, JfsHttpException {
    // The default If-Match "*" deletes the resource whatever its current version is.
    return deleteResource(url, Collections.singletonMap("If-Match", "*"));
}

public HttpResponse deleteResource(String url, Map<String, String> headers) throws HttpException, IOException, JfsHttpException {
    HttpDelete req = new HttpDelete(prepareURI(url));
	if (headers!=null && !headers.isEmpty()) {
		for(Map.Entry<String, String> entry : headers.entrySet()) {
			// setHeader replaces any header with the same name, so each map key ends up as one
			// header.
			req.setHeader(entry.getKey(), entry.getValue());
		}
	}
    return httpClient.send(req);
}

/**
 * Prepares a URI for an HTTP request. In case the specified URI represents a front side JPI directed at the local server
 * this method converts the URI to an HTTP URL.
 * @param uri A front side URI or an HTTP URL.
 * @return The specified <code>uri</code> unchanged, if it already is an HTTP URL, or the converted HTTP URL otherwise.
 */
protected String prepareURI(String uri) {
	// only local server is used here
	if (uri.startsWith(uriConverter.getStorageBaseURL())) {
		try {
			uri = uriConverter.getMappingService().jpiToUrl(uri);
		} catch (TeamRepositoryException e) {
			// The checked exception is wrapped unchecked because this method's signature declares
			// no exceptions.
			throw new RuntimeException(e);
		}
	}
	return uri;
}

public boolean exists(String url) throws HttpException, IOException, URISyntaxException, JfsHttpException {
    HttpResponse response = getOrHeadResource(url, "*/*", null, HttpConstants.HttpMethod.HEAD);
    int status = response.getStatusLine().getStatusCode();
    // The response is always released, whether the method returns true or false.
    try {
        if (status != HttpStatus.SC_OK) {
            return false;
        }
    } finally {
        finalizeResponse(response);
    }
    return true;
}

/**
 * Return the client's locale
 * @return
 */
public Locale getLocale(){
    if (request != null && request.getLocale() != null){
        return request.getLocale();
    } else {
        return Locale.getDefault();
    }
}


//Supports an optional If-Modified-Since header.
public HttpResponse runSparqlQuery(String queryJPI, String modifiedSince, HttpConstants.HttpMethod method) throws URISyntaxException, HttpException, IOException, JfsHttpException
{
	// -1 means no wait time was given, so the 412 retry loop uses its default of 180 seconds.
	return runSparqlQuery(queryJPI, modifiedSince, method, -1);
}

public HttpResponse runSparqlQuery(String queryJPI, String modifiedSince, HttpConstants.HttpMethod method, int waitTime) throws URISyntaxException, HttpException, IOException, JfsHttpException
{
	// Size -1 is still added to the URL as "size=-1". Only a size of 0 or below, other than -1,
	// leaves the parameter out.
	return runSparqlQuery(queryJPI, -1, modifiedSince, method, waitTime);
}


public HttpResponse runSparqlQuery(String queryJPI, int size, String modifiedSince, HttpConstants.HttpMethod method, int waitTime) throws URISyntaxException, HttpException, IOException, JfsHttpException
{
	List<? extends Header> headers = (modifiedSince != null) ? Collections.singletonList(new BasicHeader("If-Modified-Since", modifiedSince)) : null;
    return runSparqlQuery(queryJPI, size, null, headers, method, waitTime);
}

private HttpResponse sendSparqlQuery(StringBuilder queryUrlSb, String queryJPI, int size,String context, List<? extends Header> headers, HttpConstants.HttpMethod method) throws IOException, URISyntaxException, HttpException {
    String queryUrl;
    // An empty builder means this is the first attempt. The URL is built once and stored in the
    // builder, and every retry reuses it unchanged.
    if (queryUrlSb.length() == 0){
        // For POST the URL ends in a bare "?query", because the query goes in the request body.
        queryUrl = rootServicesUtil.getQueryService() +"?query";

        if (method == HttpConstants.HttpMethod.HEAD || method == HttpConstants.HttpMethod.GET){
            String encodedQuery = URLEncoder.encode(queryJPI, "UTF-8");
            queryUrl += "=" + encodedQuery;
        }
        if(size > 0 || size == -1){
        	queryUrl += "&" + "size" + "=" + size;
        }

        if (context != null) {
            queryUrl += "&" + "context" + "=" + URLEncoder.encode(context, "UTF-8");
        }
    }else{
        queryUrl = queryUrlSb.toString();
    }

    if (method == HttpConstants.HttpMethod.HEAD || method == HttpConstants.HttpMethod.GET){
    	if (queryUrlSb.length()==0)
    	{
    		queryUrlSb.append(queryUrl);
    	}
        return getOrHeadResource(queryUrl, "application/atom+xml", headers, method);
    } else if (method == HttpConstants.HttpMethod.POST){
    	if (queryUrlSb.length()==0)
    	{
    		queryUrlSb.append(queryUrl);
    	}
        HttpPost request = new HttpPost(queryUrl);
        request.addHeader("Content-Type", "application/sparql-query");
        if (headers != null) {
        	for (Header header :headers) { 
                request.addHeader(header);
             }
        }
        request.setEntity(new StringEntity(queryJPI, "UTF-8"));
        return httpClient.send(request);
		
	} else {
		throw new IllegalArgumentException("Invalid request method: " + method);
	}
}

public HttpResponse runSparqlQuery(String queryJPI, int size, String context, List<? extends Header> headers, HttpConstants.HttpMethod method, int timeoutInSec) throws URISyntaxException, HttpException, IOException, JfsHttpException {
	if (queryJPI == null || queryJPI.length() < 1)
		throw new IllegalArgumentException("argument sparql must not be empty");

	StringBuilder queryUrlSb = new StringBuilder();
    // If the query fails with 412 (precondition failed) and an If-Modified-Since header was given,
    // the query is repeated until it no longer fails with 412 or the timeout is reached.

    HttpResponse response = sendSparqlQuery(queryUrlSb, queryJPI, size,context, headers, method);
    int statCode = response.getStatusLine().getStatusCode();
    // A 412 is retried only when an If-Modified-Since header was sent. Without one, the 412
    // response goes back to the caller as it is.
    if(statCode == HttpStatus.SC_PRECONDITION_FAILED){
        String ifModifiedSince = null;
        if (headers != null && !headers.isEmpty()) {
        	for(Header header : headers) {
        		if (header.getName().equals("If-Modified-Since")) {
        			ifModifiedSince = header.getValue();
        			break;
        		}
        	}
        }
        if (ifModifiedSince == null) {
            return response;
        }
        finalizeResponse(response);

		long sleepInterval = 100L;  // ms
		if(timeoutInSec < 0)
			timeoutInSec = 3 * 60; // default timeout in seconds

        // With the default of 180 s and a 100 ms interval, this gives 1800 retries. The last 412
        // response, which is never released, is returned if none succeeds.
        int cnt = (timeoutInSec*1000)/(int)sleepInterval;


        for(int i=0; i<cnt; i++){
            response = sendSparqlQuery(queryUrlSb, queryJPI, size,context, headers, method);
            statCode = response.getStatusLine().getStatusCode();
            if(statCode != HttpStatus.SC_PRECONDITION_FAILED)
                break;

            finalizeResponse(response);
            try {
                Thread.sleep(sleepInterval);
            } catch (InterruptedException e) {
                // stop retrying, and keep the interrupt for the caller
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    return response;
}

/**
 * Storage URLs of the data collection storage areas
 */
public String getBaseResourceGroupStorageURL(){
	return getStorageResourceUrl("com.ibm.rational.datacollection.baseResourceGroup");
}

public String getBaseResourceGroupFrontSideURL() throws ServiceException{
	return uriConverter.toFrontSideURI(getBaseResourceGroupStorageURL());
}

public String getTaskStorageURL(){
	return getStorageResourceUrl("com.ibm.rational.datacollection.task");
}

public String getScheduleStorageURL(){
	return getStorageResourceUrl("com.ibm.rational.datacollection.schedule");
}

public String getTaskFrontSideURL() throws ServiceException{
	return uriConverter.toFrontSideURI(getTaskStorageURL());
}

public String getScheduleFrontSideURL() throws ServiceException{
	return uriConverter.toFrontSideURI(getScheduleStorageURL());
}

public String getResourceGroupStorageURL(){
	return getStorageResourceUrl("com.ibm.rational.datacollection.resourceGroup");
}

public String getMapGroupStorageURL(){
	return getStorageResourceUrl("com.ibm.rational.datacollection.mapGroup");
}

public String getResourceGroupFrontSideURL() throws ServiceException{
	return uriConverter.toFrontSideURI(getResourceGroupStorageURL());
}

public String getMapGroupFrontSideURL() throws ServiceException {

      return uriConverter.toFrontSideURI(getMapGroupStorageURL());
}
/**
 * Sets the "initialized" configuration property to {@code true}.
 * @throws TeamRepositoryException
 */
public void updateInitializedConfigurationProperty() throws TeamRepositoryException
{
	Map<String,String> map = new HashMap<String,String>();
	map.put("initialized", "true");
	updateConfigurationProperties(map);
}
/**
 * Updates the configuration properties according to the specified map.
 * @param props A name value map of the properties to be updated
 * @throws TeamRepositoryException
 */
public void updateConfigurationProperties(Map<String,String> props) throws TeamRepositoryException
{
	ServiceConfigurationUpdate configUpdate = OsgiServicesManager.INSTANCE.createConfigurationUpdate(true);
     	ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfigurationForImplementation(com.ibm.rational.datacollection.service.internal.DataCollectionService.class.getName());
        	for (String key : props.keySet()) {
        		String value = props.get(key);
    		config.addUpdate(configUpdate, key, value);
    	}
    	// All property updates are applied in a single call, after each one has been added.
    	configUpdate.apply();
}

/**
 * @return The latest last modified date text. Either one of them can be null, but not both
 * @precondition - IF both values are not null, then both need to be in RFC2616 format 
 */
public static String getLatestLastModified(String date1, String date2)
{
	if (date1 == null)
	{
		return date2;
	}
	if (date2 == null)
	{
		return date1;
	}
	
	Date d1 = DateUtil.parseTimeRFC2616(date1);
	Date d2 = DateUtil.parseTimeRFC2616(date2);
	// If either date fails to parse, date1 is returned. If both are the same instant, date1 is
	// also returned.
	if (d1 != null && d2 != null && d2.after(d1))
	{
		return date2;
	}
	return date1;
}

public <T> T getService(Class<T> clazz)
{
	return (T) serviceContext.getService(clazz);
}


}
