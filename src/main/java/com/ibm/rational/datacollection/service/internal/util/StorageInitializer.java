/*
 * Sets up the data collection service's storage. initialize() makes sure each storage area in
 * storageAreaDescriptors exists on the storage service, posting a create request for any that are
 * missing. It then imports the Turtle (.ttl) mapping files found in the configured folders and
 * returns the importer's last-modified value. Separate calls create the three predefined scheduled
 * data collections and check whether they, or all storage areas, already exist. Every remote call
 * goes through the JfsClient given to the constructor.
 */
package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.model.utils.MapGroupConstants;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.nls.ServiceMessages;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledDataCollection;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledTaskService;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.resource.entity.StorageAreaEntity;
import com.ibm.team.jfs.app.util.ErrorUtils;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

public class StorageInitializer {
    
    /**
     * Describes one storage area: name is appended to the storage service URL and sent as the Name
     * header, label goes into the request entity, and frontSidePath is appended to the team
     * repository URL to form the front-side URL.
     */
    private static class StorageAreaDescriptor{
        public String name;
        public String label;
        public String frontSidePath;
        public StorageAreaDescriptor(String name, String label, String frontSidePath) {
            super();
            this.name = name;
            this.label = label;
            this.frontSidePath = frontSidePath;
        }
    }
    
    /**
     * These ids are appended to the schedule front-side URL when collections are created, but are
     * passed bare to getScheduledTask when checking for them.
     */
    private static final String ODS_ID = "ods";
    private static final String DATAMART_ID = "data-mart";
    private static final String LICENSES_ID = "licenses";

    /**
     * Thirteen areas, created in this order by initialize and all checked by
     * areStorageAreasCreated. URIConverter's constructor maps the same thirteen names, so an area
     * added here needs a matching addToMaps entry there.
     */
    public static final StorageAreaDescriptor[] storageAreaDescriptors = new StorageAreaDescriptor[] {
            new StorageAreaDescriptor("com.ibm.rational.datacollection.resourceGroup", "Resource Group", "datacollection/resource/resourceGroup"),
            new StorageAreaDescriptor("com.ibm.rational.datacollection.baseResourceGroup", "Basic Resource Group", "datacollection/resource/baseResourceGroup"),
            new StorageAreaDescriptor("com.ibm.rational.datacollection.ODSTableMap", "ODS Table Map", "datacollection/resource/ODSTableMap"),
            new StorageAreaDescriptor("com.ibm.rational.datacollection.mapGroup", "Map Group", "datacollection/resource/mapGroup"),
            new StorageAreaDescriptor("com.ibm.rational.datacollection.tableInfo", "Table Info", "datacollection/resource/tableInfo"),
            new StorageAreaDescriptor("com.ibm.rational.datacollection.DBInfo", "DB Info", "datacollection/resource/DBInfo"),
            new StorageAreaDescriptor("com.ibm.rational.datacollection.task", "Task", "datacollection/resource/task"),
            new StorageAreaDescriptor("com.ibm.rational.datacollection.schedule", "Schedule", "datacollection/resource/schedule"),
            new StorageAreaDescriptor("com.ibm.rational.datacollection.resourceInfo", "Resource Info", "datacollection/resource/resourceInfo"),
            new StorageAreaDescriptor("com.ibm.rational.datacollection.dimensionTableMap", "Dimension Table Map", "datacollection/resource/dimensionTableMap"),
            new StorageAreaDescriptor("com.ibm.rational.datacollection.pureSQL", "Pure SQL", "datacollection/resource/pureSQL"),
            new StorageAreaDescriptor("com.ibm.rational.datacollection.factTableMap", "Fact Table Map", "datacollection/resource/factTableMap"),
            new StorageAreaDescriptor("com.ibm.rational.datacollection.historyTableMap", "History Table Map", "datacollection/resource/historyTableMap"),
            
    };
    
    /**
     * Namespace URIs keyed by their short prefix, filled once by the static block below.
     */
    public static final Map<String, String> MODEL_PREFIX = new HashMap<String, String>();
    
    static
    {
        MODEL_PREFIX.put("rdf" , "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        MODEL_PREFIX.put("dc" ,  "http://purl.org/dc/terms/");
        MODEL_PREFIX.put("dcs" , "http://jazz.net/ns/dcs#");
    }

    protected static final Log logger = LogFactory.getLog(StorageInitializer.class);

    private JfsClient jfsClient;
    public StorageInitializer(JfsClient jfsClient_in)
    {
          this.jfsClient = jfsClient_in;   
    }

    /**
     * Creates every area before importing, so the import starts only after each createStorageArea
     * call has returned. A failure on any area ends the loop and skips the import. Any exception
     * from either stage is wrapped in a ServiceException.
     */
    public String initialize() throws GeneralException
    {
        try{
        for (StorageAreaDescriptor saDesc: storageAreaDescriptors)
        {
                createStorageArea(saDesc);
        }
        return createPredefinedResources();
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }
    /**
     *  Create a storage area with the given name and label if it doesn't already exist.
     * @throws JfsHttpException 
     * @throws IOException 
     * @throws HttpException 
     * @throws URISyntaxException 
     */
    
    protected void createStorageArea(StorageAreaDescriptor storageArea) throws URISyntaxException, HttpException, IOException, JfsHttpException {

        String storageServiceUrl = jfsClient.getRootServicesUtil().getStorageService();
        // For example, the task area resolves to the storage service URL followed by
        // "/com.ibm.rational.datacollection.task".
        String storageAreaUrl = storageServiceUrl + "/" + storageArea.name;
            // The existence check makes repeated initialization skip areas that are already there.
            if(!jfsClient.exists(storageAreaUrl)){
                            
                // For the task area this is the team repository URL followed by
                // "/datacollection/resource/task".
                String frontsideUri = jfsClient.getTeamRepositoryURL() +"/"+ storageArea.frontSidePath;
                // The request goes to the storage service root, not to the area URL; the new
                // area's name travels only in the Name header.
                HttpPost post = new HttpPost(storageServiceUrl);
                post.addHeader("Name", storageArea.name);
                StorageAreaEntity entity = new StorageAreaEntity("UTF-8");
                entity.setLabel(storageArea.label);
                entity.setFrontsideUrl(frontsideUri);
                post.setEntity(entity);
                HttpResponse response = jfsClient.send(post);
                try{
                    int status = response.getStatusLine().getStatusCode();
                    // 201 means the area was made, and 409 is tolerated as explained below.
                    if(status==HttpStatus.SC_CREATED)
                    {
                        logger.debug("Storage namespace created");
                    }
                    else if(status==HttpStatus.SC_CONFLICT)
                    {
                        /*
                             * We can get the conflict here because in another thread other resources of this service can be initialized and cause the same error.
                             * It is safe to just report it (eventually)
                             */
                            logger.debug("Storage namespace got created potentially in another thread");
                    }
                    else
                    {
                        // Any other status, such as a 4xx or 5xx, is handed to ErrorUtils for
                        // error handling.
                        ErrorUtils.handleErrorResponse(response, null);
                    }
                }
                finally{
                       // Runs on every path, including when handleErrorResponse throws, so the
                       // response is always finalized.
                       jfsClient.finalizeResponse(response);
                }
            }
    }
    /**
     * @return last modified
     * @throws TeamRepositoryException 
     * @throws JfsHttpException 
     * @throws HttpException 
     * @throws IOException 
     * @throws URISyntaxException 
    * @throws GeneralException 
     */
    private String createPredefinedResources() throws TeamRepositoryException, JfsHttpException, HttpException, IOException, URISyntaxException, GeneralException
    {
        // A single importer collects TTL files from every config folder, and one doImport call
        // runs after all of them have been added.
        Config config = Config.getInstance();
        Importer importer = new Importer(jfsClient);
        
        for (File f : config.getConfigFolder())
        {
            // When the system property is set, each config folder is scanned directly; otherwise
            // its "mapping" subfolder is scanned, e.g. /x/conf becomes /x/conf/mapping.
            File mappingFolder=System.getProperty("com.ibm.rational.datacollection.configFolder")!=null ? f : new File(f.getAbsolutePath() + File.separator + "mapping");
            // A folder that is absent or is not a directory is skipped without error.
            if (mappingFolder.exists() && mappingFolder.isDirectory())
            {
                File[] mappingFiles=mappingFolder.listFiles(
                        new FilenameFilter(){
                            @Override
                            public boolean accept(File dir, String name) {
                                // A file ending in localRW.ttl is imported only when the RIDW
                                // resource is absent. The check makes a remote call for each such
                                // file, and if that call fails the file is imported anyway.
                                if (name.endsWith("localRW.ttl"))
                                {
                                    // do not do RIDW if already existed
                                    try
                                    {
                                        if (StorageInitializer.this.isRIDWExisted())
                                        {
                                            logger.info(ServiceMessages.getServerString("RIDW_RESOURCE_SKIP"));
                                            return false;
                                        }
                                        logger.info(ServiceMessages.getServerString("RIDW_RESOURCE_IMPORT"));
                                        return true;
                                    }
                                    catch(Exception e)
                                    {
                                        // log the exception and import the RIDW resource
                                        logger.warn(ServiceMessages.getServerString("RIDW_RESOURCE_IMPORT_WARN",e.getClass().getName()));
                                        return true;
                                    }
                                }
                                // Every other file is accepted only if its name ends in ".ttl";
                                // the match is case-sensitive.
                                return name.endsWith(".ttl");
                            }
                        }
                    );
                // Files are added in the order listFiles returns them, and java.io.File does not
                // guarantee any order.
                for (File mappingFile : mappingFiles)
                {
                    importer.addTTL(mappingFile);
                }
            }
        }
        importer.doImport(true);
        // The value returned here becomes the result of initialize().
        return importer.getLastModified();
    }

    /**
     * Checks for the resource named RIDW in the resourceGroup area, i.e. the storage service URL
     * plus "/com.ibm.rational.datacollection.resourceGroup/RIDW".
     */
    private boolean isRIDWExisted() throws JfsHttpException, HttpException, IOException, URISyntaxException
    {
        String storageServiceUrl = jfsClient.getRootServicesUtil().getStorageService();
        String storageAreaUrl = storageServiceUrl + "/" + "com.ibm.rational.datacollection.resourceGroup";  //resource group storage area name
        String resourceUrl = storageAreaUrl + "/" + "RIDW";  //resource name
        return jfsClient.exists(resourceUrl);
    }


    /**
     * Creates the ODS, data-mart and licenses collections in that order. Each id is the schedule
     * front-side URL plus "/" plus the short id, and each collection gets its map groups from
     * MapGroupConstants. No existence check is made here, and an exception from any create stops
     * the collections after it.
     */
    public void createPredefinedDataCollections() throws JfsException, IOException, NumberFormatException, GeneralException
    {
        ScheduledDataCollection sdc_ods = new ScheduledDataCollection();
        sdc_ods.id = jfsClient.getScheduleFrontSideURL() + "/" + ODS_ID;
        sdc_ods.name = "ODS Data Collection";
        sdc_ods.mapGroups = Arrays.asList(MapGroupConstants.ODS_MAPGROUPS); 
        
        ScheduledTaskService.INSTANCE.createScheduledTask(jfsClient,sdc_ods);
        
        ScheduledDataCollection sdc_datamart = new ScheduledDataCollection();
        sdc_datamart.id = jfsClient.getScheduleFrontSideURL() + "/" + DATAMART_ID;
        sdc_datamart.name = "Data-Mart Data Collection";
        sdc_datamart.mapGroups = Arrays.asList(MapGroupConstants.DATAMART_MAPGROUPS); 
        
        ScheduledTaskService.INSTANCE.createScheduledTask(jfsClient,sdc_datamart);

        ScheduledDataCollection sdc_licenses = new ScheduledDataCollection();
        sdc_licenses.id = jfsClient.getScheduleFrontSideURL() + "/" + LICENSES_ID;
        sdc_licenses.name = "Licenses Data Collection";
        sdc_licenses.mapGroups = Arrays.asList(MapGroupConstants.LICENSES_MAPGROUPS);

        ScheduledTaskService.INSTANCE.createScheduledTask(jfsClient,sdc_licenses);
    }
    
    /**
     * Returns true only if all three lookups succeed. Any exception on any lookup, whether
     * not-found or a communication error, yields false rather than propagating.
     */
    public boolean arePredefinedDataCollectionsInitialized() throws JfsException, IOException, NumberFormatException, GeneralException
    {
        try{
            ScheduledTaskService.INSTANCE.getScheduledTask(jfsClient, ODS_ID);
        }
        catch(Exception e)
        {
            return false;
        }
        try{
            ScheduledTaskService.INSTANCE.getScheduledTask(jfsClient, DATAMART_ID);
        }
        catch(Exception e)
        {
            return false;
        }
        try{
            ScheduledTaskService.INSTANCE.getScheduledTask(jfsClient, LICENSES_ID);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * Are storage areas created
     * @return true if all are created
     * @throws GeneralException
     */
    public boolean areStorageAreasCreated() throws GeneralException 
    {
        // Returns false at the first area that does not exist, so later areas are not checked. Any
        // exception from the lookups is wrapped in a ServiceException instead of being treated as
        // "not created".
        try {
            for (StorageAreaDescriptor saDesc: storageAreaDescriptors)
            {
                // The storage service URL is fetched again on each pass, once per descriptor.
                final String storageServiceUrl = jfsClient.getRootServicesUtil().getStorageService();
                final String storageAreaUrl = storageServiceUrl + "/" + saDesc.name;
                if (!jfsClient.exists(storageAreaUrl))
                    return false;
            }
            return true;
        } 
        catch (Exception e) 
        {
            throw new ServiceException(e);
        }
    }
}
