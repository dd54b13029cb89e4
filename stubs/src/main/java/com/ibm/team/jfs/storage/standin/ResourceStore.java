// Stand-in for the host's storage and query services: the store both their HTTP and Java forms use.
package com.ibm.team.jfs.storage.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.query.ResultSetRewindable;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.query.DefaultSparqlCollector;
import com.ibm.team.jfs.sdk.query.ISparqlBinding;
import com.ibm.team.jfs.sdk.query.ISparqlQuery;
import com.ibm.team.jfs.sdk.query.ISparqlQueryService;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;

/**
 * Storage areas and their resources in a Jena TDB dataset, with the index the queries read.
 * <p>
 * The default graph keeps the areas and each resource's content and properties, keyed by
 * front-side URI (front-side base + the area name's last dot segment [+ "/" + resource name]).
 * Each resource has a named graph of the same URI, its index: dc:isPartOf its area, dc:created,
 * the etag of the foundation namespace and, for RDF content, its triples read with the resource
 * URI as base. Queries see the union of the index graphs.
 */
public class ResourceStore implements IStorageService, ISparqlQueryService {

	/**
	 * How a write treats an existing resource.
	 */
	public enum Write {
		/** the resource must not exist (409) */
		CREATE,
		/** the resource must exist (404) and match If-Match (412) */
		REPLACE,
		/** create or replace */
		SAVE
	}

	private static final String DC = "http://purl.org/dc/terms/"; //$NON-NLS-1$
	private static final Property IS_PART_OF = ResourceFactory.createProperty(DC, "isPartOf"); //$NON-NLS-1$
	private static final Property DC_CREATED = ResourceFactory.createProperty(DC, "created"); //$NON-NLS-1$
	private static final Property JAZZ_ETAG = ResourceFactory.createProperty("http://jazz.net/xmlns/foundation/1.0/", "etag"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final String ST = "urn:x-storage-standin:"; //$NON-NLS-1$
	private static final Property AREA = ResourceFactory.createProperty(ST, "area"); //$NON-NLS-1$
	private static final Property BODY = ResourceFactory.createProperty(ST, "body"); //$NON-NLS-1$
	private static final Property TYPE = ResourceFactory.createProperty(ST, "contentType"); //$NON-NLS-1$
	private static final Property ETAG = ResourceFactory.createProperty(ST, "etag"); //$NON-NLS-1$
	private static final Property CREATED = ResourceFactory.createProperty(ST, "created"); //$NON-NLS-1$
	private static final Property MODIFIED = ResourceFactory.createProperty(ST, "modified"); //$NON-NLS-1$

	private final Dataset dataset;
	private final String frontSideBase;

	/**
	 * Opens (or creates) the store.
	 *
	 * @param folder the TDB folder
	 * @param frontSideBase the front-side base of the areas, e.g.
	 *            "http://localhost:9080/ctx/datacollection/resource/"
	 */
	public ResourceStore(File folder, String frontSideBase) {
		folder.mkdirs();
		this.dataset = TDBFactory.createDataset(folder.getAbsolutePath());
		this.frontSideBase = frontSideBase;
	}

	/**
	 * @return the front-side URI of a storage area
	 */
	private String areaUri(String area) {
		return frontSideBase + area.substring(area.lastIndexOf('.') + 1);
	}

	/**
	 * @return true when the storage area exists
	 */
	public boolean areaExists(String area) {
		dataset.begin(ReadWrite.READ);
		try {
			return dataset.getDefaultModel().contains(null, AREA, area);
		} finally {
			dataset.end();
		}
	}

	/**
	 * Creates a storage area.
	 *
	 * @return false when it exists already
	 */
	public boolean createArea(String area) {
		dataset.begin(ReadWrite.WRITE);
		try {
			Model model = dataset.getDefaultModel();
			if (model.contains(null, AREA, area))
				return false;
			model.createResource(areaUri(area)).addProperty(AREA, area);
			dataset.commit();
			return true;
		} finally {
			endWrite();
		}
	}

	/**
	 * @return the stored resource, or null when it does not exist
	 */
	public StoredResource get(String area, String name) {
		dataset.begin(ReadWrite.READ);
		try {
			Resource r = dataset.getDefaultModel().getResource(areaUri(area) + "/" + name); //$NON-NLS-1$
			if (!r.hasProperty(ETAG))
				return null;
			StoredResource res = new StoredResource(area, name);
			res.body = Base64.getDecoder().decode(r.getProperty(BODY).getString());
			res.contentType = r.hasProperty(TYPE) ? r.getProperty(TYPE).getString() : null;
			res.etag = r.getProperty(ETAG).getString();
			res.created = r.getProperty(CREATED).getLong();
			res.modified = r.getProperty(MODIFIED).getLong();
			return res;
		} finally {
			dataset.end();
		}
	}

	/**
	 * Stores a resource and its index.
	 *
	 * @param ifMatch the etag the stored resource must have for REPLACE; null or "*" for any
	 * @return the stored resource with its new etag and times
	 * @throws StatusException 404 for a missing area (or resource on REPLACE), 409 for an existing
	 *             resource on CREATE, 412 for another etag, 400 for RDF content that does not parse
	 */
	public StoredResource write(String area, String name, byte[] body, String contentType, Write mode,
			String ifMatch) throws StatusException {
		String uri = areaUri(area) + "/" + name; //$NON-NLS-1$
		Model index = readIndex(uri, body, contentType);
		StoredResource res = new StoredResource(area, name);
		res.body = body;
		res.contentType = contentType;
		res.etag = "\"" + UUID.randomUUID() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		dataset.begin(ReadWrite.WRITE);
		try {
			Model model = dataset.getDefaultModel();
			if (!model.contains(null, AREA, area))
				throw new StatusException(HttpServletResponse.SC_NOT_FOUND, "No storage area " + area, null); //$NON-NLS-1$
			Resource r = model.getResource(uri);
			boolean exists = r.hasProperty(ETAG);
			if (exists && mode == Write.CREATE)
				throw new StatusException(HttpServletResponse.SC_CONFLICT, "Resource exists: " + name, null); //$NON-NLS-1$
			if (!exists && mode == Write.REPLACE)
				throw new StatusException(HttpServletResponse.SC_NOT_FOUND, "No resource " + name, null); //$NON-NLS-1$
			checkMatch(r, ifMatch);
			res.modified = System.currentTimeMillis();
			res.created = exists ? r.getProperty(CREATED).getLong() : res.modified;
			r.removeProperties();
			r.addProperty(BODY, Base64.getEncoder().encodeToString(body));
			if (contentType != null)
				r.addProperty(TYPE, contentType);
			r.addProperty(ETAG, res.etag);
			r.addLiteral(CREATED, res.created);
			r.addLiteral(MODIFIED, res.modified);

			Calendar created = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
			created.setTimeInMillis(res.created);
			index.createResource(uri).addProperty(IS_PART_OF, index.createResource(areaUri(area)))
					.addProperty(DC_CREATED, index.createTypedLiteral(created)).addProperty(JAZZ_ETAG, res.etag);
			dataset.removeNamedModel(uri);
			dataset.addNamedModel(uri, index);
			dataset.commit();
			return res;
		} finally {
			endWrite();
		}
	}

	/**
	 * Deletes a resource and its index.
	 *
	 * @param ifMatch the etag the stored resource must have; null or "*" for any
	 * @throws StatusException 404 when it does not exist, 412 for another etag
	 */
	public void remove(String area, String name, String ifMatch) throws StatusException {
		String uri = areaUri(area) + "/" + name; //$NON-NLS-1$
		dataset.begin(ReadWrite.WRITE);
		try {
			Resource r = dataset.getDefaultModel().getResource(uri);
			if (!r.hasProperty(ETAG))
				throw new StatusException(HttpServletResponse.SC_NOT_FOUND, "No resource " + name, null); //$NON-NLS-1$
			checkMatch(r, ifMatch);
			r.removeProperties();
			dataset.removeNamedModel(uri);
			dataset.commit();
		} finally {
			endWrite();
		}
	}

	/**
	 * Runs a SELECT query over the index.
	 *
	 * @param size the maximum number of rows, or -1 for all
	 * @throws StatusException 400 for a query that does not parse or is no SELECT
	 */
	public ResultSetRewindable select(String sparql, int size) throws StatusException {
		dataset.begin(ReadWrite.READ);
		try {
			Query query = QueryFactory.create(sparql);
			if (size > 0 && (!query.hasLimit() || query.getLimit() > size))
				query.setLimit(size);
			QueryExecution exec = QueryExecutionFactory.create(query, dataset);
			exec.getContext().set(TDB.symUnionDefaultGraph, true);
			return ResultSetFactory.copyResults(exec.execSelect());
		} catch (RuntimeException e) {
			throw new StatusException(HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e);
		} finally {
			dataset.end();
		}
	}

	/**
	 * Ends a write transaction, aborting it when it was not committed.
	 */
	private void endWrite() {
		if (dataset.isInTransaction())
			dataset.abort();
		dataset.end();
	}

	/**
	 * Closes the dataset.
	 */
	public void close() {
		dataset.close();
	}

	@Override
	public IResource fetch(String storageArea, String resourceName) throws JfsException {
		StoredResource res = get(storageArea, resourceName);
		if (res == null)
			throw new ResourceNotFoundException();
		return res;
	}

	@Override
	public IResource newResource(String storageArea, String resourceName) {
		return new StoredResource(storageArea, resourceName);
	}

	@Override
	public void save(IResource resource) throws JfsException {
		StoredResource res = (StoredResource) resource;
		write(res.area, res.name, res.body, res.contentType, Write.SAVE, null);
	}

	@Override
	public void delete(IResource resource) throws JfsException {
		StoredResource res = (StoredResource) resource;
		remove(res.area, res.name, null);
	}

	@Override
	public ISparqlQuery newQuery(String sparql) {
		return new SparqlQuery(sparql);
	}

	@Override
	public void execute(ISparqlQuery query, DefaultSparqlCollector collector) throws JfsException {
		ResultSetRewindable results = select(((SparqlQuery) query).text, -1);
		while (results.hasNext()) {
			QuerySolution solution = results.next();
			if (!collector.acceptResult(variable -> binding(solution.get(variable))))
				return;
		}
	}

	private static ISparqlBinding binding(RDFNode node) {
		if (node == null)
			return null;
		return new ISparqlBinding() {
			@Override
			public String getURI() {
				return node.isURIResource() ? node.asResource().getURI() : null;
			}

			@Override
			public String getLiteralLexicalForm() {
				return node.isLiteral() ? node.asLiteral().getLexicalForm() : null;
			}
		};
	}

	private static void checkMatch(Resource r, String ifMatch) throws StatusException {
		if (ifMatch != null && !"*".equals(ifMatch) && !ifMatch.equals(r.getProperty(ETAG).getString())) //$NON-NLS-1$
			throw new StatusException(HttpServletResponse.SC_PRECONDITION_FAILED, "ETag does not match", null); //$NON-NLS-1$
	}

	/**
	 * Reads Turtle and RDF/XML content into a new model, with the resource URI as base.
	 */
	private static Model readIndex(String uri, byte[] body, String contentType) throws StatusException {
		Model index = ModelFactory.createDefaultModel();
		String[] parts = contentType == null ? new String[] { "" } : contentType.split(";"); //$NON-NLS-1$ //$NON-NLS-2$
		String type = parts[0].trim().toLowerCase();
		try {
			if (type.equals("application/rdf+xml")) { //$NON-NLS-1$
				index.read(new ByteArrayInputStream(body), uri, "RDF/XML"); //$NON-NLS-1$
			} else if (type.endsWith("/turtle") || type.endsWith("/x-turtle")) { //$NON-NLS-1$ //$NON-NLS-2$
				Charset charset = StandardCharsets.UTF_8;
				for (String p : parts)
					if (p.trim().toLowerCase().startsWith("charset=")) //$NON-NLS-1$
						charset = Charset.forName(p.trim().substring(8).replace("\"", "")); //$NON-NLS-1$ //$NON-NLS-2$
				index.read(new StringReader(new String(body, charset)), uri, "TURTLE"); //$NON-NLS-1$
			}
		} catch (RuntimeException e) {
			throw new StatusException(HttpServletResponse.SC_BAD_REQUEST, "Content does not parse: " + e.getMessage(), e); //$NON-NLS-1$
		}
		return index;
	}

	private static final class SparqlQuery implements ISparqlQuery {
		final String text;

		SparqlQuery(String text) {
			this.text = text;
		}

		@Override
		public void setIndexTime(java.util.Date indexTime) {
			// the index is written with each store call, so it is never behind
		}

		@Override
		public void setRetryFrequency(int interval, int timeout) {
			// never waits, see setIndexTime
		}
	}
}
