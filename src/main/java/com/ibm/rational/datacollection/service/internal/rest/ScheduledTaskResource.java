/*
 * Serves scheduled-task REST requests. A GET finds a task by the id in the third path segment or
 * by its name, or lists all tasks of a type. A POST either creates a task from a JSON body or runs
 * an existing one, a PUT replaces a task, and a DELETE removes one. Every call builds a JfsClient
 * from the request and hands storage work to the shared ScheduledTaskService.INSTANCE. Create and
 * modify both go through validateScheduledTask, which writes its own error response and returns
 * false; callers only store the task and set a success status when it returns true. JfsException
 * and IOException are turned into ServiceException, with an HTTP status chosen per verb.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.error.internal.HttpServletErrHandler;
import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.serialization.json.JsonSerializer;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfSerializer;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledTask;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledTaskService;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.rational.datacollection.service.internal.util.URIConverter;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;

public class ScheduledTaskResource extends AbstractResource {

	/**
	 * Handed to HttpServletErrHandler, so the error responses this class writes are logged under
	 * its name.
	 */
	private static Logger logger = Logger.getLogger (ScheduledTaskResource.class.getName());
	
	/**
	 * Query parameter names for lookups by task name and by task type.
	 */
	private static final String NAME = "name";
	private static final String TYPE = "type";

	@Override
	public void get(String relativeUri, HttpServletRequest req, HttpServletResponse resp, AbstractDataCollectionService context) throws GeneralException, TeamRepositoryException {
		JfsClient jfsClient = new JfsClient (req, resp, context);
		// The id is the third '/'-separated segment: "a/b/42" splits to [a, b, 42] and gives "42",
		// while "a/b" has only two segments and gives null.
		String[] segments = relativeUri.split("/");
		String resourceId = segments.length > 2 ? segments[2] : null;
		
		String name = req.getParameter(NAME);
		String type = req.getParameter(TYPE);
		
		// Precedence is id, then name, then type; a request with none of them gets 400 with no
		// body.
		if (resourceId != null) {
			// gets schedule job using ID.
			getScheduledTaskFromId (req, resp, jfsClient, resourceId);
		}
		else if (name != null) {
			// gets schedule job using name.
			getScheduledTaskFromName (req, resp, jfsClient, name);
		}
		else if (type != null) {
			// gets schedule job using type.
			try {
				// The decoded type selects the tasks to list, and the list is always written as
				// JSON whatever the Accept header says. An UnsupportedEncodingException from the
				// decode is an IOException and ends in the catch below.
				writeEntityResponse (resp, JSONEntity.createJSONEntity (ScheduledTaskService.INSTANCE.getAllScheduledTasks (jfsClient, URLDecoder.decode(type, "UTF-8"))));
			}
			catch (IOException e) {
				throw new ServiceException (e);
			}
		}
		else {
			// Bad request;
			resp.setStatus (HttpStatus.SC_BAD_REQUEST);
		}
	}

	private void getScheduledTaskFromName(HttpServletRequest req, HttpServletResponse resp, JfsClient jfsClient, String name) throws TeamRepositoryException, GeneralException {
		List<String> uris = ScheduledTaskService.INSTANCE.getScheduledTaskUriFromName (jfsClient, name);
		// A null list means the name search itself failed; an empty list means no task has that
		// name. Each case writes its own error response instead of throwing.
		if (uris == null) {
			ServiceException se = new ServiceException ("ScheduledTask_ERROR_TaskSearchFailed");
			HttpServletErrHandler.handleException (req, resp, se, logger, true);
		}
		else if (uris.isEmpty()) {
			ServiceException se = new ServiceException ("ScheduledTask_ERROR_TaskForNameNotFound");
			HttpServletErrHandler.handleException (req, resp, se, logger, true);
		}
		else if (uris.size() > 1) {
			ServiceException se = new ServiceException ("ScheduledTask_ERROR_NotUniqueName");
			HttpServletErrHandler.handleException (req, resp, se, logger, true);
		}
		else {
			// With exactly one match, its URI is reduced to the id, so the response takes the same
			// path and the same content negotiation as a lookup by id.
			String resourceId = URIConverter.getIdFromUri (uris.get(0));
			getScheduledTaskFromId (req, resp, jfsClient, resourceId);
		}
	}
	
	private void getScheduledTaskFromId (HttpServletRequest req, HttpServletResponse resp, JfsClient jfsClient, String resourceId) throws TeamRepositoryException, GeneralException {
		try {
			ScheduledTask scheduledTask = ScheduledTaskService.INSTANCE.getScheduledTask(jfsClient, resourceId);
			String acceptContentType = req.getHeader ("Accept");
			HttpEntity entity = null;
			// An Accept header naming an RDF content type gets an RDF body in that type; any other
			// value gets JSON.
			if (RDFEntity.isValidContentType (acceptContentType)) {
				entity = RDFEntity.createRDFEntity (RdfSerializer.serialize (scheduledTask), null, acceptContentType);
			}
			else {
				entity = JSONEntity.createJSONEntity (JsonSerializer.serialize (scheduledTask));
			}
			writeEntityResponse (resp, entity);
			resp.setStatus (HttpStatus.SC_OK);
		}
		catch (JfsException e) {
			// A task that cannot be fetched from storage is reported as 404 rather than as a
			// server error.
			ServiceException se = new ServiceException(e);
			se.setHttpStatus (HttpStatus.SC_NOT_FOUND);
			throw se;				
		}
		catch (IOException ie) {
			throw new ServiceException(ie);
		}
	}

	@Override
	public void post(String relativeUri, HttpServletRequest req, HttpServletResponse resp, AbstractDataCollectionService context) 
			throws TeamRepositoryException, GeneralException {
		
		JfsClient jfsClient = new JfsClient (req, resp, context);
		String[] segments = relativeUri.split("/");
		String resourceId = segments.length > 2 ? segments[2] : null;
		
		try {
			if (resourceId == null) {
				// No id in the path means create: the whole body is read as UTF-8 JSON and mapped
				// onto a ScheduledTask, and a read or parse failure surfaces as IOException and
				// becomes 400.
				JSONObject json = JSONObject.parse (new InputStreamReader (req.getInputStream(), "UTF-8"));
				ScheduledTask scheduledTask = (ScheduledTask) JsonSerializer.load (json, ScheduledTask.class);
				
				if (validateScheduledTask (req, resp, jfsClient, scheduledTask)) {
					ScheduledTaskService.INSTANCE.createScheduledTask (jfsClient, scheduledTask);
					// The Location header takes the task's id as it stands after
					// createScheduledTask returns.
					resp.setHeader ("Location", scheduledTask.id);
					resp.setStatus (HttpStatus.SC_CREATED);
				}
			}	
			else {
				// run the task
				ScheduledTask scheduledTask = ScheduledTaskService.INSTANCE.getScheduledTask (jfsClient, resourceId);
				// With an id in the path, POST runs the stored task on the request thread and sets
				// no status itself.
				scheduledTask.run();
			}
		}
		catch (IOException ie) {
			ServiceException se = new ServiceException(ie);
			se.setHttpStatus(HttpStatus.SC_BAD_REQUEST);
			throw se;
		}
		catch (JfsException e) {
			ServiceException se = new ServiceException(e);
			// Storage failures during create or run are reported as 403.
			se.setHttpStatus(HttpStatus.SC_FORBIDDEN);
			throw se;		
		}
	}

	@Override
	public void delete(String relativeUri, HttpServletRequest req, HttpServletResponse resp, AbstractDataCollectionService context) throws TeamRepositoryException, GeneralException {
		JfsClient jfsClient = new JfsClient (req, resp, context);
		String[] segments = relativeUri.split("/");
		String resourceId = segments.length > 2 ? segments[2] : null;
		
		try {
			// A DELETE without an id does nothing and sets no status.
			if (resourceId != null) {
				// delete schedule job,
				ScheduledTaskService.INSTANCE.deleteScheduledTask (jfsClient, resourceId);
				resp.setStatus(HttpStatus.SC_OK);
			}
		} catch (JfsException e) {
			ServiceException se = new ServiceException(e);
			// A storage failure while deleting is reported as 410.
			se.setHttpStatus(HttpStatus.SC_GONE);
			throw se;
		}
	}

	@Override
	public void put(String relativeUri, HttpServletRequest req, HttpServletResponse resp, AbstractDataCollectionService context) 
			throws TeamRepositoryException, GeneralException {
		JfsClient jfsClient = new JfsClient (req, resp, context);
		String[] segments = relativeUri.split("/");
		String resourceId = segments.length > 2 ? segments[2] : null;

		try {
			if (resourceId != null) {
				JSONObject json = JSONObject.parse (new InputStreamReader (req.getInputStream(), "UTF-8"));
				ScheduledTask scheduledTask = (ScheduledTask) JsonSerializer.load (json, ScheduledTask.class);
				// The id is rebuilt from the schedule front-side URL so that it has the same form
				// as the URIs the name lookup returns; this is what lets validateScheduledTask
				// accept a task that keeps its own name. Any id in the body is overwritten.
				scheduledTask.id = jfsClient.getScheduleFrontSideURL() + "/" + resourceId;
			
				// verify
				if (validateScheduledTask (req, resp, jfsClient, scheduledTask)) {
					// modify
					ScheduledTaskService.INSTANCE.modifyScheduledTask (jfsClient, scheduledTask);
					resp.setStatus(HttpStatus.SC_OK);
				}
			}
		}
		catch (IOException ie) {
			ServiceException se = new ServiceException (ie);
			se.setHttpStatus (HttpStatus.SC_BAD_REQUEST);
			throw se;
		}
		catch (JfsException e) {
			ServiceException se = new ServiceException (e);
			// Storage failures during modify are also reported as 410.
			se.setHttpStatus (HttpStatus.SC_GONE);
			throw se;
		}
	}
	
	/**
	 * Returns true only when the name is non-empty and no other stored task uses it. On false an
	 * error has already been written to resp, so callers must not write a success response.
	 */
	private boolean validateScheduledTask (HttpServletRequest req, HttpServletResponse resp, JfsClient jfsClient, ScheduledTask scheduledTask) 
			throws TeamRepositoryException, CommonException {
		// verify the name is not null or empty string
		if (scheduledTask.name == null || scheduledTask.name.isEmpty()) {
			ServiceException se = new ServiceException ("ScheduledTask_ERROR_EmptyName");
			HttpServletErrHandler.handleException(req, resp, se, HttpStatus.SC_BAD_REQUEST, logger, true);
			return false;
		}
					
		List<String> uris = ScheduledTaskService.INSTANCE.getScheduledTaskUriFromName (jfsClient, scheduledTask.name);
		if (uris == null) {
			ServiceException se = new ServiceException ("ScheduledTask_ERROR_FailedToCheckNameUniqueness");
			HttpServletErrHandler.handleException(req, resp, se, logger, true);
			return false;		
		}
		else if (uris.size() > 1 || (uris.size() == 1 && (scheduledTask.id == null || !scheduledTask.id.equals (uris.get(0))))) {
			ServiceException se = new ServiceException ("ScheduledTask_ERROR_TaskWithSameNameExists");
			HttpServletErrHandler.handleException(req, resp, se, HttpStatus.SC_CONFLICT, logger, true);
			return false;
		}
		return true;
	}
	
}
