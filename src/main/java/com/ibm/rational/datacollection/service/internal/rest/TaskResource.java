/*
 * Serves task requests. POST starts ETL runs for map groups, changes the daily schedule hour, or
 * stops map groups, chosen by the request's "type" property. GET reports running task statuses,
 * stored execution history, the schedule hour, or a per-map-group summary. DELETE removes stored
 * history records in a date range. Live state comes from two shared places, the job-status map of
 * the Config singleton and the task statuses held in ETLStatusStorage, and stopTask changes both.
 * History is read and deleted record by record through JfsClient, converting each task URI to its
 * storage URI first.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.error.internal.HttpServletErrHandler;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.model.JobStatus;
import com.ibm.rational.datacollection.etl.storage.ETLStatusStorage;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.DateUtil;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.util.Config;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.rational.datacollection.service.internal.util.QueryHelper;
import com.ibm.rational.datacollection.service.internal.util.URIConverter;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.util.ErrorUtils;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Handles task execution, scheduling and execution history requests (resource/task)
 */
public class TaskResource extends AbstractStorageResource {

	/**
	 * Used for failures in the background schedule-update thread; errLogger is the one handed to
	 * HttpServletErrHandler.
	 */
	protected final static Log logger = LogFactory.getLog(TaskResource.class);
	private static Logger errLogger = Logger.getLogger (TaskResource.class.getName());
	
	/**
	 * Query parameter names for the date bounds of a history delete, parsed with DateUtil.
	 */
	private final static String BEFORE = "before";
	private final static String AFTER = "after";

	@Override
	public String getResourceName() {
		return "task";
	}
	
	@Override
	public void delete(String relativeUri, HttpServletRequest req,
               HttpServletResponse resp, AbstractDataCollectionService context) 
               throws TeamRepositoryException, GeneralException{
		// delete collection history for a given time interval
		if("resource/task/statuses".equals(relativeUri)) {
			try {
				String before = req.getParameter(BEFORE);
				String after = req.getParameter(AFTER);
				Date beforeTime = null;
				if(before != null) {
					beforeTime = DateUtil.parseDate(new StringBuilder(before));
					// add one day so the whole 'before' day is included
					Calendar c = Calendar.getInstance();
					c.setTime(beforeTime);
					c.add(Calendar.DATE, 1);
					beforeTime = c.getTime();
				}
				Date afterTime = null;
				if(after != null) {
					afterTime = DateUtil.parseDate(new StringBuilder(after));
				}
				JfsClient jfsClient = new JfsClient (req, resp, context);
				// Either bound may be null, and both are passed as they are to the query, which
				// returns the URIs of the matching history records.
				List<String> taskHistory = QueryHelper.queryTaskCollection(jfsClient, beforeTime, afterTime);
				URIConverter uriConverter = jfsClient.getURIConverter();
				for (String taskUri : taskHistory){
					String resourceUrl = uriConverter.toStorageURI(taskUri);
					// Records are deleted one at a time, and any status other than 200 is passed
					// to ErrorUtils.handleErrorResponse.
					HttpResponse jfsResponse = jfsClient.deleteResource(resourceUrl);
					try {
						int status = jfsResponse.getStatusLine().getStatusCode();
						if (status != HttpStatus.SC_OK) {
							ErrorUtils.handleErrorResponse(jfsResponse, null);
						}
					}
					finally {
						// Releasing the response in finally frees it even when the error handling
						// above throws.
						jfsClient.finalizeResponse(jfsResponse);
					}
				}
				return;
			}
			catch(Exception e) {
				// ServiceException and TeamRepositoryException are rethrown unchanged so their own
				// status and message survive; anything else, such as a date parse failure, is
				// wrapped in a ServiceException.
				if(e instanceof ServiceException) {
					throw (ServiceException)e;
				}
				else if(e instanceof TeamRepositoryException) {
					throw (TeamRepositoryException)e;
				}
				else {
					throw new ServiceException(e);
				}
			}
		}
	}

	@Override
	public void post(String relativeUri, HttpServletRequest req, HttpServletResponse resp, AbstractDataCollectionService context) throws TeamRepositoryException {
		try {
			JfsClient jfsClient = new JfsClient (req, resp, context);
			
			JSONArray jsonMapGroup = new JSONArray();
			// The "type" property selects one of three operations; any other or missing type gets
			// 400.
			Properties prop = getRequestProperties(req, "UTF-8");
			String type = prop.getProperty("type");
			
			if ("executeTask".equals(type)) {
				List<String> mapGroups = new ArrayList<String>();
				
				boolean availableMGOnly = true; // default, only execute available MGs
				// runs all map groups
				if(Boolean.parseBoolean(req.getHeader("Run-Default"))) {
					Config config = Config.getInstance();
			        Map<String, Config.MapGroup> jobStatus = config.getJobStatus();
			        if (jobStatus != null && jobStatus.keySet() != null) {
				       mapGroups.addAll(jobStatus.keySet());
			        }
				}
				else {
					// runs specified a set of map groups
					availableMGOnly = false; // execute all specified MGs
					String mapgroup = prop.getProperty("mapgroup"); 
					
					if (mapgroup != null) {
						// The property is a '|'-separated list, so "a|b" requests groups a and b.
						String[] mapgroupArray = mapgroup.split("\\|");			
						for (int i = 0; i < mapgroupArray.length; i++) {
							mapGroups.add(mapgroupArray[i]);
						}
					}
					else {
						// This leaves mapGroups empty, so the run below is skipped and the 400
						// stands.
						resp.setStatus(HttpStatus.SC_BAD_REQUEST);
					}
				}
				
				if (!mapGroups.isEmpty()) {
					try {
						// The ids the client reports as executed are echoed back as a JSON array.
						Collection<String> executedMapGroups = jfsClient.executeETLTask(mapGroups, true, availableMGOnly);
						for (String mapgroupId : executedMapGroups) {
							jsonMapGroup.add(mapgroupId);
						}
						resp.setStatus(HttpStatus.SC_OK);
						writeJsonResponse(resp, jsonMapGroup);
					}
					catch (ServiceException ce) {
						// An already-running job is answered with 412; any other ServiceException
						// goes on to the outer catch and its error handler.
						if ("JFSCLIENT_ERROR_JOB_ALREADY_RUNNING".equals (ce.getMessageKey())) {
							// Task already in running state.
							resp.setStatus(HttpStatus.SC_PRECONDITION_FAILED);
						}
						else {
							throw ce;
						}
					}
				}
			}
			else if ("schedule".equals(type)) {
				// A missing or non-numeric hour is a bad request, as one out of the accepted range
				// 0 to 24 (24 included).
				int hourValue = -1;
				try {
					// Integer.parseInt also throws NumberFormatException for a null property, so a
					// missing hour keeps the -1.
					hourValue = Integer.parseInt(prop.getProperty("hour"));
				} catch (NumberFormatException e) {
				}
				final int hour = hourValue;
				if (hour >= 0 && hour <= 24) {
					
					final Map<String, String> props = new HashMap<String, String>();
					// For example, hour "7" stores ScheduleJobTask.hour=7; the value is rendered
					// from the parsed int, so "07" is also stored as "7".
					props.put("ScheduleJobTask.hour", String.valueOf(hour));
					
					// The property update runs on a separate thread and its failures are only
					// logged, so the 200 only confirms the request was accepted.
					Runnable updateProperties = new Runnable() {
						@Override
						public void run() {
							try {
								jfsClient.updateConfigurationProperties (props);
							} 
							catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
					};
					new Thread(updateProperties).start();
					resp.setStatus(HttpStatus.SC_OK);
				} 
				else {
					resp.setStatus(HttpStatus.SC_BAD_REQUEST);
				}

			}
			else if ("stopTask".equals(type)) {
				String mapgroup = prop.getProperty("mapgroup"); 
				
				if (mapgroup != null) {
					String[] mapgroupArray = mapgroup.split("\\|");
					
					List<String> mapGroups = new ArrayList<String>();
					for (int i = 0; i < mapgroupArray.length; i++) {
						mapGroups.add(mapgroupArray[i]);
						// Every requested name is echoed in the response, including names that the
						// loop below skips as unknown.
						jsonMapGroup.add(mapgroupArray[i]);
					}
					
					Config config = Config.getInstance();
				    Map<String, Config.MapGroup> jobStatus = config.getJobStatus();		    
				    for (String mapGroup : mapGroups){
				    	// An unknown map group name is skipped, as a run request skips it.
				    	Config.MapGroup mp = jobStatus.get(mapGroup);
				    	if (mp == null) {
				    		continue;
				    	}
				    	// A running group is first marked stopping.
				    	if (mp.getStatus() == JobStatus.running) { // Change Map group status to stopping
				    		mp.setStatus(JobStatus.stopping);
				    	}
				    	// If ETLStatusStorage holds a task status for the group, that task is
				    	// cancelled and the group keeps its status as set above. If it holds none,
				    	// the group is set to idle directly, whatever its status was before.
				    	TaskStatus status = ETLStatusStorage.getTaskStatus(mapGroup);
				    	if (status != null) { // There is a task running
				    		status.cancel();
				    	} else { // There is no active task running, just change the status to idle
				    		mp.setStatus(JobStatus.idle);
				    	}	    		
				    }
				    
					resp.setStatus(HttpStatus.SC_OK);
					writeJsonResponse(resp, jsonMapGroup);		
				}
				else {
					resp.setStatus(HttpStatus.SC_BAD_REQUEST);
				}		
			}
			else {
				resp.setStatus(HttpStatus.SC_BAD_REQUEST);
			}
			
		} catch (Exception e) {
			// Every failure in POST, including a rethrown ServiceException, is written here as an
			// error response rather than thrown to the caller.
			HttpServletErrHandler.handleException(req, resp, e, errLogger, true);
		}  
	}

	@Override
	public void get(String relativeUri, HttpServletRequest req,
			HttpServletResponse resp, AbstractDataCollectionService context)
			throws TeamRepositoryException, GeneralException {
		
		try {
			JfsClient jfsClient = new JfsClient(req, resp, context);
			String type = req.getParameter("type");
			
			// The "type" parameter picks the report; an absent or unknown type gives the map-group
			// summary at the bottom.
			if ("running".equals(type)) {
				Config config = Config.getInstance();
		        Map<String, Config.MapGroup> jobStatus = config.getJobStatus();
				
		        JSONArray statusArray = new JSONArray();
		        for (String mapGroupId : jobStatus.keySet()){
		        	Config.MapGroup mapGroup = jobStatus.get(mapGroupId);
		        	// Only groups that the Config map marks running are reported.
		        	if (mapGroup.getStatus() == JobStatus.running){
		        		TaskStatus status = ETLStatusStorage.getTaskStatus(mapGroupId);
		        		if (status != null){
		        			JSONObject statusJSON = JfsClient.getTaskStatusJSON(status);
		        			// Update the ETL status names with titles before rendering
		        			statusJSON = jfsClient.updateTaskStatusNameWithTitle(statusJSON);
			        		statusArray.add (statusJSON);
		        		} else {
			        		// A group marked running but with no task status in ETLStatusStorage
			        		// gets a status built from its Config entry instead.
			        		JSONObject statusJSON = JfsClient.getUnexecutedTaskStatusJSON(mapGroup);
			        		statusArray.add (statusJSON);
			        			        			
		        		}
		        	}
		        }
		        writeJsonResponse(resp, statusArray);
	        } else if ("history".equals(type)) {
				// determine pageSize
				int pageSize = Integer.valueOf (req.getParameter("pageSize"));
				
				// get the history
				List<String> taskHistory = QueryHelper.queryTaskCollection(jfsClient, pageSize); 
				// pageSize was parsed above with Integer.valueOf; a missing or non-numeric value
				// throws NumberFormatException, which the final catch wraps in a ServiceException.
				URIConverter uriConverter = jfsClient.getURIConverter();
				
				// load the json from each and append them to an array
				JSONArray statusArray = new JSONArray();
				for (String taskUri : taskHistory) {
					String resourceUrl = uriConverter.toStorageURI(taskUri);  
					// URIs whose storage resource no longer exists are skipped, so the array can
					// hold fewer entries than the query returned.
					if (jfsClient.exists(resourceUrl)) {
						HttpResponse jfsResponse = jfsClient.getOrHeadResource(resourceUrl, "*/*", null, HttpConstants.HttpMethod.GET);
						try {
							int status = jfsResponse.getStatusLine().getStatusCode();
							if (status == HttpStatus.SC_OK) {
								// A 200 body is read as UTF-8 JSON and its status names are
								// replaced by titles; any other status goes to
								// ErrorUtils.handleErrorResponse.
								String responseStr = EntityUtils.toString(jfsResponse.getEntity(), "UTF-8");
								JSONObject json = JSONObject.parse(new StringReader(responseStr));
								// Update the ETL status names with titles before rendering
			        			json = jfsClient.updateTaskStatusNameWithTitle(json);
								statusArray.add (json);
							}
							else {
								ErrorUtils.handleErrorResponse(jfsResponse, null);
							}
						}
						finally {
							jfsClient.finalizeResponse(jfsResponse);
						}
					}
				}
				
				writeJsonResponse(resp, statusArray);
			} else if ("schedule".equals(type)) {
				// The schedule hour is written as plain text, such as "7", not as JSON.
				writePlainTextResponse(resp, String.valueOf(context.getScheduleHour()));
			} else {
		        boolean showAll = "true".equals(req.getParameter ("showAll"));
		        
		        //get the statuses
		        JSONObject jsonProps = new JSONObject();
			    Map<String, Config.MapGroup> mapGroupMap = Config.getInstance().getJobStatus();
		        Map<String, String> enabledMap = QueryHelper.queryMapGroupEnabledMap(jfsClient); // enabled or not
		        
				List<String> availableMGs = MapGroupStorage.getAvailableMGs();
				
				// With showAll every configured group is listed; otherwise only groups in the
				// available list are. When that list is null and showAll is false, the loop is
				// skipped and an empty JSON object is written. When it is null and showAll is
				// true, the || short-circuits, so contains is never called.
				if (availableMGs != null || showAll){
					for (String mapGroupId : mapGroupMap.keySet()) {
					    if (showAll||availableMGs.contains(mapGroupId)){
					    	Config.MapGroup mapGroup = mapGroupMap.get(mapGroupId);
						    String title = mapGroup.getTitle();
						    String status = mapGroup.getStatus().toString();
						    // The enabled state comes from a separate query keyed by map group id,
						    // and the lookup gives null for a group absent from it.
						    String enabled = enabledMap.get(mapGroupId);
						    
						    // Create a json object for return
						    JSONObject groupJson = new JSONObject();
						    groupJson.put("title", title);
						    groupJson.put("status", status);
						    groupJson.put("enabled", enabled);
						    // The result is keyed by map group id, each entry holding title,
						    // status and enabled.
						    jsonProps.put(mapGroupId, groupJson);
					    }
					}
				}
				writeJsonResponse(resp, jsonProps);
			}
			
			// This is set after the body has been written, for every report type.
			resp.setStatus(HttpStatus.SC_OK);
		} 
		catch (Exception e) {
			// The same rethrow rules as delete apply: the two known exception types pass through,
			// and anything else is wrapped.
			if (e instanceof ServiceException) {
				throw (ServiceException)e;
			} else if (e instanceof TeamRepositoryException) {
				throw (TeamRepositoryException)e;
			} else {
				throw new ServiceException(e);
			}
		}
	}
}
