package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.util.ErrorUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.util.CharArrayBuffer;
import org.eclipse.osgi.util.NLS;

/**
 * The Class AbstractResource.
 */
public abstract class AbstractResource {
	
	/** The Constant logger. */
	protected final static Log logger = LogFactory
			.getLog(AbstractResource.class);

	/**
	 * get.
	 * 
	 * @param relativeUri the relative uri
	 * @param httpServletRequest the http servlet request
	 * @param httpServletResponse the http servlet response
	 * @param ctx the ctx
	 * 
	 * @throws TeamRepositoryException the team repository exception
	 * @throws GeneralException the general exception
	 */
	public void get(String relativeUri, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse,
			AbstractDataCollectionService ctx) throws TeamRepositoryException,
			GeneralException {
		// Every method defaults to 405; a subclass overrides only the verbs it supports.
		httpServletResponse
				.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);

	}

	public void post(String relativeUri, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse,
			AbstractDataCollectionService ctx) throws TeamRepositoryException,
			GeneralException {
		httpServletResponse
				.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);

	}

	public void put(String relativeUri, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse,
			AbstractDataCollectionService ctx) throws TeamRepositoryException,
			GeneralException {
		httpServletResponse
				.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);

	}

	public void delete(String relativeUri, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse,
			AbstractDataCollectionService ctx) throws TeamRepositoryException,
			GeneralException {
		httpServletResponse
				.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);

	}

	public void head(String relativeUri,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse,
			AbstractDataCollectionService ctx) throws TeamRepositoryException {
		httpServletResponse
				.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);

	}

	protected void writeXmlResponse(HttpServletResponse httpServletResponse,
			String xml) throws TeamRepositoryException {			
		// The default content type declares UTF-8, which matches how the overload below encodes
		// the body.
		writeXmlResponse(httpServletResponse, xml, "application/xml;charset=UTF-8");		
	}
	
	protected void writeXmlResponse(HttpServletResponse httpServletResponse,
			String xml, String contentTypeString) throws TeamRepositoryException {			
		// The content type must be set before getOutputStream is called, or the container may
		// already have committed the headers.
		httpServletResponse.setContentType(contentTypeString);
		try {
			ServletOutputStream out = httpServletResponse.getOutputStream();
			out.write(xml.getBytes("UTF-8"));
			out.flush();
			// Closing the stream ends the response, so nothing can be written after this call.
			out.close();
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * The inner finally closes the stream even when the write fails, and the outer catch turns an
	 * IOException from either step into a TeamRepositoryException.
	 */
	protected static void writePlainTextResponse(HttpServletResponse httpServletResponse,
			String string) throws TeamRepositoryException {
		ServletOutputStream out = null;
		try {
			try {
				httpServletResponse.setContentType("text/plain;charset=UTF-8");
				out = httpServletResponse.getOutputStream();
				out.write(string.getBytes("UTF-8"));
			} finally {
				if (out != null)
					out.close();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
			
		}
	}

	protected static void writeJsonResponse(HttpServletResponse httpServletResponse,
			JSONObject json) throws TeamRepositoryException {
		ServletOutputStream out = null;
		try {
			try {
				httpServletResponse.setContentType("application/json;charset=UTF-8");
				out = httpServletResponse.getOutputStream();			
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				if (out != null)
					out.close();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
			
		}
	}
	
	protected static void writeJsonResponse(HttpServletResponse httpServletResponse,
			JSONArray jsonArray) throws TeamRepositoryException {
		ServletOutputStream out = null;
		try {
			try {
				httpServletResponse.setContentType("application/json;charset=UTF-8");
				out = httpServletResponse.getOutputStream();			
				out.write(jsonArray.toString().getBytes("UTF-8"));
			} finally {
				if (out != null)
					out.close();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
			
		}
	}

	
	protected static void writeJsonResponse(HttpServletResponse httpServletResponse,
			com.ibm.team.json.JSONObject json) throws TeamRepositoryException {
		ServletOutputStream out = null;
		try {
			try {
				httpServletResponse.setContentType("application/json;charset=UTF-8");
				out = httpServletResponse.getOutputStream();			
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				if (out != null)
					out.close();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
			
		}
	}
	
	protected static void writeJsonResponse(HttpServletResponse httpServletResponse,
			com.ibm.team.json.JSONArray jsonArray) throws GeneralException {
		ServletOutputStream out = null;
		try {
			try {
				httpServletResponse.setContentType("application/json;charset=UTF-8");
				out = httpServletResponse.getOutputStream();			
				out.write(jsonArray.toString().getBytes("UTF-8"));
			} finally {
				if (out != null)
					out.close();
			}
		} catch (IOException e) {
		      
			// Unlike the other writers, this overload throws ServiceException, so callers must
			// handle GeneralException rather than TeamRepositoryException.
			throw new ServiceException(e);
			
		}
	}

	
	/**
	 * The error body is written by ErrorUtil; running names the operation that was under way when
	 * e occurred.
	 */
	protected static void writePlainTextResponse(HttpServletResponse httpServletResponse,
			String running, Exception e) throws TeamRepositoryException {
		try {
			ErrorUtil.writeError(httpServletResponse.getOutputStream(), running, e);
		} catch (IOException e1) {
			throw new TeamRepositoryException(e1);

		}
	}


	/**
	 * Writes the http entity directly to the response stream.
	 * 
	 * @param httpServletResponse the http servlet response
	 * @param entity the entity
	 * 
	 * @throws TeamRepositoryException the team repository exception
	 */
	protected static void writeEntityResponse(HttpServletResponse httpServletResponse,
			HttpEntity entity) throws TeamRepositoryException {		
		ServletOutputStream out = null;
		try {
			try {
				// The content type is copied from the entity; if the entity has no Content-Type
				// header, getContentType() returns null and this line fails.
				httpServletResponse.setContentType(entity.getContentType().getValue());
				out = httpServletResponse.getOutputStream();	
				entity.writeTo(out);		
				// The buffer is flushed before close so that the entity bytes are committed to the
				// client.
				httpServletResponse.flushBuffer();
			} finally {
				if (out != null)
					out.close();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Writes a file to the response as a download attachment.
	 * 
	 * @param filePath the file path
	 * @param attachmentName the attachment name
	 * @param httpServletResponse the http servlet response
	 * 
	 * @throws TeamRepositoryException the team repository exception
	 * @throws GeneralException the general exception
	 */
	protected static void writeFileResponse(String filePath,
			String attachmentName, HttpServletResponse httpServletResponse)
			throws TeamRepositoryException, GeneralException {
		InputStream is = null;
		int len = -1;
		try {
			if (filePath != null) {
				File file = new File(filePath);
				if (file.exists() && file.isFile()) {
					is = new FileInputStream(filePath);
					// The cast to int is only correct for files under 2 GiB; a larger file would
					// get a wrong content length.
					len = (int) file.length();
				}
			}

			// A null path, a missing file or a directory all end up as 404, with nothing written
			// to the body.
			if (is == null) {
				httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			httpServletResponse.setStatus(HttpServletResponse.SC_OK);
			// The attachment name is put inside the quoted filename as given, with no escaping.
			httpServletResponse.setHeader("Content-disposition", NLS.bind(
					"application; filename=\"{0}\"", attachmentName));
			httpServletResponse.setHeader("Content-Type",
					"application/force-download");
			httpServletResponse.setContentLength(len);
			ServletOutputStream ostream = null;
			BufferedInputStream istream = new BufferedInputStream(is);
			try {
				ostream = httpServletResponse.getOutputStream();
				// Copies in 8 KiB chunks so the whole file is never held in memory.
				byte[] tempBytes = new byte[8192];
				int bytesRead = 0;
				while ((bytesRead = istream.read(tempBytes)) != -1) {
					ostream.write(tempBytes, 0, bytesRead);
				}

			} finally {
				// The file is closed first, so a failing output stream cannot leave it open.
				istream.close();
				if (ostream != null) {
					ostream.flush();
					ostream.close();
				}
			}
		} catch (Exception e) {
			// GeneralException is rethrown unchanged; any other failure, including an IOException,
			// is wrapped in TeamRepositoryException.
			if (e instanceof GeneralException) {
				throw (GeneralException) e;
			}
			throw new TeamRepositoryException(e);
		}
	}

	
	/**
	 * appendSegments.
	 * 
	 * @param baseURI the base URI
	 * @param segments the segments
	 * 
	 * @return the string
	 */
	protected static String appendSegments(String baseURI, String... segments)

	{

		if (baseURI.endsWith("/"))

		{

			baseURI = baseURI.substring(0, baseURI.length() - 1);

		}

		for (int i = 0; i < segments.length; i++)

		{

			baseURI = baseURI + "/" + segments[i];

		}

		return baseURI;

	}

	
	/**
	 * Gets the request content.
	 * 
	 * @param httpRequest the http request
	 * @param defaultCharset the default charset
	 * 
	 * @return the content
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public String getRequestData(HttpServletRequest httpRequest, String defaultCharset)
			throws IOException, ServiceException {
		InputStream instream = httpRequest.getInputStream();

		if (instream == null) {
			return null;
		}
		try {
			// getContentLength returns an int, so this comparison can never be true.
			if (httpRequest.getContentLength() > Integer.MAX_VALUE) {
				throw new ServiceException("AbstractResurce_ERROR_TO_LARGE_TO_Buffer");

			}
			int i = httpRequest.getContentLength();
			if (i < 0 || i > 4096) {
				// When the length is unknown (-1) or above 4096, 4096 characters is used as the
				// starting buffer size; the buffer grows as needed.
				i = 4096;
			}
			String charset = httpRequest.getCharacterEncoding();
			if (charset == null) {
				charset = defaultCharset;
			}
			// If neither the request nor the caller gives a charset, ISO-8859-1 is used.
			if (charset == null) {
				charset = "ISO-8859-1";
			}
			Reader reader = new InputStreamReader(instream, charset);
			CharArrayBuffer buffer = new CharArrayBuffer(i);

			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
			return buffer.toString();
		} finally {
			instream.close();
		}
	}
	
	public Properties getRequestProperties(HttpServletRequest httpRequest, String defaultCharset)
	throws IOException, ServiceException {
		String content = getRequestData(httpRequest, defaultCharset);
		
		// A null body (a null stream) is read as an empty one. The body is read as form pairs split
		// on '&'.
		StringTokenizer st = new StringTokenizer(content == null ? "" : content, "&");
		Properties prop = new Properties();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			int index = token.indexOf("=");
			// A token without '=' is a key with an empty value. Keys are not URL-decoded; only
			// values are, always as UTF-8.
			String key = index < 0 ? token : token.substring(0, index);
			String value = index < 0 ? "" : token.substring(index + 1);
			prop.setProperty(key, URLDecoder.decode(value, "UTF-8"));
		}
		return prop;
	}

}
