/*
 * Sends an ETL log file from the logs folder under the process working directory. Without a
 * qualifier the file is dcc_etl.log; with one, the filtered qualifier is inserted, so qualifier 2
 * picks dcc_etl_2.log. Any failure while writing the file becomes a ServiceException.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggerResource extends AbstractResource {

	protected static final Log logger = LogFactory.getLog(LoggerResource.class);

	protected static final String logFileName = "dcc_etl";
	protected static final String logFileExt = ".log";
	
	/**
	 * Computed once when the class loads, so a later change to user.dir is not seen.
	 */
	protected static final String filePath = System.getProperty("user.dir") + File.separator
			+ "logs" + File.separator + logFileName;

	/***************************************************************************
	 * GET REST APIs
	 **************************************************************************/
	@Override
	public void get(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, AbstractDataCollectionService context)
			throws TeamRepositoryException, GeneralException {

		String qualifier = request.getParameter("qualifier");
		// An empty qualifier is treated like a missing one.
		String file = (qualifier == null || qualifier.isEmpty()) ? (filePath + logFileExt)
				: (filePath + "_" + filterQualifier(qualifier) + logFileExt);
		try {
			writeFileResponse(file, logFileName, response);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Removes every "..", "/" and "\" match in one left-to-right pass, so a/../b becomes ab before
	 * it is joined into the file name.
	 */
	protected String filterQualifier(String qualifier){
		/*
		 * Filter the invalid parameter(qualifier) to ensure the security.
		 */
		return qualifier.replaceAll("\\.\\.|/|\\\\", "");
	}
}
