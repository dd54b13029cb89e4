/*
 * Answers a POST with a JSON array describing the Jazz applications listed by a discovery service,
 * either that of the local application group or that of a named team server. A request with no
 * key-value pairs uses the local group's discovery helper. A request that sends jtsRoot must name
 * a team server this server already knows, or it gets a 403. For each discovered application that
 * publishes a context root, root services and a publisher link, the publisher's about-services
 * document supplies the name, title, description, version and identifier.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.StringConstants;
import com.ibm.rational.datacollection.model.utils.StringUtil;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.IServiceResourceProperty;
import com.ibm.team.jfs.app.discovery.utils.AboutServicesUtil;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppGroupDescriptionResource extends AbstractResource {
	
	protected static final Log logger = LogFactory
		.getLog(AppGroupDescriptionResource.class);

	/**
	 * Request key holding the team server root; a body that has other keys but lacks this one is
	 * rejected.
	 */
	protected static final String JTS_ROOT = "jtsRoot";
	/**
	 * Path appended to the normalized root to reach its discovery service, so a root ending in jts
	 * becomes jts/discovery.
	 */
	protected static final String DISCOVERY = "discovery";

	/***************************************************************************
	 * POST REST APIs
	 **************************************************************************/
	@Override
	public void post(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, AbstractDataCollectionService context)
			throws TeamRepositoryException, GeneralException {
		
		try {
			// Request parameters are read as UTF-8 key-value pairs, and whether any exist decides
			// between local and remote discovery.
			Properties prop = getRequestProperties(request, "UTF-8");
			IDiscoveryHelper discoveryHelper = null;
			JSONArray jsonArray = new JSONArray();

			if (prop.isEmpty()) { // no KV is sent.
				discoveryHelper = Discovery.getHelperForAppGroup();
			} else { // KV is sent.
				String jtsRoot = prop.getProperty(JTS_ROOT);
				if (jtsRoot == null) { // invalid KV
					throw new ServiceException(
						"AppGroupDescriptionResource_ERROR_PARAMATERS_INCOMPLETE");
				}
				// The trailing slash makes the DISCOVERY suffix a child path of the root instead
				// of being glued onto its last segment.
				if (!jtsRoot.endsWith("/")) {
					jtsRoot = jtsRoot + "/";
				}
				// Only a team server this server knows is asked: the one it is registered with, or
				// one configured as a JTS resource group.
				String jtsApp = StringUtil.getAppWholeURL(jtsRoot);
				BaseResourceGroup jtsBRG = MapGroupStorage.getBaseResourceGroupFromStorage(StringConstants.BASE_RESOURCEGROUP_JFS);
				// The request is forbidden only when the root matches neither this server's own
				// team server nor, when the JTS base group exists, any of its resource groups.
				// When there is no base group, only the server's own team server passes.
				if (!jtsApp.equalsIgnoreCase(StringUtil.getAppWholeURL(context.getPeerService(IServerDescriptionService.class).getJazzTeamServerURI()))
						&& (jtsBRG == null || ModelUtil.getJTSResourceGroupByHost(jtsBRG.getResourceGroups(), jtsApp) == null)) {
					ServiceException se = new ServiceException(
						"AppGroupDescriptionResource_ERROR_UNKNOWN_TEAM_SERVER");
					se.setHttpStatus(HttpServletResponse.SC_FORBIDDEN);
					throw se;
				}
				discoveryHelper = Discovery.getHelper(jtsRoot + DISCOVERY);
			}

			// Asks for every service of the Application type; the second argument is passed as
			// null.
			IServiceResource[] resources = discoveryHelper.getServices(
					"http://jazz.net/xmlns/prod/jazz/discovery/1.0/Application", null);
			for (IServiceResource resource : resources) {
				
				IServiceResourceProperty contextRootProp = resource.getProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/contextRoot");
				IServiceResourceProperty rootservicesUriProp = resource.getProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/rootServices");
				IServiceResourceProperty aboutServiceUriProp = resource.getProperty("http://open-services.net/ns/core#publisher");
				// An entry lacking any of the three properties is skipped without notice, so the
				// array can be shorter than resources, or empty.
				if ((contextRootProp!=null)&&(rootservicesUriProp!=null)&&(aboutServiceUriProp!=null)) {
					JSONObject jsonObj = new JSONObject();
					String contextRoot = contextRootProp.getLiteral(); // => contextRoot
					String aboutServiceUri = aboutServiceUriProp.getResourceURI();
					// The publisher property is read as a resource URI, not a literal, and the
					// util reads that about-services document for the remaining fields.
					AboutServicesUtil aboutServicesUtil = AboutServicesUtil.instance(aboutServiceUri);
					String instanceName = aboutServicesUtil.getInstanceName();
					String title = aboutServicesUtil.getTitle();
					String description = aboutServicesUtil.getDescription(); // => description
					String version = aboutServicesUtil.getVersion();
					String identifier = aboutServicesUtil.getIdentifier();
					
					jsonObj.put("instanceName", instanceName);
					jsonObj.put("title", title);
					jsonObj.put("description", description);
					jsonObj.put("version", version);
					jsonObj.put("identifier", identifier);
					// The context root literal is returned under the key baseURL.
					jsonObj.put("baseURL", contextRoot);
					
					jsonArray.add(jsonObj);
				}
			}
			
			response.setStatus(HttpServletResponse.SC_OK);
			writeJsonResponse(response, jsonArray);

			return;
		} catch (Exception e) {
			// ServiceException and TeamRepositoryException keep their own type, and so their
			// status. Anything else, such as a discovery failure, is wrapped in a
			// ServiceException.
			if (e instanceof ServiceException) {
				throw (ServiceException) e;
			} else if (e instanceof TeamRepositoryException) {
				throw (TeamRepositoryException) e;
			} else {
				throw new ServiceException(e);
			}
		}
	}
}
