// Stand-in for the host's storage and query services: their HTTP interface and the rootservices
// document that names them.
package com.ibm.team.jfs.storage.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.jfs.storage.standin.ResourceStore.Write;

/**
 * Serves, below the context URL: {@code /rootservices} (GET: RDF/XML naming the storage and
 * query services with the properties {@code storage} and {@code query} of namespace
 * {@link #DISCOVERY}), {@code /storage} (POST with {@code Name}: a storage area),
 * {@code /storage/<area>} (HEAD; POST with {@code Name}: a resource),
 * {@code /storage/<area>/<name>} (HEAD, GET, PUT with {@code If-Match}, DELETE) and
 * {@code /query} (POST of a SPARQL SELECT, {@code size} limiting the rows, answered as SPARQL
 * Query Results XML). One instance is mapped to {@code /rootservices}, {@code /storage/*} and
 * {@code /query}. Authorization headers are accepted as they come.
 */
public class StorageServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Namespace of the service properties in the rootservices document.
	 */
	public static final String DISCOVERY = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/"; //$NON-NLS-1$

	private final transient ResourceStore store;
	private final String contextUrl;

	/**
	 * @param store the store served
	 * @param contextUrl the public URL of the context, e.g. "http://localhost:9080/ctx" (with an
	 *            explicit port, no trailing slash); the storage service is contextUrl + "/storage"
	 */
	public StorageServlet(ResourceStore store, String contextUrl) {
		this.store = store;
		this.contextUrl = contextUrl;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getServletPath();
		String method = req.getMethod();
		try {
			if (path.endsWith("/rootservices") && "GET".equals(method)) //$NON-NLS-1$ //$NON-NLS-2$
				rootServices(resp);
			else if (path.endsWith("/query") && "POST".equals(method)) //$NON-NLS-1$ //$NON-NLS-2$
				query(req, resp);
			else if (path.endsWith("/storage")) //$NON-NLS-1$
				storage(req, resp, method);
			else
				throw new StatusException(HttpServletResponse.SC_NOT_FOUND, "Not found", null); //$NON-NLS-1$
		} catch (StatusException e) {
			resp.setStatus(e.status);
			resp.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
			resp.getOutputStream().write(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void rootServices(HttpServletResponse resp) throws IOException {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("jd", DISCOVERY); //$NON-NLS-1$
		model.createResource(contextUrl + "/rootservices") //$NON-NLS-1$
				.addProperty(model.createProperty(DISCOVERY, "storage"), model.createResource(contextUrl + "/storage")) //$NON-NLS-1$ //$NON-NLS-2$
				.addProperty(model.createProperty(DISCOVERY, "query"), model.createResource(contextUrl + "/query")); //$NON-NLS-1$ //$NON-NLS-2$
		resp.setContentType("application/rdf+xml"); //$NON-NLS-1$
		model.write(resp.getOutputStream(), "RDF/XML"); //$NON-NLS-1$
	}

	private void query(HttpServletRequest req, HttpServletResponse resp) throws IOException, StatusException {
		String sparql = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String size = req.getParameter("size"); //$NON-NLS-1$
		int rows;
		try {
			rows = size == null ? -1 : Integer.parseInt(size);
		} catch (NumberFormatException e) {
			throw new StatusException(HttpServletResponse.SC_BAD_REQUEST, "Bad size " + size, e); //$NON-NLS-1$
		}
		// The index is written with each store call, so If-Modified-Since is always met.
		resp.setContentType("application/sparql-results+xml;charset=UTF-8"); //$NON-NLS-1$
		ResultSetFormatter.outputAsXML(resp.getOutputStream(), store.select(sparql, rows));
	}

	private void storage(HttpServletRequest req, HttpServletResponse resp, String method)
			throws IOException, StatusException {
		String info = req.getPathInfo();
		String[] segments = info == null || info.equals("/") ? new String[0] : info.substring(1).split("/"); //$NON-NLS-1$ //$NON-NLS-2$
		String name = req.getHeader("Name"); //$NON-NLS-1$
		if (segments.length == 0 && "POST".equals(method)) { //$NON-NLS-1$
			// the body (label and front-side URL) is not needed: area URIs follow from the name
			if (!store.createArea(required(name)))
				throw new StatusException(HttpServletResponse.SC_CONFLICT, "Storage area exists: " + name, null); //$NON-NLS-1$
			resp.setHeader("Location", contextUrl + "/storage/" + name); //$NON-NLS-1$ //$NON-NLS-2$
			resp.setStatus(HttpServletResponse.SC_CREATED);
		} else if (segments.length == 1 && "HEAD".equals(method)) { //$NON-NLS-1$
			if (!store.areaExists(segments[0]))
				throw new StatusException(HttpServletResponse.SC_NOT_FOUND, "No storage area", null); //$NON-NLS-1$
		} else if (segments.length == 1 && "POST".equals(method)) { //$NON-NLS-1$
			StoredResource res = store.write(segments[0], required(name), req.getInputStream().readAllBytes(),
					req.getContentType(), Write.CREATE, null);
			resp.setHeader("Location", storageUrl(res)); //$NON-NLS-1$
			writeHeaders(resp, res);
			resp.setStatus(HttpServletResponse.SC_CREATED);
		} else if (segments.length == 2 && ("GET".equals(method) || "HEAD".equals(method))) { //$NON-NLS-1$ //$NON-NLS-2$
			StoredResource res = store.get(segments[0], segments[1]);
			if (res == null)
				throw new StatusException(HttpServletResponse.SC_NOT_FOUND, "No resource", null); //$NON-NLS-1$
			writeHeaders(resp, res);
			resp.setContentType(res.contentType == null ? "application/octet-stream" : res.contentType); //$NON-NLS-1$
			resp.setContentLength(res.body.length);
			if ("GET".equals(method)) //$NON-NLS-1$
				resp.getOutputStream().write(res.body);
		} else if (segments.length == 2 && "PUT".equals(method)) { //$NON-NLS-1$
			writeHeaders(resp, store.write(segments[0], segments[1], req.getInputStream().readAllBytes(),
					req.getContentType(), Write.REPLACE, req.getHeader("If-Match"))); //$NON-NLS-1$
		} else if (segments.length == 2 && "DELETE".equals(method)) { //$NON-NLS-1$
			store.remove(segments[0], segments[1], req.getHeader("If-Match")); //$NON-NLS-1$
		} else {
			throw new StatusException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method not allowed", null); //$NON-NLS-1$
		}
	}

	private static String required(String name) throws StatusException {
		if (name == null || name.isEmpty() || name.contains("/")) //$NON-NLS-1$
			throw new StatusException(HttpServletResponse.SC_BAD_REQUEST, "Missing or bad Name header", null); //$NON-NLS-1$
		return name;
	}

	private String storageUrl(StoredResource res) {
		return contextUrl + "/storage/" + res.area + "/" + res.name; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void writeHeaders(HttpServletResponse resp, StoredResource res) {
		resp.setHeader("ETag", res.etag); //$NON-NLS-1$
		resp.setDateHeader("Last-Modified", res.modified); //$NON-NLS-1$
		resp.setHeader("Content-Location", storageUrl(res)); //$NON-NLS-1$
	}
}
