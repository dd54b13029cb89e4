// Stand-in for the host's API: reads a server's rootservices document over HTTP with Jena, once per
// URL. The storage and query services are the values of a property with local name "storage" or
// "storageService" ("query" or "queryService"), in any namespace.
package com.ibm.team.jfs.app.discovery.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.jena.riot.RDFDataMgr;

/**
 * The services a server's rootservices document names.
 */
public class RootServicesUtil {

	private static final Map<String, RootServicesUtil> INSTANCES = new ConcurrentHashMap<String, RootServicesUtil>();

	private final Model model;

	private RootServicesUtil(Model model) {
		this.model = model;
	}

	/**
	 * @param rootServicesUrl URL of the document
	 * @param logicalHost the server's host as its clients see it (unused)
	 * @return its content; its getters answer null when it cannot be read
	 */
	public static RootServicesUtil instance(String rootServicesUrl, HttpHost logicalHost) {
		return instance(rootServicesUrl);
	}

	/**
	 * @param rootServicesUrl URL of the document
	 * @return its content; its getters answer null when it cannot be read
	 */
	public static RootServicesUtil instance(String rootServicesUrl) {
		RootServicesUtil util = INSTANCES.get(rootServicesUrl);
		if (util == null) {
			Model model = ModelFactory.createDefaultModel();
			try {
				RDFDataMgr.read(model, rootServicesUrl);
			} catch (RuntimeException e) {
				// not cached: the next call tries again
				return new RootServicesUtil(model);
			}
			util = new RootServicesUtil(model);
			INSTANCES.put(rootServicesUrl, util);
		}
		return util;
	}

	/**
	 * @return the storage service URL without trailing slash, or null
	 */
	public String getStorageService() {
		return find(null, "storage", "storageService"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the query service URL, or null
	 */
	public String getQueryService() {
		return find(null, "query", "queryService"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param namespace the property's namespace
	 * @param localName the property's local name
	 * @return the service URL, or null
	 */
	public String getService(String namespace, String localName) {
		return find(namespace, localName, localName);
	}

	private String find(String namespace, String name1, String name2) {
		StmtIterator it = model.listStatements();
		try {
			while (it.hasNext()) {
				Statement s = it.next();
				String localName = s.getPredicate().getLocalName();
				if ((namespace == null || namespace.equals(s.getPredicate().getNameSpace()))
						&& (name1.equals(localName) || name2.equals(localName))) {
					RDFNode value = s.getObject();
					String url = value.isLiteral() ? value.asLiteral().getLexicalForm() : value.asResource().getURI();
					return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url; //$NON-NLS-1$
				}
			}
			return null;
		} finally {
			it.close();
		}
	}
}
