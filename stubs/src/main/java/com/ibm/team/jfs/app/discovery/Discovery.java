// Stand-in for the host's API: discovery of the applications of a team server. The helper reads
// the discovery document over HTTP with Jena.
package com.ibm.team.jfs.app.discovery;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.riot.RDFDataMgr;

/**
 * Discovery of applications.
 */
public class Discovery {

	private static volatile String appGroupDiscoveryUri;

	/**
	 * @param uri the discovery service of the application group
	 */
	public static void setDiscoveryServiceUriForAppGroup(String uri) {
		appGroupDiscoveryUri = uri;
	}

	/**
	 * @return a helper on the application group's discovery service
	 */
	public static IDiscoveryHelper getHelperForAppGroup() {
		return getHelper(appGroupDiscoveryUri);
	}

	/**
	 * @param discoveryServiceUrl URL of a discovery document
	 * @return a helper on it
	 */
	public static IDiscoveryHelper getHelper(final String discoveryServiceUrl) {
		return new IDiscoveryHelper() {
			public IServiceResource[] getServices(String rdfTypeUri, String locale) {
				Model model = ModelFactory.createDefaultModel();
				RDFDataMgr.read(model, discoveryServiceUrl);
				List<IServiceResource> result = new ArrayList<IServiceResource>();
				ResIterator it = model.listSubjectsWithProperty(RDF.type, model.createResource(rdfTypeUri));
				while (it.hasNext()) {
					result.add(serviceResource(it.next()));
				}
				return result.toArray(new IServiceResource[result.size()]);
			}
		};
	}

	private static IServiceResource serviceResource(final Resource resource) {
		return new IServiceResource() {
			public IServiceResourceProperty getProperty(String propertyUri) {
				Statement s = resource.getProperty(resource.getModel().createProperty(propertyUri));
				if (s == null) {
					return null;
				}
				final RDFNode value = s.getObject();
				return new IServiceResourceProperty() {
					public String getLiteral() {
						return value.isLiteral() ? value.asLiteral().getLexicalForm() : null;
					}

					public String getResourceURI() {
						return value.isURIResource() ? value.asResource().getURI() : null;
					}
				};
			}
		};
	}
}
