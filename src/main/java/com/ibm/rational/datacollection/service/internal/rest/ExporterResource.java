/*
 * Answers GET with all stored mappings exported as one Turtle document. It lists every mapping
 * resource through a client bound to the request, lets the exporter turn them into text, and sends
 * that text as an application/x-turtle entity in UTF-8.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.util.Exporter;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.rational.datacollection.service.internal.util.QueryHelper;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.StringEntity;

public class ExporterResource extends AbstractResource {
	
	protected static final Log logger = LogFactory.getLog(ExporterResource.class);

	/***************************************************************************
	 * GET REST APIs
	 **************************************************************************/
	@Override
	public void get(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, AbstractDataCollectionService context)
			throws GeneralException, TeamRepositoryException {
		
		try {
			final JfsClient jfsClient = new JfsClient(request, response, context);
			List<String> resources = QueryHelper.queryAllMappingResourceCollection(jfsClient);
			Exporter exporter = new Exporter(jfsClient, resources);
			String mappingContent = exporter.doExport();
			// The charset is given explicitly, so the Turtle text is encoded as UTF-8 whatever the
			// platform default is.
			StringEntity entity = new StringEntity(mappingContent, "application/x-turtle", "UTF-8");
			writeEntityResponse(response, entity);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			// ServiceException and TeamRepositoryException pass through unchanged; any other
			// failure, including one from the query or the exporter, is wrapped in a
			// ServiceException.
			if (e instanceof ServiceException){
				throw (ServiceException)e;
			}else if (e instanceof TeamRepositoryException){
				throw (TeamRepositoryException)e;
			}else{
				throw new ServiceException(e);
			}
		}
	}
}
