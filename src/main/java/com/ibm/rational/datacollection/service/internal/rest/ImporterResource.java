/*
 * Takes a multipart POST of Turtle mapping files and saves each part to a temporary file. It feeds
 * those files to an importer, adds the imported mappings to the shared Config and then asks for
 * the ETL mappings to be updated. Uploads are refused with 403 while a job runs. The success reply
 * is a JSON object placed inside a textarea element and sent as text/html. The temporary files
 * live in the content service's temporary directory and are deleted once the importer has read
 * them.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.error.internal.HttpServletErrHandler;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.nls.ServiceMessages;
import com.ibm.rational.datacollection.service.internal.util.Config;
import com.ibm.rational.datacollection.service.internal.util.Importer;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.rational.datacollection.service.internal.util.MappingUtil;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ImporterResource extends AbstractResource {

	private static Logger logger = Logger.getLogger(ImporterResource.class
			.getName());

	protected static final String TEXT_HTML = "text/html";

	/**
	 * The JSON reply is sent as the text of a textarea element inside an HTML response.
	 */
	protected static final String TEXT_AREA = "<textarea>";
	protected static final String ETEXT_AREA = "</textarea>";

	protected static final String JSON_STATUS = "status";
	protected static final String JSON_MESSAGE = "message";

	/***************************************************************************
	 * POST REST APIs
	 **************************************************************************/
	@Override
	public void post(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, AbstractDataCollectionService context)
			throws TeamRepositoryException {

		try {

			Config config = Config.getInstance();
			// check if any job is running
			if (config.isJobRunning()) {
				ServiceException se = new ServiceException(
						"AbstractStorageResource_ERROR_JOB_RUNNING");
				HttpServletErrHandler.handleException(request, response, se,
						HttpServletResponse.SC_FORBIDDEN, logger, true);
				return;
			}

			final JfsClient jfsClient = new JfsClient(request, response,
					context);

			ServletFileUpload servletFileUpload = new ServletFileUpload();
			FileItemIterator iterator = servletFileUpload
					.getItemIterator(request);
			// The body is streamed, so each part is written to disk as it is read. An upload with
			// no parts gives an empty list, and the import runs with nothing added.
			List<File> files = saveUploadedFiles(iterator, context);

			Importer importer = new Importer(jfsClient);
			// Every file is handed to the importer before doImport; the finally block deletes the
			// files even if addTTL fails partway through.
			try {
				for (File mappingFile : files) {
					importer.addTTL(mappingFile);
				}
			} finally {
				// The uploaded files are read by now, so they are not kept until exit.
				for (File mappingFile : files) {
					mappingFile.delete();
				}
			}

			MappingUtil mappings = importer.doImport(true);
			config.addMapping(mappings);

			JfsClient.updateETLMappings(true, true);

			// The message text is looked up for the request's client and then wrapped by
			// writeResponse together with status 200.
			writeResponse(response, ServiceMessages.getClientString(
					"ImporterResource_INFO_UPLOAD_DONE", request),
					HttpServletResponse.SC_OK);
			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			HttpServletErrHandler.handleException(request, response, e, logger,
					true);
		}
	}

	/**
	 * Writes every part of the upload, whether a file or a plain form field, to its own .ttl file
	 * in the server temporary directory, in body order. GeneralException passes through, and any
	 * other failure becomes a TeamRepositoryException.
	 */
	private List<File> saveUploadedFiles(FileItemIterator iterator,
			AbstractDataCollectionService context)
			throws TeamRepositoryException, GeneralException {
		try {
			File tempDir = getTempDir(context);
			List<File> uploadedFiles = new ArrayList<File>();

			while (iterator.hasNext()) {

				FileItemStream stream = iterator.next();
				InputStream in = stream.openStream();

				File tempArchive = File.createTempFile(
						"com.ibm.rational.datacollection.upload.", ".ttl",
						tempDir);
				// Each file is also marked for deletion at exit, so a file left behind by a
				// failure before the caller's finally block is removed when the JVM stops.
				tempArchive.deleteOnExit();
				FileOutputStream out = new FileOutputStream(tempArchive);
				// Both streams are closed even if the copy fails.
				try {
					// Transfer bytes from in to out
					IOUtils.copy(in, out);
				} finally {
					in.close();
					out.close();
				}

				uploadedFiles.add(tempArchive);
			}
			return uploadedFiles;
		} catch (Exception e) {
			if (e instanceof GeneralException) {
				throw (GeneralException) e;
			} else {
				throw new TeamRepositoryException(e);
			}
		}
	}

	/**
	 * Resolves the temporary directory path of the content service obtained through the given
	 * service.
	 */
	public static File getTempDir(AbstractDataCollectionService context) {
		return new File(((IContentService) context
				.getService(IContentService.class)).getTemporaryDirectoryPath());
	}

	/**
	 * Used during upload to provide upload status to the caller
	 */
	@SuppressWarnings("unchecked")
	public void writeResponse(HttpServletResponse response,
			String message, int status)
			throws TeamRepositoryException {
		// A null message becomes an empty string, so null with 200 yields a message of "" and a
		// status of 200 inside the textarea.
		JSONObject json = new JSONObject();
		String jsonMessage = "";
		if (message != null) {
			jsonMessage = message;
		}
		json.put(JSON_MESSAGE, jsonMessage);
		json.put(JSON_STATUS, status);
		writeJSONWrapper(response, json.toString());
	}

	private void writeJSONWrapper(HttpServletResponse response, String jsonString)
			throws TeamRepositoryException {
		// The content type is set before the writer is obtained; closing the writer after the
		// closing tag ends the body, and an IOException is rethrown as TeamRepositoryException.
		response.setContentType(TEXT_HTML);
		try {
			response.getWriter().write(TEXT_AREA);
			response.getWriter().write(jsonString);
			response.getWriter().write(ETEXT_AREA);

			response.getWriter().close();
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}

	}

}
