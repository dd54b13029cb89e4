package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts URIs between the public or local front-side form
 * (.../datacollection/resource/<name>/...) and the storage service form (JPI). URIs outside the
 * data collection areas are passed to the JPI mapping service instead.
 */
public class URIConverter{    
    protected static final Log logger = LogFactory.getLog(URIConverter.class);
    

    /**
     * Create an instance using the given request and service context.
     * @param request The HTTP request
     * @param svcContext A service context for logging, message lookup and RTC services
     * @return The constructed converter
     * @throws GeneralException 
     */
    public final static URIConverter getInstance(HttpServletRequest request, AbstractService svcContext) throws GeneralException
    {
        try{
            return new URIConverter(request, svcContext);
        }catch(Exception e){
            ServiceException ge = new ServiceException(e);
            logger.error(ge.getMessage());
            throw ge;
        }
    }

    /**
     * Create an instance using an AbstractService context.
     * @param svcContext A service context for logging, message lookup and RTC services
     * @param local passed on to the root services lookup
     * @param locale the locale for the root services lookup
     * @return The constructed converter
     * @throws GeneralException 
     */
    public final static URIConverter getInstance(AbstractService svcContext, boolean local, Locale locale) throws GeneralException
    {
        try{
            RootServicesUtil rsu = JfsClient.getRootServicesUtil(svcContext,local, locale);
            URL publicUriRoot = new URL(JfsClient.getTeamRepositoryURL(svcContext));
            // The local front-side root is built from the public repository URL's protocol, host
            // and port. If that URL has no explicit port, getPort() returns -1.
            return new URIConverter(publicUriRoot.getProtocol(), publicUriRoot.getHost(), publicUriRoot.getPort(), rsu, svcContext);
        }catch(Exception e){
            ServiceException ge = new ServiceException(e);
            svcContext.getLog().error(ge.getMessage());
            throw ge;
        }    }


    /**
     * The default front side prefix, such as "/ccm/datacollection/resource/".  Computed
     * from the beginning of the storage service URL.  All HTTP requests for resources
     * should begin with this path.
     */
    private String frontSidePrefixBase;

    /**
     * The path of the storage service root, used as the prefix of the storage area paths.
     */
    private String storagePrefixBase;

    /**
     * The URL base for the storage area, in its JPI form.
     */
    private String storageServiceRoot;

    /**
     * The URL root used for public facing URLs
     */
    private String publicServerRoot;
    

    /**
     * The URL root used for storage resource URLs, taken from the JPI form of the storage service URL.
     */
    private String storageServerRoot;

    /**
     * The local URL root used for front-side URIs, such as "https://localhost:9443".
     */
    private String localFrontSideRoot;

    /**
     * Maps the storage area path prefixes to the corresponding front-side path prefixes.
     */
    private Map<String, String> storageToFrontSidePrefixMap = new HashMap<String, String>();

    private String teamRepoURLForStorage;

    private String frontSideBaseUrl;

    private IJPIMappingService mappingService;

    private String publicBaseURL;

  
    /**
     * Create the URL prefix map of front-side URLs to storage URLs.
     * @param request
     * @throws MalformedURLException
     * @throws URISyntaxException 
     * @throws TeamRepositoryException 
     */
    private URIConverter(HttpServletRequest request, AbstractService svcContext) throws MalformedURLException, URISyntaxException, TeamRepositoryException, GeneralException {
        this(request.getScheme(), request.getServerName(), request.getServerPort(), JfsClient.getRootServicesUtil(svcContext,true, request.getLocale()), svcContext);
    }  

    /**
     * Creates a converter using the given root services util and service context
     * @param scheme an http URL scheme, such as "http" or "https"
     * @param host an http host name, such as "localhost" or "myserver.example"
     * @param rootSvcUtil The services util for JTS  
     * @param svcContext the service context
     * @throws MalformedURLException
     * @throws URISyntaxException
     * @throws TeamRepositoryException 
     */
    private URIConverter(String scheme, String host, int port, RootServicesUtil rootSvcUtil,  AbstractService svcContext) throws MalformedURLException, URISyntaxException, TeamRepositoryException {

        mappingService = (IJPIMappingService)svcContext.getService(IJPIMappingService.class);

        String storageServiceUrl = rootSvcUtil.getStorageService();
        String [] segments = storageServiceUrl.split("/");
        publicServerRoot = segments[0] + "//"+segments[2];
        String contextPath = "/"+segments[3];

        // With contextPath "/jts", frontSidePrefixBase is "/jts/datacollection/resource/".
        frontSidePrefixBase = contextPath+"/" +"datacollection/resource/"; 
        frontSideBaseUrl = publicServerRoot + frontSidePrefixBase;
        localFrontSideRoot = JfsClient.getUrlRoot(scheme,host,port); //https://localhost:9443
        storageServiceRoot = storageServiceUrl+"/";

        // map the storage service URL to its JPI form
        storageServiceRoot = mappingService.urlToJpi(storageServiceRoot);
        segments = storageServiceRoot.split("/");
        storageServerRoot = segments[0] + "//" + segments[2];

        String repoURL = JfsClient.getTeamRepositoryURL(svcContext);
        publicBaseURL = repoURL+"/";

        // repoURL is the public repo url, we need to map it to JPI
        teamRepoURLForStorage = mappingService.urlToJpi(repoURL);

        // The storage prefixes use only the path of the JPI storage root, so both the JPI and the
        // public host map onto the same keys.
        storagePrefixBase = new URI(storageServiceRoot).getPath();

        // These area names must match StorageInitializer.storageAreaDescriptors. HashMap iteration
        // order is unspecified, so no prefix may be a prefix of another, or matching in the
        // conversion methods becomes order-dependent.
        addToMaps("com.ibm.rational.datacollection.resourceGroup","resourceGroup");
        addToMaps("com.ibm.rational.datacollection.baseResourceGroup","baseResourceGroup");
        addToMaps("com.ibm.rational.datacollection.DBInfo","DBInfo");
        addToMaps("com.ibm.rational.datacollection.mapGroup","mapGroup");
        addToMaps("com.ibm.rational.datacollection.ODSTableMap","ODSTableMap");
        addToMaps("com.ibm.rational.datacollection.tableInfo","tableInfo");
        addToMaps("com.ibm.rational.datacollection.task","task");
        addToMaps("com.ibm.rational.datacollection.schedule","schedule");
        addToMaps("com.ibm.rational.datacollection.resourceInfo","resourceInfo");
        addToMaps("com.ibm.rational.datacollection.dimensionTableMap","dimensionTableMap");
        addToMaps("com.ibm.rational.datacollection.pureSQL","pureSQL");
        addToMaps("com.ibm.rational.datacollection.factTableMap","factTableMap");
        addToMaps("com.ibm.rational.datacollection.historyTableMap","historyTableMap");
    }
    
    public IJPIMappingService getMappingService()
    {
        return mappingService;
    }

    /**
     * For storage root path "/jts/storage/" and area "X" with front name "x", the map gets
     * "/jts/storage/X" -> "/jts/datacollection/resource/x".
     */
    private void addToMaps(String storageAreaName, String frontSideName) {
        String storagePrefix = storagePrefixBase + storageAreaName;
        String frontSidePrefix = frontSidePrefixBase + frontSideName;
        storageToFrontSidePrefixMap.put(storagePrefix, frontSidePrefix);
    }

    /**
     * Convert a front-side resource URI to the corresponding storage URI.
     * @param frontSideURI A front-side resource URI
     * @return A corresponding storage URI, or the JPI form of the URI if it is not in a data collection storage area
     * @throws ServiceException 
     */
    public String toStorageURI(String frontSideURI) throws ServiceException {

        String localFrontBase = localFrontSideRoot + "/";
        String publicFrontBase = publicServerRoot + "/";
        String frontRoot = null;
        // The local root is tested before the public root, so when both roots are the same the
        // local one is used.
        if (frontSideURI.startsWith(localFrontBase)) {
            frontRoot = localFrontBase;
        }
        else if (frontSideURI.startsWith(publicFrontBase)) {
            frontRoot = publicFrontBase;
        }
        if (frontRoot != null) {
            String path = frontSideURI.substring(frontRoot.length() - 1);
            if (path.length() > 0) {
                for (Map.Entry<String, String> entry : storageToFrontSidePrefixMap.entrySet()) {
                    String frontSidePrefix = entry.getValue();
                    if (path.startsWith(frontSidePrefix)) {
                        String storagePrefix = entry.getKey();
                        // Prefix matching is plain string matching, so "task" would also match a
                        // path beginning "taskX".
                        return storageServerRoot + storagePrefix + path.substring(frontSidePrefix.length());
                    }
                }
            }
        }
        // everything that is not datacollection is mapped to its JPI form
        return toJpi(frontSideURI);
    }

    private String toJpi(String uri) throws ServiceException{
        try {
            return mappingService.urlToJpi(uri);
        } catch (TeamRepositoryException e) {
            throw new ServiceException("URIConverter_ERROR_URI_TO_JPI", e, new Object[]{uri});
        }
    }
    
    private String toUrl(String uri) throws ServiceException{
        try {
            return mappingService.jpiToUrl(uri);
        } catch (TeamRepositoryException e) {
            throw new ServiceException("URIConverter_ERROR_URI_TO_PUBLIC_URL", e, new Object[]{uri});
        }
    }
    
    /**
     * Only the scheme/host/port root is swapped here, with no area-name translation and no JPI
     * mapping. Other URIs are returned unchanged.
     */
    public String toStorageURIWithoutPathFix(String frontSideURI) {
        String frontRoot = localFrontSideRoot + "/";
        if (frontSideURI.startsWith(frontRoot)) {
            return storageServerRoot + frontSideURI.substring(frontRoot.length() - 1);
        }
    
        return frontSideURI;
    }


    /**
     * Convert a JTS storage resource URI to a URI that points to the frontside.
     * @param storageURI A storage resource URI
     * @return A corresponding frontside URI, or the public form of the URI if it is not in a data collection storage area
     * @throws ServiceException 
     */
    public String toFrontSideURI(String storageURI) throws ServiceException {
        String originalUrl = storageURI;
        boolean isJPI= false;
        // A URI that is not already in JPI form is mapped to JPI first. If mapping fails, the
        // error is logged and the URI is treated as outside the storage service.
        isJPI = storageURI.startsWith(storageServiceRoot);
        if (!isJPI)
            try {
                String jpi = getMappingService().urlToJpi(storageURI);
                if (jpi.startsWith(storageServiceRoot)){
                    isJPI=true;
                    storageURI=jpi;
                }
            } catch (TeamRepositoryException e) {
            logger.error("Error mapping to JPI for "+storageURI, e);
            }

        if (!isJPI) 
            return toUrl(originalUrl);

        URI uri=null;
        try {
            uri = new URI(storageURI);
        } catch (URISyntaxException e) {
            // just return the original URL if this is not a correct URI
            return originalUrl;
        }
        String path = uri.getRawPath() ;
        if (path != null) {
            for (Map.Entry<String, String> entry : storageToFrontSidePrefixMap.entrySet()) {
                String storagePrefix = entry.getKey();
                if (path.startsWith(storagePrefix)) {
                    String frontSidePrefix =  entry.getValue(); 
                    return publicServerRoot + frontSidePrefix + path.substring(storagePrefix.length())
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                        + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
                }
            }
        }
        // storage root path is not fixed so it needs to be mapped from JPI to Public
        return toUrl(originalUrl);
    }

    /**
     * This reverses toStorageURIWithoutPathFix. It swaps only the server root, keeping the leading
     * "/" of the path.
     */
    public String toFrontSideURIWithoutPathFix(String storageURI) {
        String root = storageServerRoot + "/";
        if (storageURI.startsWith(root)) {
            return localFrontSideRoot + storageURI.substring(root.length() - 1);
        }

        return storageURI;
    }

    /**
     * Returns the last path segment before any query. "a/b/c?x=1" gives "c", and a URI with no "/"
     * is returned whole, up to the "?". A trailing "/" gives "".
     */
    public static String getIdFromUri(String uri) {
        int end = uri.indexOf('?');
        if (end < 0) {
            end = uri.length();
        }
        return uri.substring(uri.lastIndexOf('/', end - 1) + 1, end);
    }

    public String getFrontSideBasePath() {
        return frontSidePrefixBase;
    }

    public String getFrontSideRoot() {
        return localFrontSideRoot;
    }

    public String getFrontSideBaseURL() {
        return frontSideBaseUrl;
    }

    public String getStorageBaseURL() {
        return storageServiceRoot;
    }

    public String getTeamRepositoryURLForStorage(){
        return teamRepoURLForStorage;
    } 

    public String getPublicBaseURL(){
        return publicBaseURL;
    }
}
