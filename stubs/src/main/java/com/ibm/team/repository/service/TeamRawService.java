// Stand-in for the host's API: a service answering raw HTTP requests. The host program hands each
// request to service(...), which dispatches it to the perform_* method of its verb.
package com.ibm.team.repository.service;

import com.ibm.team.repository.service.internal.ServerConfiguration;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of a service that answers HTTP requests.
 */
public class TeamRawService extends AbstractService {

	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

	/**
	 * Dispatch a request to the perform_* method of its verb (host program).
	 * 
	 * @param relativeUri path below the service's root, without leading slash or query
	 * @param request the request
	 * @param response the response
	 * @throws IOException on write failure
	 */
	public void service(String relativeUri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		REQUEST.set(request);
		try {
			switch (request.getMethod()) {
			case "GET": perform_GET(relativeUri, request, response); break; //$NON-NLS-1$
			case "POST": perform_POST(relativeUri, request, response); break; //$NON-NLS-1$
			case "PUT": perform_PUT(relativeUri, request, response); break; //$NON-NLS-1$
			case "DELETE": perform_DELETE(relativeUri, request, response); break; //$NON-NLS-1$
			case "HEAD": perform_HEAD(relativeUri, request, response); break; //$NON-NLS-1$
			default: response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			}
		} finally {
			REQUEST.remove();
		}
	}

	/**
	 * Answer a GET request.
	 * 
	 * @param relativeUri path below the service's root
	 * @param request the request
	 * @param response the response
	 * @throws IOException on write failure
	 */
	public void perform_GET(String relativeUri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * Answer a POST request.
	 * 
	 * @param relativeUri path below the service's root
	 * @param request the request
	 * @param response the response
	 * @throws IOException on write failure
	 */
	public void perform_POST(String relativeUri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * Answer a PUT request.
	 * 
	 * @param relativeUri path below the service's root
	 * @param request the request
	 * @param response the response
	 * @throws IOException on write failure
	 */
	public void perform_PUT(String relativeUri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * Answer a DELETE request.
	 * 
	 * @param relativeUri path below the service's root
	 * @param request the request
	 * @param response the response
	 * @throws IOException on write failure
	 */
	public void perform_DELETE(String relativeUri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * Answer a HEAD request.
	 * 
	 * @param relativeUri path below the service's root
	 * @param request the request
	 * @param response the response
	 * @throws IOException on write failure
	 */
	public void perform_HEAD(String relativeUri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * @return the repository URL as the current request addresses it, with a trailing slash; the
	 *         public repository URL outside a request
	 */
	public String getRequestRepositoryURL() {
		HttpServletRequest request = REQUEST.get();
		if (request == null) {
			return getPublicRepositoryURL();
		}
		StringBuilder sb = new StringBuilder(request.getScheme()).append("://") //$NON-NLS-1$
				.append(request.getServerName()).append(':').append(request.getServerPort())
				.append(request.getContextPath());
		return sb.append('/').toString();
	}

	/**
	 * @param name property name
	 * @return this service's property, or null
	 */
	public Integer getIntegerConfigProperty(String name) {
		return ServerConfiguration.INSTANCE.getIntegerConfigProperty(getServiceId(), name);
	}

	/**
	 * @param name property name
	 * @return this service's property, false when absent
	 */
	public Boolean getBooleanConfigProperty(String name) {
		return Boolean.valueOf(ServerConfiguration.INSTANCE.getStringConfigProperty(getServiceId(), name));
	}

	private String getServiceId() {
		return ServerConfiguration.getServiceId(getClass().getName());
	}
}
