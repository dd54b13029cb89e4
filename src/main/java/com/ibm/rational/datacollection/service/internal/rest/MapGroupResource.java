/*
 * Handles PUT requests that switch the enabled flag on map group resources kept in a storage
 * service. For each item in the JSON array body that carries "dcs:enabled" and whose storage
 * resource exists, it fetches the RDF, converts it to JSON, sets the enabled literal, converts it
 * back and sends an update. Each successful update is also added to the shared Config mapping, and
 * a Last-Modified value is carried across updates. The loop stops at the first update that does
 * not return 200. Requests are refused with 403 while a job is running.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.error.internal.HttpServletErrHandler;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.util.Config;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.rational.datacollection.service.internal.util.MappingUtil;
import com.ibm.rational.datacollection.service.internal.util.URIConverter;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.app.util.ErrorUtils;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStreamReader;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class MapGroupResource extends AbstractStorageResource {

	private static Logger logger = Logger	.getLogger(MapGroupResource.class.getName());

	@Override
	public String getResourceName() {
		return "mapGroup";
	}

	@Override
	public void put(String relativeUri, HttpServletRequest request,	HttpServletResponse response,
			AbstractDataCollectionService context) throws TeamRepositoryException {
		try {		
			Config config = Config.getInstance();
			// Check if job is running already 
			if(config.isJobRunning()) {
				ServiceException se = new ServiceException("AbstractStorageResource_ERROR_JOB_RUNNING");
				HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_FORBIDDEN, logger, true);
				return;
			}
			// Only a relative URI with exactly two segments is handled; any other count skips the
			// whole block, so this method sets no status.
			String[] segments = relativeUri.split("/");
			JfsClient jfsClient = new JfsClient(request, response, context);
			URIConverter uriConverter = jfsClient.getURIConverter();
			String lastModified	 = null;
			int status = HttpServletResponse.SC_OK;
			if(segments.length == 2 ) { // add mapgroup resource
				JSONArray jsonArray = JSONArray.parse(new InputStreamReader(request.getInputStream(), "UTF-8"));
				for(int i=0; i<jsonArray.size(); i++) {
					JSONObject item = (JSONObject)jsonArray.get(i);
					String resourceUri = (String)item.get("uri");
					String enabled = (String) item.get("dcs:enabled");
					// Items with no "dcs:enabled" value are skipped without a storage lookup, so
					// an array where no item has it leaves status at 200.
					if(enabled != null) {
						// The id is the text after the last slash, so ".../abc" gives "abc"; a URI
						// with no slash gives the whole string (lastIndexOf is -1), and a missing
						// "uri" throws, which the outer catch handles.
						String resourceId = resourceUri.substring(resourceUri.lastIndexOf("/")+1);

						String storageServiceUrl = jfsClient.getRootServicesUtil().getStorageService();
						String storageAreaUrl = storageServiceUrl + "/" + "com.ibm.rational.datacollection.mapGroup";	 
						String resourceUrl = storageAreaUrl + "/" + resourceId;
						// Items whose storage resource does not exist are skipped without changing
						// status.
						if(jfsClient.exists(resourceUrl)) {
							HttpResponse jfsResponse = null;
							JSONObject json = null;
							// The finally releases the fetch response even when reading or parsing
							// fails; such a failure reaches the outer catch, so json is never used
							// while null.
							try {
								String rdfStr;
								jfsResponse = getMappingResource(jfsClient, resourceId);
								rdfStr  = EntityUtils.toString(jfsResponse.getEntity(), "UTF-8");
								json = MappingUtil.convertRDFReader2JSONObject(new StringReader(rdfStr));
								JSONObject mainObj = MappingUtil.getResourceMainJSONObject(json);
								if(enabled != null) {
									mainObj.put("http://jazz.net/ns/dcs#enabled", MappingUtil.createLiteralProperty(enabled));
								}
							} finally {
								jfsClient.finalizeResponse(jfsResponse);
							}
							RDFEntity resourceEntity = MappingUtil.convertJSONObject2RDFEntity(json);
							// The Turtle text is kept so the same content can be added to the
							// mapping once the update succeeds.
							String rdfStr = EntityUtils.toString(resourceEntity, "UTF-8");
							//Let's update
							jfsResponse = jfsClient.updateResource(resourceUrl, "application/x-turtle", null, resourceEntity,  null, null);
							try {
								status = jfsResponse.getStatusLine().getStatusCode();
								if (status == HttpServletResponse.SC_OK) {
									// The running lastModified is combined with this response's
									// header, so after the loop it reflects all successful
									// updates.
									lastModified = JfsClient.getLatestLastModified(lastModified, jfsResponse.getFirstHeader("Last-Modified").getValue());
									logger.debug("Storage resource updated");
									// The mapping is keyed by the front-side form of the storage
									// URL, not the storage URL itself.
									config.getMapping().addResource(new StringReader(rdfStr), uriConverter.toFrontSideURI(resourceUrl));
									response.setStatus(status);
								} else {
									// A 409 is only logged, yet it still ends the loop and is
									// reported as the final status.
									if (status == HttpServletResponse.SC_CONFLICT) {
										logger.debug("Storage resource got created potentially in another thread");
									} else {
										ErrorUtils.handleErrorResponse(jfsResponse, null);
									}
									// Stop processing the remaining resources on any failed update
									break;
								}
							} finally {
								jfsClient.finalizeResponse(jfsResponse);
							} // update finally
						} // resource exists check
					} // enabled is not null
				} // Loop over resources in the array
			   // setting last known status and lastModified time
				response.setStatus(status);
				if(status == HttpServletResponse.SC_OK) {
					response.setHeader("Last-Modified", lastModified);

					// Mappings are refreshed unless an update failed.
					JfsClient.updateETLMappings(true, false);
				}
			} // path seg = 2
		} catch (Exception e) {
			// Any exception, including a failed parse of the body, is passed to the error handler.
			HttpServletErrHandler.handleException(request, response, e, logger,true);
		} 
	}

}
