// Stand-in for the host's API: reads an application's publisher (about) document over HTTP with
// Jena; each value is the first one of a property with that local name.
package com.ibm.team.jfs.app.discovery.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import org.apache.jena.riot.RDFDataMgr;

/**
 * The description of an application.
 */
public class AboutServicesUtil {

	private final Model model;

	private AboutServicesUtil(Model model) {
		this.model = model;
	}

	/**
	 * @param aboutServicesUrl URL of the document
	 * @return its content
	 */
	public static AboutServicesUtil instance(String aboutServicesUrl) {
		Model model = ModelFactory.createDefaultModel();
		RDFDataMgr.read(model, aboutServicesUrl);
		return new AboutServicesUtil(model);
	}

	/**
	 * @return the instance name, or null
	 */
	public String getInstanceName() {
		return get("instanceName"); //$NON-NLS-1$
	}

	/**
	 * @return the title, or null
	 */
	public String getTitle() {
		return get("title"); //$NON-NLS-1$
	}

	/**
	 * @return the description, or null
	 */
	public String getDescription() {
		return get("description"); //$NON-NLS-1$
	}

	/**
	 * @return the version, or null
	 */
	public String getVersion() {
		return get("version"); //$NON-NLS-1$
	}

	/**
	 * @return the identifier, or null
	 */
	public String getIdentifier() {
		return get("identifier"); //$NON-NLS-1$
	}

	private String get(String localName) {
		StmtIterator it = model.listStatements();
		try {
			while (it.hasNext()) {
				Statement s = it.next();
				if (localName.equals(s.getPredicate().getLocalName())) {
					RDFNode value = s.getObject();
					return value.isLiteral() ? value.asLiteral().getLexicalForm() : value.toString();
				}
			}
			return null;
		} finally {
			it.close();
		}
	}
}
