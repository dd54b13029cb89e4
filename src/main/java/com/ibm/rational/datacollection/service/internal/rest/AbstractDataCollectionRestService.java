/*
 * Routes each HTTP verb to a resource object picked by the subclass's mapUriToResource, then calls
 * that resource's method of the same name with this service as the context argument. A null
 * mapping produces a 404 through HttpServletErrHandler with an empty message.
 * PermissionDeniedException becomes 403, ItemNotFoundException becomes 404, and any other
 * exception goes to handleException. POST and PUT first copy the request's character encoding onto
 * the response; GET, DELETE and HEAD do not. The only shared state is the static logger, which
 * every error-handler call receives.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.error.internal.HttpServletErrHandler;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Subclasses supply only the URI-to-resource mapping, and the five perform_ methods do the
 * dispatch and error mapping for them.
 */
public abstract class AbstractDataCollectionRestService extends
		AbstractDataCollectionService {
	/**
	 * Static, so every subclass logs its errors under this class's name.
	 */
	private static Logger logger = Logger
			.getLogger(AbstractDataCollectionRestService.class.getName());

	
	
	/**
	 * mapUriToResource.
	 * 
	 * @param relativeUri the relative uri
	 * 
	 * @return the abstract resource, or null if no resource matches
	 */
	abstract protected AbstractResource mapUriToResource(String relativeUri)
			;
	
	/**
	 * Servlet responses ignore setCharacterEncoding once a writer has been obtained or the
	 * response is committed, so this must run before a resource writes any body.
	 */
	private void updateEncoding(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) {
		String characterEncoding = httpServletRequest.getCharacterEncoding();
		httpServletResponse.setCharacterEncoding(characterEncoding);	
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService#perform_GET(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void perform_GET(String relativeUri,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException {
		// The try also covers the mapping, so an exception from mapUriToResource is turned into a
		// status the same way as one from the resource.
		try {
			AbstractResource abstractResource = mapUriToResource(relativeUri);
			if (null != abstractResource) {
				// A matched resource that does not override get keeps AbstractResource's default
				// and answers 405 rather than 404.
				abstractResource.get(relativeUri, httpServletRequest,
						httpServletResponse, this);
			} else {

				// No resource matched: 404 with an empty message, and the final true flag is
				// passed as on every other error-handler call here.
				HttpServletErrHandler
						.handleGeneralError(
								httpServletRequest,
								httpServletResponse,
								HttpServletResponse.SC_NOT_FOUND,
								"",
								logger, true);
			}
		} catch (PermissionDeniedException pde) {
			// Must come before the catch of Exception, because Java rejects a subclass catch
			// placed after its superclass.
			HttpServletErrHandler.handleGeneralError(httpServletRequest,
					httpServletResponse, HttpServletResponse.SC_FORBIDDEN,
					pde.getMessage(), logger, true);
		} catch (ItemNotFoundException infe) {
			HttpServletErrHandler.handleGeneralError(httpServletRequest,
					httpServletResponse, HttpServletResponse.SC_NOT_FOUND,
					infe.getMessage(), logger, true);
		} catch (Exception ex) {
			// Catches every other checked or runtime exception, including IOException thrown while
			// the resource writes its response.
			HttpServletErrHandler.handleException(httpServletRequest,
					httpServletResponse, ex, logger, true);
		}

	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService#perform_POST(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void perform_POST(String relativeUri,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException {
		// Runs outside the try, so it happens before the resource is mapped or writes anything.
		updateEncoding(httpServletRequest, httpServletResponse);
		try {
			AbstractResource abstractResource = mapUriToResource(relativeUri);
			if (null != abstractResource) {
				// POST follows the same mapping and status rules as GET.
				abstractResource.post(relativeUri, httpServletRequest,
						httpServletResponse, this);
			} else {

				HttpServletErrHandler
						.handleGeneralError(
								httpServletRequest,
								httpServletResponse,
								HttpServletResponse.SC_NOT_FOUND,
								"",
								logger, true);
			}
		} catch (PermissionDeniedException pde) {
			// Permission failures map to 403 for every verb.
			HttpServletErrHandler.handleGeneralError(httpServletRequest,
					httpServletResponse, HttpServletResponse.SC_FORBIDDEN,
					pde.getMessage(), logger, true);
		} catch (ItemNotFoundException infe) {
			HttpServletErrHandler.handleGeneralError(httpServletRequest,
					httpServletResponse, HttpServletResponse.SC_NOT_FOUND,
					infe.getMessage(), logger, true);
		} catch (Exception ex) {
			HttpServletErrHandler.handleException(httpServletRequest,
					httpServletResponse, ex, logger, true);
		}

	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService#perform_PUT(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void perform_PUT(String relativeUri,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException {
		// PUT copies the encoding first, for the same reason as POST.
		updateEncoding(httpServletRequest, httpServletResponse);
		try {
			AbstractResource abstractResource = mapUriToResource(relativeUri);
			if (null != abstractResource) {
				// A resource that does not override put answers 405.
				abstractResource.put(relativeUri, httpServletRequest,
						httpServletResponse, this);
			} else {

				HttpServletErrHandler
						.handleGeneralError(
								httpServletRequest,
								httpServletResponse,
								HttpServletResponse.SC_NOT_FOUND,
								"",
								logger, true);
			}
		} catch (PermissionDeniedException pde) {
			HttpServletErrHandler.handleGeneralError(httpServletRequest,
					httpServletResponse, HttpServletResponse.SC_FORBIDDEN,
					pde.getMessage(), logger, true);
		} catch (ItemNotFoundException infe) {
			HttpServletErrHandler.handleGeneralError(httpServletRequest,
					httpServletResponse, HttpServletResponse.SC_NOT_FOUND,
					infe.getMessage(), logger, true);
		} catch (Exception ex) {
			HttpServletErrHandler.handleException(httpServletRequest,
					httpServletResponse, ex, logger, true);
		}

	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService#perform_DELETE(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void perform_DELETE(String relativeUri,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException {
		// DELETE does not copy the request encoding.
		try {
			AbstractResource abstractResource = mapUriToResource(relativeUri);
			if (null != abstractResource) {
				abstractResource.delete(relativeUri, httpServletRequest,
						httpServletResponse, this);
			} else {

				HttpServletErrHandler
						.handleGeneralError(
								httpServletRequest,
								httpServletResponse,
								HttpServletResponse.SC_NOT_FOUND,
								"",
								logger, true);
				// Only the DELETE path sets 404 a second time after the handler call.
				httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (PermissionDeniedException pde) {
			HttpServletErrHandler.handleGeneralError(httpServletRequest,
					httpServletResponse, HttpServletResponse.SC_FORBIDDEN,
					pde.getMessage(), logger, true);
		} catch (ItemNotFoundException infe) {
			HttpServletErrHandler.handleGeneralError(httpServletRequest,
					httpServletResponse, HttpServletResponse.SC_NOT_FOUND,
					infe.getMessage(), logger, true);
		} catch (Exception ex) {
			// Same fallback as the other verbs.
			HttpServletErrHandler.handleException(httpServletRequest,
					httpServletResponse, ex, logger, true);
		}

	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService#perform_HEAD(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void perform_HEAD(String relativeUri,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException {
		// HEAD does not copy the encoding, and AbstractResource's default head answers 405.
		try {
			AbstractResource abstractResource = mapUriToResource(relativeUri);
			if (null != abstractResource) {
				abstractResource.head(relativeUri, httpServletRequest,
						httpServletResponse, this);
			} else {

				HttpServletErrHandler
						.handleGeneralError(
								httpServletRequest,
								httpServletResponse,
								HttpServletResponse.SC_NOT_FOUND,
								"",
								logger, true);
			}
		} catch (PermissionDeniedException pde) {
			// HEAD maps permission failures to 403, the same as the other verbs.
			HttpServletErrHandler.handleGeneralError(httpServletRequest,
					httpServletResponse, HttpServletResponse.SC_FORBIDDEN,
					pde.getMessage(), logger, true);
		} catch (ItemNotFoundException infe) {
			HttpServletErrHandler.handleGeneralError(httpServletRequest,
					httpServletResponse, HttpServletResponse.SC_NOT_FOUND,
					infe.getMessage(), logger, true);
		} catch (Exception ex) {
			// Any remaining exception is left to handleException, as in the other four methods.
			HttpServletErrHandler.handleException(httpServletRequest,
					httpServletResponse, ex, logger, true);
		}
	}

}
